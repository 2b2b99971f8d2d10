/*
 * Loads one saved cache map on a worker thread and announces the outcome. The file named by the
 * request is parsed into a map and registered with AudioCacheService under that same name. Then a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR is sent. It echoes the file
 * name and the merge-and-delete flag, so the receiver knows which map to pick up and what to do
 * with it.
 */
package com.evnetro.ranumondal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files and registers the map under its file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.evnetro.ranumondal.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.evnetro.ranumondal.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evnetro.ranumondal.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try (InputStream in = openFileInput(filename)) {
            // Registered before the broadcast, since the service's receiver looks the map up.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file is reported
            // apart from read or parse failures.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed unchanged, defaulting to false, so the receiver can act on it without keeping its
        // own record of the request.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
