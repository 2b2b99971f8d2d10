/*
 * Single-method callback, so a lambda can receive each TrackInfo.
 */
package com.evnetro.ranumondal;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
