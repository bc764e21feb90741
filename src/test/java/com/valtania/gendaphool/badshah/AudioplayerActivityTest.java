/*
 * Checks that long-pressing a track in AudioplayerActivity looks up its tags through
 * MediaMetadataRetriever and shows them, or reports a failure. Each test first registers fake
 * metadata or exceptions with Robolectric's retriever shadow. It then opens the screen and runs
 * the playlist manager's queued service intents by hand so the list fills. Last, it long-presses a
 * row and idles the main looper so the lookup's result reaches the activity. Dialog 3 shows right
 * after the press and is gone once the looper idles; dialog 2 then holds the info.
 */
package com.valtania.gendaphool.badshah;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runLookupsInline() {
        // Runs AsyncTask background work on the calling thread, so the lookup finishes inside the
        // long-press call; results posted to the main looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private DataSource file(int i) {
        // Shadow metadata and exceptions are keyed by data source, so they apply only when the
        // retriever is given this same URI from the audioplayer_files array.
        return DataSource.toDataSource(app, Uri.parse(app.getResources().getStringArray(R.array.audioplayer_files)[i]));
    }

    /** Opens the screen and runs the playlist manager's intents as Android would. */
    private ListView open() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Intent intent;
        // Robolectric records startService calls instead of running them. Each recorded intent is
        // handled on a fresh PlaylistManager, and idling delivers its broadcasts, which may start
        // more services, so the loop runs until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Audioplayer_1588734977_9723d467d0_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            shadowOf(getMainLooper()).idle();
        }
        return activity.findViewById(R.id.audioplayer_tracks);
    }

    private void longPress(ListView list, int position) {
        // Calls the listener directly with a null view and id 0, so only the list and position
        // matter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressShowsTrackInfoFromTags() {
        // Title and description are not registered here, so the values asserted for them below
        // come from the playlist, not from tags.
        ShadowMediaMetadataRetriever.addMetadata(file(1), METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file(1), METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file(1), METADATA_KEY_GENRE, "Genre");
        ListView list = open();
        ShadowActivity activity = shadowOf((Activity) list.getContext());
        // Two rows, one per entry of the audioplayer_files array.
        assertEquals(2, list.getCount());
        assertEquals("Tone Two", list.getItemAtPosition(1));

        longPress(list, 1);
        assertTrue(activity.getDialogById(3).isShowing());
        shadowOf(getMainLooper()).idle();
        // Robolectric's removeDialog() forgets the dialog without dismissing it.
        assertNull(activity.getDialogById(3));
        Dialog info = activity.getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone Two", text(info, R.id.info_title));
        assertEquals("Artist", text(info, R.id.info_artist));
        assertEquals("Album", text(info, R.id.info_album));
        assertEquals("Genre", text(info, R.id.info_genre));
        assertEquals("A short high tone", text(info, R.id.info_description));
    }

    @Test
    public void unreadableFileToastsAndRecordsCodesMinusOneAndMinusThree() {
        ShadowMediaMetadataRetriever.addException(file(0), new IllegalArgumentException("bad source"));
        ShadowMediaMetadataRetriever.addException(file(1), new IllegalStateException("broken"));
        ListView list = open();
        AudioplayerActivity activity = (AudioplayerActivity) list.getContext();
        // Both exceptions must end the same way: neither dialog left, the generic toast, and
        // lastTrackError holding the exception's message, "bad source" for row 0 and "broken" for
        // row 1.
        for (int i = 0; i < 2; i++) {
            longPress(list, i);
            shadowOf(getMainLooper()).idle();
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.lastTrackError, activity.lastTrackError.contains(i == 0 ? "bad source" : "broken"));
        }
        // Codes other than -1 and -3 leave the last message.
        new AudioplayerActivity.TrackLookupListener(activity, null).onTrackError("other", -2);
        assertTrue(activity.lastTrackError.contains("broken"));
    }
}
