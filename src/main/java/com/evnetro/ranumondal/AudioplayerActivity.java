package com.evnetro.ranumondal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: a grid of the current playlist's tracks. A tap plays a track's stream, a long
 * tap shows its details.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String PLAYLIST_ID = "audioplayer";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    String errorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailPath;
    boolean detailsReady;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    private Runnable trackInfoTimeout;
    private RecyclerView.Adapter<TrackHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing saved yet: the playlist is made from the app's own track arrays and saved,
            // so the next start loads it.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                AudioplayerPlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
                startService(AudioplayerPlaylistManager.createExpandIntent(AudioplayerActivity.this,
                        R.array.track_files, R.array.track_titles, R.array.track_descriptions,
                        R.array.track_types, PLAYLIST_FILENAME, true));
            } else {
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        RecyclerView list = findViewById(R.id.list);
        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TrackHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                holder.bind(tracks.get(position));
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);

        startService(new Intent("com.evnetro.ranumondal.AudioCache.action.START", null, this, AudioCacheService.class));

        String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && detailsReady) {
            StringBuilder message = new StringBuilder();

            appendDetail(message, R.string.detail_artist, detailArtist);
            appendDetail(message, R.string.detail_album, detailAlbum);
            appendDetail(message, R.string.detail_genre, detailGenre);
            appendDetail(message, R.string.detail_comment, detailComment);
            appendDetail(message, R.string.detail_path, detailPath);
            return new AlertDialog.Builder(this)
                    .setTitle(detailTitle)
                    .setMessage(message.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    // A tag the track lacks is left out.
    private void appendDetail(StringBuilder message, int labelId, String value) {
        if (value.length() > 0) {
            message.append(getString(labelId, value)).append('\n');
        }
    }

    /**
     * A live stream has no tags, so only its title and path are shown. Other tracks are read off
     * the main thread, and a read that does not answer in time shows a toast instead.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        if ("stream".equals(item.type)) {
            handler.post(new AudioplayerActivity$18(this, item));
            return;
        }
        final Runnable timeout = new AudioplayerActivity$19(this);
        final TrackInfoListener listener = new AudioplayerActivity$17(this, item);

        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    final TrackInfo info = artist == null && album == null && genre == null
                            ? null : new TrackInfo(artist, album, genre);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    handler.removeCallbacks(timeout);
                    handler.post(timeout);
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    static void access$3300(AudioplayerActivity activity, AudioItem item, StreamInfo info) {
        activity.startService(new Intent(activity, AudioService.class).setData(Uri.parse(info.url)));
    }

    static void access$5100(AudioplayerActivity activity) {
        activity.detailTitle = orEmpty(activity.detailTitle);
        activity.detailArtist = orEmpty(activity.detailArtist);
        activity.detailAlbum = orEmpty(activity.detailAlbum);
        activity.detailGenre = orEmpty(activity.detailGenre);
        activity.detailComment = orEmpty(activity.detailComment);
        activity.detailPath = orEmpty(activity.detailPath);
    }

    static void access$5300(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    static void access$5500(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem track) {
            item = track;
            ((TextView) itemView.findViewById(android.R.id.text1)).setText(track.title);
            ((TextView) itemView.findViewById(android.R.id.text2)).setText(track.description);
        }

        @Override
        public void onClick(View view) {
            StreamResolver.resolve(item, new AudioplayerActivity$16(AudioplayerActivity.this, item));
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            return true;
        }
    }
}
