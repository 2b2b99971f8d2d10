/*
 * Setters create a missing entry through obtain, while getters answer for an unknown URL with a
 * blank CacheItem and add nothing. Each get or put moves an entry to the newest end, while
 * containsKey and iteration leave the order alone. write turns the entries into a JSON array of
 * uri, path, cached and status, and read rebuilds a map from it. mergeFrom folds one map's entries
 * into another.
 */
package com.evnetro.ranumondal;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache of downloaded audio, keyed by source URL. It holds at most maxSize entries; past that
 * the least recently used entry is dropped and its file deleted when it is cached. The service
 * changes it on the main thread while the saver writes it on a worker thread, so every access
 * locks it.
 */
public class AudioCacheMap {
    interface DeleteResultListener {
        void onDeleteResult(String fromuri, String path, boolean deleted);
    }

    /**
     * With maxSize 0, any entry put into this map is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "AudioCache";

    /**
     * Both listeners are read once into a local before use, and are called while the map's lock is
     * held, on whichever thread made the change.
     */
    AudioCacheListener.StatusListener statusListener;
    DeleteResultListener deleteListener;

    private final int maxSize;
    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each put of a new key; only when that put makes the
            // size exceed maxSize, e.g. the 101st entry with maxSize 100, is the eldest entry
            // dropped.
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            DeleteResultListener listener = deleteListener;

            if (item.cached) {
                boolean deleted = new File(item.localPath).delete();

                if (listener != null) {
                    listener.onDeleteResult(item.uri, item.localPath, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteResultListener listener) {
        this.maxSize = maxSize;
        this.deleteListener = listener;
    }

    /**
     * Unsynchronised: callers hold the lock, or, in read, the map is not yet shared; a new entry
     * can evict the eldest one.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        // The placeholder is not stored in the map, so changing its fields has no effect on the
        // cache.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsKey(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);

        if (item.status != status) {
            item.status = status;

            AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setLocalPath(String uri, String localPath) {
        obtain(uri).localPath = localPath;
    }

    public synchronized String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    /**
     * Reverse lookup by linear scan; it returns an empty string, never null, when no entry has
     * that path, which makeLocalPath tests by length.
     */
    public synchronized String getUriForPath(String localPath) {
        for (CacheItem item : items.values()) {
            if (item.localPath.equals(localPath)) {
                return item.uri;
            }
        }
        return "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URL's last path segment, numbered when that name
     * is taken, since the downloader does not overwrite.
     */
    public synchronized String makeLocalPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();

        if (name == null || name.length() == 0) {
            name = DIRECTORY_NAME;
        }
        // Example: song.mp3 gives base song and extension .mp3, so a taken name is retried as
        // song-1.mp3, song-2.mp3 and so on; a name with no dot, or whose only dot is its first
        // character, gets no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);

        // A name is skipped if a file exists there or another entry already claims the path, since
        // an entry can claim a path before its file exists.
        for (int n = 1; file.exists() || getUriForPath(file.getAbsolutePath()).length() > 0; n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts every entry of other into this map, replacing entries of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> entries;

        // Copied first, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : entries) {
                // The same CacheItem objects are now shared by both maps; a replaced key moves to
                // the newest end, and a new one can evict this map's eldest entry and its file.
                items.put(item.uri, item);
            }
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The map gets the service's default cap and no delete listener, so a file listing more
        // entries than the cap loses its eldest ones as they are read, and their cached files are
        // still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));

            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A repeated uri reuses its entry, so the later values win; fields are set
                // directly, so no status listener runs, and progress is not stored and stays 0.
                CacheItem item = map.obtain(entry.getString("uri"));

                item.localPath = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key, wrong type or unknown status name all surface as one IOException.
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();

        try {
            // Iteration runs from least to most recently used, and read re-inserts in that order,
            // so a round trip keeps the eviction order.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("path", item.localPath)
                        .put("cached", item.cached)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }
}
