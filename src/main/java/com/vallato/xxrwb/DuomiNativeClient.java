/*
 * Calls one of two fixed JSON endpoints on the app's own server and returns the parsed reply. It
 * sends the WebView's cookies for that origin. A non-null body is sent as a POST with Origin and a
 * fixed-length UTF-8 payload, and a null body sends a plain GET. A 401 or 403 is raised as the
 * Unauthorized subtype so callers can tell an expired login apart from other I/O failures. The
 * connection is disconnected in every case.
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

final class DuomiNativeClient {

    static JSONObject request(String operation, JSONObject body) throws Exception {
        // Only these two names are accepted, so caller input cannot reach any other path under the
        // API prefix.
        if (!operation.equals("launch") && !operation.equals("status")) {
            throw new IllegalArgumentException("Invalid route");
        }
        URL url = new URL("https://xxrwb.example/api/duomi/" + operation);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            // Redirects are not followed: a 3xx reply reaches the non-200 check below and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            String cookies = CookieManager.getInstance().getCookie("https://xxrwb.example");
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (body != null) {
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", "https://xxrwb.example");
                connection.setRequestProperty("Content-Type", "application/json");
                // The byte length is known in advance, so the body is streamed with a
                // Content-Length instead of being chunked or buffered by the connection.
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(encoded);
                }
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) {
                throw new Unauthorized();
            }
            if (status != 200) {
                throw new IOException("Task session unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) >= 0;) {
                    // The check runs before each write. With 30000 bytes held and a 4096-byte
                    // read, the total would be 34096, which is over 32768, so the call throws
                    // before parsing.
                    if (output.size() + read > 32768) {
                        throw new IOException("Response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extends IOException so existing IOException handlers still catch it, while callers that care
     * can catch it first.
     */
    static final class Unauthorized extends IOException {
        Unauthorized() {
            super("Session expired");
        }
    }

    private DuomiNativeClient() {}
}
