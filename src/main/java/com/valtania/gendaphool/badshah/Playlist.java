package com.valtania.gendaphool.badshah;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON (temporary, to be written for real by the playlist work): signatures only.
public class Playlist {
    public String id;
    public String title;
    public String artist;
    public String artworkUrl;
    public String album;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<>();

    public static class PlaylistStore {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestampMillis;

        public PlaylistStore() { throw new UnsupportedOperationException("SKELETON"); }
        public PlaylistStore(Playlist playlist) { throw new UnsupportedOperationException("SKELETON"); }
        public boolean isPending() { throw new UnsupportedOperationException("SKELETON"); }
        public boolean isRunning() { throw new UnsupportedOperationException("SKELETON"); }
        public boolean isCancelled() { throw new UnsupportedOperationException("SKELETON"); }
        public boolean hasFailed() { throw new UnsupportedOperationException("SKELETON"); }
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
        public Playlist getPlaylist(Context context) { throw new UnsupportedOperationException("SKELETON"); }
    }

    public static class PlaylistExpander {
        public String artist;
        public String artworkUrl;
        public String album;
        public String genre;

        public PlaylistExpander(String id, String title) { throw new UnsupportedOperationException("SKELETON"); }
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException("SKELETON"); }
        public Playlist build() { throw new UnsupportedOperationException("SKELETON"); }
        public void cancel() { throw new UnsupportedOperationException("SKELETON"); }
        public boolean isCancelled() { throw new UnsupportedOperationException("SKELETON"); }
        public boolean isPending() { throw new UnsupportedOperationException("SKELETON"); }
        public boolean isRunning() { throw new UnsupportedOperationException("SKELETON"); }
    }
}
