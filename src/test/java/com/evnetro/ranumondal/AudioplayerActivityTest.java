/*
 * Starts AudioplayerActivity under Robolectric with a ServiceHost that delivers the services it
 * starts, then checks the track grid it fills. Each test either lets the first start build the
 * playlist from the resource arrays, or first writes its own playlist file through save. Then
 * start waits until the grid holds the expected number of rows. Taps and long taps on those rows
 * are checked against what Robolectric's shadows record: started services, the media player state,
 * dialogs and toasts. Every wait goes through the host's runUntil, so started intents are
 * delivered and the main looper is drained before each check.
 */
package com.evnetro.ranumondal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a new host, whose constructor
     * clears the current playlist and the broadcast manager left by earlier tests.
     */
    private final ServiceHost host = new ServiceHost();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by start and read inside later runUntil conditions, which is why it is a field rather
     * than a local.
     */
    private AudioplayerActivity activity;

    /**
     * Builds and shows the activity, then delivers services and idles the looper until the grid
     * has exactly tracks children; a count that is never reached ends in the host's timeout. The
     * host is a parameter so that a second start can run on a new host, as a restarted process
     * would.
     */
    private RecyclerView start(ServiceHost running, int tracks) {
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);

        running.runUntil(() -> list.getChildCount() == tracks);
        return list;
    }

    /**
     * Writes the playlist under the activity's own file name, so that the next start loads it
     * instead of building one from the arrays.
     */
    private void save(String[] paths, String[] types) throws Exception {
        String[] titles = {"Tagged", "Live", "Broken"};

        // The same titles array is passed as both the titles and the descriptions, so each track's
        // description equals its title.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("test", "Test")
                .addTracks(paths, titles, titles, types).build())
                .save(context, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    /**
     * Positions are child indexes, so this only reaches rows that are currently laid out.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void theFirstStartMakesThePlaylistFromTheArraysAndTheNextLoadsIt() {
        // With no saved file, the three rows come from R.array.track_titles in order, and default
        // qualifiers give a two-column grid.
        RecyclerView list = start(host, 3);
        String[] titles = context.getResources().getStringArray(R.array.track_titles);

        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], title(list, i));
        }
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Waiting for SAVED ensures the file exists before the second start reads it.
        host.runUntil(() -> AudioplayerPlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);

        // The new host must exist before record is called, because its constructor drops the
        // broadcast manager that a recorder registered earlier would be bound to.
        ServiceHost next = new ServiceHost();
        List<Intent> loaded = ServiceHost.record(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        assertEquals(titles[2], title(start(next, 3), 2));
        // Exactly one PLAYLIST_LOADED shows that the second start read the file once.
        assertEquals(1, loaded.size());
    }

    @Test
    public void aTapPlaysATrackThatServesAudioOnly() throws Exception {
        // One server answers with an audio content type and one with HTML; both send 1000 zero
        // bytes.
        HttpServer audio = ServiceHost.serve("audio/x-wav", new byte[1000], null);
        HttpServer page = ServiceHost.serve("text/html", new byte[1000], null);
        String url = ServiceHost.url(audio, "tone.wav");
        save(new String[] {url, ServiceHost.url(page, "index.html")}, new String[] {"file", "file"});
        // Without media info for this data source, the shadow player would have nothing to prepare
        // for the wav URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView list = start(host, 2);

        // Tapping the HTML row must end with an error message set on the activity.
        list.getChildAt(1).performClick();
        host.runUntil(() -> activity.errorMessage != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        list.getChildAt(0).performClick();
        // host.service creates the AudioService if no intent has reached it yet, so the null check
        // covers the time before it has a player.
        host.runUntil(() -> {
            AudioService service = host.service(AudioService.class);
            return service.player != null && shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED;
        });
        // Stopping with no delay releases the ports and the server threads.
        audio.stop(0);
        page.stop(0);
    }

    @Test
    public void aLongTapShowsTheTagsAStreamsPathOrATrackInfoError() throws Exception {
        String[] paths = {"http://localhost:8080/tagged.wav", "http://localhost:8080/live", "http://localhost:8080/broken.wav"};
        save(paths, new String[] {"file", "stream", "file"});
        // The metadata and the failure are keyed by path in ShadowMediaMetadataRetriever; the
        // second path, a stream, gets none.
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(paths[2]), new IllegalArgumentException());
        RecyclerView list = start(host, 3);

        list.getChildAt(0).performLongClick();
        // Only the latest dialog is inspected, so each wait tells the new dialog from the previous
        // one by its title.
        host.runUntil(() -> "Tagged".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Tags appear in artist, album, genre order, each on its own line, followed by the path.
        assertEquals("Artist: Ann\nAlbum: Tones\nGenre: Test\nPath: " + paths[0],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        list.getChildAt(1).performLongClick();
        host.runUntil(() -> "Live".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Path: " + paths[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        list.getChildAt(2).performLongClick();
        // The exception set up for the third path is shown as the unable_to_get_track_info toast,
        // not as a dialog.
        host.runUntil(() -> context.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-xlarge-land-mdpi")
    public void onALargeScreenInLandscapeTheGridTakesMoreColumns() {
        // The qualifiers give an 1800 by 1200 dp landscape screen.
        RecyclerView list = start(host, 3);

        // The screen is 1200 wide in portrait, so a column would ideally be 600: 1800 / 3.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Attached again, the grid keeps its count.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and re-attaching the list runs the attach path a second time.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
