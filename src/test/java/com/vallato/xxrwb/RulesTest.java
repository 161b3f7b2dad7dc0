/*
 * Pure checks of the value and address rules. They cover which OAID, IMEI and device ID strings
 * count as usable, and which URLs pass as trusted, as partner task pages or as downloads. They
 * also cover which IP addresses are public, how queries parse, and how a page's
 * Content-Security-Policy is rewritten. For every input here a refusal comes back as false or null
 * rather than as an exception.
 */
package com.vallato.xxrwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Map;

import org.junit.Test;

/** The accept and refuse rules that the jobs rest on. */
public class RulesTest {
    /**
     * A task page URL whose device_ids parameter holds percent-encoded JSON; t42 is the task ID
     * the document checks compare against.
     */
    private static final String TASK = "https://h5.duomi.example/task?taskId=t42&device_ids=%7B%22oaid%22%3A%22abc%22%7D";

    @Test
    public void deviceValues() {
        assertTrue(DeviceValue.isUsableOaid("7c1a7f2e-56b1"));
        assertFalse(DeviceValue.isUsableOaid(null));
        assertFalse(DeviceValue.isUsableOaid("  "));
        // Zeros mixed with separator characters still count as a zero OAID and are refused like a
        // blank one.
        assertFalse(DeviceValue.isUsableOaid("0000-0000_00.00:00"));
        // 257 characters is refused, so a length cap applies at or below that.
        assertFalse(DeviceValue.isUsableOaid("a".repeat(257)));
        assertTrue(DeviceValue.isUsableImei("356938035643809"));
        // A repeated-digit IMEI is refused, and so are 14 digits.
        assertFalse(DeviceValue.isUsableImei("111111111111111"));
        assertFalse(DeviceValue.isUsableImei("35693803564380"));
        assertTrue(DeviceValue.isUsableTaojinDeviceId("A0000012345678"));
        assertFalse(DeviceValue.isUsableTaojinDeviceId("00000000000000"));
        // imeiMd5 gives 32 lowercase hex characters for a usable IMEI and null for an unusable
        // one, and isUsableImeiMd5 refuses the uppercase form of the same digest.
        assertEquals("0eaed834a1e6f4b2bf0c024e0013dea1", DeviceValue.imeiMd5("490154203237518"));
        assertNull(DeviceValue.imeiMd5("111111111111111"));
        assertFalse(DeviceValue.isUsableImeiMd5("0EAED834A1E6F4B2BF0C024E0013DEA1"));
        // SDK 28 with both flags passes; 29 and 25 fail, and at 27 clearing either flag fails.
        assertTrue(DeviceValue.legacyImeiAllowed(28, true, true));
        assertFalse(DeviceValue.legacyImeiAllowed(29, true, true));
        assertFalse(DeviceValue.legacyImeiAllowed(25, true, true));
        assertFalse(DeviceValue.legacyImeiAllowed(27, false, true));
        assertFalse(DeviceValue.legacyImeiAllowed(27, true, false));
    }

    @Test
    public void siteTrust() {
        // Only https on the app's host passes, case-insensitively and also with the default port
        // written out; plain http, another port, user info and look-alike hosts fail.
        assertTrue(OriginPolicy.isTrusted("https://xxrwb.example/android-app.html"));
        assertTrue(OriginPolicy.isTrusted("https://XXRWB.example:443/other.html"));
        assertFalse(OriginPolicy.isTrusted("http://xxrwb.example/"));
        assertFalse(OriginPolicy.isTrusted("https://xxrwb.example:8443/"));
        assertFalse(OriginPolicy.isTrusted("https://user@xxrwb.example/"));
        assertFalse(OriginPolicy.isTrusted("https://evil.example/"));
        assertFalse(OriginPolicy.isTrusted("https://xxrwb.example.evil.example/"));
        // A backslash before @ must not let the part after it be read as the host.
        assertFalse(OriginPolicy.isTrusted("https://evil.example\\@xxrwb.example/"));
    }

    @Test
    public void duomiAddresses() {
        // https returns the parsed URI for an accepted address, and null for http, user info or a
        // non-default port.
        assertEquals("h5.duomi.example", DuomiHostPolicy.https("https://h5.duomi.example:443/x").getHost());
        assertNull(DuomiHostPolicy.https("http://h5.duomi.example/"));
        assertNull(DuomiHostPolicy.https("https://a@h5.duomi.example/"));
        assertNull(DuomiHostPolicy.https("https://h5.duomi.example:8443/"));
        assertTrue(DuomiHostPolicy.publicHttps("https://cdn.game.example/app.apk"));
        // publicHttps also refuses fragments, loopback literals, localhost and .local names.
        assertFalse(DuomiHostPolicy.publicHttps("https://cdn.game.example/app.apk#x"));
        assertFalse(DuomiHostPolicy.publicHttps("https://127.0.0.1/app.apk"));
        assertFalse(DuomiHostPolicy.publicHttps("https://[::1]/app.apk"));
        assertFalse(DuomiHostPolicy.publicHttps("https://localhost/app.apk"));
        assertFalse(DuomiHostPolicy.publicHttps("https://printer.local/app.apk"));
        // sameDocument ignores the fragment but compares the query.
        assertTrue(DuomiHostPolicy.sameDocument("https://h5.duomi.example/a?b=1", "https://h5.duomi.example/a?b=1#top"));
        assertFalse(DuomiHostPolicy.sameDocument("https://h5.duomi.example/a?b=1", "https://h5.duomi.example/a?b=2"));
        assertTrue(DuomiHostPolicy.nonceMatches("ab12", "ab12"));
        assertFalse(DuomiHostPolicy.nonceMatches("ab12", "ab13"));
        // Equal empty nonces still fail, so an unset nonce never matches.
        assertFalse(DuomiHostPolicy.nonceMatches("", ""));
        assertTrue(DuomiHostPolicy.packageAllowed("com.game.demo"));
        // A single segment, or a segment starting with a digit, is refused.
        assertFalse(DuomiHostPolicy.packageAllowed("game"));
        assertFalse(DuomiHostPolicy.packageAllowed("com.1game"));
    }

