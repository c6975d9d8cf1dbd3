/*
 * Runs the pay server's two GET calls, each on a new thread. request joins the configured base URL
 * with the path, reads the body, and unpacks the JSON envelope into an ApiResultBean. It passes
 * the data field to a per-call DataParser only when code is 0. The callback is always posted to
 * the main looper: onSuccess for any parsed envelope, even one with a non-zero code, and onFaile
 * for any exception from connecting, reading, JSON or the parser.
 */
package com.solveren.sepay.core.http;

import android.os.Handler;
import android.os.Looper;

import com.solveren.sepay.core.log.L;
import com.solveren.sepay.core.sepay.bean.PayTypeItem;
import com.solveren.sepay.core.sepay.config.SEPayConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls of the pay server (SEPayConfig's base URL). Every answer is the envelope
 * {code, message, version, data}; code 0 means success. The callback runs on the main thread.
 * <ul>
 * <li>GET /payTypes?orderNo=: data is the list of {payment_type_id, name, code} the order can be
 * paid with.</li>
 * <li>GET /payInfo?orderNo=&amp;payment_type_id=: data is what the pay SDK takes: Alipay's order
 * string, or for WeChat the object {appid, partnerid, prepayid, package, noncestr, timestamp,
 * sign}, passed on as its JSON text.</li>
 * </ul>
 */
public class SEPayApi {

    private static final String TAG = "SEPayApi";

    /**
     * Posts results to the main thread so callbacks may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Turns the envelope's data value, a JSONArray, a JSONObject or another JSON value, into the
     * call's result type; a throw becomes onFaile.
     */
    private interface DataParser<T> {
        T parse(Object data) throws Exception;
    }

    public static void getPayTypes(String orderNo, ApiCallback<ApiResultBean<List<PayTypeItem>>> callback) {
        request("/payTypes?orderNo=" + encode(orderNo), new DataParser<List<PayTypeItem>>() {
            @Override
            public List<PayTypeItem> parse(Object data) throws Exception {
                List<PayTypeItem> items = new ArrayList<PayTypeItem>();
                // A data value that is not an array makes this cast throw, which ends in onFaile;
                // optString gives an empty string for a missing key.
                JSONArray array = (JSONArray) data;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    PayTypeItem item = new PayTypeItem();
                    item.payment_type_id = o.optString("payment_type_id");
                    item.name = o.optString("name");
                    item.code = o.optString("code");
                    items.add(item);
                }
                return items;
            }
        }, callback);
    }

    public static void getPayInfo(String orderNo, String paymentTypeId, ApiCallback<ApiResultBean<String>> callback) {
        request("/payInfo?orderNo=" + encode(orderNo) + "&payment_type_id=" + encode(paymentTypeId),
                new DataParser<String>() {
                    @Override
                    public String parse(Object data) {
                        // toString of a JSONObject is its JSON text, which payByWx parses back; a
                        // string comes out as it is.
                        return data.toString();
                    }
                }, callback);
    }

    private static String encode(String s) {
        try {
            // Form-encodes the value as UTF-8, so a space becomes '+'; null is sent as an empty
            // parameter.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static <T> void request(final String path, final DataParser<T> parser,
                                    final ApiCallback<ApiResultBean<T>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(
                            SEPayConfig.getInstance().getBaseUrl() + path).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Status 400 and above still read the error stream, so a server envelope with
                    // a non-zero code reaches onSuccess; with no stream the body stays empty and
                    // the JSON parse fails.
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    conn.disconnect();
                    JSONObject json = new JSONObject(out.toString("UTF-8"));
                    final ApiResultBean<T> result = new ApiResultBean<T>();
                    // A missing code reads as -1, never as success.
                    result.code = json.optInt("code", -1);
                    result.message = json.optString("message");
                    result.version = json.optString("version");
                    // data stays null unless code is 0 and the field holds a non-null value.
                    if (result.code == 0 && !json.isNull("data")) {
                        result.data = parser.parse(json.get("data"));
                    }
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    L.e(TAG, path + ": " + e);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFaile(e);
                        }
                    });
                }
            }
        }).start();
    }
}
