/*
 * Tests DuomiSession and XianwanSession, which turn a task JSON into a session reached by its
 * handle. Creating a Duomi session closes the previous one, and handles, authentication and
 * liveness lapse with the clock or on revoke. Creation throws IllegalArgumentException for a task
 * the rules refuse.
 */
package com.vallato.xxrwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The task sessions behind the partner task views: one current session, handles and lifetimes. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * A task that passes every Duomi check: the same user, a valid package, an https download on
     * the app host, and a task URL with device_ids.
     */
    static JSONObject duomiTask() throws Exception {
        return new JSONObject().put("userId", "u1").put("taskId", "t42").put("title", "星际农场")
            .put("url", "https://h5.duomi.example/task?taskId=t42&device_ids=%7B%22oaid%22%3A%22abc%22%7D")
            .put("packageName", "com.game.farm").put("downloadUrl", "https://xxrwb.example/downloads/farm.apk")
            .put("version", 3);
    }

    /**
     * A Xianwan task without packageName; alldevices carries comma-separated values, two of them
     * empty.
     */
    static JSONObject xianwanTask() throws Exception {
        return new JSONObject().put("userId", "u1").put("taskId", "123").put("title", "闲玩农场")
            .put("url", "https://h5.17xianwan.com/try/try_cpl_plus?adid=123&ptype=2&xwversion=2&appid=77"
                + "&appsign=u1&androidosv=35&keycode=" + "a".repeat(32) + "&alldevices=abc,356938035643809,,")
            .put("version", 3);
    }

    @Test
    public void aNewSessionClosesThePreviousAndHandlesExpire() throws Exception {
        DuomiSession first = DuomiSession.create(duomiTask(), "u1");
        boolean[] closed = new boolean[1];
        // onClose runs when the session closes, here because a newer one is created.
        first.onClose(() -> closed[0] = true);
        DuomiSession second = DuomiSession.create(duomiTask(), "u1");
        assertTrue(closed[0]);
        // The closed session's handle no longer resolves.
        assertNull(DuomiSession.take(first.handle));
        assertSame(second, DuomiSession.take(second.handle));
        assertTrue(second.authenticated());
        // After 61 seconds authentication has lapsed; by 91 the handle no longer resolves, yet the
        // session stays alive until revoke.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(second.authenticated());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertNull(DuomiSession.take(second.handle));
        assertTrue(second.alive());
        DuomiSession.revoke();
        assertFalse(second.alive());
    }

    @Test
    public void handoffsOfAnotherUserOrHostAreRefused() throws Exception {
        // Each copy breaks one rule: another user, a package without dots, a loopback download, or
        // a URL without device_ids.
        for (JSONObject task : new JSONObject[] {
                duomiTask().put("userId", "u2"), duomiTask().put("packageName", "farm"),
                duomiTask().put("downloadUrl", "https://127.0.0.1/farm.apk"),
                duomiTask().put("url", "https://h5.duomi.example/task?taskId=t42")}) {
            try {
                DuomiSession.create(task, "u1");
                fail(task.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void xianwanSessionTakesAnEmptyPackageButChecksAGivenOne() throws Exception {
        XianwanSession session = XianwanSession.create(xianwanTask(), "u1");
        // A missing package name becomes the empty string rather than a refusal.
        assertEquals("", session.packageName);
        assertSame(session, XianwanSession.take(session.handle));
        // Revoking this session makes its handle stop resolving.
        XianwanSession.revoke(session);
        assertNull(XianwanSession.take(session.handle));
        try {
            // A given package name is still checked, and a malformed one is refused.
            XianwanSession.create(xianwanTask().put("packageName", "not a package"), "u1");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("com.game.farm",
            XianwanSession.create(xianwanTask().put("packageName", "com.game.farm"), "u1").packageName);
    }
}
