/*
 * Marks one URL as downloaded in a named cache file and saves it. If AudioCacheService has that
 * map registered, the live map is changed, so its status listener runs on this worker thread;
 * otherwise the file is read, or an empty map is used when it is missing or unreadable. After
 * writing through AudioCacheSaver.write, a SAVED or ERROR broadcast carries the key and, only on
 * success, the path and the autoplay extras.
 */
package com.evnetro.ranumondal;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.evnetro.ranumondal.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.evnetro.ranumondal.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_PREFIX = "com.evnetro.ranumondal.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workingNotification(this));
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null) {
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in);
                } catch (IOException e) {
                    // Any read or parse failure starts from an empty map, so the write below
                    // replaces the file with just this entry.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and cached flag are set before the status, so a listener reacting to DOWNLOADED
            // already sees the local file.
            cache.setLocalPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);

            boolean saved = AudioCacheSaver.write(this, filename, cache);
            Intent broadcast = new Intent(BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"));

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_KEY, key);
            // The autoplay extras are copied through unchanged so the receiver can start playback
            // of the new file.
            if (saved) {
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
