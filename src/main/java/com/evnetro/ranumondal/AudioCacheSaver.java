/*
 * Saves a live cache map as a foreground service. A request names a cache file, the map registered
 * under that name in AudioCacheService is written to it, and a local broadcast ending in SAVED or
 * ERROR carries the file name back. The static write helper and the notification are also used by
 * AudioCacheUpdater, so both services share one serialisation path.
 */
package com.evnetro.ranumondal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file name to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.evnetro.ranumondal.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.evnetro.ranumondal.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each shows this while
     * it works, on the channel that AudioCacheService creates.
     */
    static Notification workingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    static boolean write(Context context, String filename, AudioCacheMap cache) {
        // MODE_PRIVATE replaces any previous contents; failures are printed and turned into false,
        // so callers only branch on the result.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cache.write(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, since a service started with startForegroundService must enter
        // the foreground promptly; stopForeground at the end removes the notification even for a
        // null intent.
        startForeground(R.id.audio_cache_notification, workingNotification(this));
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A name with no registered map is reported as ERROR without touching the file.
            boolean saved = cache != null && write(this, filename, cache);
            Intent broadcast = new Intent(BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"));

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
