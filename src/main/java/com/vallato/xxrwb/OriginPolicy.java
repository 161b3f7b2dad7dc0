/*
 * String-only URL checks: whether a URL points at the app's own HTTPS origin, whether a link's
 * scheme may be handed to another app, and whether a value has request-id shape; unparsable input
 * gives false rather than an exception.
 */
package com.vallato.xxrwb;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Small, Android-free URL predicates. */
final class OriginPolicy {
    static final String HOME = "https://xxrwb.example/";
    static final String ORIGIN = "https://xxrwb.example";

    // Schemes that may be handed to other apps.
    private static final Set<String> EXTERNAL_SCHEMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "http", "https", "market", "weixin", "alipays", "mqqapi",
                    "baiduboxapp")));

    /**
     * Needs https, the exact host in any case, no userinfo and the default or 443 port; path and
     * query are not restricted, so an explicit ":8443" or an http URL to the same host is
     * rejected.
     */
    static boolean isTrusted(String url) {
        try {
            if (url == null || url.indexOf('\\') >= 0) return false;
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "xxrwb.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Listed non-web schemes pass whatever follows the colon; http and https also need a parsed
     * host, so "https:foo" is rejected. A null url throws inside the try and returns false.
     */
    static boolean canOpenExternal(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // Reject backslashes and userinfo, which URI parsers may read differently.
            if (scheme == null
                    || !EXTERNAL_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))
                    || uri.getUserInfo() != null || url.indexOf('\\') >= 0) return false;
            // getPort() returns -1 when no port is given, which counts as valid.
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                // Web links need an explicit host and a valid port.
                return uri.getHost() != null
                        && (uri.getPort() == -1 || (uri.getPort() >= 1 && uri.getPort() <= 65535));
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isRequestId(String value) {
        // matches needs the whole string to fit, so 1 to 80 letters, digits, underscores or
        // hyphens and nothing else.
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
    }

    private OriginPolicy() {}
}
