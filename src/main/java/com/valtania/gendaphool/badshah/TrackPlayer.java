/*
 * Wraps a MediaPlayer so the caller's prepared listener runs only after the player has recorded
 * that it is prepared, and it answers every command query from that flag.
 */
package com.valtania.gendaphool.badshah;

import android.media.MediaPlayer;

/**
 * The platform MediaPlayer playing one track. Seeking is available once the track is prepared.
 */
class TrackPlayer implements PlaybackControls {
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;

    TrackPlayer(final MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the caller's listener runs, so that listener can seek at once.
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public boolean isCommandAvailable(Command command) {
        return prepared;
    }

    @Override
    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }
}
