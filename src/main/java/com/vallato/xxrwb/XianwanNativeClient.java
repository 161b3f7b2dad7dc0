/*
 * Makes a JSON call to one of two fixed backend routes, launch or status, with the WebView's site
 * cookie, and returns the parsed response object. A null body sends a GET, otherwise a POST, and
 * 401 or 403 becomes Unauthorized so callers can tell an expired session from other failures.
 */
package com.vallato.xxrwb;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class XianwanNativeClient {
    static final class Unauthorized extends IOException {
        Unauthorized() { super("Session expired"); }
    }

    static JSONObject request(String action, JSONObject body) throws Exception {
        // Only these two names can reach the URL, so action never changes the path beyond them.
        if (!action.equals("launch") && !action.equals("status"))
            throw new IllegalArgumentException("Invalid route");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            "https://xxrwb.example/api/xianwan/" + action)
            .openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(12_000);
            // Redirects are not followed, so any 3xx lands in the non-200 error below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            // Sends the cookies the WebView's store holds for the site, so the request carries the
            // same session.
            String cookie = CookieManager.getInstance()
                .getCookie("https://xxrwb.example");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The POST also sends an Origin header and a fixed Content-Length taken from the
                // UTF-8 bytes.
                connection.setRequestProperty("Origin", "https://xxrwb.example");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new Unauthorized();
            if (status != 200) throw new IOException("Task session unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) >= 0;) {
                    // The size check comes before each write, so the buffer never exceeds 32,768
                    // bytes and a larger body fails instead of being parsed.
                    if (output.size() + count > 32_768)
                        throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(),
                    StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    private XianwanNativeClient() {}
}
