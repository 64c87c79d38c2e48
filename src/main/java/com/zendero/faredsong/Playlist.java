package com.zendero.faredsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A PlaylistStore loads one from, or saves one to, a file
 * in the app's internal storage, and a PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * One track of a playlist.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String basePath;
    public final String imagePath;
    public final String description;
    public final String category;
    /** The tracks in the order they are played, which cannot be changed */
    public final List<Track> tracks;

    private Playlist(String id, String title, String basePath, String imagePath,
                     String description, String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.basePath = basePath;
        this.imagePath = imagePath;
        this.description = description;
        this.category = category;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Makes the playlist that a store has loaded.
     *
     * @param store   a store whose load has finished
     * @param context the context of the caller; the stored values need nothing from it
     */
    public Playlist(PlaylistStore store, Context context) {
        this(store.playlist.id, store.playlist.title, store.playlist.basePath,
                store.playlist.imagePath, store.playlist.description, store.playlist.category,
                store.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves it to, a file in the app's internal storage. The file holds
     * a JSON object with the playlist's fields, the time of saving and the array of tracks.
     */
    public static class PlaylistStore {
        public enum LoadState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /** Set to CANCELLED from another thread to stop a load */
        public volatile LoadState state = LoadState.PENDING;
        /** The time of saving, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;

        /**
         * Makes a store to load a playlist into.
         */
        public PlaylistStore() {
        }

        /**
         * Makes a store to save this playlist.
         *
         * @param playlist the playlist to save
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist and its time of saving from the file. A cancel stops it between
         * tracks, and it then loads nothing.
         *
         * @param context the context whose files directory holds the file
         * @param name    the name of the file
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException                   if the file can't be read or parsed
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray items = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new Track(item.getString("file"), item.getString("title"),
                            item.getString("description"), item.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("basePath", null), json.optString("imagePath", null),
                        json.optString("description", null), json.optString("category", null),
                        tracks);
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the file, with the time of saving.
         *
         * @param context the context whose files directory holds the file
         * @param name    the name of the file
         * @throws IOException if the file can't be written
         */
        public void save(Context context, String name) throws IOException {
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray items = new JSONArray();
                for (Track track : playlist.tracks) {
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // A null value leaves its key out, and load reads a missing key as null.
                json.put("id", playlist.id).put("title", playlist.title)
                        .put("basePath", playlist.basePath).put("imagePath", playlist.imagePath)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("timestamp", timestamp).put("tracks", items);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Builds a playlist from the string arrays of its tracks' files, titles, descriptions and
     * types.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /** Set to CANCELLED by cancel, from another thread, to stop addTracks */
        public volatile ExpandState state = ExpandState.PENDING;
        public String basePath;
        public String imagePath;
        public String description;
        public String category;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files. A shorter array gives "" for the entries it lacks.
         * A cancel stops it between tracks.
         *
         * @return this expander
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            state = ExpandState.DONE;
            return this;
        }

        private static String entry(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /**
         * @return the playlist with the tracks added so far
         */
        public Playlist build() {
            return new Playlist(id, title, basePath, imagePath, description, category,
                    new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
