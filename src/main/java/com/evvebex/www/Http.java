/*
 * Sends a GET request and parses the whole response body as one UTF-8 JSON object. Any status
 * other than 200 becomes an ApiException carrying that status, and every other failure propagates
 * as thrown.
 */
package com.evvebex.www;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 简单的 HTTP 工具：GET 一个 JSON 接口；失败时抛 ApiException。
 */
public final class Http {

    private Http() {
    }

    /** 接口错误：code 为 HTTP 状态码（或自定义码），message 可直接展示给用户。 */
    public static class ApiException extends Exception {
        public final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** GET 并把响应体解析为 JSON 对象；非 200 抛 ApiException。 */
    public static JSONObject getJson(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A connect timeout of 8 s and a read timeout of 12 s surface as
            // SocketTimeoutException, not as ApiException.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            int code = conn.getResponseCode();
            if (code != 200) throw new ApiException(code, "服务器返回 " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // A body that is not a JSON object makes the JSONObject constructor throw a
            // JSONException.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every throw, including the non-200 ApiException.
            conn.disconnect();
        }
    }
}
