/*
 * Keeps a playlist's id, name, tracks and four free strings, with two workers over it.
 * PlaylistLoader reads or writes the whole playlist as one UTF-8 JSON object in a private app
 * file, stamping the save time; PlaylistExpander assembles a new playlist from parallel arrays.
 * Both step through CancelState from STARTED to RUNNING to FINISHED, and a CANCELLED state is
 * never left.
 */
package com.evnetro.ranumondal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with four free values that expanding carries over.
 */
public class Playlist {
    final String id;
    final String name;
    String metadata;
    String options;
    String settings;
    String extras;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. A manager
     * runs it on its worker thread and cancels it from the main thread through cancelState.
     */
    static class PlaylistLoader {
        enum CancelState { STARTED, RUNNING, FINISHED, CANCELLED }

        /**
         * Cancelling means assigning CANCELLED here directly; volatile so the read and parse loops
         * on the worker thread see it at their next check.
         */
        volatile CancelState cancelState = CancelState.STARTED;
        // When the loaded file was saved, in milliseconds.
        long timestamp;
        private Playlist playlist;
        /**
         * Set only when the JSON cannot be parsed or lacks a required key, and never cleared.
         */
        private boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return cancelState == CancelState.STARTED;
        }

        boolean isRunning() {
            return cancelState == CancelState.RUNNING;
        }

        boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        /**
         * Null until a load parses fully without a cancel, unless the constructor supplied a
         * playlist.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        // A cancel set meanwhile on the main thread is never overwritten.
        private void advance(CancelState next) {
            if (!isCancelled()) {
                cancelState = next;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that cannot be parsed
         * sets hasFailed instead. A cancelled load yields no playlist.
         */
        void load(Context context, String filename) throws IOException {
            advance(CancelState.RUNNING);
            // The whole file is buffered first because JSONObject parses from one complete string.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // A missing file or a read error throws out of load before advance(FINISHED), leaving
            // the state at RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];

                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // id, name and tracks are required; without one a JSONException sets failed, and
                // playlist keeps its old value.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                JSONArray tracks = json.getJSONArray("tracks");

                // Absent keys load as null rather than as an empty string.
                loaded.metadata = json.optString("metadata", null);
                loaded.options = json.optString("options", null);
                loaded.settings = json.optString("settings", null);
                loaded.extras = json.optString("extras", null);
                // Every track needs title, path, description and type; one missing key fails the
                // whole load, since the partly filled playlist is only assigned below.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);

                    loaded.tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.getString("description"), track.getString("type")));
                }
                // timestamp is read before playlist is assigned, so a file without it fails and
                // replaces nothing; a cancel here also leaves both fields untouched.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                }
            } catch (JSONException e) {
                failed = true;
            }
            // Reached after a parse failure too, so FINISHED with hasFailed true means the file
            // was read but rejected.
            advance(CancelState.FINISHED);
        }

        /**
         * Needs the playlist given to the constructor; the timestamp written here is what load
         * later reads back into timestamp.
         */
        void save(Context context, String filename) throws IOException {
            advance(CancelState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("metadata", playlist.metadata)
                        .put("options", playlist.options)
                        .put("settings", playlist.settings)
                        .put("extras", playlist.extras)
                        .put("tracks", tracks)
                        .put("timestamp", System.currentTimeMillis());

                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle one failure type;
                // either way the state stays RUNNING.
                throw new IOException(e);
            }
            advance(CancelState.FINISHED);
        }
    }

    /**
     * Builds a playlist of the given id and name from arrays of track values.
     */
    static class PlaylistExpander {
        private final Playlist playlist;
        private volatile PlaylistLoader.CancelState state = PlaylistLoader.CancelState.STARTED;
        String metadata;
        String options;
        String settings;
        String extras;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * One track per file, with the title, description and type at the same index; a cancel
         * stops it.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before this call is kept rather than overwritten by RUNNING.
            if (!isCancelled()) {
                state = PlaylistLoader.CancelState.RUNNING;
            }
            // titles, descriptions and types must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException stops the call. Example: files {a, b} with titles {A,
            // B} add AudioItem(A, a, ...) then AudioItem(B, b, ...).
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The four strings are copied and the playlist returned even after a cancel, holding the
         * tracks added before it, so callers check isCancelled.
         */
        Playlist build() {
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            if (!isCancelled()) {
                state = PlaylistLoader.CancelState.FINISHED;
            }
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.CancelState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.CancelState.CANCELLED;
        }

        boolean isStarted() {
            return state == PlaylistLoader.CancelState.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.CancelState.RUNNING;
        }
    }
}
