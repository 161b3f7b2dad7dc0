/*
 * Reads an OAID by trying each adapter in list order, then an optional backup adapter, and reports
 * at most one outcome to Result. start arms an overall deadline and calls next, which runs one
 * adapter at a time through begin. Each attempt gets its own timer and a ticket taken from
 * generation, and accept drops anything whose ticket is no longer current, so late callbacks and
 * timers from abandoned attempts do nothing. Timeouts, unsupported, unavailable and empty results
 * move on to the next adapter, while a value or a DENIED, ZERO or INVALID failure stops the list
 * walk. finish hands any failure other than DENIED to the backup once; otherwise it marks the flow
 * done and calls Result.complete with the provider and a trace of every attempt.
 */
package com.vallato.xxrwb;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ordered OAID capability fallback. Provider callbacks can race with their timers,
 * so every callback carries the attempt generation that created it.
 */
final class OaidFlow {
    /**
     * A null Failure stands for success throughout accept and finish.
     */
    enum Failure { UNSUPPORTED, UNAVAILABLE, TIMEOUT, DENIED, INVALID, EMPTY, ZERO }

    /**
     * name() labels the attempt in the trace and result and selects provider-specific rules in
     * valueFailure and classify; supported() and read() run on the scheduler, and the flow calls
     * cancel() only on the backup adapter.
     */
    interface Adapter {
        String name();
        boolean supported();
        void read(Callback callback);
        default void cancel() {}
    }

    /**
     * Only the first call for an attempt counts, whether from here or from its timer; the
     * attempt's finished flag drops the rest.
     */
    interface Callback {
        void value(String value);
        void error(Throwable error);
    }

    interface Cancel { void cancel(); }

    /**
     * begin turns a RuntimeException thrown by either method while starting work into an
     * UNAVAILABLE attempt.
     */
    interface Scheduler {
        Cancel later(Runnable task, long delayMillis);
        void execute(Runnable task);
    }

    /**
     * value is non-null only when failure is null; noOaidSource is true only for UNSUPPORTED when
     * no adapter passed supported().
     */
    interface Result {
        void complete(String value, String provider, Failure failure,
                      boolean noOaidSource, String trace);
    }

    private final List<Adapter> adapters;
    private final Scheduler scheduler;
    private final Result result;
    private final Adapter backup;
    /**
     * index is the next position in adapters; generation is the ticket counter, bumped for each
     * attempt and again on finish, cancel and backup handoff so outstanding callbacks go stale.
     */
    private int index, generation;
    /**
     * supported becomes true once any adapter passes supported(); finish reports UNSUPPORTED as
     * noOaidSource only if none did.
     */
    private boolean usingBackup, supported, done;
    /**
     * The name of the adapter tried most recently, or "Native" after startWithFailure; this is
     * what the result reports.
     */
    private String provider = "";
    /**
     * Failure reported when the list runs out; an empty adapter list therefore ends as
     * UNSUPPORTED, which still goes to a backup if one is set.
     */
    private Failure last = Failure.UNSUPPORTED;
    private final StringBuilder trace = new StringBuilder();
    /**
     * overall is the whole-flow deadline, attempt the current attempt's timer; both are cancelled
     * when an attempt is accepted or the flow finishes.
     */
    private Cancel overall, attempt;

    OaidFlow(List<Adapter> adapters, Scheduler scheduler, Result result) {
        this(adapters, scheduler, result, null);
    }

    OaidFlow(List<Adapter> adapters, Scheduler scheduler, Result result, Adapter backup) {
        this.adapters = adapters;
        this.scheduler = scheduler;
        this.result = result;
        this.backup = backup;
    }

    synchronized void start() { start(12_000); }

    /**
     * A second start, or a start after the flow has finished, is ignored; a zero or negative
     * deadline becomes 1 ms, and its TIMEOUT can still route to the backup.
     */
    synchronized void start(long deadline) {
        if (done || overall != null) return;
        overall = scheduler.later(() -> finish(null, Failure.TIMEOUT), Math.max(1, deadline));
        next();
    }

