/*
 * Each download request passes through checks in order: an early cancel, an existing target, the
 * HTTP status and the content type, any of which ends it with a CANCELLED or ERROR broadcast. Past
 * those checks, DOWNLOADING is sent and the body is copied with PROGRESS broadcasts, ending in
 * DOWNLOADED or CANCELLED. onStartCommand marks a cancelled URL on the main thread, which the
 * worker's copy loop sees mid-transfer. Every broadcast echoes the source URL, target path and
 * cache file name so receivers can update the right cache entry.
 */
package com.evnetro.ranumondal;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL a request into a local file and reports each stage as a local broadcast.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evnetro.ranumondal.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.evnetro.ranumondal.FileDownloader.broadcast.";

    private static final String EXTRA_PREFIX = "com.evnetro.ranumondal.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    /**
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT have the same string values as in
     * AudioCacheUpdater.
     */
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Progress is broadcast at most once per 64 KiB written, plus once when the byte count reaches
     * the reported length.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * URLs whose cancel arrived. A mark holds until the cancel request itself is handled, so it
     * reaches the download of that URL that runs or waits before it, and no later one.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a transfer already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which is where the
        // mark is cleared.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // The cancel has reached the front of the queue, so downloads requested after it
                // are no longer affected.
                cancelledUris.remove(fromUri);
            }
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // A download queued before its cancel stops here without connecting.
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // An existing target is an error unless overwrite was requested, so the file already there
        // is kept.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(intent, file + " exists");
            return;
        }
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();

            // Redirects are followed, so only a final code of 400 or more is an error; the message
            // carries code and reason.
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Parameters and case are dropped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg",
            // before comparing with the rejected list; no header gives an empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // Sent before the body is read, so listeners can switch to the downloading state
            // before the first PROGRESS.
            broadcast("DOWNLOADING", intent);
            // getContentLengthLong is -1 when the length is unknown, and then the done == total
            // check never fires.
            if (copy(connection.getInputStream(), file, connection.getContentLengthLong(), intent)) {
                // Only the success broadcast carries the autoplay extras.
                Intent downloaded = result("DOWNLOADED", intent);

                downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                broadcaster.sendBroadcast(downloaded);
            } else {
                broadcast("CANCELLED", intent);
            }
        } catch (IOException e) {
            // Removes the partial file so a failed transfer leaves nothing at the target path.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Released on every path, including the early returns for HTTP and content-type
                // errors.
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false, leaving no file, when the download is cancelled midway.
     */
    private boolean copy(InputStream in, File file, long total, Intent request) throws IOException {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        byte[] buffer = new byte[8192];
        long done = 0;
        long reported = 0;

        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            for (int n = input.read(buffer); n > 0; n = input.read(buffer)) {
                // Checked before each write, so a cancel stops the loop within one buffer of data.
                if (cancelledUris.contains(fromUri)) {
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                // Example with 200,000 bytes and full 8192-byte reads: reports go out at 65,536,
                // 131,072 and 196,608 bytes, then at 200,000 because done equals total.
                if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
                    reported = done;
                    Intent progress = result("PROGRESS", request);

                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcaster.sendBroadcast(progress);
                }
            }
        }
        // Checked again after both streams close, so the file is deleted once released; a cancel
        // arriving after the last read also discards a complete file.
        if (cancelledUris.contains(fromUri)) {
            file.delete();
            return false;
        }
        return true;
    }

    private Intent result(String name, Intent request) {
        // Builds every outgoing broadcast, so all stages share the prefix, the default category
        // and the three identifying extras.
        Intent intent = new Intent(BROADCAST_PREFIX + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcaster.sendBroadcast(result(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result("ERROR", request);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
