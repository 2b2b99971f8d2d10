/*
 * onCreate starts AudioCacheService, subscribes to the playlist manager's local broadcasts and
 * asks it to load the saved playlist. The receiver either builds and saves a first playlist from
 * resource arrays or copies the loaded tracks into the adapter's list. A tap resolves the track's
 * stream through StreamResolver and hands the resolved URL to AudioService. A long tap shows a
 * progress dialog (id 3) and then a details dialog (id 2), built by onCreateDialog from the detail
 * fields through the activity's managed dialogs.
 */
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
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: a grid of the current playlist's tracks. A tap plays a track's stream, a long
 * tap shows its details.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Private file the playlist is loaded from and saved to; the same name goes into both the load
     * and the expand requests.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String PLAYLIST_ID = "audioplayer";
    /**
     * Ten seconds after a long tap, if no metadata has arrived, the progress dialog is closed and
     * a toast is shown.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    String errorMessage;
    /**
     * Detail fields are filled on the main thread before showDialog(2) and read by onCreateDialog;
     * they must be non-null there because appendDetail calls length().
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailPath;
    /**
     * Guards onCreateDialog so dialog 2 is only built after some details were stored.
     */
    boolean detailsReady;

    /**
     * Bound to the main looper, so posts from the metadata thread run where dialogs and fields may
     * be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Holds only the latest timeout, which is the one the info callbacks cancel.
     */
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
                // Handles both PLAYLIST_LOADED and PLAYLIST_EXPANDED, so the grid fills after a
                // normal load and after the first-run build; the list is replaced, not appended
                // to.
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
        // Registered before the load request is sent, so a fast reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so a broadcast after the activity is gone does not reach its adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are cached per id, so this runs again for id 2 only after
        // removeDialog(2); without detailsReady it falls through to the default.
        if (id == 2 && detailsReady) {
            StringBuilder message = new StringBuilder();

            appendDetail(message, R.string.detail_artist, detailArtist);
            appendDetail(message, R.string.detail_album, detailAlbum);
            appendDetail(message, R.string.detail_genre, detailGenre);
            appendDetail(message, R.string.detail_comment, detailComment);
            appendDetail(message, R.string.detail_path, detailPath);
            // trim drops the newline left after the last detail line.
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
        // Needs a non-null value, which fillEmptyDetails guarantees; the label resource is
        // formatted with the value as its argument.
        if (value.length() > 0) {
            message.append(getString(labelId, value)).append('\n');
        }
    }

    /**
     * A live stream has no tags, so only its title and path are shown. Other tracks are read off
     * the main thread, and a read that does not answer in time shows a toast instead.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog is shown first in both branches; every later path removes it with
        // removeDialog(3).
        showDialog(3);
        if ("stream".equals(item.type)) {
            // Posted to run on the main thread after this tap is handled; no metadata is read for
            // streams.
            handler.post(new ShowStreamDetails(this, item));
            return;
        }
        final Runnable timeout = new TrackInfoTimeout(this);
        final TrackInfoListener listener = new TrackInfoCallback(this, item);

        trackInfoTimeout = timeout;
        // Armed before the thread starts, so a read that hangs inside setDataSource still ends the
        // progress dialog after ten seconds.
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    // setDataSource on a URL can block on the network, which is why this runs on
                    // its own thread; an empty header map is passed.
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // All three tags missing yields null, which the callback treats as no tags; if
                    // any one is present the others stay null until fillEmptyDetails.
                    final TrackInfo info = artist == null && album == null && genre == null
                            ? null : new TrackInfo(artist, album, genre);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // A failed read cancels the pending timeout and posts it at once, so the toast
                    // appears now instead of after ten seconds.
                    handler.removeCallbacks(timeout);
                    handler.post(timeout);
                } finally {
                    try {
                        // release declares IOException here, so it needs its own try even inside
                        // finally.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    static void playStream(AudioplayerActivity activity, AudioItem item, StreamInfo info) {
        // The resolved URL, not the item's own path, is what AudioService plays.
        activity.startService(new Intent(activity, AudioService.class).setData(Uri.parse(info.url)));
    }

    /**
     * Normalises every detail field so appendDetail and the dialog title never see null.
     */
    static void fillEmptyDetails(AudioplayerActivity activity) {
        activity.detailTitle = orEmpty(activity.detailTitle);
        activity.detailArtist = orEmpty(activity.detailArtist);
        activity.detailAlbum = orEmpty(activity.detailAlbum);
        activity.detailGenre = orEmpty(activity.detailGenre);
        activity.detailComment = orEmpty(activity.detailComment);
        activity.detailPath = orEmpty(activity.detailPath);
    }

    static void cancelTrackInfoTimeout(AudioplayerActivity activity) {
        // Cancels only the timeout stored by the latest showTrackInfo.
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    static void removeDetailsDialog(AudioplayerActivity activity) {
        // Drops the cached dialog 2 so the next showDialog(2) calls onCreateDialog with the new
        // details.
        activity.removeDialog(2);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Callback that passes the resolved stream for item back to the activity.
     */
    private static final class StreamCallback implements StreamResolver.Callback {
        final AudioplayerActivity activity;
        final AudioItem item;

        StreamCallback(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResolved(StreamInfo info) {
            playStream(activity, item, info);
        }

        @Override
        public void onError(String message, int code) {
            // Only codes -3 and -1 record the message. Any other code leaves errorMessage unchanged.
            if (code == -3 || code == -1) {
                activity.errorMessage = message;
            }
        }
    }

    private static final class TrackInfoCallback implements TrackInfoListener {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown with the details.
            activity.removeDialog(3);
            cancelTrackInfoTimeout(activity);
            activity.detailTitle = item.title;
            // Without track info, artist, album and genre are set to empty strings instead of keeping
            // earlier values.
            if (info != null) {
                activity.detailArtist = info.artist;
                activity.detailAlbum = info.album;
                activity.detailGenre = info.genre;
            } else {
                activity.detailArtist = "";
                activity.detailAlbum = "";
                activity.detailGenre = "";
            }
            activity.detailComment = "";
            activity.detailPath = item.path;
            // Fills any tag the retriever returned as null when only some were present.
            fillEmptyDetails(activity);
            // detailsReady is set before showDialog(2), so the dialog sees the details as ready.
            activity.detailsReady = true;
            // Without this the cached dialog would be shown again with the previous track's text.
            removeDetailsDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and path. All other detail fields are blank.
     */
    private static final class ShowStreamDetails implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowStreamDetails(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Same sequence as the metadata callback: close the progress dialog, cancel the
            // timeout, drop the old details dialog, then refill and show.
            activity.removeDialog(3);
            cancelTrackInfoTimeout(activity);
            removeDetailsDialog(activity);
            // Every field is overwritten, so no values from a previously shown item remain.
            activity.detailTitle = item.title;
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre = "";
            activity.detailComment = "";
            activity.detailPath = item.path;
            fillEmptyDetails(activity);
            activity.detailsReady = true;
            activity.showDialog(2);
        }
    }

    private static final class TrackInfoTimeout implements Runnable {
        final AudioplayerActivity activity;

        TrackInfoTimeout(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs on the main thread either from the delayed post or straight after a failed
            // read; if a slow read finishes later, its callback still shows the details.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inner, not static, so clicks reach showTrackInfo directly; item is replaced on each bind as
     * views are recycled.
     */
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
            // On error nothing is played; only errorMessage may change.
            StreamResolver.resolve(item, new StreamCallback(AudioplayerActivity.this, item));
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }
}
