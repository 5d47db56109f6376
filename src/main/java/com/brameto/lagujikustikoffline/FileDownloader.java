/*
 * An IntentService handles one queued request at a time on its worker thread. CANCEL intents take
 * two paths: onStartCommand marks the URL at once on the main thread, and the queued copy unmarks
 * it later on the worker. A download first checks the existing target and the cancel mark. It then
 * connects and rejects bad status or content types, copies the body to a .part file while polling
 * for cancel, checks the length, and renames into place. Every outcome is a local broadcast
 * carrying the request's extras.
 */
package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on a worker thread. The body is
 * written to TO_PATH + TEMP_SUFFIX and renamed to TO_PATH only when complete. Broadcasts locally
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras
 * copied in. A non-2xx status or a Content-Type listed in UNACCEPTABLE_MIME_TYPES is an ERROR. An
 * existing TO_PATH is kept (and reported DOWNLOADED) unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {
    /**
     * The partial file sits beside the target, so a/b.mp3 is written as a/b.mp3.part and shares
     * its directory for the rename.
     */
    static final String TEMP_SUFFIX = ".part";
    public static final String ACTION_CANCEL = "com.brameto.lagujikustikoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brameto.lagujikustikoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brameto.lagujikustikoffline.extra.";
    /**
     * At most one PROGRESS broadcast per 500 ms during the copy, plus one final PROGRESS once the
     * body is complete.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URLs a CANCEL was received for: their downloads stop at the next check. The CANCEL intent
     * itself, when its turn on the worker comes, takes its URL out again, so it cancels only the
     * downloads queued before it.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set on the main thread in onDestroy and read on the worker through isCancelled(). Once set,
     * the running download and any later ones report CANCELLED.
     */
    private volatile boolean destroyed;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a download still in progress when the service is torn down.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of the queue. A
        // download already running therefore sees the cancel after its next buffer instead of
        // after it finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // super still queues the intent, CANCEL included, so its later onHandleIntent turn removes
        // the URL again.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing or empty URL or path sends ERROR alone, with no DOWNLOADING first.
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcastError(intent, "No URL or path to download");
            return;
        }
        // DOWNLOADING is sent before the exists check, so a kept file still reports DOWNLOADING,
        // then DOWNLOADED.
        broadcast(intent, "DOWNLOADING");
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // Checking before connecting means a download cancelled while it waited in the queue makes
        // no request at all.
        if (isCancelled(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Values are in milliseconds: 15 s to connect and 30 s of silence between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status outside 200..299, 304 included,
            // becomes ERROR with the status and the server's message.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped before matching, so "audio/mpeg; charset=x" is compared
                // as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            // getContentLength returns -1 when the length is unknown; clamping it to 0 also
            // disables the length check after the copy.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgressMillis = 0;
            boolean cancelled = false;
            File dir = temp.getParentFile();
            // The mkdirs result is ignored. If the directory still cannot be made,
            // FileOutputStream throws and the download ends in ERROR.
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // Cancel is polled after each buffer of up to 8192 bytes. try-with-resources
                // closes both streams before the outcome is decided.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgressMillis starts at 0, so the first chunk always sends PROGRESS.
                    if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressMillis = now;
                        broadcastProgress(intent, done, total);
                    }
                    cancelled = isCancelled(fromUri);
                }
            }
            if (cancelled) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // Only a known length is checked. For example, total 1000 with the stream ending at
            // 600 gives ERROR "Download ended after 600 of 1000 bytes".
            if (total > 0 && done != total) {
                broadcastError(intent, "Download ended after " + done + " of " + total + " bytes");
                return;
            }
            // The final PROGRESS reports done equal to total even when the last chunks fell inside
            // the throttle window.
            broadcastProgress(intent, done, total);
            // The rename happens only after a complete copy, so the target path never holds a
            // partial body.
            if (!temp.renameTo(target)) {
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            broadcastError(intent, e.toString());
        } finally {
            // After a successful rename no .part file remains. On every other return or exception,
            // this removes the partial file.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri) {
        return destroyed || cancelledUris.contains(fromUri);
    }

    /**
     * The action is BROADCAST plus the event name. Copying the request's extras lets receivers
     * tell concurrent requests apart, for example by EXTRA_FROM_URI.
     */
    private Intent broadcastIntent(Intent request, String event) {
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            broadcast.putExtras(request.getExtras());
        }
        return broadcast;
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(broadcastIntent(request, event));
    }

    /**
     * TOTAL_BYTES is 0 when the server sent no length, so receivers can't compute a fraction then.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = broadcastIntent(request, "PROGRESS");
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = broadcastIntent(request, "ERROR");
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
