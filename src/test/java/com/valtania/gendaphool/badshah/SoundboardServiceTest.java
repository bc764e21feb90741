/*
 * Drives SoundboardService through onStartCommand with soundboard actions and checks its playback
 * state, audio focus, notification and current player. Two raw tone URIs get fake media info in
 * Robolectric's media player shadow. send() builds an intent whose data is the tone's URI and
 * whose title extra is the tone's letter, then advances the main looper by 100 ms so preparation
 * and posted work finish. The audio manager shadow records focus requests, so tests compare them
 * with service.focusRequest and call the stored focus listener directly.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final String RAW = "android.resource://com.valtania.gendaphool.badshah/raw/";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE));
    SoundboardService service;

    @Before
    public void setUp() {
        for (String tone : new String[] {"A", "B"}) {
            // Each tone is 5000 ms long with a 10 ms preparation delay, which the 100 ms idle in
            // send() covers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(tone)),
                    new ShadowMediaPlayer.MediaInfo(5000, 10));
        }
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    static Uri uri(String tone) {
        // "A" maps to tone_one and any other value to tone_two.
        return Uri.parse(RAW + ("A".equals(tone) ? "tone_one" : "tone_two"));
    }

    void send(String action, String tone) {
        // A null tone sends no data URI and a null title, as PAUSE, STOP and SKIP do here.
        Intent intent = new Intent("com.valtania.gendaphool.badshah.soundboard.action." + action,
                tone == null ? null : uri(tone));
        service.onStartCommand(intent.putExtra(AudioService.EXTRA_TITLE, tone), 0, 1);
        idle(100);
    }

    void idle(long millis) {
        // idleFor moves the looper clock forward, and the shadow player's position advances with
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean playing() {
        // player is null after STOP, so it is checked first.
        return service.player != null && service.player.mediaPlayer.isPlaying();
    }

    @Test
    public void playPauseResumeStop() {
        send("PLAY", "A");
        assertTrue(playing());
        assertEquals(PlaybackState.Playing, service.state);
        assertEquals(FocusState.HAS_FOCUS, service.focusState);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification text is the title extra followed by the state, here "A (Playing)".
        assertEquals("A (Playing)", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
        send("PAUSE", null);
        assertEquals(PlaybackState.Paused, service.state);
        assertFalse(playing());
        send("PLAY_IF_PAUSED", "A");
        assertTrue(playing());
        send("STOP", null);
        assertEquals(PlaybackState.Stopped, service.state);
        assertNull(service.player);
        assertEquals(FocusState.NO_FOCUS, service.focusState);
        // Focus is abandoned with the same request object that gained it.
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void playingSoundRestartsFromZeroAndOtherSoundReplacesIt() {
        send("PLAY", "A");
        TrackPlayer first = service.player;
        idle(1000);
        assertTrue(first.mediaPlayer.getCurrentPosition() >= 1000);
        // Playing the current sound again keeps the same TrackPlayer and restarts it below 1000
        // ms.
        send("PLAY", "A");
        assertSame(first, service.player);
        assertTrue(first.mediaPlayer.getCurrentPosition() < 1000);
        send("PLAY", "B");
        assertTrue(playing());
        assertEquals(uri("B"), shadowOf(service.player.mediaPlayer).getSourceUri());
    }

    @Test
    public void noisyAudioPauses() {
        send("PLAY", "A");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // idle(0) runs the broadcast delivery queued on the main looper.
        idle(0);
        assertEquals(PlaybackState.Paused, service.state);
    }

    @Test
    public void focusLossPausesAndRegainResumesOnlyThatPause() {
        send("PLAY", "A");
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        // After a user PAUSE, regaining focus must not resume playback.
        send("PAUSE", null);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());
    }

    @Test
    public void skipMovesToNextPlaylistTrackThenStops() {
        Playlist list = new Playlist();
        list.tracks.add(new AudioItem(uri("A").toString(), "A", null, null));
        list.tracks.add(new AudioItem(uri("B").toString(), "B", null, null));
        // SKIP follows this playlist: from A to B, taking B's title, then past the last track to
        // Stopped.
        AudioService.onPlaylistLoaded(list);
        send("PLAY", "A");
        send("SKIP", null);
        assertTrue(playing());
        assertEquals(uri("B"), shadowOf(service.player.mediaPlayer).getSourceUri());
        assertEquals("B", service.getTitle());
        send("SKIP", null);
        assertEquals(PlaybackState.Stopped, service.state);
    }
}
