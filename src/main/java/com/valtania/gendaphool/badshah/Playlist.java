package com.valtania.gendaphool.badshah;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, header fields and tracks. The playlist managers load and save it
 * through PlaylistStore and build it from string arrays through PlaylistExpander.
 */
public class Playlist {
    public String id;
    public String title;
    public String artist;
    public String artworkUrl;
    public String album;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist and the time it was saved in a private file: the time as a long,
     * then each string field (a boolean null marker, then the UTF string), with a track count
     * before the tracks.
     */
    public static class PlaylistStore {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the playlist was saved, in ms. */
        public long timestampMillis;

        private Playlist playlist;

        /** A store to load a playlist. */
        public PlaylistStore() {
        }

        /** A store to save the given playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such private file. */
        public void load(Context context, String filename) throws IOException {
            start();
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                long timestamp = in.readLong();
                Playlist loaded = new Playlist();
                loaded.id = read(in);
                loaded.title = read(in);
                loaded.artist = read(in);
                loaded.artworkUrl = read(in);
                loaded.album = read(in);
                loaded.genre = read(in);
                for (int i = in.readInt(); i > 0; i--) {
                    loaded.tracks.add(new AudioItem(read(in), read(in), read(in), read(in)));
                }
                timestampMillis = timestamp;
                playlist = loaded;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                long timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                write(out, playlist.id);
                write(out, playlist.title);
                write(out, playlist.artist);
                write(out, playlist.artworkUrl);
                write(out, playlist.album);
                write(out, playlist.genre);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    write(out, track.file);
                    write(out, track.title);
                    write(out, track.description);
                    write(out, track.trackType);
                }
                timestampMillis = timestamp;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /** The loaded playlist, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        // A cancel that came first is kept.
        private void start() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        private static String read(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void write(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist with the given id, title and header fields, whose tracks come from
     * parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String artist;
        public String artworkUrl;
        public String album;
        public String genre;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = PlaylistStore.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = PlaylistStore.LoaderState.DONE;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }
    }
}