    /**
     * Reports a failure found outside the adapters before any attempt has run; with a backup and a
     * failure other than DENIED, the backup still runs, bounded only by its own 4.5 s attempt
     * timer.
     */
    synchronized void startWithFailure(Failure failure) {
        if (done || overall != null || generation != 0) return;
        provider = "Native";
        trace.append("Native").append(':').append(failure.name());
        finish(null, failure);
    }

    /**
     * Stops the flow without calling Result; bumping generation makes every pending callback and
     * timer stale.
     */
    synchronized void cancel() {
        if (done) return;
        done = true;
        generation++;
        if (attempt != null) attempt.cancel();
        if (overall != null) overall.cancel();
        if (usingBackup && backup != null) backup.cancel();
    }

    /**
     * DENIED bypasses the backup, so this completes at once unless the flow is already done.
     */
    synchronized void revoke() { finish(null, Failure.DENIED); }

    private synchronized boolean current(int ticket) {
        return !done && generation == ticket;
    }

    private synchronized void next() {
        // After the backup handoff, a next already queued from an accepted primary attempt must
        // not start another list adapter.
        if (done || usingBackup) return;
        if (index >= adapters.size()) {
            finish(null, last);
            return;
        }
        begin(adapters.get(index++), false);
    }

    /**
     * The parameter backup shadows the field and only selects the timer length (4.5 s instead of
     * 3.5 s) and how the work is posted.
     */
    private synchronized void begin(Adapter adapter, boolean backup) {
        if (done) return;
        provider = adapter.name();
        int ticket = ++generation;
        // accept does not bump generation when it moves on, so between accept and the next begin a
        // second callback with the same ticket would still be current; this flag lets only the
        // first through.
        AtomicBoolean finished = new AtomicBoolean();
        attempt = scheduler.later(() ->
                accept(ticket, finished, null, Failure.TIMEOUT), backup ? 4_500 : 3_500);
        Runnable work = () -> {
            if (!current(ticket)) return;
            try {
                if (!adapter.supported()) {
                    accept(ticket, finished, null, Failure.UNSUPPORTED);
                    return;
                }
                // Rechecks under the lock, since the flow may have finished while supported() ran,
                // so a finished flow is never marked supported.
                synchronized (OaidFlow.this) {
                    if (!current(ticket)) return;
                    supported = true;
                }
                adapter.read(new Callback() {
                    @Override public void value(String value) {
                        accept(ticket, finished, value, valueFailure(value, adapter.name()));
                    }
                    @Override public void error(Throwable error) {
                        accept(ticket, finished, null, classify(error, adapter.name()));
                    }
                });
            } catch (Exception | LinkageError error) {
                // A failing provider is reported as a failure of this attempt.
                accept(ticket, finished, null, classify(error, adapter.name()));
            }
        };
        try {
            // The backup's work is posted with zero delay through later; list adapters go through
            // execute.
            if (backup) scheduler.later(work, 0);
            else scheduler.execute(work);
        } catch (RuntimeException unavailable) {
            // A scheduler that refuses the work fails the attempt immediately; accept then cancels
            // the timer that was already armed.
            accept(ticket, finished, null, Failure.UNAVAILABLE);
        }
    }

    private synchronized void accept(int ticket, AtomicBoolean finished,
                                     String value, Failure failure) {
        // Both checks are needed: current drops callbacks from older attempts, and finished drops
        // a second outcome for this attempt.
        if (!current(ticket) || !finished.compareAndSet(false, true)) return;
        if (attempt != null) attempt.cancel();
        if (trace.length() > 0) trace.append(" > ");
        // Builds the trace, for example "A:TIMEOUT > B:OK" for a timed-out first adapter and a
        // successful second.
        trace.append(provider).append(':').append(failure == null ? "OK" : failure.name());
        // A value, a backup result or a conclusive failure ends the flow; anything else tries the
        // next adapter.
        if (usingBackup || failure == null
                || failure == Failure.DENIED || failure == Failure.ZERO
                || failure == Failure.INVALID) {
            finish(value, failure);
            return;
        }
        // An UNSUPPORTED result never replaces an earlier, more specific failure.
        if (failure != Failure.UNSUPPORTED || last == Failure.UNSUPPORTED) last = failure;
        // next is posted rather than called directly, so it runs outside the adapter's callback.
        scheduler.later(this::next, 0);
    }

