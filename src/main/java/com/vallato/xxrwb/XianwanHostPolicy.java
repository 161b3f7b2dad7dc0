/*
 * Checks URLs for the Xianwan task pages and for links opened outside the app, mostly built on or
 * delegated to DuomiHostPolicy. official narrows HTTPS URLs to one host, document adds the path
 * and adid match, and initial further demands the exact query fields of a first launch page.
 * external decides whether an arbitrary link may leave the app.
 */
package com.vallato.xxrwb;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

final class XianwanHostPolicy {
    static boolean official(String value) {
        URI uri = DuomiHostPolicy.https(value);
        return uri != null
            && "h5.17xianwan.com".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Requires ptype and xwversion of 2, appid as a 1 to 10 digit number without a leading zero, a
     * two-digit androidosv from 20 to 99, a 32-character lowercase hex keycode, an alldevices
     * value of 21 to 1023 characters and no fragment.
     */
    static boolean initial(String value, String adid) {
        if (!document(value, adid)) return false;
        URI uri = DuomiHostPolicy.https(value);
        Map<String, String> query = query(uri.getRawQuery());
        return uri.getRawFragment() == null && query != null
            && "2".equals(query.get("ptype"))
            && "2".equals(query.get("xwversion"))
            && query.getOrDefault("appid", "").matches("[1-9][0-9]{0,9}")
            && query.getOrDefault("appsign", "").matches("[-A-Za-z0-9_]{1,40}")
            && query.getOrDefault("androidosv", "").matches("[2-9][0-9]")
            && query.getOrDefault("keycode", "").matches("[a-f0-9]{32}")
            && query.getOrDefault("alldevices", "").length() > 20
            && query.get("alldevices").length() < 1024;
    }

    static boolean document(String value, String adid) {
        // adid must be a decimal of 1 to 10 digits with no leading zero, and it must equal the
        // query's adid exactly.
        if (!official(value) || adid == null || !adid.matches("[1-9][0-9]{0,9}"))
            return false;
        URI uri = DuomiHostPolicy.https(value);
        Map<String, String> query = query(uri.getRawQuery());
        return query != null && "/try/try_cpl_plus".equals(uri.getPath())
            && adid.equals(query.get("adid"));
    }

    static boolean external(String value) {
        try {
            // Rejects strings over 16,384 characters and any control character, space or backslash
            // anywhere in the string.
            if (value == null || value.length() > 16_384
                || value.matches("(?s).*[\\x00-\\x20\\\\].*")) return false;
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            String lower = scheme.toLowerCase(Locale.ROOT);
            if (lower.equals("https")) return publicHttps(withoutFragment(value));
            if (lower.equals("http")) return publicHttps(withoutFragment(
                "https" + value.substring(4)));
            // Other schemes need 2 to 51 characters, must not be in the list, must be hierarchical
            // (starting with //) and must carry no user info.
            return lower.matches("[a-z][a-z0-9+.-]{1,50}")
                && !Arrays.asList("intent", "file", "content", "javascript",
                    "data", "about", "blob", "ftp", "tel", "sms", "mailto",
                    "market", "package", "xxrwb").contains(lower)
                && uri.getRawSchemeSpecificPart().startsWith("//")
                && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean publicHttps(String value) {
        return DuomiHostPolicy.publicHttps(value);
    }

    static boolean packageAllowed(String value) {
        return DuomiHostPolicy.packageAllowed(value);
    }

    static boolean publicAddress(InetAddress address) {
        return DuomiHostPolicy.publicAddress(address);
    }

    static String withoutFragment(String value) {
        return DuomiHostPolicy.withoutFragment(value);
    }

    static boolean sameDocument(String expected, String actual) {
        return DuomiHostPolicy.sameDocument(expected, actual);
    }

    static boolean nonceMatches(String expected, String actual) {
        return DuomiHostPolicy.nonceMatches(expected, actual);
    }

    static Map<String, String> query(String raw) {
        return DuomiHostPolicy.query(raw);
    }

    private XianwanHostPolicy() {}
}
