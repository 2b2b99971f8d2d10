/*
 * Callback contract for learning when a cached URL's download status changes.
 */
package com.evnetro.ranumondal;

public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String frompath, CacheItem.Status status);
    }
}
