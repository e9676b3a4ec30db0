/*
 * Sends a POST request on a new background thread and delivers the outcome to an HttpListener on
 * the main thread. HttpPostRequest opens the connection and may first move it to the server named
 * by the bsqb.server system property. It writes a body built by body(), either as JSON or as a
 * URL-encoded form, then reads the reply. Status 200 goes to onSuccess with the decoded body. Any
 * other status, or an IOException, goes to onFailure.
 */
package com.zw.bsqb;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {
    /** 系统属性 bsqb.server（如 http://127.0.0.1:8080）设置后，替换请求地址的协议、主机和端口，保留路径 */
    private static final String SERVER = "bsqb.server";

    /**
     * 在后台线程发送 POST 请求，isJson 为 true 时请求体为 JSON，否则为表单；结果回到主线程
     */
    public static void HttpPostRequest(boolean isJson, String url, Map<String, Object> params, HttpListener listener) {
        // Posting through a main-looper Handler is what moves both callbacks from the worker
        // thread onto the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String error;
            try {
                URL target = new URL(url);
                String server = System.getProperty(SERVER);
                if (server != null) {
                    target = new URL(server + target.getFile());
                }
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("POST");
                // A timeout throws SocketTimeoutException, which is an IOException, so it ends in
                // onFailure after 10 seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", isJson
                        ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body(isJson, params).getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode returns 4xx and 5xx codes without throwing, so those statuses
                // reach the "HTTP code" message rather than the catch.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    String response;
                    try (InputStream in = connection.getInputStream()) {
                        response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    // Returning here skips the failure post below, so a successful request never
                    // also reports a failure.
                    mainHandler.post(() -> listener.onSuccess(response));
                    return;
                }
                // Any status other than 200 is a failure, even another 2xx such as 204; a 404 is
                // reported as "HTTP 404".
                error = "HTTP " + code;
            } catch (IOException e) {
                error = e.toString();
            }
            // The lambda can only capture an effectively final variable, and error is assigned on
            // two paths.
            String message = error;
            mainHandler.post(() -> listener.onFailure(message));
        }).start();
    }

    /**
     * With an empty map this gives "{}" for JSON or "" for a form. Otherwise {game=1, name=a b}
     * becomes game=1&name=a+b, in the map's iteration order.
     */
    private static String body(boolean isJson, Map<String, Object> params) throws IOException {
        if (isJson) {
            return new JSONObject(params).toString();
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // String.valueOf turns a null value into the text null, and keys and values are
            // encoded separately.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
