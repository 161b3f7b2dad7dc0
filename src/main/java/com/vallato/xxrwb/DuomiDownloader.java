/*
 * Downloads one APK at a time into a duomi-apks cache folder for a live Duomi session and reports
 * to a Listener. The constructor creates the folder under root and prunes old cache files, start
 * queues one transfer on a single worker thread, and close can stop it from any thread. The worker
 * and close share the closed flag, the open connection and the partial and finished files, so
 * those fields are atomic or volatile. Each download is written as a random-UUID .apk.part file
 * and renamed to .apk only after its size checks pass.
 */
package com.vallato.xxrwb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class DuomiDownloader {
    /**
     * Called on the worker thread: progress with values from 0 to 99, then either complete with
     * the renamed file or failed.
     */
    interface Listener { void progress(int value); void complete(File apk); void failed(); }
    /**
     * 2L << 30 is 2,147,483,648 bytes (2 GiB); both the declared Content-Length and the running
     * byte count are held to it.
     */
    private static final long MAX_BYTES = 2L << 30;
    private final DuomiSession session;
    private final File directory;
    private final ExecutorService worker =
        Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Shared with close, which deletes both: partial is the .part file being written, and finished
     * is the last renamed APK, which the next download removes first.
     */
    private volatile File partial, finished;
    private volatile HttpsURLConnection connection;

    DuomiDownloader(File root, DuomiSession session) throws Exception {
        this.session = session;
        directory = new File(root, "duomi-apks");
        // Comparing canonical paths refuses a duomi-apks entry that resolves outside root, for
        // example through a symbolic link.
        if (!directory.getCanonicalFile().getParentFile()
            .equals(root.getCanonicalFile()))
            throw new IOException("Invalid cache directory");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cache unavailable");
        // Deletes only files inside the folder that are named like a UUID ending in .apk or
        // .apk.part and were last modified more than 86,400,000 ms (24 hours) ago.
        File[] files = directory.listFiles();
        if (files != null) for (File file : files)
            if (file.isFile()
                && file.getName().matches("[a-f0-9-]{36}\\.apk(?:\\.part)?")
                && file.getCanonicalFile().getParentFile()
                    .equals(directory.getCanonicalFile())
                && System.currentTimeMillis() - file.lastModified()
                    > 86_400_000L) file.delete();
    }

    /**
     * Returns false without queueing when closed, the session is dead, the URL is not the
     * session's own download URL, or a download is already running. busy is cleared only in the
     * worker's finally.
     */
    boolean start(String url, Listener listener) {
        // compareAndSet comes last, so busy is taken only after every other check passes; taking
        // it earlier would leave it set with no worker to clear it.
        if (closed.get() || !session.alive()
            || !DuomiHostPolicy.download(session.downloadUrl, url)
            || !busy.compareAndSet(false, true)) return false;
        worker.execute(() -> {
            File temp = null, verified = null;
            try {
                if (finished != null) {
                    finished.delete(); finished = null;
                }
                String id = UUID.randomUUID().toString();
                temp = new File(directory, id + ".apk.part");
                verified = new File(directory, id + ".apk");
                // Set before any network work so close can delete the part file mid-transfer.
                partial = temp;
                String next = url;
                // Follow at most five redirects, re-checking every hop.
                for (int hop = 0; hop <= 5; hop++) {
                    if (closed.get() || !session.alive()
                        || !DuomiHostPolicy.publicHttps(next))
                        throw new IOException("Download cancelled");
                    URI requested = new URI(next);
                    // The host is refused if any single address it resolves to is not public.
                    for (InetAddress address : InetAddress
                        .getAllByName(requested.getHost()))
                        if (!DuomiHostPolicy.publicAddress(address))
                            throw new IOException("Private download address");
                    connection = (HttpsURLConnection) new URL(next)
                        .openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    // Automatic redirects would bypass the host and address checks, so 3xx answers
                    // go back through the loop.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept-Encoding",
                        "identity");
                    int status = connection.getResponseCode();
                    if (status >= 300 && status <= 399) {
                        String location = connection.getHeaderField("Location");
                        // A 3xx on hop 5 would be a sixth redirect, so it is refused.
                        if (location == null || hop == 5)
                            throw new IOException("Download redirect failed");
                        next = requested.resolve(location).toString();
                        connection.disconnect(); connection = null;
                        continue;
                    }
                    if (status != 200) throw new IOException("Download unavailable");
                    long expected = connection.getContentLengthLong();
                    // An unknown length comes back as -1 and is allowed; 0 or anything over
                    // MAX_BYTES is refused.
                    if (expected > MAX_BYTES || expected == 0)
                        throw new IOException("Invalid download size");
                    long total = 0; int last = -1;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[32768];
                        for (int count; (count = input.read(buffer)) >= 0;) {
                            if (closed.get() || !session.alive()) throw new IOException("Download cancelled");
                            total += count;
                            if (total > MAX_BYTES) throw new IOException("Download cancelled");
                            output.write(buffer, 0, count);
                            // With a known length, 50,000 of 200,000 bytes gives 25, capped at 99;
                            // with an unknown length it stays 0. The listener hears only changes.
                            int value = expected > 0
                                ? (int) Math.min(99, total * 100 / expected) : 0;
                            if (value != last) {
                                last = value; listener.progress(value);
                            }
                        }
                        // Fewer than 4 bytes is refused, and a known length must match exactly.
                        if (total < 4 || (expected > 0 && total != expected))
                            throw new IOException("Incomplete APK");
                        output.getFD().sync();
                    } finally {
                        connection.disconnect(); connection = null;
                    }
                    // The rename is the commit point: partial is cleared and complete is called
                    // only after it succeeds.
                    if (!temp.isFile() || closed.get() || !session.alive()
                        || !temp.renameTo(verified))
                        throw new IOException("Download cancelled");
                    partial = null; finished = verified;
                    listener.complete(verified);
                    return;
                }
            } catch (Exception ignored) {
                // Every failure, cancels included, removes both files; failed is reported only
                // while still open and alive, so a close stays silent.
                if (temp != null) temp.delete();
                if (verified != null) verified.delete();
                if (!closed.get() && session.alive()) listener.failed();
            } finally {
                // A close or a dead session seen here deletes the APK even after a successful
                // rename.
                if (closed.get() || !session.alive()) {
                    if (temp != null) temp.delete();
                    if (verified != null) verified.delete();
                }
                HttpsURLConnection current = connection;
                if (current != null) current.disconnect();
                // busy is cleared last, so a new start cannot overlap this cleanup.
                connection = null; busy.set(false);
            }
        });
        return true;
    }

    void close() {
        // closed is set first so the worker's checks see it before the connection is cut.
        closed.set(true);
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
        // Interrupts the worker and drops any queued job; the files are then deleted here whether
        // or not the worker's own cleanup runs.
        worker.shutdownNow();
        File pending = partial;
        if (pending != null) pending.delete();
        File done = finished;
        if (done != null) done.delete();
    }
}
