/*
 * Holds at most one Xianwan task handoff at a time in a class-wide current field guarded by the
 * class lock. create closes any earlier session and replaces it, take gives it out by its random
 * handle only within 90 seconds of creation, and revoke closes it. A session stays alive for six
 * hours unless it is closed, and the first close runs the callback that was registered through
 * onClose.
 */
package com.vallato.xxrwb;

import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class XianwanSession {

    private static XianwanSession current;

    final String handle = UUID.randomUUID().toString();
    final String owner;
    final String taskId;
    final String title;
    final String url;
    final String packageName;
    final int version;
    final long created = SystemClock.elapsedRealtime();
    final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Starts at the creation time, so authenticated() holds for the first 60 seconds unless this
     * stamp is changed.
     */
    volatile long authenticated = created;
    private Runnable onClose;

    private XianwanSession(JSONObject task, String userId) throws Exception {
        // getString and getInt throw when a field is missing, so an incomplete task fails here
        // before the checks below run.
        owner = task.getString("userId");
        taskId = task.getString("taskId");
        title = task.optString("title", "闲玩游戏试玩");
        url = task.getString("url");
        // May be empty: the task's downloads then go to the browser.
        packageName = task.optString("packageName", "");
        version = task.getInt("version");
        // The task must belong to the signed-in user and pass the host check, and a package name,
        // when given, the package check, or no session is created. The task id is Xianwan's adid.
        if (!owner.equals(userId) || !owner.matches("[-A-Za-z0-9_]{1,40}") ||
            version < 1 || !XianwanHostPolicy.initial(url, taskId) ||
            !packageName.isEmpty() && !XianwanHostPolicy.packageAllowed(packageName)) {
            throw new IllegalArgumentException("Invalid task handoff");
        }
    }

    static synchronized XianwanSession create(JSONObject task, String userId) throws Exception {
        if (current != null) {
            // Closing the old session runs its onClose callback before the new one becomes
            // current.
            current.close();
        }
        current = new XianwanSession(task, userId);
        return current;
    }

    static synchronized void revoke(XianwanSession session) {
        session.close();
        // A session passed in that is older than current is still closed, but the newer current
        // session is kept.
        if (current == session) {
            current = null;
        }
    }

    static synchronized XianwanSession take(String id) {
        if (current == null || !current.handle.equals(id) || !current.alive() ||
            SystemClock.elapsedRealtime() - current.created > 90000L) {
            return null;
        }
        return current;
    }

    static synchronized void revoke() {
        if (current != null) {
            current.close();
        }
        current = null;
    }

    boolean alive() {
        // 21,600,000 ms is six hours of elapsed real time, and that clock keeps counting through
        // deep sleep.
        return !closed.get() && SystemClock.elapsedRealtime() - created < 21600000L;
    }

    boolean authenticated() {
        return authenticated > 0L && alive() && SystemClock.elapsedRealtime() - authenticated < 60000L;
    }

    synchronized void onClose(Runnable callback) {
        onClose = callback;
        // A callback registered after close runs at once, so a late registration is not lost.
        if (closed.get() && callback != null) {
            callback.run();
        }
    }

    synchronized void close() {
        // compareAndSet lets only the first close run the callback, and clearing it afterwards
        // drops the reference.
        if (closed.compareAndSet(false, true) && onClose != null) {
            onClose.run();
        }
        onClose = null;
    }
}
