/*
 * Polls a server over HTTP POST to ask whether new messages exist. init must run first to build
 * the endpoint in URL_CONNECTION, which is static state shared by every call. queryHasNewMessage
 * builds the form parameters, sends them through sendRequest, and turns the JSON reply or any
 * exception into a String array whose first element is CONNECTION_SUCCESS or CONNECTION_FAIL.
 * sendRequest handles the connection, headers, body writing and gzip decoding, and reports every
 * network or URL error as an ApiInvocationException.
 */
package com.prisavel.app.car.connection;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.util.StreamUtil;
import com.prisaren.util.URLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP发送请求和解析返回数据的工具类
 *
 */
public class HTTPLongConnectionUtil {
    private final static String TAG = HTTPLongConnectionUtil.class.getSimpleName();
    /**
     * Null until init is called; queryHasNewMessage always posts to this value.
     */
    private static String URL_CONNECTION  ;
    private static final String URL = "ctrl/app_isHasNewMessage";
    public static boolean start;
    /**
     * Both timeouts are 75 000 ms (75 s), so one call can block its thread for a long time; on
     * Android it must run off the main thread.
     */
    private static final int ConnectTimeOut = 75000;
    private static final int ReadTimeOut = 75000;
    /**
     * Element 0 of every result array is CONNECTION_SUCCESS or CONNECTION_FAIL; HAS_NEW_MESSAGE or
     * NOT_NEW_MESSAGE fill element 1 only when the reply is a bare boolean.
     */
    public static final String CONNECTION_SUCCESS = "2000";
    public static final String CONNECTION_FAIL = "4000";
    public static final String HAS_NEW_MESSAGE = "2001";
    public static final String NOT_NEW_MESSAGE = "2002";




    /**
     * 禁止实例化.
     */
    private HTTPLongConnectionUtil() {
        // Throwing here also blocks creating an instance through reflection.
        throw new AssertionError();
    }

    public static void init(String baseUrl) {
        // With a base of "B" the endpoint becomes "B/ctrl/app_isHasNewMessage"; a trailing slash
        // on the base would give a double slash.
        URL_CONNECTION = baseUrl + "/" + URL;
    }

    public static  String[] queryHasNewMessage(final String adminid, String enterpriseCode,final String seq, final String token) {
        // Any null argument is dropped from the posted form because writeValueAsBytes skips null
        // values.
        Map<String, Object> params = new HashMap<>();
        params.put("adminid",adminid);
        params.put("enterpriseCode",enterpriseCode);
        params.put("seq",seq);
        String[] str;

        try {
            // "queryHasNewMessage" is used only as the method label inside any
            // ApiInvocationException that sendRequest throws.
            byte[] body = sendRequest(URL_CONNECTION, "queryHasNewMessage", token, params);
            JsonNode jsonNode = ObjectMapperHelper.getObjectMapper().readTree(body);
            String code = "";
            // Jackson's get returns null when the field is absent or the root is not an object, so
            // a bare boolean reply leaves code empty.
            if (jsonNode.get("returncode")!=null){
                code =  jsonNode.get("returncode").asText();
            }
            if (!TextUtils.isEmpty(code))  {
                // A reply like {"returncode":"5"} gives {"2000", "5", raw body}; the body is
                // decoded with the platform default charset.
                str = new String[]{CONNECTION_SUCCESS, code, new String(body)};
            } else {
                // A reply of true gives {"2000", "2001"}; any node that asBoolean does not read as
                // true gives {"2000", "2002"}.
                boolean b = ObjectMapperHelper.getObjectMapper().readTree(body).asBoolean();
                if (b) {
                    str = new String[]{CONNECTION_SUCCESS, HAS_NEW_MESSAGE};
                } else{
                    str = new String[]{CONNECTION_SUCCESS, NOT_NEW_MESSAGE};
                }
            }

        } catch (ApiInvocationException e) {
            // The failure array carries the message from the exception's invocation status, for
            // example the no-network text set in sendRequest.
            String message = e.getInvocationStatus().getMessage();
            e.printStackTrace();
            str = new String[]{CONNECTION_FAIL, message};
        } catch (IOException e) {
            e.printStackTrace();
            str = new String[]{CONNECTION_FAIL, "IOException"};
        } catch (Exception e) {
            // Any other runtime failure, such as an NPE from an unexpected reply, ends as {"4000",
            // "Unknown Exception"}.
            e.printStackTrace();
            str = new String[]{CONNECTION_FAIL, "Unknown Exception"};
        }
        return str;

    }


    /**
     * Returns the raw (gunzipped if needed) response body for any status code; failures come out
     * as ApiInvocationException, which is unchecked because this method declares no throws clause.
     */
    public static byte[] sendRequest(String urlStr, String method, String token, Map<String, Object> params) {
        HttpURLConnection conn = null;
        InputStream is = null;
        GZIPInputStream gzipIs = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setReadTimeout(ReadTimeOut);
            conn.setConnectTimeout(ConnectTimeOut);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The form content type matches the urlencoded body from writeValueAsBytes, and the
            // Accept-Encoding header is why a gzip body must be handled below.
            conn.addRequestProperty("connection", "keep-alive");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.addRequestProperty("Accept-Encoding", "gzip,deflate");
            // The token header is sent only when the token is non-null and non-empty.
            if (!TextUtils.isEmpty(token)) {
                conn.addRequestProperty("token", token);
            }
            try {
                // A refused connection becomes status "-1" with the no-network message; being
                // unchecked, it skips the IOException handler below.
                conn.connect();
            } catch (ConnectException connectException) {
                throw new ApiInvocationException(method, "-1", "无法发起网络请求，请检查网络是否连通。");
            }
            // Despite the helper's name, the result is the URL-encoded form string, which is then
            // written as bytes.
            String postBody = writeValueAsBytes(params);
            OutputStream os = conn.getOutputStream();
            os.write(postBody.getBytes());
            os.close();
            // Reading the Content-Encoding header waits for the response, which follows the
            // completed body write.
            boolean isGzip = "gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"));
            // A non-200 reply is still read from the error stream and returned, so the caller
            // parses error bodies too.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            // Only an explicit gzip encoding is unwrapped; other encodings are read as they
            // arrive.
            if (isGzip) {
                gzipIs = new GZIPInputStream(is);
            }
            byte[] body = StreamUtil.streamToByteArray(isGzip ? gzipIs : is);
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
     * Builds "key=value" pairs joined by "&" in the map's keySet order, with both key and value
     * URL-encoded as UTF-8; {adminid=7, seq=3} can give "adminid=7&seq=3" or the reverse.
     */
    private static String writeValueAsBytes(Map<String, Object> tree) throws IOException {

        StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String s : tree.keySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                Object o = tree.get(s);
                // A null value writes no pair for its key.
                if (o != null) {
                    sb.append(URLEncoder.encode(s, "UTF-8"));  // 参数名
                    sb.append("=");
                    sb.append(URLEncoder.encode(String.valueOf(o), "UTF-8"));   // 参数值
                }
            }

        return sb.toString();
    }
}
