package com.valtania.gendaphool.badshah;

/**
 * Where an AudioService's playback stands.
 */
public enum PlaybackState {
    Stopped,
    /** A track is loading; it starts once prepared. */
    Preparing,
    Playing,
    Paused
}
