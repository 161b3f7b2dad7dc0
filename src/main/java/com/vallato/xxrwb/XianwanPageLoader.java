/*
 * Fetches one Xianwan task page over HTTPS for a live session and prepares it to be shown with a
 * nonce-bound bridge script and rewritten response headers. Redirects are not followed: a 3xx
 * gives a Result holding only the checked destination, which the caller loads through another
 * call. Cookies go out from the WebView CookieManager and come back into it through
 * forwardCookies, except those that carry one of the session's device identifiers. A 200 answer
 * must be HTML or XHTML, UTF-8 and at most 2 MiB once decompressed.
 */
package com.vallato.xxrwb;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class XianwanPageLoader {

    /**
     * Either redirect is set and body is null, or body holds the rewritten page and headers holds
     * the response headers to serve with it.
     */
    static final class Result {
        byte[] body;
        String redirect;
        final Map<String, String> headers = new HashMap<>();
    }

    /**
     * Every refused document or response throws an IOException, and the connection is disconnected
     * on every path.
     */
    static Result load(XianwanSession session, String rawUrl, String agent, String bridge,
                       String nonce) throws Exception {
        if (!session.alive() || !XianwanHostPolicy.document(rawUrl, session.taskId)) {
            throw new IOException("Invalid task document");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(rawUrl).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            // Redirects stay manual so each destination is checked against the task before it is
            // loaded.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", agent);
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            // Only gzip is offered, which matches the single decoding branch below.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
            // Sends the cookies the WebView holds for this URL, so this fetch carries the same
            // cookies a WebView load would.
            String cookies = CookieManager.getInstance().getCookie(rawUrl);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            int status = connection.getResponseCode();
            Result result = new Result();
            // The session URL's alldevices parameter lists the device identifiers, separated by
            // commas, bars or semicolons; the session check made sure it is present.
            Map<String, String> query = XianwanHostPolicy.query(new URI(session.url).getRawQuery());
            // For example, alldevices=a,b|c;d gives the four identifiers a, b, c and d.
            String[] identifiers = query.get("alldevices").split("[,|;]");
            // This runs before the status is judged, so cookies from a redirect or from a page
            // that is refused later are still stored.
            forwardCookies(rawUrl, connection, identifiers);
            if (status >= 300 && status <= 399) {
                String destination = connection.getHeaderField("Location");
                if (destination == null) {
                    throw new IOException("Missing destination");
                }
                // A relative Location resolves against the requested URL, and the result must
                // itself be a task document for the same task id.
                destination = new URI(rawUrl).resolve(destination).toString();
                if (!XianwanHostPolicy.document(destination, session.taskId)) {
                    throw new IOException("Unapproved destination");
                }
                result.redirect = destination;
                return result;
            }
            String contentType = connection.getContentType();
            // Because && binds tighter than ||, this refuses a non-200 status, a missing type, or
            // a type that is neither text/html nor application/xhtml+xml.
            if (status != 200 || contentType == null ||
                !contentType.toLowerCase(Locale.ROOT).contains("text/html") &&
                !contentType.contains("application/xhtml+xml")) {
                throw new IOException("Task page unavailable");
            }
            // A type with no charset is read as UTF-8, and a declared charset must be utf-8,
            // quoted or not. For example, charset="UTF-8" passes and charset=gbk is refused.
            if (contentType.toLowerCase(Locale.ROOT).contains("charset=") &&
                !contentType.toLowerCase(Locale.ROOT).matches(".*charset=[\"']?utf-8.*")) {
                throw new IOException("Unsupported document encoding");
            }
            String contentSecurityPolicy = null;
            try (InputStream stream = connection.getInputStream()) {
                InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                    ? new GZIPInputStream(stream) : stream;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) >= 0;) {
                        // The 2,097,152-byte cap counts decompressed bytes and is checked before
                        // each write, together with the session still being alive.
                        if (!session.alive() || output.size() + read > 2_097_152) {
                            throw new IOException("Document cancelled or too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    String document = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    String lower = document.toLowerCase(Locale.ROOT);
                    // A body with neither an <html nor a <body tag is not treated as a page.
                    if (!lower.contains("<html") && !lower.contains("<body")) {
                        throw new IOException("Invalid task document");
                    }
                    // The bridge's quoted placeholder is replaced by the nonce as a JSON string
                    // literal. Then the document, the bridge and the nonce go to
                    // DuomiMarkup.inject, and body is its result encoded as UTF-8.
                    result.body = DuomiMarkup.inject(document,
                        bridge.replace("\"__XXRWB_XIANWAN_NONCE__\"", JSONObject.quote(nonce)), nonce)
                        .getBytes(StandardCharsets.UTF_8);
                } finally {
                    // Closes the gzip wrapper, which the try-with-resources does not own; the raw
                    // stream is closed by it.
                    if (input != stream) {
                        input.close();
                    }
                }
            }
            // The null key, which is the status line, is skipped. Framing, caching, cookie and
            // type headers are dropped, because the body was rewritten and cookies were handled in
            // forwardCookies.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                if (key.equals("content-security-policy")) {
                    // Repeated CSP headers are joined with commas and then passed to
                    // DuomiMarkup.csp together with the nonce.
                    contentSecurityPolicy = String.join(", ", entry.getValue());
                } else if (!key.equals("content-length") && !key.equals("content-encoding") &&
                           !key.equals("transfer-encoding") && !key.equals("connection") &&
                           !key.equals("set-cookie") && !key.equals("content-type") &&
                           !key.equals("cache-control") && !key.equals("expires") &&
                           !key.equals("etag") && !key.equals("last-modified")) {
                    result.headers.put(entry.getKey(), String.join(", ", entry.getValue()));
                }
            }
            // These fixed headers are put last, so they replace any copied header that uses the
            // same key.
            result.headers.put("Content-Security-Policy",
                DuomiMarkup.csp(contentSecurityPolicy, nonce));
            result.headers.put("Cache-Control", "no-store, max-age=0");
            result.headers.put("Referrer-Policy", "no-referrer");
            result.headers.put("X-Content-Type-Options", "nosniff");
            return result;
        } finally {
            connection.disconnect();
        }
    }

    // Stores response cookies as session cookies, skipping any that carry a device identifier.
    private static void forwardCookies(String rawUrl, HttpsURLConnection connection,
                                       String[] identifiers) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null ||
                !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String cookie : header.getValue()) {
                boolean carriesIdentifier = false;
                for (String identifier : identifiers) {
                    String value = identifier.trim();
                    // Empty identifiers are skipped because every cookie contains the empty
                    // string, which would drop all of them.
                    if (!value.isEmpty() && cookie.contains(value)) {
                        carriesIdentifier = true;
                    }
                }
                if (!carriesIdentifier) {
                    // Expires and Max-Age attributes are removed case-insensitively: a=1;
                    // Max-Age=3600; Path=/ becomes a=1; Path=/.
                    CookieManager.getInstance().setCookie(rawUrl,
                        cookie.replaceAll("(?i);\\s*(expires|max-age)=[^;]*", ""));
                }
            }
        }
    }

    private XianwanPageLoader() {}
}
