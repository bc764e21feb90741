package com.valtania.gendaphool.badshah;

import android.app.Service;

// SKELETON (temporary, to be written for real by the soundboard playback work); the two statics are real.
public abstract class AudioService extends Service {
    /**
     * The playlist that the playlist managers last handed over; SKIP moves through its tracks.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