    /**
     * Example: the list ends with EMPTY while a backup is set, so the flow switches to the backup
     * instead of completing; a second call once usingBackup is set completes for real.
     */
    private synchronized void finish(String value, Failure failure) {
        if (done) return;
        if (attempt != null) attempt.cancel();
        if (overall != null) overall.cancel();
        if (!usingBackup && backup != null && failure != null && failure != Failure.DENIED) {
            // Record the overall timeout against the current provider unless already traced.
            if (failure == Failure.TIMEOUT && !trace.toString().endsWith(provider + ":TIMEOUT")) {
                if (trace.length() > 0) trace.append(" > ");
                trace.append(provider).append(":TIMEOUT");
            }
            usingBackup = true;
            // Invalidates callbacks still pending from the primary attempt before the backup
            // attempt takes its own ticket.
            generation++;
            begin(backup, true);
            return;
        }
        done = true;
        generation++;
        // The backup is cancelled on normal completion as well as on cancel().
        if (usingBackup && backup != null) backup.cancel();
        result.complete(failure == null ? value : null, provider, failure,
                failure == Failure.UNSUPPORTED && !supported, trace.toString());
    }

    /**
     * Checks run in order: whatever DeviceValue.isUsableOaid accepts passes; "0000-0000" strips to
     * "00000000" and gives ZERO; an empty string does not match "0+" and falls through; null or
     * blank is EMPTY only for the three named providers, otherwise INVALID.
     */
    static Failure valueFailure(String value, String provider) {
        if (DeviceValue.isUsableOaid(value)) return null;
        if (value != null && value.replaceAll("[-_.:]", "").matches("0+")) return Failure.ZERO;
        if (("Xiaomi".equals(provider) || "XiaomiProvider".equals(provider)
                || "Umeng".equals(provider))
                && (value == null || value.trim().isEmpty())) return Failure.EMPTY;
        return Failure.INVALID;
    }

    /**
     * A SecurityException or a permission-like message anywhere in the first eight causes returns
     * DENIED at once; otherwise the most severe message seen decides. Example: "OAID query failed"
     * is EMPTY for the three named providers and INVALID for any other provider. Messages are
     * compared in lower case, and a null message becomes "null".
     */
    static Failure classify(Throwable error, String provider) {
        boolean empty = false;
        boolean invalid = false;
        // Inspect a bounded part of the cause chain.
        Throwable cause = error;
        // The hop limit also ends the walk on a cyclic cause chain.
        for (int hops = 0; cause != null && hops < 8; cause = cause.getCause(), hops++) {
            if (cause instanceof SecurityException) return Failure.DENIED;
            String message = String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
            if (message.contains("disabled") || message.contains("limit")
                    || message.contains("denied") || message.contains("permission")
                    || message.contains("not allowed")) {
                return Failure.DENIED;
            }
            if (("Xiaomi".equals(provider) || "Vivo".equals(provider)
                    || "Meizu".equals(provider))
                    && message.equals("oaid query failed")) {
                empty = true;
            } else if (emptyBinderReply(provider, message)) {
                empty = true;
            } else if ("XiaomiProvider".equals(provider)
                    && message.equals("oaid_invalid")) {
                empty = true;
            } else if (message.equals("oaid query failed")
                    || message.contains("oaid/aaid acquire failed")
                    || message.contains("oaid_invalid")) {
                invalid = true;
            }
        }
        // INVALID outranks EMPTY; anything unclassified is UNAVAILABLE.
        if (invalid) return Failure.INVALID;
        if (empty) return Failure.EMPTY;
        return Failure.UNAVAILABLE;
    }

    private static boolean emptyBinderReply(String provider, String message) {
        // Only the exact message counts, while classify's INVALID branch also accepts it as a
        // substring.
        if (!message.equals("oaid/aaid acquire failed")) return false;
        // Providers whose empty binder reply counts as an empty identifier.
        switch (provider) {
            case "Asus":
            case "Coolpad":
            case "Freeme":
            case "Lenovo":
            case "Msa":
            case "Oppo":
            case "OppoExt":
            case "OppoStd":
            case "Qiku":
            case "Samsung":
                return true;
            default:
                return false;
        }
    }
}
