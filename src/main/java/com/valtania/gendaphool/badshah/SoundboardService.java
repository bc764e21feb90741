/*
 * Plays soundboard audio as a service built on AudioService. onStartCommand maps each intent
 * action string to a playback method of the base class. Audio focus is requested and released
 * through focusListener, and focusState records whether focus is held, so repeated calls make no
 * further requests. On API 26 and above, one cached AudioFocusRequest serves for both requesting
 * and abandoning focus. A receiver registered in onCreate and unregistered in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause intent, which goes back through onStartCommand.
 */
package com.valtania.gendaphool.badshah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {


    /**
     * Null until buildAudioFocusRequest first runs. After that, the same object is passed both
     * when requesting focus and when abandoning it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getKindId() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.valtania.gendaphool.badshah.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        // These strings must match the literals tested in onStartCommand. For example,
        // noisyReceiver builds its intent from getPauseAction, and that intent reaches pause(true)
        // only because the two strings are equal.
        return "com.valtania.gendaphool.badshah.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.valtania.gendaphool.badshah.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.valtania.gendaphool.badshah.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.valtania.gendaphool.badshah.soundboard.action.REWIND";
    }

    /**
     * Each hook is final and has an empty body, so base-class callbacks cause no extra work here
     * and cannot be overridden further down.
     */
    @Override
    protected final void onPlaybackStarted() {}
    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onPlaybackStopped() {}
    @Override
    protected final void onPlaybackCompleted() {}
    @Override
    protected final void onTrackProgress(String uri, long progress) {}

    @Override
    final void playFromStart(Intent intent) {
        // if already playing, restart from the beginning
        if (state == PlaybackState.Playing && player != null &&
                player.isCommandAvailable(PlaybackControls.Command.SEEK_TO)) {
            // The seek runs only when the player reports that SEEK_TO is available. In every other
            // state, starting playback is left entirely to the superclass.
            player.seekTo(0);
        }
        super.playFromStart(intent);
    }

    /**
     * Requests audio focus only if it is not already held.
     */
    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26 (O). Older versions fall back to stream-based
        // focus on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState != FocusState.HAS_FOCUS && this.focusListener != null) {
                if (this.focusListener.requestFocus(this.buildAudioFocusRequest())) {
                    // The state changes only when the request returns true. On failure it stays as
                    // it was, so the next call tries again.
                    this.focusState = FocusState.HAS_FOCUS;
                }
            }
        } else {
            if (this.focusState != FocusState.HAS_FOCUS && this.focusListener != null) {
                if (this.focusListener.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                    this.focusState = FocusState.HAS_FOCUS;
                }
            }
        }
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (this.focusRequest == null) {
            // Built on first use only. Later changes to focusListener or to the audio attributes
            // do not reach the cached request. WillPauseWhenDucked means the system notifies the
            // listener instead of lowering the volume itself.
            this.focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener)
                    .build();
        }
        return this.focusRequest;
    }
    /**
     Releases audio focus only if it is currently held.
     */
    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Short-circuit order matters here: the abandon call happens only when focus is held
            // and a listener exists. If abandoning fails, the state stays HAS_FOCUS.
            if (this.focusState == FocusState.HAS_FOCUS &&
                    this.focusListener != null && this.focusListener.abandonFocusRequest(
                    this.buildAudioFocusRequest())) {
                this.focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (this.focusState == FocusState.HAS_FOCUS &&
                    this.focusListener != null && this.focusListener.abandonFocus()) {
                this.focusState = FocusState.NO_FOCUS;
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // pause audio playback
                Intent newIntent = new Intent(getPauseAction(), null,
                        context, AudioService.class);
                // ...and add a flag to it that makes it ignore the pause request
                // if the player was stopped when the request arrives
                newIntent.putExtra("com.valtania.gendaphool.badshah.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calling onStartCommand directly runs the pause at once on the receiver's thread,
                // without going through startService. The flags and startId are passed as 0.
                onStartCommand(newIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister through that
            // same context. A failure is swallowed so that creating the service still completes.
            this.getApplicationContext().registerReceiver(this.noisyReceiver,
                    new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // That happens if registration in onCreate failed, and the exception is ignored here.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.setState(PlaybackState.Playing);
        // With a title of "Horn" and a resource text of "Playing", the notification reads "Horn
        // (Playing)".
        this.setNotificationText(this.getTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        this.updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valtania.gendaphool.badshah.soundboard.action.PLAY".equals(action)) {
                playFromStart(intent);
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.valtania.gendaphool.badshah.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate this service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onTrackChanged(String description) {}

}