    @Test
    public void publicAddresses() throws Exception {
        // Only literal addresses are used, so getByName does no name lookup.
        assertTrue(DuomiHostPolicy.publicAddress(InetAddress.getByName("93.184.216.34")));
        assertTrue(DuomiHostPolicy.publicAddress(InetAddress.getByName("2606:4700::1111")));
        // Loopback, unspecified, private, link-local, shared, multicast, benchmarking, broadcast,
        // IPv6 unique-local, IPv6 link-local and documentation ranges must all be refused.
        for (String address : new String[] {"127.0.0.1", "0.0.0.0", "10.1.2.3", "172.16.0.1", "192.168.1.1",
                "169.254.1.1", "100.64.0.1", "224.0.0.1", "198.18.0.1", "255.255.255.255", "::1", "fd00::1",
                "fe80::1", "2001:db8::1"}) {
            assertFalse(address, DuomiHostPolicy.publicAddress(InetAddress.getByName(address)));
        }
    }

    @Test
    public void queries() {
        // Values are percent-decoded, and a key without = maps to the empty string.
        Map<String, String> query = DuomiHostPolicy.query("a=1&b=%7B%7D&c");
        assertEquals("1", query.get("a"));
        assertEquals("{}", query.get("b"));
        assertEquals("", query.get("c"));
        assertTrue(DuomiHostPolicy.query(null).isEmpty());
        // A repeated key, a bad escape or an empty key makes the whole query null, while an absent
        // query is an empty map.
        assertNull(DuomiHostPolicy.query("a=1&a=2"));
        assertNull(DuomiHostPolicy.query("a=%zz"));
        assertNull(DuomiHostPolicy.query("=1"));
    }

    @Test
    public void duomiTaskDocuments() {
        // initial accepts only the exact launch URL, while document also takes it with a fragment
        // added.
        assertTrue(DuomiHostPolicy.initial(TASK, "t42"));
        assertTrue(DuomiHostPolicy.document(TASK + "#x", "t42"));
        assertFalse(DuomiHostPolicy.initial(TASK + "#x", "t42"));
        // A device_ids value other than the encoded object makes the launch URL fail.
        assertFalse(DuomiHostPolicy.initial("https://h5.duomi.example/task?taskId=t42&device_ids=x", "t42"));
        // document ties the URL to the expected task ID, the path and the host.
        assertFalse(DuomiHostPolicy.document(TASK, "t43"));
        assertFalse(DuomiHostPolicy.document(TASK.replace("/task?", "/other?"), "t42"));
        assertFalse(DuomiHostPolicy.document(TASK.replace("h5.duomi", "h6.duomi"), "t42"));
        // download accepts only the same URL.
        assertTrue(DuomiHostPolicy.download("https://cdn.game.example/a.apk", "https://cdn.game.example/a.apk"));
        assertFalse(DuomiHostPolicy.download("https://cdn.game.example/a.apk", "https://cdn.game.example/b.apk"));
    }

    @Test
    public void xianwanTaskDocuments() {
        // The launch URL carries the parameters the check reads; keycode is 32 characters.
        String task = "https://h5.17xianwan.com/try/try_cpl_plus?adid=123&ptype=2&xwversion=2&appid=77"
            + "&appsign=u1&androidosv=35&keycode=" + "a".repeat(32) + "&alldevices=" + "oaid-1234567890123456789";
        assertTrue(XianwanHostPolicy.initial(task, "123"));
        // ptype must stay 2, and adid must equal the given task ID.
        assertFalse(XianwanHostPolicy.initial(task.replace("ptype=2", "ptype=1"), "123"));
        assertFalse(XianwanHostPolicy.document(task, "124"));
        // external allows an app scheme such as weixin but refuses intent URLs.
        assertTrue(XianwanHostPolicy.external("weixin://dl/business"));
        assertFalse(XianwanHostPolicy.external("intent://x#Intent;end"));
    }

    @Test
    public void taskPagePoliciesKeepTheirInlineScripts() {
        String nonce = "a".repeat(64);
        // csp(policy, nonce) always ends with this fixed tail forbidding frames, objects and
        // workers.
        String tail = ", frame-src 'none'; object-src 'none'; worker-src 'none'";
        // A script-src with plain 'unsafe-inline' gets no nonce, because under CSP a nonce makes
        // 'unsafe-inline' ignored and the page's inline scripts would stop running.
        assertEquals("script-src 'self' 'unsafe-inline'; " + tail,
            DuomiMarkup.csp("script-src 'self' 'unsafe-inline'", nonce));
        // With only default-src, a script-src copying its 'unsafe-inline' is written out, so
        // inline scripts keep working.
        assertEquals("default-src 'unsafe-inline'; script-src 'unsafe-inline'; " + tail,
            DuomiMarkup.csp("default-src 'unsafe-inline'", nonce));
        // A hash already makes 'unsafe-inline' ignored, so adding the nonce takes nothing away.
        assertEquals("script-src 'unsafe-inline' 'sha256-x' 'nonce-" + nonce + "'; " + tail,
            DuomiMarkup.csp("script-src 'unsafe-inline' 'sha256-x'", nonce));
    }
}
