package com.valtania.gendaphool.badshah;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** The track's file: a URI the player and the track lookup open. */
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
