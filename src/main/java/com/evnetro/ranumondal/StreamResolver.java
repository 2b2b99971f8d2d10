/*
 * Checks a track's path over HTTP on a fresh thread per call, following redirects and sorting the
 * response by status code and Content-Type. Outcomes are posted to the main looper through one
 * Handler, so resolve may be called from any thread and the callback may touch the UI. Success
 * yields a StreamInfo; handled failures give a message and a negative code.
 */
package com.evnetro.ranumondal;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Finds where a track's URL leads and whether it serves audio, off the main thread; the callback
 * is answered on the main thread.
 */
final class StreamResolver {
    interface Callback {
        void onResolved(StreamInfo info);

        void onError(String message, int code);
    }

    private StreamResolver() {
    }

    static void resolve(final AudioItem item, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) new URL(item.path).openConnection();
                    connection.setInstanceFollowRedirects(true);
                    final int code = connection.getResponseCode();
                    final String contentType = connection.getContentType();

                    // Status 400 and up fails first; below that, only a Content-Type starting with
                    // audio/ in any letter case succeeds, so Audio/MPEG passes and a missing
                    // header reports Not audio: null.
                    if (code >= 400) {
                        postError(mainHandler, callback, "HTTP " + code, -1);
                    } else if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("audio/")) {
                        // getURL is read after the response, so it names where any followed
                        // redirect ended.
                        final StreamInfo info = new StreamInfo(connection.getURL().toString(), contentType);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResolved(info);
                            }
                        });
                    } else {
                        postError(mainHandler, callback, "Not audio: " + contentType, -3);
                    }
                } catch (IOException e) {
                    // I/O failures share code -1 with HTTP errors; only a non-audio reply reports
                    // -3.
                    postError(mainHandler, callback, e.toString(), -1);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static void postError(Handler handler, final Callback callback, final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message, code);
            }
        });
    }
}
