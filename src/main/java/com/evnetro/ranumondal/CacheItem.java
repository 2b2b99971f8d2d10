/*
 * Mutable per-URL cache record; a new entry starts as READY, uncached, with an empty path and zero
 * progress.
 */
package com.evnetro.ranumondal;

/**
 * One entry of an AudioCacheMap: a source URL and what is known of its local copy.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    public String localPath = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A new placeholder each call, so callers may change it without affecting any map.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
