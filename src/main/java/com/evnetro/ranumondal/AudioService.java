/*
 * Plays one URL at a time through a MediaPlayer owned by the service. The shared playlist sits in
 * a static volatile field, so a value set on one thread is seen by readers on others. Each start
 * with data releases the old player before building a new one, so two tracks never play at once.
 */
package com.evnetro.ranumondal;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the URL that it is started with, given as the intent's data; a new start replaces what
 * plays. It also keeps the playlist that the playlist managers hand it.
 */
public class AudioService extends Service {
    static volatile Playlist playlist;

    MediaPlayer player;

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static void replacePlaylist(Playlist newPlaylist) {
        setPlaylist(newPlaylist);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            play(intent.getData().toString());
        }
        // Not restarted after the process is killed, so a lost start is not replayed.
        return START_NOT_STICKY;
    }

    private void play(String url) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        try {
            player.setDataSource(url);
            // Preparation is asynchronous so loading the stream does not block the main thread;
            // the listener starts playback once ready.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
