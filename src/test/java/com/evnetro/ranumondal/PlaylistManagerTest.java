/*
 * Drives AudioplayerPlaylistManager, and in one test the other manager class, as started services
 * through a ServiceHost, and reads their results from the local broadcasts they send. Commands go
 * out either as hand-built intents, whose action is the prefix plus "action." and a verb and whose
 * extras use the EXTRA prefix, or through the manager's createLoadIntent and createExpandIntent
 * helpers. The events recorder gets every listed broadcast in order, and next walks through it
 * with the seen counter. Each test must therefore consume broadcasts in exactly the order the
 * manager sends them. Statuses are compared by their names.
 */
package com.evnetro.ranumondal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * The same extra key prefix is also used with the other manager's intents in the last test.
     */
    private static final String EXTRA = "com.evnetro.ranumondal.PlaylistManager.extra.";

    /**
     * Field initializers run in declaration order, so the host resets the broadcast manager before
     * events registers on the new one.
     */
    private final ServiceHost host = new ServiceHost();
    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    /**
     * Only these five actions are recorded; any other broadcast the manager sends is not seen by
     * next.
     */
    private final List<Intent> events = ServiceHost.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    /**
     * Index of the first recorded broadcast that next has not yet consumed.
     */
    private int seen;

    /**
     * A playlist with the given id holding one track, titled "A" with description "First".
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Mine")
                .addTracks(new String[] {"http://localhost:8080/a.wav"}, new String[] {"A"},
                        new String[] {"First"}, new String[] {"file"})
                .build();
    }

    /**
     * Always targets AudioplayerPlaylistManager explicitly. The tests pass a null or empty
     * filename to provoke errors, and a max age of 0 everywhere except in the stale check.
     */
    private void send(String action, String filename, long maxAge) {
        context.startService(new Intent(PREFIX + "action." + action, null, context, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    // The next broadcast, with the status it carries or, lacking one, the stored status.
    private String next(String broadcast) {
        // Fails with the host's timeout if the manager sends no further recorded broadcast.
        host.runUntil(() -> events.size() > seen);
        Intent intent = events.get(seen++);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                : AudioplayerPlaylistManager.readStatus(context).name();
    }

    @Test
    public void loadReportsFreshMissingStaleAndInvalidRequests() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist("p1"));
        send("SAVE", "list.json", 0);
        assertEquals("SAVED", next("PLAYLIST_SAVED"));
        // Saving with no filename is reported as an ERROR broadcast carrying ERROR_SAVING.
        send("SAVE", null, 0);
        assertEquals("ERROR_SAVING", next("ERROR"));

        // Clearing the current playlist means the next load can only succeed from the file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        context.startService(AudioplayerPlaylistManager.createLoadIntent(context, "list.json"));
        assertEquals("FRESH", next("PLAYLIST_LOADED"));
        // seen - 1 is the broadcast that next has just consumed.
        assertEquals("p1", events.get(seen - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("A", AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        context.startService(AudioplayerPlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED"));
        // Lets more than the 1 ms max age pass since the save, so the load below is refused as
        // STALE.
        Thread.sleep(5);
        send("LOAD", "list.json", 1);
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED"));
        // An empty filename gives ERROR_LOADING, not NOT_FOUND.
        send("LOAD", "", 0);
        assertEquals("ERROR_LOADING", next("ERROR"));
    }

    @Test
    public void expandAddsTheAppsTracksAndSavesThem() {
        // The host has cleared the current playlist and this intent carries no resource ids, so
        // the expand fails.
        send("EXPAND", "expanded.json", 0);
        assertEquals("ERROR_EXPANDING", next("ERROR"));

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Tones").build());
        context.startService(AudioplayerPlaylistManager.createExpandIntent(context, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "expanded.json", true));
        // Only the order is checked here; the next broadcast must be the save that follows the
        // expand.
        next("PLAYLIST_EXPANDED");
        // Three tracks are expected, one for each entry of the app's arrays.
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals("SAVED", next("PLAYLIST_SAVED"));

        // Reloading from the file shows that all four fields of every track survive the round
        // trip.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        context.startService(AudioplayerPlaylistManager.createLoadIntent(context, "expanded.json"));
        next("PLAYLIST_LOADED");
        List<AudioItem> tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
        String[] types = context.getResources().getStringArray(R.array.track_types);
        assertEquals(3, tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(context.getResources().getStringArray(R.array.track_files)[i], tracks.get(i).path);
            assertEquals(context.getResources().getStringArray(R.array.track_titles)[i], tracks.get(i).title);
            assertEquals(context.getResources().getStringArray(R.array.track_descriptions)[i], tracks.get(i).description);
            assertEquals(types[i], tracks.get(i).type);
        }
    }

    @Test
    public void cancelStopsARunningLoadAndTheStatusIsReadableElsewhere() throws Exception {
        // A named pipe makes the load block on opening it for reading until the test opens it for
        // writing. This needs a mkfifo command on the test machine; its exit code 0 is asserted.
        File fifo = context.getFileStreamPath("slow.json");
        // The app's files directory may not exist yet in a fresh Robolectric run.
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());

        context.startService(AudioplayerPlaylistManager.createLoadIntent(context, "slow.json"));
        // Status is read through the context, not from the service, so it can be checked from
        // anywhere while the load is blocked.
        host.runUntil(() -> AudioplayerPlaylistManager.readStatus(context) == PlaylistStatus.LOADING);
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(context));
        assertFalse(AudioplayerPlaylistManager.isExpanding(context));
        assertFalse(AudioplayerPlaylistManager.isSavingOrExpanding(context));

        // deliver hands the CANCEL to the manager before the pipe gets a writer, so the cancel
        // arrives while the load is still waiting.
        send("CANCEL", null, 0);
        host.deliver();
        // Opening the pipe for writing releases the blocked reader; the manager must then report
        // CANCELLED_LOADING instead of a loaded playlist.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write("{}".getBytes("UTF-8"));
        }
        assertEquals("CANCELLED_LOADING", next("ERROR"));
    }

    @Test
    public void theOtherManagerSavesAndLoadsToo() {
        // The other manager uses its own action prefix, but the same extra keys.
        String prefix = Audioplayer_1590064492_ee95d064da_PlaylistManager.getPrefix();
        // Both actions go into one list, so a size of 2 below means one load and one expand.
        List<Intent> loaded = ServiceHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED");

        Audioplayer_1590064492_ee95d064da_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        context.startService(new Intent(prefix + "action.SAVE", null, context,
                Audioplayer_1590064492_ee95d064da_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "other.json"));
        // Its save broadcast is not recorded, so the test waits on the stored status instead.
        host.runUntil(() -> Audioplayer_1590064492_ee95d064da_PlaylistManager.readStatus(context) == PlaylistStatus.SAVED);
        Audioplayer_1590064492_ee95d064da_PlaylistManager.setCurrentPlaylist(null);
        context.startService(Audioplayer_1590064492_ee95d064da_PlaylistManager.createLoadIntent(context, "other.json"));
        host.runUntil(() -> !loaded.isEmpty());

        assertEquals("p3", Audioplayer_1590064492_ee95d064da_PlaylistManager.getCurrentPlaylist().id);
        assertEquals("A", Audioplayer_1590064492_ee95d064da_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        // The expand carries only the four resource ids and no filename.
        context.startService(new Intent(prefix + "action.EXPAND", null, context, Audioplayer_1590064492_ee95d064da_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
        host.runUntil(() -> loaded.size() == 2);
        assertEquals(3, AudioService.playlist.tracks.size());
    }
}
