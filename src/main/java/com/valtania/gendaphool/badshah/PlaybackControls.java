package com.valtania.gendaphool.badshah;

/**
 * The commands a player takes, and whether it can take them now.
 */
public interface PlaybackControls {
    enum Command { SEEK_TO }

    boolean isCommandAvailable(Command command);

    void seekTo(int msec);
}
