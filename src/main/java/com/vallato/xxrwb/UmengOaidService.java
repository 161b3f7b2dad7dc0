/*
 * Bound service that answers one READ per process: the first accepted READ asks the Umeng SDK for
 * the OAID, and any later READ gets an UNAVAILABLE reply. The answer is a RESULT message carrying
 * the request number and a bundle with either "value" or "failure". retire ends the process on a
 * CLOSE for the served request, on unbind or destroy, on a failed reply, or 6 s after creation,
 * whichever comes first.
 */
package com.vallato.xxrwb;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.umeng.commonsdk.UMConfigure;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service that reads the OAID through the Umeng SDK for a single request
 * and then ends its own process.
 */
public final class UmengOaidService extends Service {
    /**
     * Message codes shared with UmengOaidClient; arg1 always carries the client's request number.
     */
    static final int READ = 1;
    static final int RESULT = 2;
    static final int CLOSE = 3;
    /**
     * Static, so it stays set for the life of the process, which retire ends.
     */
    private static final AtomicBoolean USED = new AtomicBoolean();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Messenger endpoint = new Messenger(new Handler(Looper.getMainLooper(),
            this::receive));
    private Messenger recipient;
    private int request;
    private boolean completed;

    @Override public void onCreate() {
        super.onCreate();
        // Safety cap on the service lifetime.
        main.postDelayed(this::retire, 6_000);
    }

    @Override public IBinder onBind(Intent intent) { return endpoint.getBinder(); }

    private boolean receive(Message msg) {
        // Messages from any other uid are ignored.
        if (msg.sendingUid != android.os.Process.myUid()) return true;
        if (msg.what == CLOSE) {
            // request is 0 until a READ is accepted, and client numbers start at 1, so an early
            // CLOSE from a client is ignored.
            if (msg.arg1 == request) retire();
            return true;
        }
        if (msg.what != READ || msg.replyTo == null) return true;
        if (!USED.compareAndSet(false, true)) {
            replyUnavailable(msg.replyTo, msg.arg1);
            return true;
        }
        recipient = msg.replyTo;
        request = msg.arg1;
        try {
            // Turn off the SDK's logging and its other identifier collection.
            UMConfigure.setLogEnabled(false);
            UMConfigure.enableImeiCollection(false);
            UMConfigure.enableImsiCollection(false);
            UMConfigure.enableIccidCollection(false);
            UMConfigure.enableWiFiMacCollection(false);
            UMConfigure.enableAplCollection(false);
            // The SDK result is posted to the main looper so complete runs on the same thread as
            // receive and retire.
            UMConfigure.getOaid(getApplicationContext(), id -> main.post(() -> complete(id, null)));
        } catch (SecurityException ex) {
            complete(null, "DENIED");
        } catch (Exception | LinkageError ex) {
            complete(null, "UNAVAILABLE");
        }
        return true;
    }

    private void complete(String value, String failure) {
        // Replies at most once per process; an error thrown after getOaid has queued its callback
        // cannot send a second reply.
        if (completed || recipient == null) return;
        completed = true;
        Bundle data = new Bundle();
        if (failure != null) data.putString("failure", failure);
        else if (value != null && value.length() > 256) data.putString("failure", "UNAVAILABLE");
        else data.putString("value", value);
        Message reply = Message.obtain(null, RESULT, request, 0);
        reply.setData(data);
        try {
            recipient.send(reply);
        } catch (RemoteException ex) {
            // A client that can no longer be reached ends the service process.
            retire();
        }
        recipient = null;
    }

    /**
     * Replies to a READ this process will not serve, using the caller's request number so the
     * client accepts it.
     */
    private void replyUnavailable(Messenger to, int requestId) {
        Message reply = Message.obtain(null, RESULT, requestId, 0);
        Bundle data = new Bundle();
        data.putString("failure", "UNAVAILABLE");
        reply.setData(data);
        try { to.send(reply); } catch (RemoteException ignored) {}
    }

    @Override public boolean onUnbind(Intent intent) { retire(); return false; }
    @Override public void onDestroy() { retire(); super.onDestroy(); }

    /**
     * Sets completed so no reply goes out, clears pending work including the 6 s cap, then kills
     * this process.
     */
    private void retire() {
        completed = true;
        recipient = null;
        main.removeCallbacksAndMessages(null);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
