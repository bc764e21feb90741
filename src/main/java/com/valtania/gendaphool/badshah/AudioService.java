package com.valtania.gendaphool.badshah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with the platform MediaPlayer, holding audio focus and a foreground
 * notification while it plays. Subclasses name their actions and take the focus calls.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * A PLAY, URL or PLAY_IF_PAUSED intent carries the sound's URI as its data and its title in
     * this extra.
     */
    static final String EXTRA_TITLE = "com.valtania.gendaphool.badshah.extra.TITLE";

    /**
     * The playlist that the playlist managers last handed over; SKIP moves through its tracks.
     */
    static volatile Playlist playlist;

    PlaybackState state = PlaybackState.Stopped;
    TrackPlayer player;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusListener focusListener;

    /** The current track's URI; null while stopped. */
    private String uri;
    private String title;
    private String notificationText;
    /** Set when a focus loss paused playback, so that regaining focus resumes it. */
    private boolean pausedByFocusLoss;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Reports the track's position once a second while it plays. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                onTrackProgress(uri, player.mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    abstract int getKindId();
    abstract int getNotificationId();

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    protected abstract void onPlaybackStarted();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackStopped();
    protected abstract void onPlaybackCompleted();
    protected abstract void onTrackProgress(String uri, long progress);
    protected abstract void onTrackChanged(String description);

    abstract void requestAudioFocus();
    abstract AudioFocusRequest buildAudioFocusRequest();
    abstract void releaseAudioFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("audio_" + getKindId(),
                            getString(R.string.audio_notification_playing),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();
    }

    /**
     * Plays the intent's track from its start. The track already playing plays on.
     */
    void playFromStart(Intent intent) {
        if (state != PlaybackState.Playing || !uri.equals(intent.getDataString())) {
            loadUrl(intent);
        }
    }

    /**
     * Loads the intent's track; it plays once prepared.
     */
    void loadUrl(Intent intent) {
        load(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE));
    }

    private void load(String uri, String title) {
        if (player != null) {
            player.mediaPlayer.release();
        }
        boolean changed = !uri.equals(this.uri);
        this.uri = uri;
        this.title = title;
        if (changed) {
            onTrackChanged(title);
        }
        player = new TrackPlayer(this);
        player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
                stopPlayback();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.mediaPlayer.setAudioAttributes(getAudioAttributes());
        }
        try {
            player.mediaPlayer.setDataSource(this, Uri.parse(uri));
            player.mediaPlayer.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * A pause that is not the user's (a focus loss) ends when focus comes back.
     */
    void pause(boolean userRequest) {
        if (state == PlaybackState.Playing) {
            pausedByFocusLoss = !userRequest;
            setState(PlaybackState.Paused);
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * Resumes the intent's track if it is the one paused.
     */
    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused && uri.equals(intent.getDataString())) {
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves to the track after the current one in the playlist, or stops if there is none.
     */
    void skipTrack() {
        Playlist current = playlist;
        if (current != null) {
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                if (current.tracks.get(i).file.equals(uri)) {
                    AudioItem next = current.tracks.get(i + 1);
                    load(next.file, next.title);
                    return;
                }
            }
        }
        stopPlayback();
    }

    void stopPlayback() {
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    void rewind() {
        if (player != null && player.isCommandAvailable(PlaybackControls.Command.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    /**
     * Entering Playing starts the prepared player, Paused pauses it and Stopped releases it and
     * the focus.
     */
    void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing) {
            requestAudioFocus();
            player.mediaPlayer.start();
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
            onPlaybackStarted();
        } else if (newState == PlaybackState.Paused) {
            player.mediaPlayer.pause();
            onPlaybackPaused();
        } else if (newState == PlaybackState.Stopped) {
            player.mediaPlayer.release();
            player = null;
            uri = null;
            releaseAudioFocus();
            onPlaybackStopped();
        }
        updateNotification();
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification, keeping the service in the foreground, while playing; removes it
     * otherwise.
     */
    void updateNotification() {
        if (state == PlaybackState.Playing) {
            startForeground(getNotificationId(),
                    new NotificationCompat.Builder(this, "audio_" + getKindId())
                            .setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentText(notificationText)
                            .build());
        } else {
            stopForeground(true);
        }
    }

    String getTitle() {
        return title;
    }

    /**
     * The service's audio focus: each call returns whether AudioManager granted it. Losing focus
     * pauses playback; regaining it resumes a sound paused that way.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestStreamFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.HAS_FOCUS;
                if (state == PlaybackState.Paused && pausedByFocusLoss) {
                    setState(PlaybackState.Playing);
                }
            } else {
                // A permanent loss takes focus away; a transient one gives it back later.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NO_FOCUS;
                }
                pause(false);
            }
        }
    }
}
