/*
 * Builds signed JSON requests for a remote API, posts them over HttpURLConnection, and turns the
 * JSON reply into a data node or a page result, throwing ApiInvocationException for network,
 * parse, decryption and server-side errors. Every JSON call goes through prepareRequestParameters,
 * which fills a sorted TreeMap with app key, method, timestamp, version, session and token and
 * then adds an MD5 sign, before sendRequest posts it and processResponse or processPagedResponse
 * reads the status, message and data fields. Encrypted replies are checked with HmacMD5 and
 * decrypted with AES keys kept in a private SharedPreferences file. Optional caching stores raw
 * successful replies per method name in a shared preferences store and refreshes them on a
 * background thread. Separate upload methods build multipart/form-data bodies by hand for images
 * and files.
 */
package com.prisavel.app.car.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.exception.NetworkException;
import com.prisavel.app.car.util.HexCodec;
import com.prisavel.app.car.util.StreamUtil;
import com.prisaren.util.MySharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.util.stringencoder.Base64;

/**
 * 转换和分发JSON API方法请求，并结果中的数据和异常提取出来
 */
public class ApiInvokerImpl implements ApiInvoker {

    /**
     * Name of the shared preferences store that holds cached raw response bodies, one entry per
     * API method name.
     */
    public static final String CACHE_SP_TAG = "CACHE";
    private static final String TAG = ApiInvoker.class.getName();
    private static final String LINE_SEP = "\r\n";
    /**
     * Private preferences file holding the "jid", "macKey" and "cipherKey" values used by the
     * URL-based calls and by response decryption.
     */
    private static final String SP_MESSAGE_HELPER_KEYS = "messageHelperKeys";
    /**
     * Plain pseudo-random source used only for multipart boundaries, which just need to be
     * unlikely to occur inside the body.
     */
    private final Random rnd = new Random();
    /**
     * Shared by the request timestamp and by the mapper for every Date it writes or reads, so both
     * use the same text layout.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiBase;
    private final String appKey;
    private final String appSecret;
    private final String uploadApiAddress;
    private final String gzipAddress;
    private final AccountService accountService;
    private final Context mContext;
    /**
     * One digester reused by md5(), which resets it before each digest.
     */
    private final MessageDigest md5Digester;
    /**
     * Timeouts in milliseconds (15 s to connect, 30 s to read), applied to each POST connection;
     * the setters only affect connections opened afterwards.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 30000;
    /**
     * Cryptographic random source used for the AES initialization vector in encrypt().
     */
    private SecureRandom secureRnd = new SecureRandom();
    /**
     * App version name sent as x_ver in every signed request; set to "---" when the package lookup
     * fails.
     */
    private String versionName;

    public ApiInvokerImpl(String apiBase, String appKey, String appSecret, String uploadApiAddress, String gzipAddress,
            AccountService accountService, Context context) {
        super();
        // appKey and appSecret are not checked here; only the three endpoint addresses must be
        // non-empty, otherwise construction fails.
        if (TextUtils.isEmpty(apiBase) || TextUtils.isEmpty(uploadApiAddress)
                || TextUtils.isEmpty(gzipAddress)) {
            throw new IllegalArgumentException("Please specify a valid apiBase and a valid uploadApiAddress.");
        }
        this.apiBase = apiBase;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.uploadApiAddress = uploadApiAddress;
        this.gzipAddress = gzipAddress;
        this.accountService = accountService;
        this.mContext = context;
        mapper.setDateFormat(dateFormat);//指定日期格式转换格式，序列化和反序列化时使用
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);//返回字符串中带不可见字符   //就是\n啥的
        try {
            // MD5 is required for request signing, so its absence is turned into an unchecked
            // exception that aborts construction.
            md5Digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // The version is read once from the app's own package and then reused for every request.
        PackageManager pm = mContext.getPackageManager();
        try {
            versionName = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "---";
        }
    }

    @Override
    public JsonNode invoke(String method, Object... paramAndValues) throws ApiInvocationException {
        HashMap<String, Object> data = variableParams2Map(paramAndValues);
        return invoke(method, data);
    }

