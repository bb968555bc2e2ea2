/*
 * Runs download requests one at a time on the IntentService's worker thread. Each one is written
 * to TO_PATH.part and renamed to TO_PATH when complete, and every step goes out as a local
 * broadcast. Cancelling works across two threads. onStartCommand sees each intent on the main
 * thread as soon as it is sent and records a CANCEL's timestamp in the shared cancels map. The
 * worker checks that map before, during and after each download. The CANCEL intent is also queued,
 * and when the worker reaches it, it clears its own entry.
 */
package com.selvario.kou.faouzia;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS
 * (bytes as long), DOWNLOADED (with every extra of the request), CANCELLED or ERROR, each with
 * AUDIO_CACHE_FILENAME and FROM_URI. The CANCEL action stops the running (between two reads) or a
 * queued download of FROM_URI that was requested no later than the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * Limits PROGRESS broadcasts to about two per second; the final count is sent regardless.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Key to the TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before queuing, so a cancel takes effect at once instead of waiting behind
        // the download it targets.
        if (intent != null && "com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
            if (key != null) {
                // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which cancels every request
                // for that key until the cancel itself is dequeued. A later CANCEL for the same
                // key replaces the earlier timestamp.
                cancels.put(key, intent.getLongExtra("com.example.player.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The CANCEL is still passed on, so it is also queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if ("com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download requested before this cancel has been handled by now.
            if (key != null) {
                Long timestamp = cancels.get(key);
                // The entry is removed only if no newer CANCEL for the key has replaced it, since
                // a newer one must stay in force for the requests queued before it.
                if (timestamp != null && timestamp == intent.getLongExtra("com.example.player.extra.TIMESTAMP", Long.MAX_VALUE)) {
                    cancels.remove(key);
                }
            }
            return;
        }
        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded CANCEL for its key, say one at
        // 1000, cancels it.
        long timestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);
        // A missing FROM_URI or TO_PATH ends the request with an ERROR broadcast that carries no
        // message.
        if (key == null || key.length() == 0 || path == null || path.length() == 0) {
            report(intent, "ERROR", null);
            return;
        }
        // A request cancelled while still queued never opens a connection.
        if (isCancelled(key, timestamp)) {
            report(intent, "CANCELLED", null);
            return;
        }
        File target = new File(path);
        // Writing to a side file keeps a partial download from ever appearing at TO_PATH.
        File part = new File(path + ".part");
        try {
            // An existing target is kept unless OVERWRITE is set; the IOException thrown here
            // becomes an ERROR broadcast.
            if (target.exists() && !intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false)) {
                throw new IOException("file exists: " + path);
            }
            report(intent, "DOWNLOADING", null);
            download(intent, key, timestamp, part);
            // download returns normally when it stops for a cancel, so the flag is checked again
            // to tell a cancelled download from a finished one.
            if (isCancelled(key, timestamp)) {
                part.delete();
                report(intent, "CANCELLED", null);
            }
            else if (!part.renameTo(target)) {
                part.delete();
                report(intent, "ERROR", "cannot write " + path);
            }
            else {
                Intent downloaded = new Intent("com.example.player.FileDownloader.broadcast.DOWNLOADED");
                // Unlike the other results, DOWNLOADED carries every extra of the request, not
                // just the three that report copies.
                downloaded.putExtras(intent);
                send(downloaded);
            }
        }
        catch (IOException e) {
            part.delete();
            // A failure after a cancel, such as a read cut short, is reported as CANCELLED rather
            // than ERROR.
            if (isCancelled(key, timestamp)) {
                report(intent, "CANCELLED", null);
            }
            else {
                report(intent, "ERROR", e.getMessage());
            }
        }
    }

    private void download(Intent intent, String key, long timestamp, File part) throws IOException {
        // FROM_URI is both the download url and the key of the cancels map.
        HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails the download, with the code and message in the ERROR
            // text.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mime)) {
                    throw new IOException("unacceptable type " + mime);
                }
            }
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // An absent, negative or unparsable Content-Length leaves total at 0, and
                    // listeners receive that as TOTAL_BYTES.
                    total = Math.max(0, Long.parseLong(length.trim()));
                }
                catch (NumberFormatException e) {
                    total = 0;
                }
            }
            // Creates the target's folder when it does not exist yet.
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                int n;
                // The cancel check comes first in the condition, so it stops the loop before
                // another read. A cancel during a blocking read is seen only after that read
                // returns or times out.
                while (!isCancelled(key, timestamp) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // lastReport starts at 0, so the first chunk is normally reported at once.
                    // After that, with reads 0.2 s apart, every third read reports.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        progress(intent, done, total);
                    }
                }
                if (!isCancelled(key, timestamp)) {
                    // Sends the final byte count, so the last PROGRESS matches the bytes written
                    // even when the throttle skipped the last chunk.
                    progress(intent, done, total);
                }
            }
            finally {
                out.close();
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String key, long timestamp) {
        if (key == null) {
            return false;
        }
        Long cancelled = cancels.get(key);
        // A CANCEL covers requests stamped no later than itself: a cancel at 1000 stops requests
        // at 900 and 1000 but not one at 1100.
        return cancelled != null && cancelled >= timestamp;
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = new Intent("com.example.player.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.example.player.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.example.player.extra.TOTAL_BYTES", total);
        report(request, intent);
    }

    private void report(Intent request, String result, String message) {
        // The result string becomes the last segment of the broadcast action, such as ERROR or
        // CANCELLED.
        Intent intent = new Intent("com.example.player.FileDownloader.broadcast." + result);
        if (message != null) {
            intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        }
        report(request, intent);
    }

    private void report(Intent request, Intent intent) {
        // Every broadcast echoes TO_PATH, AUDIO_CACHE_FILENAME and FROM_URI, so listeners can
        // match it to its request.
        intent.putExtra("com.example.player.extra.TO_PATH", request.getStringExtra("com.example.player.extra.TO_PATH"));
        intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
            request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.example.player.extra.FROM_URI", request.getStringExtra("com.example.player.extra.FROM_URI"));
        send(intent);
    }

    private void send(Intent intent) {
        // With this category added, LocalBroadcastManager delivers only to receivers whose filters
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
