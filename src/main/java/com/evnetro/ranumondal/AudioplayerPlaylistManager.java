/*
 * Runs playlist work on a background worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Callers
 * build requests with the static factory methods, and onHandleIntent dispatches on the intent
 * action. Each stage is recorded as a PlaylistStatus, both in a field and in shared preferences,
 * and results go out as local broadcasts. A loaded or expanded playlist is kept in a static field
 * readable by other components and is also handed to AudioService. Cancel intents are caught in
 * onStartCommand, which flags the running loader or expander while the worker thread is still
 * busy.
 */
package com.evnetro.ranumondal;

import static com.evnetro.ranumondal.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.evnetro.ranumondal.Playlist.PlaylistExpander;
import com.evnetro.ranumondal.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists in a background thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
    // Preferences.
    private static final String PREFS_NAME = "com.evnetro.ranumondal.Audioplayer_1590022327_1f4a69c736.PlaylistManager";
    /**
     * One key in the PREFS_NAME preferences file holds the status as an enum name. storeStatus
     * writes it and readStatus reads it back.
     */
    private static final String PREFS_KEY = "STATUS";

    // Actions.
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    /**
     * Every action string starts with ACTION_PREFIX, which is the value getActionPrefix returns.
     * onHandleIntent and onStartCommand match actions by exact string equality.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered with it
     * inside this process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    // Extra parameters.
    private static final String EXTRA_PREFIX = "com.evnetro.ranumondal.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read with getLongExtra. If the extra is absent, DEFAULT_MAX_AGE_MILLISECS (one day) applies;
     * zero turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Defaulted values.
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Set when a cancel request has been received.
    private volatile boolean cancelled;

    // The last loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // Used to broadcast message when we get to a certain stage in the object lifecycle.
    private LocalBroadcastManager mgr;

    // The PlaylistLoader currently in use.
    private volatile Playlist.PlaylistLoader loader;

    // The PlaylistExpander currently in use.
    private volatile Playlist.PlaylistExpander expander;

     // The most recently reported loading status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1590022327_1f4a69c736_PlaylistManager");
    }

    /**
     * Builds a LOAD request. Max age is set to zero, so loadPlaylist accepts saved data of any
     * age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // The L suffix makes this a long extra, which matches the getLongExtra call in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The four IDs must be string-array resources of equal length. An empty filename turns saving
     * off whatever saveAfterExpanding says.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String playlistFilename, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, AudioplayerPlaylistManager.class);

        // onHandleIntent reads each ID with a default of 0 when the extra is missing.
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

        return intent;
    }

    /**
     * Loads playlist data from a file.
     *
     * @param playlistFilename   The file whose contents to load.
     * @param maxAgeMilliSecs    The maximum age the playlist can be to be used. If zero is passed in then the playlist data will be
     *                           considered fresh no mater how old it is.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        // Returns null whenever the data is stale, missing, unreadable, or the loader reports
        // cancellation or failure. A non-null result means FRESH has already been stored.
        Playlist pl = null;
        PlaylistStatus newStatus = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000 and now 5000 give an age of 4000. With maxAge 3000
                    // this is STALE; with maxAge 0 it is accepted. A negative age means a
                    // timestamp in the future, which is also STALE when maxAge is above zero.
                    final long age = now - loader.timestamp; // findout age

                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        // playlist data is considered stale if a maxAge of > 0 was given and the playlist age is outside the acceptable range.
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        pl = loader.getPlaylist(this); // get finished playlist object
                        // FRESH is stored right away and newStatus stays null, so the status
                        // update after the try block does not overwrite it.
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // the current playlist or broadcasts.
                        AudioService.setPlaylist(pl);
                    }
                }
            } catch (FileNotFoundException exc) {
                // No saved playlist.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException exc) {
                exc.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // If the loader was cancelled or failed without throwing, newStatus stays null and the
        // status keeps the LOADING value that onHandleIntent set.
        if (newStatus != null) updateStatus(newStatus);

        return pl;
    }

    /**
     * Reads the current playlist status from stored preferences.
     *
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key has never been written. Otherwise it returns the stored
        // enum.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_KEY)) {
                // The stored string is the enum name written by storeStatus, so valueOf turns it
                // back into the constant.
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Return the ACTION_PREFIX. All actions issued to the PlaylistManager must be prefixed with this.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The field is static, so every instance of this service and any caller in the process share
     * the same current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename records ERROR_SAVING. The error broadcast
        // then carries the filename only if it is non-null.
        if (p == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist.
        updateStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved. onDestroy skips cancelling it while
        // the status is SAVING.
        loader = new PlaylistLoader(p);

        if (loader == null) return;

        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            updateStatus(PlaylistStatus.SAVED);
            // Send a broadcast message into the GUI thread to notify it that the playlist has been saved.
            broadcastPlaylistSaved(filename);
        } catch (IOException ioExc) {
            ioExc.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status field and writes to Preferences.
     *
     * @param pm   a PlaylistStatus enum
     */
    private void updateStatus(PlaylistStatus pm) {
        // The field is set before the value is persisted. broadcastError reads this field, which
        // is why every caller updates the status before broadcasting an error.
        status = pm;
        storeStatus(PREFS_KEY, pm);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        final Intent i = new Intent();

        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, playlistFilename);

        // mgr is assigned in onCreate, so every broadcast depends on onCreate having run first.
        mgr.sendBroadcast(i);
    }

    private void storeStatus(String ID, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putString(ID, status.name());
               // commit writes synchronously, so readStatus from another component sees the new
               // value as soon as this returns.
               editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name as the reason. The filename and playlist ID extras
     * are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistID) {
        final Intent i = new Intent();

        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
           i.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistID != null) {
           i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        mgr.sendBroadcast(i);
    }

    /**
     * Returns the last loaded or expanded playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status checks read the persisted preference rather than the instance field, so any
     * component holding a context can call them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);

        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);

        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the broadcastMessage manager to notify receivers when interesting events occur.
        mgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load as cancelled when the service is destroyed. A save is left alone,
        // because the same loader field is used for saving.
        if (status != SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            // Signal to the loader that the operation has been cancelled.
            loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
        }

        // An expander that has started or is running is cancelled through its own cancel method.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist newPlaylist = null;

            if (ACTION_LOAD.equals(action)) {
                updateStatus(LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default max age of one day applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    newPlaylist = loadPlaylist(playlistFilename, maxAge);

                    // Cancellation is checked only after loadPlaylist returns. The cancelled flag
                    // or either helper reporting cancellation turns the result into
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Broadcast a message to the GUI thread that asynchronous processing has been cancelled.
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (newPlaylist == null) {
                        // Send a broadcast message into the GUI thread to notify it that the Playlist could not be loaded.
                        final Intent newIntent = new Intent();

                        // The STATUS extra tells receivers why loading failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, using the value loadPlaylist left behind.
                        newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, playlistFilename);

                        mgr.sendBroadcast(newIntent);
                    } else {
                        if (newPlaylist != null) {
                            // Otherwise, send a broadcast message into the GUI thread to notify it that the new Playlist has been loaded.
                            final Intent newIntent = new Intent();

                            newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(newPlaylist);
                            newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            mgr.sendBroadcast(newIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);

                final Playlist oldPlaylist = getCurrentPlaylist();
                // The ID is captured before expanding so that every error broadcast below can name
                // the playlist being expanded.
                final String originalPlaylistID = oldPlaylist != null ? oldPlaylist.id : null;
                Playlist expandedPL = null;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (oldPlaylist == null) {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else  {
                    final Resources resources = getResources();

                    if (cancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null && resources != null) {
                        // The expander keeps the old playlist's id and name, and the old
                        // playlist's metadata, options, settings and extras are assigned to it
                        // before tracks are added.
                        expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                        // Expanding.
                        if (expander != null) {
                            final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                            filename = intent.getStringExtra(EXTRA_FILENAME);

                            // The four arrays are passed side by side to addTracks, so index i of
                            // each array describes the same track.
                            final String[] trackFiles = resources.getStringArray(filesID);
                            final String[] trackTitles = resources.getStringArray(titlesID);
                            final String[] trackDescriptions = resources.getStringArray(descriptionsID);
                            final String[] trackTypes = resources.getStringArray(trackTypesID);

                            // Example: filename "" gives false whatever the extra says. For a null
                            // filename the flag follows the extra, and savePlaylist then records
                            // ERROR_SAVING.
                            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                            // Expand the playlist.
                            expander.metadata = oldPlaylist.metadata;
                            expander.options = oldPlaylist.options;
                            expander.settings = oldPlaylist.settings;
                            expander.extras = oldPlaylist.extras;

                            expandedPL = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is checked after build returns, so a playlist built while a
                    // cancel arrived is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);

                    } else if (expandedPL != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService switches to the expanded playlist before receivers hear
                        // about it.
                        AudioService.replacePlaylist(expandedPL);

                        if (expandedPL != null) {
                            // Send a broadcast message into the GUI thread to notify it that the Playlist has been expanded.
                            final Intent newIntent = new Intent();

                            newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPL);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPL.id);

                            mgr.sendBroadcast(newIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPL, filename);
                        }
                    } else {
                        // Reached whenever no expanded playlist was built and the expander does
                        // not report cancellation, for example when resources are unavailable.
                        updateStatus(ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success or ERROR_SAVING on bad input, so this
                // value is short-lived.
                updateStatus(SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread,
        // which is why cancelled, loader and expander are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancelling.

            if (loader != null) {
                loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels the loader or expander again if it is
            // still active.
            stopSelf();
        }

        // The cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
