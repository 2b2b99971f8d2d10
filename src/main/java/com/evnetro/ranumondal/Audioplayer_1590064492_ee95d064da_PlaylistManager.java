/*
 * An intent service that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every status change is kept
 * in the instance field and also written to shared preferences as the enum name, so static helpers
 * can read it without a reference to the service. A loaded or expanded playlist is kept in a
 * static field, and expand and save both act on that field, so a load or setCurrentPlaylist call
 * must come before them. A cancel intent is caught in onStartCommand on the main thread; it sets a
 * volatile flag, cancels the active loader or expander and stops the service.
 */
package com.evnetro.ranumondal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590064492_ee95d064da_PlaylistManager extends IntentService {
    // constants -- local broadcasts
    static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    /**
     * Each broadcast action is the shared prefix plus "broadcast." plus a name, so receivers must
     * register for these exact strings.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // constants -- actions
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // constants -- common extended data
    private static final String EXTRA_STATUS = "com.evnetro.ranumondal.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.evnetro.ranumondal.PlaylistManager.extra.FILENAME";
    // constants -- for playlist loading
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnetro.ranumondal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // constants -- for playlist expansion
    private static final String EXTRA_FILES_RES_ID = "com.evnetro.ranumondal.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The expand handler reads these resource ids with a default of 0, so each one must be
     * supplied.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.evnetro.ranumondal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnetro.ranumondal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnetro.ranumondal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.evnetro.ranumondal.PlaylistManager.extra.PLAYLIST_ID";
    // constants -- for playlist saving
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnetro.ranumondal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // constants -- for keeping track of our state
    static final String PREFS_NAME = "com.evnetro.ranumondal.Audioplayer_1590064492_ee95d064da.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";
    // internal fields
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * This flag is set on the main thread in onStartCommand and read on the worker thread, hence
     * volatile. Nothing resets it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field holds the loader for both loading and saving. onDestroy checks status to tell the
     * two apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1590064492_ee95d064da_PlaylistManager() {
        super("Audioplayer_1590064492_ee95d064da_PlaylistManager");
    }

    /**
     * Returns an intent for loading a playlist.
     *
     * @param filename the name of the file to load
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, which tests the age only when
        // the max is above zero. This overrides the one-day default that onHandleIntent applies
        // when the extra is missing.
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1590064492_ee95d064da_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename the name of the file to load
     * @return the playlist that was loaded (null if none)
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // create the loader
        loader = new Playlist.PlaylistLoader();
        // find it
        if (loader != null) {
            try {
                // load it
                final long now = System.currentTimeMillis();
                // The time is taken before loading, so the age is measured from when the load
                // began.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                } else {
                    // check if it's too old
                    final long millisecsOld = now - loader.timestamp;
                    // For example, with now = 10,000, timestamp = 4,000 and max = 5,000, the age
                    // is 6,000, which is over 5,000, so the result is STALE and null. A negative
                    // age, meaning a timestamp in the future, also counts as stale.
                    if (maxAgeMillis > 0L && (millisecsOld < 0L || millisecsOld > maxAgeMillis)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // convert to playlist
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The loaded playlist is also handed to AudioService here, and
                        // onHandleIntent then stores it in currentPlaylist.
                        AudioService.setPlaylist(result);
                    }
                }
            }

            // handle error
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass. A missing file yields NOT_FOUND and a null result, which
                // onHandleIntent broadcasts as not loaded.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the service status from storage.
     *
     * @return the status, or {@link PlaylistStatus#UNKNOWN} if none
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // The result stays UNKNOWN when the preferences or the key are absent.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not an exact
            // constant name.
            result = PlaylistStatus.valueOf(prefs.
                    getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Gets the prefix applied to actions and broadcasts.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        // Only the action and broadcast names use this prefix; the extra keys and PREFS_NAME are
        // separate literals.
        return "com.evnetro.ranumondal.Audioplayer_1590064492_ee95d064da.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param aPlaylist a playlist, or null
     */
    static void setCurrentPlaylist(final Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Indicates whether the service is expanding something.
     *
     * @param context the context
     * @return true if it is, false if not
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted status rather than the instance field, so they reflect
        // the last value any instance wrote.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the service is loading or expanding something.
     *
     * @param context the context
     * @return true if it is, false if not
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the service is saving or expanding something.
     *
     * @param context the context
     * @return true if it is, false if not
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A save needs a non-null playlist and a non-empty filename. If either is missing, or the save
     * throws IOException, the code falls through to ERROR_SAVING and an error broadcast. This
     * method replaces the loader field with a saver wrapping the playlist, and onDestroy leaves it
     * running because the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // initialise
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // create the saver
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // save as file
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared error handling below, which otherwise runs
                    // for every failed path.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // handle error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status.
     *
     * @param value the status
     */
    private void setStatus(final PlaylistStatus value) {
        // The field is set first so that broadcasts built right after, which read status.name(),
        // carry the new value.
        status = value;
        saveStatus(PREFS_STATUS, value);
    }

    /**
     * Saves the values so they can be retrieved outside of the service.
     *
     * @param key   the key
     * @param value the value
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call in another component sees the
                // new status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when they are non-null. The status is always
     * included so receivers can see which step failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return the playlist, or null if not set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. IntentService calls onCreate before any intent
        // reaches onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save in progress is allowed to
        // finish. A started or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The extra's default is one day, but createLoadIntent always supplies 0, which
                // means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.DAYS.toMillis(1L) );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and takes priority over the result. If
                    // loadPlaylist had already set FRESH and handed the playlist to AudioService,
                    // the status is still overwritten with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Audioplayer_1590064492_ee95d064da_PlaylistManager.currentPlaylist = playlist;
                        broadcastPlaylistLoaded(filename, playlist.id);
                    } else {
                        // A null result covers stale, not found and load errors. When the loader
                        // reports failure without throwing, the status stays LOADING, and that is
                        // what this broadcast carries.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1590064492_ee95d064da_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Resources.getStringArray throws Resources.NotFoundException for id 0, so a
                    // missing id extra makes expansion throw rather than fail quietly.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        // create a playlist expander
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                // read information from string arrays
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy other information
                                expander.metadata = playlist.metadata;
                                expander.options = playlist.options;
                                expander.settings = playlist.settings;
                                expander.extras = playlist.extras;
                                // expand
                                newPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after the build, so anything built by a cancelled
                    // expander is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the service of the updated playlist
                        AudioService.replacePlaylist(newPlaylist);
                        if (newPlaylist != null) {
                            // AudioService gets the new playlist before listeners are told.
                            // broadcastPlaylistExpanded also makes it the current playlist, so
                            // later expand or save intents use it.
                            broadcastPlaylistExpanded(newPlaylist);
                        }
                        if (saveAfterExpanding) {
                            // The status moves on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When no playlist is current, savePlaylist sees null and reports ERROR_SAVING.
                final Playlist playlist = Audioplayer_1590064492_ee95d064da_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier intent. The cancel intent itself is queued later
        // and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Passing the intent to the superclass queues it for onHandleIntent, including the cancel
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the static playlist here is a side effect that the expand handler relies on,
            // since it does not set the field itself.
            Audioplayer_1590064492_ee95d064da_PlaylistManager.currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a loader failure
        // left at LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
