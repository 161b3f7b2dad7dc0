package com.vallato.xxrwb;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Small, Android-free checks of the Duomi task host, its documents and downloads. */
final class DuomiHostPolicy {
    /** Duomi's official task host; a placeholder, as for the app's own hosts. */
    static final String HOST = "h5.duomi.example";
    /** The official task page; its taskId parameter names the task. */
    static final String TASK_PATH = "/task";

    /** An https URI with a host, on the default port or 443, with no user info or backslash. */
    static URI https(String value) {
        try {
            if (value == null || value.indexOf('\\') >= 0) return null;
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An https URL without a fragment whose host is a public DNS name: no IP literal, no single
     * label, and no local-only name such as localhost or .local.
     */
    static boolean publicHttps(String value) {
        URI uri = https(value);
        if (uri == null || uri.getRawFragment() != null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.matches("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9]")
            && !host.equals("localhost") && !host.endsWith(".localhost")
            && !host.endsWith(".local") && !host.endsWith(".internal");
    }

    /**
     * Refuses loopback, wildcard, link-local, site-local, multicast, shared, documentation,
     * benchmark and reserved IPv4 ranges, and unique-local and documentation IPv6 ranges.
     */
    static boolean publicAddress(InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
            || address.isLinkLocalAddress() || address.isSiteLocalAddress()
            || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        int a = bytes[0] & 255;
        int b = bytes[1] & 255;
        if (address instanceof Inet4Address) {
            int c = bytes[2] & 255;
            return a != 0 && a < 224 && !(a == 100 && b >= 64 && b < 128)
                && !(a == 192 && b == 0 && (c == 0 || c == 2))
                && !(a == 198 && (b == 18 || b == 19)) && !(a == 198 && b == 51 && c == 100)
                && !(a == 203 && b == 0 && c == 113);
        }
        return address instanceof Inet6Address && (a & 0xfe) != 0xfc
            && !(a == 0x20 && b == 0x01 && (bytes[2] & 255) == 0x0d && (bytes[3] & 255) == 0xb8);
    }

    static String withoutFragment(String value) {
        int hash = value == null ? -1 : value.indexOf('#');
        return hash < 0 ? value : value.substring(0, hash);
    }

    /** Two https addresses of one document: equal once their fragments are removed. */
    static boolean sameDocument(String expected, String actual) {
        return https(expected) != null && https(actual) != null
            && withoutFragment(expected).equals(withoutFragment(actual));
    }

    /** Compares in constant time; an empty nonce never matches. */
    static boolean nonceMatches(String expected, String actual) {
        return expected != null && actual != null && !expected.isEmpty()
            && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a raw query. Null when it can't be read unambiguously: a repeated or empty name, or
     * a broken escape. A null query gives an empty map.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        try {
            for (String part : raw.split("&", -1)) {
                int equals = part.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? part : part.substring(0, equals),
                    StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1),
                    StandardCharsets.UTF_8);
                if (name.isEmpty() || values.put(name, value) != null) return null;
            }
            return values;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** An Android package name: two or more dot-separated Java identifiers. */
    static boolean packageAllowed(String value) {
        return value != null && value.length() <= 255
            && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    /**
     * The official task document for taskId, with the device_ids parameter holding a JSON object,
     * and no fragment.
     */
    static boolean initial(String value, String taskId) {
        if (!document(value, taskId)) return false;
        URI uri = https(value);
        try {
            new JSONObject(query(uri.getRawQuery()).get("device_ids"));
            return uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Only the official task page, on its exact path, for this task id. */
    static boolean document(String value, String taskId) {
        URI uri = https(value);
        if (uri == null || !HOST.equalsIgnoreCase(uri.getHost()) || taskId == null
            || !taskId.matches("[A-Za-z0-9_-]{1,64}")) return false;
        Map<String, String> query = query(uri.getRawQuery());
        return query != null && TASK_PATH.equals(uri.getPath()) && taskId.equals(query.get("taskId"));
    }

    /** The session's own download URL, when it is a public https address. */
    static boolean download(String sessionDownloadUrl, String target) {
        return publicHttps(target) && target.equals(sessionDownloadUrl);
    }

    private DuomiHostPolicy() {}
}
