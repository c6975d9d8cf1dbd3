/*
 * Talks to the CRM server. post merges the caller's fields with any extra ones, resolves the
 * endpoint against apiBase and sends the request with the agent's token through
 * HTTPLongConnectionUtil. processResponse parses the JSON and turns an unparsable body or a
 * nonzero returncode into ApiInvocationException. Plain and paged calls go through post, while
 * file uploads build their own multipart request but share processResponse. The token is read from
 * ServiceLoginCRMService on every request, so a new login takes effect at once.
 */
package com.prisavel.app.car.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Invoker of the CRM server (yncrm). Requests are posted as form fields, the way the CRM long
 * connection posts them, with the agent's token in the "token" header; a name that is not an
 * absolute URL is an endpoint under the CRM base. The whole answer is handed back: its payload keys
 * stand at the root beside "returncode", and a returncode other than 0 becomes an
 * ApiInvocationException with the server's message.
 */
public class ApiInvokerImplWithFrom implements ApiInvoker {

    private final String apiBase;
    private final String uploadAddress;

    public ApiInvokerImplWithFrom(String apiBase, String appKey, String appSecret, String uploadAddress,
                                  AccountService accountService, Context context) {
        this.apiBase = apiBase;
        this.uploadAddress = uploadAddress;
    }

    private String token() {
        return AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).getServiceToken();
    }

    private JsonNode post(String url, String method, Map<String, Object> data, Map<String, Object> extra) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (data != null) {
            params.putAll(data);
        }
        // Extra fields go in last, so a paging key such as page_no overrides a key of the same
        // name in data.
        params.putAll(extra);
        // A relative name is joined with a slash: apiBase B and url "chat/list" give B +
        // "/chat/list". An absolute http or https URL is used as given.
        String target = url.startsWith("http://") || url.startsWith("https://") ? url : apiBase + "/" + url;
        return processResponse(method, HTTPLongConnectionUtil.sendRequest(target, method, token(), params));
    }

    private JsonNode processResponse(String method, byte[] body) {
        JsonNode root;
        try {
            // The body is parsed whole; malformed JSON maps to code -3.
            root = ObjectMapperHelper.getObjectMapper().readTree(body);
        } catch (IOException e) {
            throw new ApiInvocationException(method, "-3", "数据异常，无法解析服务器返回的数据");
        }
        // An empty body, or a top-level array or scalar, is also rejected with -3, since callers
        // read fields from an object.
        if (root == null || !root.isObject()) {
            throw new ApiInvocationException(method, "-3", "数据异常，无法解析服务器返回的数据");
        }
        // A missing returncode defaults to "0" and counts as success; a numeric 0 also reads as
        // "0".
        String code = root.path("returncode").asText("0");
        if (!"0".equals(code)) {
            // The server's code is passed through unchanged, with its message field as the text.
            throw new ApiInvocationException(method, code, root.path("message").asText());
        }
        return root;
    }

    @Override
    public JsonNode invokeWithUrl(String url, String method, Map<String, Object> args) throws ApiInvocationException {
        return post(url, method, args, new HashMap<String, Object>());
    }

    @Override
    public PagedResult invokePagedWithUrl(String url, String method, int pageNo, int pageSize,
                                          Map<String, Object> args) throws ApiInvocationException {
        Map<String, Object> paging = new HashMap<String, Object>();
        paging.put("page_no", pageNo);
        paging.put("page_size", pageSize);
        JsonNode root = post(url, method, args, paging);
        PagedResult pr = new PagedResult();
        pr.result = root;
        // Page fields that are missing read as 0 through asInt.
        pr.pageNo = root.path("pageNo").asInt();
        pr.pageSize = root.path("pageSize").asInt();
        pr.totalPage = root.path("totalPage").asInt();
        return pr;
    }

    @Override
    public JsonNode invoke(String serviceCode, Map<String, Object> args) throws ApiInvocationException {
        // The service code serves both as the endpoint path under apiBase and as the method handed
        // to sendRequest and to error reports.
        return invokeWithUrl(serviceCode, serviceCode, args);
    }

    @Override
    public JsonNode invoke(String serviceCode, Object... args) throws ApiInvocationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JsonNode invoke(String serviceCode, Map<String, Object> args, boolean isShowProgressDialog) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PagedResult invoke(String serviceCode, int pageNo, int pageSize, boolean isLoadtoData, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PagedResult invoke(String serviceCode, int pageNo, int pageSize, Map<String, Object> args, boolean isLoadtoData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getWithUrl(String url) throws ApiInvocationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Uploads a chat file (picture, voice or other) under its own name; the answer gives the
     * file's url, filename and mimeType.
     */
    @Override
    public JsonNode invokeUpload(String seq, String filePath) throws ApiInvocationException {
        File file = new File(filePath);
        // Using the hex of System.nanoTime makes the boundary unlikely to occur inside the file
        // bytes.
        String boundary = "UPLOAD_" + Long.toHexString(System.nanoTime());
        HttpURLConnection conn = null;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Two parts: the seq field, then the file under the field name theFile, with a content
            // type guessed from its extension.
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"seq\"\r\n\r\n" + seq + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: " + URLConnection.guessContentTypeFromName(file.getName()) + "\r\n\r\n";
            body.write(head.getBytes("UTF-8"));
            FileInputStream in = new FileInputStream(file);
            // The whole file is read into memory, so the request body is complete before the
            // connection opens.
            body.write(StreamUtil.streamToByteArray(in));
            in.close();
            // The closing delimiter carries the two trailing dashes that end the multipart body.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

            conn = (HttpURLConnection) new URL(uploadAddress).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            String token = token();
            // Without a token the upload goes out with no token header rather than failing here.
            if (token != null) {
                conn.addRequestProperty("token", token);
            }
            OutputStream os = conn.getOutputStream();
            os.write(body.toByteArray());
            os.close();
            // The upload address takes the place of the method name in any error the answer
            // raises.
            return processResponse(uploadAddress, StreamUtil.streamToByteArray(conn.getInputStream()));
        } catch (IOException e) {
            // Any I/O failure, from reading the file to the connection, is reported as code -1
            // with a network message.
            throw new ApiInvocationException(uploadAddress, "-1", "无法发起网络请求，请检查网络是否连通。");
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, releasing the connection.
                conn.disconnect();
            }
        }
    }

    @Override
    public JsonNode invokeUpload(String op, Bitmap bitmap) throws ApiInvocationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JsonNode invokeUploadShare(String op, Bitmap bitmap, String... strings) throws ApiInvocationException {
        throw new UnsupportedOperationException();
    }
}
