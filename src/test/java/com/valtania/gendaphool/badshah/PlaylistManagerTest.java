/*
 * Runs the same expand, save and load scenarios against two playlist manager services whose action
 * names and extra keys use different prefixes. use() creates a manager, picks its prefixes and
 * sets its static current playlist. handle() runs an intent on the manager's worker method, idles
 * the main looper and returns the broadcasts sent, each as action suffix plus STATUS extra. One
 * receiver listens for both managers' actions and is cleared before each intent, so the returned
 * string shows only what that intent caused.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of Audioplayer_1588734977_9723d467d0_PlaylistManager; B is
     * AudioplayerPlaylistManager's, with a different package part.
     */
    private static final String A = "com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.";
    private static final String B = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.";
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            Audioplayer_1588734977_9723d467d0_PlaylistManager.class, AudioplayerPlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private IntentService service;
    private String act;
    private String ext;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers all five broadcast names under both prefixes, so one receiver serves whichever
        // manager use() picked.
        for (String p : new String[] {A, B}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(p + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Reads ext at delivery time, so the STATUS key follows the current manager; a
                // missing status gives "null", as in "PLAYLIST_SAVED null".
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(ext + "STATUS"));
            }
        }, filter);
    }

    /** Creates the manager as Android does and sets its current playlist. */
    private void use(Class<? extends IntentService> c, Playlist current) throws Exception {
        service = Robolectric.buildService(c).create().get();
        act = c == AudioplayerPlaylistManager.class ? B : A;
        // Extra keys keep only the part of act up to and including "badshah." (indexOf plus its 8
        // characters): for A that gives "com.valtania.gendaphool.badshah.PlaylistManager.extra.",
        // for B "com.example.gendaphool.badshah.PlaylistManager.extra.".
        ext = act.substring(0, act.indexOf("badshah.") + 8) + "PlaylistManager.extra.";
        // setCurrentPlaylist is static, hence the null receiver; a null playlist lets
        // errorsWithoutFilenameOrPlaylistAndCancel run with none set.
        c.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, current);
    }

    private Intent intent(String action, String filename) {
        return new Intent(act + "action." + action).putExtra(ext + "FILENAME", filename);
    }

    /** Runs the intent on the manager's worker method and returns the broadcasts it sent. */
    private String handle(Intent intent) throws Exception {
        events.clear();
        // Called by reflection because service is typed IntentService, whose onHandleIntent is
        // protected in another package; getDeclaredMethod needs the manager class itself to
        // declare the method.
        service.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(", ", events);
    }

    private static String text(Playlist p) {
        // Unset fields print as "null", so the expected strings also pin which fields stay empty.
        StringBuilder b = new StringBuilder(p.id + " " + p.title + " " + p.artist + " " + p.artworkUrl + " " + p.album + " " + p.genre);
        for (AudioItem t : p.tracks) {
            b.append('|').append(t.file).append(' ').append(t.title).append(' ').append(t.description).append(' ').append(t.trackType);
        }
        return b.toString();
    }

    /** EXPAND with the app's arrays, saving after; returns the expanded current playlist. */
    private Playlist expandAndSave(Class<? extends IntentService> c) throws Exception {
        Playlist p = new Playlist();
        p.id = "pl";
        p.title = "Tones";
        p.genre = "Test";
        use(c, p);
        // One intent both expands and, with SAVE_AFTER_EXPANDING, saves to "saved"; neither
        // broadcast carries a STATUS.
        assertEquals("PLAYLIST_EXPANDED null, PLAYLIST_SAVED null", handle(intent("EXPAND", "saved")
                .putExtra(ext + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(ext + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(ext + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(ext + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
                .putExtra(ext + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = (Playlist) c.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        // The expanded playlist is the very object AudioService.playlist holds.
        assertSame(expanded, AudioService.playlist);
        String raw = "android.resource://com.valtania.gendaphool.badshah/raw/";
        // Each track takes its file as a raw resource URI and its title, description and type from
        // the matching array entries; the playlist's own fields set above are kept and the rest
        // print null.
        assertEquals("pl Tones null null null Test|" + raw + "tone_one Tone One A short low tone file|"
                + raw + "tone_two Tone Two A short high tone file", text(expanded));
        return expanded;
    }

    @Test
    public void expandSaveLoadThroughAudioplayerManager() throws Exception {
        Playlist expanded = expandAndSave(Audioplayer_1588734977_9723d467d0_PlaylistManager.class);
        assertEquals(LoadStatus.SAVED, Audioplayer_1588734977_9723d467d0_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_LOADED null", handle(Audioplayer_1588734977_9723d467d0_PlaylistManager.createLoadIntent(app, "saved")));
        // The reloaded playlist is compared by text only, since loading builds it from the file.
        assertEquals(text(expanded), text(Audioplayer_1588734977_9723d467d0_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandSaveLoadThroughAudioplayerPlaylistManager() throws Exception {
        Playlist expanded = expandAndSave(AudioplayerPlaylistManager.class);
        assertEquals(LoadStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_LOADED null", handle(AudioplayerPlaylistManager.createLoadIntent(app, "saved")));
        assertEquals(text(expanded), text(AudioplayerPlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadTakesOnlyAnExistingFileYoungerThanTheMaxAge() throws Exception {
        for (Class<? extends IntentService> c : MANAGERS) {
            use(c, new Playlist());
            assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE", "old")));
            // Saved two hours earlier.
            try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old"), "rw")) {
                // Overwrites the file's first eight bytes, which the test treats as the save time
                // in milliseconds; 7200000 ms puts it two hours back.
                file.writeLong(System.currentTimeMillis() - 7200000L);
            }
            // With a one-hour limit the two-hour-old file is STALE; without MAX_AGE_MILLISECS the
            // same file loads, and a name never saved gives NOT_FOUND.
            assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", "old").putExtra(ext + "MAX_AGE_MILLISECS", 3600000L)));
            assertEquals("PLAYLIST_LOADED null", handle(intent("LOAD", "old")));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", "missing")));
        }
    }

    @Test
    public void errorsWithoutFilenameOrPlaylistAndCancel() throws Exception {
        for (Class<? extends IntentService> c : MANAGERS) {
            use(c, null);
            // With no current playlist, LOAD with an empty filename fails, and so do EXPAND
            // without array ids and SAVE.
            assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD", "")));
            assertEquals("ERROR ERROR_EXPANDING", handle(intent("EXPAND", "f")));
            assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE", "f")));
            // CANCEL goes through onStartCommand rather than the worker method; the next LOAD
            // handled on the worker method then reports CANCELLED_LOADING.
            service.onStartCommand(intent("CANCEL", null), 0, 1);
            assertEquals("ERROR CANCELLED_LOADING", handle(intent("LOAD", "f")));
        }
    }
}