    /**
     * Turns an alternating key, value argument list into a map, using toString() of each
     * even-position element as the key; for ("id", 5, "name", "x") the map is {id=5, name=x}. An
     * odd count makes the loop read past the end of the array and throw, and a null key throws on
     * toString().
     */
    private HashMap<String, Object> variableParams2Map(Object[] paramAndValues) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // Fewer than two arguments or a null array give an empty map, which
        // prepareRequestParameters later leaves out of the request.
        if (paramAndValues != null && paramAndValues.length >= 2) {
            data = new HashMap<String, Object>();
            final int len = paramAndValues.length;
            for (int i = 0; i < len; i += 2) {
                data.put(paramAndValues[i].toString(), paramAndValues[i + 1]);
            }
        }
        return data;
    }

    @Override
    public JsonNode invoke(final String method, Map<String, Object> data) throws ApiInvocationException {
        return invoke(method, data, false);
    }

    /**
     * Cache entries are keyed by method name alone, so calls to the same method with different
     * data read and overwrite one shared entry.
     */
    @Override
    public JsonNode invoke(final String method, Map<String, Object> data, boolean cache)
            throws ApiInvocationException {
        // A TreeMap keeps keys in sorted order, which makes the sign string in
        // prepareRequestParameters reproducible on the server side.
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        prepareRequestParameters(method, data, params);
        JsonNode node;
        // Three cases: cache on with a stored entry returns the stored reply now and refreshes it
        // in the background; cache on without one hits the network and stores the reply; cache off
        // hits the network and stores nothing.
        if (cache) {
            SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, CACHE_SP_TAG);
            String result = sp.getString(method, null);
            if (!TextUtils.isEmpty(result)) {
                //在使用缓存数据的同事，调用异步方法，刷新缓存中的数据
                Thread queryThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            // Reuses the same params, including the timestamp and sign computed
                            // before the thread started; failures are only printed, so the stored
                            // entry simply stays as it was.
                            byte[] body = sendRequest(method, params);
                            processResponse(method, body, true);

                        } catch (ApiInvocationException e) {
                            e.printStackTrace();
                        }
                    }
                };
                queryThread.start();
                // Parsed with cache false so the stored copy is not written back; an error status
                // can't appear here because only replies with status "0" are ever stored.
                byte[] body = result.getBytes();
                node = processResponse(method, body, false);
            } else {
                // First call for this method with caching on: the successful reply becomes the
                // cache entry for later calls.
                byte[] body = sendRequest(method, params);
                node = processResponse(method, body, true);
            }
        } else {
            // Uncached path; errors from sendRequest or processResponse reach the caller
            // unchanged.
            byte[] body = sendRequest(method, params);
            node = processResponse(method, body, false);
        }
        return node;

    }

    /**
     * 发起底层HTTP请求，同时如果有错误也在这里构造ApiInvocationException
     */
    private byte[] sendRequest(String method, final TreeMap<String, Object> params) {
        // Posts to apiBase only; any status of 400 or more makes getInputStream throw IOException,
        // which is reported as the generic network error "-1" instead of passing the server's body
        // on.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiBase);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // The body is JSON even though this header names text/html; the server must accept it
            // under that type.
            conn.addRequestProperty("Content-Type", "text/html");

            try {
                //在try的时候，显示调用connect()。  如果愿意，也可以不显示调用connect()，在getInputStream()之前执行connect()。
                conn.connect();
            } catch (ConnectException e) {
                throw new ApiInvocationException(method, "-1", "无法发起网络请求，请检查网络是否连通。");
            }
            // Serialized with this class's mapper, so Date values use the "yyyy-MM-dd HH:mm:ss"
            // format set in the constructor.
            byte[] postBody = mapper.writeValueAsBytes(params);
            OutputStream os = conn.getOutputStream();
            os.write(postBody);
            os.close();

            // The reply is read fully into memory before the connection is closed in finally.
            InputStream is = conn.getInputStream();
            final byte[] body = StreamUtil.streamToByteArray(is);
            return body;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-2", "不合法的接口地址");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     * Variant that posts to a caller-given URL as application/json, asks for gzip, and reads the
     * error stream on a non-200 status so the server's JSON error body still reaches
     * processResponse. It uses ObjectMapperHelper's mapper instead of this class's mapper.
     */
    private byte[] sendRequest(String urlStr, String method, final TreeMap<String, Object> params) {
        HttpURLConnection conn = null;
        InputStream is = null;
        GZIPInputStream gzipIs = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("Accept-Encoding", "gzip, deflate");

            try {
                //在try的时候，显示调用connect()。  如果愿意，也可以不显示调用connect()，在getInputStream()之前执行connect()。
                conn.connect();
            } catch (ConnectException e) {
                throw new ApiInvocationException(method, "-1", "无法发起网络请求，请检查网络是否连通。");
            }
            // Serialization here depends on ObjectMapperHelper's configuration, which may differ
            // from the mapper used for signing.
            byte[] postBody = ObjectMapperHelper.getObjectMapper().writeValueAsBytes(params);
            OutputStream os = conn.getOutputStream();
            os.write(postBody);
            os.close();

            // The Content-Encoding header decides whether the body is wrapped in GZIPInputStream;
            // a gzip body without that header would be returned still compressed.
            boolean isGzip = "gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"));
            // Reading the status code completes the request; any code other than 200 is treated as
            // an error body, not as a failure.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            // gzipIs stays null when not compressed so the finally block closes only the streams
            // that were opened.
            if (isGzip) {
                gzipIs = new GZIPInputStream(is);
            } else {
                gzipIs = null;
            }

            final byte[] body = StreamUtil.streamToByteArray(isGzip ? gzipIs : is);
            return body;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-2", "不合法的接口地址");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gzipIs != null) {
                try {
                    gzipIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses the standard envelope {status, message, data, encrypted}; status "0" means success
     * and any other status is thrown with the server's message. With cache true, a successful raw
     * body is stored under the method name.
     */
    private JsonNode processResponse(String method, byte[] body, boolean cache) {
        boolean encryptedResp = false;
        ObjectNode root;
        try {
            root = (ObjectNode) mapper.readTree(body);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-3", "数据异常，无法解析服务器返回的数据");
        }
        // A reply without status or message fails here with a NullPointerException, since get()
        // returns null for missing fields.
        final String status = root.get("status").asText();
        final String message = root.get("message").asText();
        JsonNode dataNode = root.get("data");
        JsonNode encryptedNode = root.get("encrypted");
        if (encryptedNode != null) {
            encryptedResp = encryptedNode.asBoolean(false);
        }
        // Decryption runs before the status check, so a bad signature on an error reply surfaces
        // as "-10" instead of the server's own status.
        if (encryptedResp) {
            dataNode = decryptPayload(method, dataNode);
        }

        // Server errors are thrown after decoding, carrying the server's status string and message
        // as the exception code and text.
        if (!"0".equals(status)) {
            throw new ApiInvocationException(method, status, message);  //只要是后台返回的错误，就在这里直接抛异常给调用者
        }
        // The raw, still possibly encrypted, body is stored, so a cached reply is verified and
        // decrypted again each time it is read.
        if (cache && body != null && body.length > 0) {
            SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, CACHE_SP_TAG);
            MySharedPreferences.preferencesCommit(sp.edit().putString(method, new String(body)));
        }
        return dataNode;
    }

    /**
     * 准备请求的参数，主要作用是：把客户端自己使用的参数和从调用者方法的参数拼接在一起，然后计算签名并也放入参数中。
     *
     * @param method 请求的HTTP的接口的方法名
     * @param data 请求的数据内容
     * @param params 综合参数
     */
    private void prepareRequestParameters(String method, Map<String, Object> data, TreeMap<String, Object> params) {
        // Mutates both arguments: fills params and may add sessionId to the caller's data map. A
        // params value pre-set by the caller for app_key or x_ver is kept, while method and
        // timestamp are always overwritten.
        final Date now = Calendar.getInstance().getTime();
        final String timestamp = dateFormat.format(now);

        // invokeWithUrl puts the stored jid here first, so this default app key applies only to
        // the plain invoke paths.
        if (!params.containsKey("app_key")) {
            params.put("app_key", appKey);
        }
        // The timestamp is the local time at call time in the shared date format, for example
        // "2020-01-02 03:04:05".
        params.put("method", method);
        params.put("timestamp", timestamp);
        if (!params.containsKey("x_ver")) {
            params.put("x_ver", versionName);
        }

        String sessionId = accountService.getSessionIdOfCurrentUser();

        // A session id is only added when the user has one, and never replaces a sessionId the
        // caller already put in data.
        if (!TextUtils.isEmpty(sessionId)) {
            if (data == null) {
                data = new HashMap<String, Object>();
            }
            if (!data.containsKey("sessionId")) {
                data.put("sessionId", sessionId);  ////sessionId放到data参数中。
            }
        }

        // An empty or null data map is left out entirely, so the request and its sign then have no
        // "data" key.
        if (data != null && data.size() > 0) {
            params.put("data", data);
        }

        // The access token goes at the top level of params, outside data, and only when non-empty.
        String accessToken = accountService.getAccessTokenOfCurrentUser();
        if (!TextUtils.isEmpty(accessToken)) {
            params.put("access_token", accessToken);  ///access_token直接由客户端管理，不放data里了。
        }

        //签名计算，除了app_secret和sign之外的所有参数原样拼接起来，然后在字符串前面和后面加上app_secret，再MD5，得到签名，放在sign里
        Iterator<String> iter = params.keySet().iterator();
        // Keys come out in TreeMap order; each value is JSON-encoded, so strings keep their
        // quotes. Example with only app_key=k and method=m and secret S: "S" + app_key"k" +
        // method"m" + "S", then MD5 as lowercase hex. The nested data map is written in its own
        // iteration order, not sorted by this code.
        StringBuilder sb = new StringBuilder();
        while (iter.hasNext()) {
            String key = iter.next();
            if ("app_secret".equals(key) || "app_secret".equals(key)) {
                continue;
            }

            String value = null;
            try {
                // A value that can't be serialized is printed and left out of the sign string,
                // while it still stays in params.
                value = mapper.writeValueAsString(params.get(key));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            if (value != null) {
                sb.append(key).append(value);
            }
        }

        // The secret wraps the string on both sides and is never sent itself; only the resulting
        // hash is.
        sb.insert(0, appSecret);
        sb.append(appSecret);

        final String sign = md5(sb.toString());

        // Any parameter added to params after this line is not covered by the sign.
        params.put("sign", sign);
    }

    /**
     * Varargs form of the paged call; arguments are paired the same way as in the plain invoke.
     */
    @Override
    public PagedResult invoke(String method, int pageNo, int pageSize, boolean cache, Object... paramAndValues)
            throws ApiInvocationException {

        HashMap<String, Object> data = variableParams2Map(paramAndValues);

        return invoke(method, pageNo, pageSize, data, cache);
    }

    /**
     * Same cache scheme as the non-paged invoke, but the reply is read by the three-argument
     * processPagedResponse, which does not decrypt.
     */
    @Override
    public PagedResult invoke(final String method, int pageNo, int pageSize,
            Map<String, Object> data, boolean cache) throws ApiInvocationException {
        //加上分页参数 page_no  显示页码  page_size  分页大小
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        prepareRequestParameters(method, data, params);
        PagedResult result;
        // Paging keys are added after prepareRequestParameters, so they are sent but not part of
        // the signed string.
        params.put("page_no", pageNo);
        params.put("page_size", pageSize);
        // The cache key does not include page number or size, so cached pages of one method
        // overwrite each other.
        if (cache) {
            SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, CACHE_SP_TAG);
            String cacheString = sp.getString(method, null);
            if (!TextUtils.isEmpty(cacheString)) {
                //在使用缓存数据的同事，调用异步方法，刷新缓存中的数据
                Thread queryThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            byte[] body = sendRequest(method, params);
                            processResponse(method, body, true);
                        } catch (ApiInvocationException e) {
                            e.printStackTrace();
                        }
                    }
                };
                queryThread.start();
                byte[] body = cacheString.getBytes();
                result = processPagedResponse(method, body, false);
            } else {
                byte[] body = sendRequest(method, params);
                result = processPagedResponse(method, body, true);
            }
        } else {
            byte[] body = sendRequest(method, params);
            result = processPagedResponse(method, body, false);
        }

        return result;
    }

    /**
     * 向传入的URL发起请求，参数中的app_key使用本地保存的jid。
     */
    @Override
    public JsonNode invokeWithUrl(final String url, String method, Map<String, Object> data)
            throws ApiInvocationException {
        // Signs with the stored jid as app key and explicit req_enc and resp_enc flags set to
        // false, then posts to the given URL through the gzip-aware sendRequest. A missing jid
        // gives an empty app key.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        SharedPreferences sp = mContext.getSharedPreferences(SP_MESSAGE_HELPER_KEYS, Context.MODE_PRIVATE);
        String jid = sp.getString("jid", "");
        sp.getString("macKey", "");
        sp.getString("cipherKey", "");
        // Set before prepareRequestParameters so its "only if absent" check keeps this value
        // instead of appKey.
        params.put("app_key", jid);
        params.put("req_enc", false);
        params.put("resp_enc", false);
        // req_enc and resp_enc are already in params here, so they are covered by the sign.
        prepareRequestParameters(method, data, params);
        // Never cached; the reply may still be decrypted if the server marks it encrypted.
        byte[] body = sendRequest(url, method, params);
        JsonNode node = processResponse(method, body, false);
        return node;
    }

    /**
     * 向传入的URL发起分页请求，参数中的app_key使用本地保存的jid。
     */
    @Override
    public PagedResult invokePagedWithUrl(String url, String method, int pageNo, int pageSize,
            Map<String, Object> data) throws ApiInvocationException {
        // Paged counterpart of invokeWithUrl; the reply goes to the two-argument
        // processPagedResponse, which does decrypt and reads paging fields nested in data.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        SharedPreferences sp = mContext.getSharedPreferences(SP_MESSAGE_HELPER_KEYS, Context.MODE_PRIVATE);
        String jid = sp.getString("jid", "");
        sp.getString("macKey", "");
        sp.getString("cipherKey", "");
        params.put("app_key", jid);
        params.put("req_enc", false);
        params.put("resp_enc", false);
        prepareRequestParameters(method, data, params);
        // Like the other paged call, these keys are added after signing.
        params.put("page_no", pageNo);
        params.put("page_size", pageSize);
        byte[] body = sendRequest(url, method, params);
        PagedResult result = processPagedResponse(method, body);
        return result;
    }

    /**
     * Produces {body, sign}: the AES ciphertext of the JSON form of plainData and its HmacMD5,
     * both Base64-encoded, the same layout that decryptPayload checks.
     */
    private Map<String, Object> encryptData(String cipherKey, String macKey, Map<String, Object> plainData)
            throws Exception {
        String plainDataString = mapper.writeValueAsString(plainData);
        HashMap<String, Object> encrypted = new HashMap<String, Object>(2);
        byte[] body = encrypt(cipherKey, plainDataString);
        byte[] sign = sign(macKey, body);
        encrypted.put("body", Base64.encodeToString(body));
        encrypted.put("sign", Base64.encodeToString(sign));

        return encrypted;
    }

    /**
     * Both keys are hex strings turned into bytes by HexCodec; an AES key must decode to 16, 24 or
     * 32 bytes, i.e. 32, 48 or 64 hex characters.
     */
    private byte[] encrypt(String key, String plain) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        final int ivLength = cipher.getBlockSize();
        final byte[] ivBytes = new byte[ivLength];
        final byte[] keyBytes = HexCodec.unhexlify(key);

        // A fresh random IV per call, so the same plaintext encrypts to different outputs.
        secureRnd.nextBytes(ivBytes);

        final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        final byte[] plainBytes = plain.getBytes();
        // Output layout is IV followed by ciphertext. Example: 20 plaintext bytes pad to 32 with
        // PKCS5, so the array is 16 + 32 = 48 bytes.
        final byte[] output = new byte[cipher.getOutputSize(plainBytes.length) + ivLength];
        System.arraycopy(ivBytes, 0, output, 0, ivLength);
        cipher.doFinal(plainBytes, 0, plainBytes.length, output, ivLength);
        return output;
    }

    /**
     * Expects the encrypt() layout: the first block is the IV and the rest is ciphertext; shorter
     * input or a wrong key throws, which decryptPayload reports as "-10".
     */
    private String decrypt(String key, byte[] cipherText) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        final int ivLength = cipher.getBlockSize();
        final byte[] ivBytes = new byte[ivLength];
        // The IV is copied out of the input, so no separate IV has to be sent.
        System.arraycopy(cipherText, 0, ivBytes, 0, ivLength);
        final byte[] keyBytes = HexCodec.unhexlify(key);

        final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        // Plaintext bytes become a String with the platform default charset, matching getBytes()
        // in encrypt().
        final byte[] outputBytes = cipher.doFinal(cipherText, ivLength, cipherText.length - ivLength);

        return new String(outputBytes);
    }

    /**
     * Computes HmacMD5 of the raw bytes with a hex-decoded key; the result is 16 bytes.
     */
    private byte[] sign(String key, byte[] body) throws Exception {
        final Mac mac = Mac.getInstance("HmacMD5");
        final byte[] keyBytes = HexCodec.unhexlify(key);

        final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacMD5");
        mac.init(secretKeySpec);
        final byte[] output = mac.doFinal(body);
        return output;
    }

    /**
     * Reads the paged envelope used by invokePagedWithUrl: paging fields may sit at the root or
     * inside data, and data's values win when both exist. The page items come from data.data, and
     * total stays unset.
     */
    private PagedResult processPagedResponse(String method, byte[] body) {
        ObjectNode root;
        try {
            root = (ObjectNode) ObjectMapperHelper.getObjectMapper().readTree(body);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-3", "数据异常，无法解析服务器返回的数据");
        }
        final String code = root.get("status").asText();
        final String message = root.get("message").asText();
        final JsonNode encryptedNode = root.get("encrypted");
        boolean encryptedResp;
        // A missing "encrypted" flag or a non-boolean value means the data node is used as is.
        if (encryptedNode == null) {
            encryptedResp = false;
        } else {
            encryptedResp = encryptedNode.asBoolean(false);
        }
        JsonNode data = root.get("data");

        if (encryptedResp) {
            data = decryptPayload(method, data);
        }

        if (!"0".equals(code)) {
            throw new ApiInvocationException(method, code, message);  //只要是后台返回的错误，就在这里直接抛异常给调用者
        }

        // Fields absent from the reply leave pageNo, pageSize and total at 0.
        int pageNo = 0;
        //认证接口的分页
        if (root.has("pageNo")) {
            pageNo = root.get("pageNo").asInt();
        }

        int pageSize = 0;
        if (root.has("pageSize")) {
            pageSize = root.get("pageSize").asInt();
        }

        int total = 0;
        if (root.has("totalPages")) {
            total = root.get("totalPages").asInt();
        }

        // A null data node makes these has() calls throw, so this path needs data to be present on
        // success.
        JsonNode dataNode = data;
        //普通接口的分页
        if (dataNode.has("pageNo")) {
            pageNo = dataNode.get("pageNo").asInt();
        }

        if (dataNode.has("pageSize")) {
            pageSize = dataNode.get("pageSize").asInt();
        }

        if (dataNode.has("totalPages")) {
            total = dataNode.get("totalPages").asInt();
        }

        // result stays null when data has no inner "data" field.
        JsonNode realData = null;
        //普通接口的真正数据
        if (dataNode.has("data")) {
            realData = dataNode.get("data");
        }

        PagedResult pr = new PagedResult();
        pr.pageNo = pageNo;
        pr.pageSize = pageSize;
        pr.totalPage = total;
        pr.result = realData;
        return pr;
    }

    /**
     * Decrypts {body, sign} from a data node: Base64-decodes body, recomputes its HmacMD5 with the
     * stored macKey, compares the Base64 text with sign, then AES-decrypts with cipherKey and
     * parses the plaintext as JSON. A null node is returned unchanged.
     */
    private JsonNode decryptPayload(String method, JsonNode data) {
        if (data != null) {
            final JsonNode bodyNode = data.get("body");
            final JsonNode signNode = data.get("sign");
            if (bodyNode == null || signNode == null) {
                throw new ApiInvocationException(method, "-10", "无法解析数据");
            }
            final String bodyText = bodyNode.asText("");
            final String signText = signNode.asText("");

            // Keys are read from the private preferences file on each call, so changes there apply
            // to the next reply.
            SharedPreferences sp = mContext.getSharedPreferences(SP_MESSAGE_HELPER_KEYS, Context.MODE_PRIVATE);
            sp.getString("jid", "");
            String macKey = sp.getString("macKey", "");
            String cipherKey = sp.getString("cipherKey", "");
            try {
                byte[] bodyBytes = Base64.decode(bodyText);
                // Comparison is on the Base64 text, so the server must encode its sign exactly as
                // this Base64 encoder does.
                String sign = Base64.encodeToString(sign(macKey, bodyBytes));
                if (!signText.equals(sign)) {
                    throw new ApiInvocationException(method, "-10", "无法解析数据");
                }
                String plainBody = decrypt(cipherKey, bodyBytes);
                data = mapper.reader(JsonNode.class).readValue(plainBody);
            } catch (ApiInvocationException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new ApiInvocationException(method, "-10", "无法解析数据");
            }

        }
        return data;
    }

    /**
     * Paged reader used by the plain paged invoke: does no decryption, checks status before
     * caching, and returns the whole data node as the result.
     */
    private PagedResult processPagedResponse(String method, byte[] body, boolean cache) {
        ObjectNode root;
        try {
            root = (ObjectNode) mapper.readTree(body);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(method, "-3", "数据异常，无法解析服务器返回的数据");
        }
        final String status = root.get("status").asText();
        final String message = root.get("message").asText();
        if (!"0".equals(status)) {
            throw new ApiInvocationException(method, status, message);  //只要是后台返回的错误，就在这里直接抛异常给调用者
        }
        // As in processResponse, only successful replies are cached, as raw bytes turned into a
        // String.
        if (cache && body != null && body.length > 0) {
            SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, CACHE_SP_TAG);
            MySharedPreferences.preferencesCommit(sp.edit().putString(method, new String(body)));
        }
        //认证接口的分页
        int pageNo = 0;
        // This reader uses different field names from the two-argument one: page_no for the page,
        // row_count for the total count and totalPages for the page count; absent fields stay 0.
        if (root.has("page_no")) {
            pageNo = root.get("page_no").asInt();
        }

        int pageSize = 0;
        if (root.has("pageSize")) {
            pageSize = root.get("pageSize").asInt();
        }

        int total = 0;
        if (root.has("row_count")) {
            total = root.get("row_count").asInt();
        }
        int totalPage = 0;
        if (root.has("totalPages")) {
            totalPage = root.get("totalPages").asInt();
        }
        // May be null when the reply has no data field.
        JsonNode dataNode = root.get("data");

        PagedResult pr = new PagedResult();
        pr.pageNo = pageNo;
        pr.pageSize = pageSize;
        pr.total = total;
        pr.totalPage = totalPage;
        pr.result = dataNode;
        return pr;
    }

    /**
     * Changing a timeout affects only requests started afterwards, including background cache
     * refreshes.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Posts a JPEG of the bitmap with account, app key, token and session id as multipart form
     * fields to uploadApiAddress and parses the reply with the standard envelope, without caching
     * or signing.
     */
    @Override
    public JsonNode invokeUpload(String account, Bitmap bitmap) {
        final String boundary = generateBoundary();
        final byte[] postBody = prepareUploadImageBody(account, bitmap, boundary);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uploadApiAddress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The explicit length must match the prebuilt body exactly; it is taken from the
            // finished byte array.
            conn.addRequestProperty("Content-Length", Integer.toString(postBody.length, 10));
            try {
                //在try的时候，显示调用connect()。  如果愿意，也可以不显示调用connect()，在getInputStream()之前执行connect()。
                conn.connect();
            } catch (ConnectException e) {
                throw new ApiInvocationException(uploadApiAddress, "-1", "无法发起网络请求，请检查网络是否连通。");
            }
            OutputStream os = conn.getOutputStream();
            os.write(postBody);
            os.close();
            // A status of 400 or more makes this throw, which is reported as network error "-1".
            InputStream is = conn.getInputStream();
            final byte[] body = StreamUtil.streamToByteArray(is);
            return processResponse(uploadApiAddress, body, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiInvocationException(uploadApiAddress, "-2", "不合法的接口地址");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(uploadApiAddress, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }

    }

    /**
     * Sends the image as "theFile" plus extra text fields given as alternating name, value
     * strings; a trailing unpaired string is dropped by the i + 1 bound. No app key, token or
     * session is added.
     */
    @Override
    public JsonNode invokeUploadShare(String path, Bitmap bitmap, String... strings) {
        String boundary = generateBoundary();

        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bmp);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        addImageField("theFile", bmp.toByteArray(), boundary, baos);

        if (strings != null && strings.length > 0) {
            // For ("title", "t", "desc") only title=t is sent.
            for (int i = 0; i + 1 < strings.length; i += 2) {
                addField(strings[i], strings[i + 1], boundary, baos);
            }
        }

        fieldEnd(boundary, baos);

        final byte[] postBody = baos.toByteArray();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.addRequestProperty("Content-Length", Integer.toString(postBody.length, 10));
            try {
                //在try的时候，显示调用connect()。  如果愿意，也可以不显示调用connect()，在getInputStream()之前执行connect()。
                conn.connect();
            } catch (ConnectException e) {
                throw new ApiInvocationException(path, "-1", "无法发起网络请求，请检查网络是否连通。");
            }
            OutputStream os = conn.getOutputStream();
            os.write(postBody);
            os.close();
            InputStream is = conn.getInputStream();
            final byte[] body = StreamUtil.streamToByteArray(is);
            return processResponse(uploadApiAddress, body, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiInvocationException(path, "-2", "不合法的接口地址");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(path, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     * Field order is account, app key, token, session id, then the JPEG at quality 95, followed by
     * the closing boundary.
     */
    private byte[] prepareUploadImageBody(String account, Bitmap bitmap, String boundary) {
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bmp);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        addField("CUserId", account, boundary, baos);
        addField("app_key", appKey, boundary, baos);
        addField("access_token", accountService.getAccessTokenOfCurrentUser(), boundary, baos);
        addField("sessionId", accountService.getSessionIdOfCurrentUser(), boundary, baos);
        addImageField("theFile", bmp.toByteArray(), boundary, baos);
        fieldEnd(boundary, baos);
        return baos.toByteArray();
    }

    /**
     * Same fields as the bitmap form, but the file part is streamed from the given path and named
     * with a .gz extension.
     */
    private byte[] prepareUploadImageBody(String account, String uploadFile, String boundary) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        addField("CUserId", account, boundary, baos);
        addField("app_key", appKey, boundary, baos);
        addField("access_token", accountService.getAccessTokenOfCurrentUser(), boundary, baos);
        addField("sessionId", accountService.getSessionIdOfCurrentUser(), boundary, baos);
        addFileField("theFile", uploadFile, boundary, baos);
        fieldEnd(boundary, baos);
        return baos.toByteArray();
    }

    /**
     * Writes one text part: boundary line, Content-Disposition with the quoted name, a blank line,
     * the value and CRLF. A null value is written as the text "null" by PrintWriter.
     */
    private void addField(String key, String value, String boundary, ByteArrayOutputStream baos) {
        PrintWriter pw = new PrintWriter(baos);
        pw.append("--").append(boundary).append(LINE_SEP);

        pw.append("Content-Disposition: form-data; name=").append('"').append(key).append('"').append(LINE_SEP);
        pw.append(LINE_SEP);
        // The value is not escaped, so a value containing the boundary line would break the body.
        pw.append(value);
        pw.append(LINE_SEP);
        pw.flush();
    }

    /**
     * Writes a binary part named with the current millisecond time and ".jpg", with the image
     * bytes between the headers and a trailing CRLF.
     */
    private void addImageField(String key, byte[] data, String boundary, ByteArrayOutputStream baos) {
        PrintWriter pw = new PrintWriter(baos);
        pw.append("--").append(boundary).append(LINE_SEP);

        pw.append("Content-Disposition: form-data; name=").append('"').append(key).append('"');
        pw.append("; filename=").append('"').append(String.valueOf(System.currentTimeMillis())).append(".jpg")
                .append('"').append(LINE_SEP);

        pw.append("Content-Type: application/octet-stream").append(LINE_SEP);
        pw.append(LINE_SEP);
        // The flush must come before baos.write so the buffered header text lands ahead of the raw
        // image bytes.
        pw.flush();

        try {
            baos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        pw.append(LINE_SEP);
        pw.flush();
    }

    /**
     * Like addImageField but copies the file from disk; a read error is only printed, so the part
     * ends wherever the copy stopped.
     */
    private void addFileField(String key, String uploadFile, String boundary, ByteArrayOutputStream baos) {
        PrintWriter pw = new PrintWriter(baos);
        pw.append("--").append(boundary).append(LINE_SEP);

        pw.append("Content-Disposition: form-data; name=").append('"').append(key).append('"');
        pw.append("; filename=").append('"').append(String.valueOf(System.currentTimeMillis())).append(".gz")
                .append('"').append(LINE_SEP);

        pw.append("Content-Type: application/octet-stream").append(LINE_SEP);
        pw.append(LINE_SEP);
        pw.flush();

        try {
            // Copies the file in 1024-byte chunks straight into the body buffer, so the whole file
            // is held in memory.
            FileInputStream fStream = new FileInputStream(uploadFile);
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            // 从文件读取数据到缓冲区
            while ((length = fStream.read(buffer)) != -1) {
                // 将数据写入baos中
                baos.write(buffer, 0, length);
            }
            pw.append(LINE_SEP);
            fStream.close();
            pw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing delimiter is the boundary with "--" on both sides; it must come after every part.
     */
    private void fieldEnd(String boundary, ByteArrayOutputStream baos) {
        PrintWriter pw = new PrintWriter(baos);
        pw.append("--").append(boundary).append("--").append(LINE_SEP);
        pw.flush();

    }

    /**
     * 32 random bytes give 64 hex characters after the "UPLOAD_" prefix.
     */
    private String generateBoundary() {
        final byte[] randomBytes = new byte[32];
        rnd.nextBytes(randomBytes);
        return "UPLOAD_" + HexCodec.hexlify(randomBytes);
    }

    /**
     * Not reentrant: the shared digester is reset and used in place, and the hex output is forced
     * to lowercase for the sign.
     */
    private String md5(String content) {
        md5Digester.reset();
        return HexCodec.hexlify(md5Digester.digest(content.getBytes())).toLowerCase();
    }

    /**
     * Streams a file to gzipAddress as a multipart upload with the same account, app key, token
     * and session fields, and parses the reply with the standard envelope.
     */
    @Override
    public JsonNode invokeUpload(String account, String uploadFile) throws ApiInvocationException {

        String boundary = generateBoundary();
        // prepare the multipart body
        final byte[] postBody = prepareUploadImageBody(account, uploadFile, boundary);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(gzipAddress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.addRequestProperty("Content-Length", Integer.toString(postBody.length, 10));
            try {
                //在try的时候，显示调用connect()。  如果愿意，也可以不显示调用connect()，在getInputStream()之前执行connect()。
                conn.connect();
            } catch (ConnectException e) {
                throw new ApiInvocationException(gzipAddress, "-1", "无法发起网络请求，请检查网络是否连通。");
            }
            OutputStream os = conn.getOutputStream();
            os.write(postBody);
            os.close();

            InputStream is = conn.getInputStream();
            final byte[] body = StreamUtil.streamToByteArray(is);
            return processResponse(gzipAddress, body, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiInvocationException(gzipAddress, "-2", "不合法的接口地址");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(gzipAddress, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Plain GET of any URL returning the raw bytes; unlike the POST methods it does not apply
     * connectTimeout or readTimeout, so the connection's defaults apply.
     */
    @Override
    public byte[] getWithUrl(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Any response code other than 200 is turned into a NetworkException carrying the code
            // and server message.
            int respCode = conn.getResponseCode();
            if (200 != respCode) {
                throw new NetworkException(urlStr, respCode, conn.getResponseMessage());
            }
            InputStream is = conn.getInputStream();
            return StreamUtil.streamToByteArray(is);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiInvocationException(urlStr, "-2", "不合法的接口地址");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiInvocationException(urlStr, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
