/*
 * Adapter that binds to UmengOaidService, sends one READ tagged with a per-instance request
 * number, and turns the RESULT reply into a value or an error for OaidFlow. Binding, messaging and
 * state changes all happen on the main looper; read reposts itself there when called elsewhere.
 * Each instance serves one read: release sets done, after which every path is a no-op, sends CLOSE
 * to the service and unbinds. Consent is checked through allowed at read, on connection and on the
 * reply, and a refusal is reported as a SecurityException, which OaidFlow.classify maps to DENIED.
 */
package com.vallato.xxrwb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * OAID adapter that reads the identifier through the bound UmengOaidService.
 */
final class UmengOaidClient implements OaidFlow.Adapter {
    /**
     * Gives each instance a distinct request number from 1 upward, so replies and CLOSE messages
     * for other clients are ignored.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final BooleanSupplier allowed;
    private final int request = SEQUENCE.incrementAndGet();
    private final Messenger reply = new Messenger(new Handler(Looper.getMainLooper(), this::receive));
    private Messenger remote;
    private OaidFlow.Callback callback;
    private boolean bound, done;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            if (done) return;
            if (!allowed.getAsBoolean()) {
                fail(new SecurityException("OAID consent revoked"));
                return;
            }
            remote = new Messenger(binder);
            // arg1 carries the request number and replyTo tells the service where to send RESULT.
            Message msg = Message.obtain(null, UmengOaidService.READ, request, 0);
            msg.replyTo = reply;
            try {
                remote.send(msg);
            } catch (RemoteException ex) {
                fail(new IllegalStateException("OAID service unavailable"));
            }
        }

        // Each way of losing the service fails the read after 100 ms unless a reply or release has
        // already set done.
        @Override public void onServiceDisconnected(ComponentName name) { disconnected(); }
        @Override public void onBindingDied(ComponentName name) { disconnected(); }
        @Override public void onNullBinding(ComponentName name) { disconnected(); }
    };

    UmengOaidClient(Context context, BooleanSupplier allowed) {
        this.context = context.getApplicationContext();
        this.allowed = allowed;
    }

    @Override public String name() { return "Umeng"; }
    @Override public boolean supported() { return true; }

    @Override public void read(OaidFlow.Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Binding and replies are handled on the main thread.
            main.post(() -> read(callback));
            return;
        }
        // A second read on the same instance, or one after release, errors at once without
        // touching the pending callback.
        if (done || this.callback != null) {
            callback.error(new IllegalStateException("OAID service unavailable"));
            return;
        }
        this.callback = callback;
        if (!allowed.getAsBoolean()) {
            fail(new SecurityException("OAID consent revoked"));
            return;
        }
        try {
            Intent intent = new Intent(context, UmengOaidService.class);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) fail(new IllegalStateException("OAID service unavailable"));
        } catch (SecurityException ex) {
            fail(new SecurityException("OAID permission denied"));
        } catch (RuntimeException ex) {
            fail(new IllegalStateException("OAID service unavailable"));
        }
    }

    private boolean receive(Message msg) {
        // Replies of another kind, for another request or from another uid are dropped; returning
        // true marks the message handled either way.
        if (done || msg.what != UmengOaidService.RESULT
                || msg.arg1 != request
                || msg.sendingUid != android.os.Process.myUid()) return true;
        if (!allowed.getAsBoolean()) {
            fail(new SecurityException("OAID consent revoked"));
            return true;
        }
        Bundle data = msg.getData();
        String failure = data.getString("failure");
        if ("DENIED".equals(failure)) {
            fail(new SecurityException("OAID permission denied"));
        } else if (failure != null) {
            fail(new IllegalStateException("OAID service unavailable"));
        } else {
            // The callback is captured before release clears it and is invoked after the service
            // is unbound; a null value reaches valueFailure, which reports EMPTY for this
            // provider.
            OaidFlow.Callback pending = callback;
            String value = data.getString("value");
            release();
            if (pending != null) pending.value(value);
        }
        return true;
    }

    private void disconnected() {
        main.postDelayed(() -> {
            if (!done) fail(new IllegalStateException("OAID service unavailable"));
        }, 100);
    }

    /**
     * Like the success path, releases first and then reports, so a callback that calls back into
     * this instance finds it done.
     */
    private void fail(Throwable error) {
        if (done) return;
        OaidFlow.Callback pending = callback;
        release();
        if (pending != null) pending.error(error);
    }

    @Override public void cancel() {
        if (Looper.myLooper() == Looper.getMainLooper()) release();
        else main.post(this::release);
    }

    private void release() {
        if (done) return;
        done = true;
        callback = null;
        // Drops reposted reads and pending delayed disconnect checks; replies still queued on the
        // reply handler are stopped by the done check in receive.
        main.removeCallbacksAndMessages(null);
        Messenger service = remote;
        if (service != null) {
            try {
                service.send(Message.obtain(null, UmengOaidService.CLOSE, request, 0));
            } catch (RemoteException ignored) {}
            remote = null;
        }
        if (bound) {
            bound = false;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
