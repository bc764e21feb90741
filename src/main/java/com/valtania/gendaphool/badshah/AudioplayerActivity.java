/*
 * Shows a list of track titles and, on a long press, a dialog with that track's info. onCreate
 * registers a local receiver for the playlist manager's broadcasts and starts a load of the saved
 * playlist file. A not-loaded answer makes it set an empty playlist as current and start an
 * expand-and-save. A loaded or expanded answer fills the list from the manager's current playlist.
 * A long press shows dialog 3 and runs a TrackLookup whose listener passes the result to
 * handleTrackResult, which fills the info fields before showDialog(2) builds the dialog from them.
 */
package com.valtania.gendaphool.badshah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen. It lists the tracks of its playlist, loaded from the saved file or, when
 * none is saved, expanded from the app's arrays and saved. A long press on a track shows its info
 * (dialog 2) read from the file's tags, with dialog 3 shown while they are read.
 */
public class AudioplayerActivity extends Activity implements AdapterView.OnItemLongClickListener {
    /**
     * The same file name is given to the load and to the expand-and-save, so the playlist saved
     * after expanding is the one the next load reads.
     */
    private static final String PLAYLIST_FILENAME = "audioplayer.playlist";
    /**
     * Each extra key of the expand intent is this prefix plus a name, such as FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.valtania.gendaphool.badshah.PlaylistManager.extra.";

    /**
     * Set by TrackLookupListener.onTrackError for only two codes; any other code leaves the
     * previous message here.
     */
    String lastTrackError;
    /**
     * Text for the six views of dialog 2; resetTrackInfo blanks all of them, and each result path
     * fills them again before showDialog(2).
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * False after resetTrackInfo; set true once the fields hold a track's info.
     */
    boolean infoRequested;

    /**
     * Null until dialog 2 is first built; while it is null, updateTrackInfo writes nothing.
     */
    private View trackInfoView;
    /**
     * Row positions in the adapter match indexes here, because showTracks fills both from the same
     * list.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits three actions, so any action other than NOT_LOADED here is
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1588734977_9723d467d0_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Holds only titles; onItemLongClick maps a row's position back to tracks.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.audioplayer_tracks);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(this);

        // The manager's broadcasts carry the default category, which the filter must name.
        String broadcast = Audioplayer_1588734977_9723d467d0_PlaylistManager.getActionPrefix() + "broadcast.";
        // With a prefix p, the three actions become p + "broadcast.PLAYLIST_LOADED" and the like.
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts at the next step, so the broadcast that answers it has
        // a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1588734977_9723d467d0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it, the receiver would still get
        // broadcasts after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Sets a new playlist and has it expanded from the arrays, then saved. */
    private void expandPlaylist() {
        // The playlist holds only an id and a title here; the expand intent names the four arrays
        // its tracks come from.
        Playlist playlist = new Playlist();
        playlist.id = "audioplayer";
        playlist.title = getString(R.string.audioplayer_title);
        Audioplayer_1588734977_9723d467d0_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(Audioplayer_1588734977_9723d467d0_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1588734977_9723d467d0_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audioplayer_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audioplayer_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Saving after the expand writes PLAYLIST_FILENAME, so a later start can load that file
        // instead of reaching this path again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks = playlist.tracks;
        // Clearing first keeps rows from doubling when a second loaded or expanded broadcast
        // arrives.
        adapter.clear();
        for (AudioItem track : tracks) {
            adapter.add(track.title);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Dialog 3 shows while the lookup runs; each result path removes it.
        showDialog(3);
        // Each long press starts a new lookup; its listener keeps the activity and the pressed
        // item.
        new TrackLookup(this, item, new TrackLookupListener(this, item)).execute();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The view is inflated anew each time dialog 2 is built, and filled from the info fields
        // at that moment.
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            updateTrackInfo(this);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Ids other than 2 and 3 go to the platform's default.
        return super.onCreateDialog(id);
    }

    /**
     * Shows what a lookup found for item: its tags through TrackInfoLoadedCallback, title and
     * description alone through ShowUntaggedTrackInfo when the file has none, and a failure through
     * ShowTrackInfoError.
     */
    static void handleTrackResult(AudioplayerActivity activity, AudioItem item, TrackResult result) {
        // A nonzero errorCode wins even when info is set; with errorCode 0 and info null, the
        // untagged path runs.
        if (result.errorCode != 0) {
            activity.runOnUiThread(new ShowTrackInfoError(activity));
        } else if (result.info == null) {
            activity.runOnUiThread(new ShowUntaggedTrackInfo(activity, item));
        } else {
            // Unlike the other two branches, this runs on the caller's thread rather than through
            // runOnUiThread.
            new TrackInfoLoadedCallback(activity, item).onTrackInfoLoaded(result.info);
        }
    }

    /** Blanks the info of the track shown before. */
    static void resetTrackInfo(AudioplayerActivity activity) {
        // Chained assignments: all six fields become the empty string.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoGenre = activity.infoComment = activity.infoDescription = "";
        activity.infoRequested = false;
    }

    /** Writes the info fields into the views of dialog 2 once it is built. */
    static void updateTrackInfo(AudioplayerActivity activity) {
        View view = activity.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(activity.infoTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(activity.infoArtist);
            ((TextView) view.findViewById(R.id.info_album)).setText(activity.infoAlbum);
            ((TextView) view.findViewById(R.id.info_genre)).setText(activity.infoGenre);
            ((TextView) view.findViewById(R.id.info_comment)).setText(activity.infoComment);
            ((TextView) view.findViewById(R.id.info_description)).setText(activity.infoDescription);
        }
    }

    /** Drops dialog 2 of an earlier track, so that showDialog(2) builds it from the info fields. */
    static void prepareTrackInfoDialog(AudioplayerActivity activity) {
        // Without this, showDialog(2) would reuse the dialog built for an earlier track and skip
        // onCreateDialog.
        activity.removeDialog(2);
    }

    static final class TrackLookupListener implements TrackLookup.TrackListener {

        final AudioplayerActivity outer;

        final AudioItem item;

        TrackLookupListener(AudioplayerActivity activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackResult result) {
            // No work here; handleTrackResult picks among the error, untagged and tagged paths.
            AudioplayerActivity.handleTrackResult(outer, item, result);
        }

        @Override
        public final void onTrackError(String message, int code) {
            // Only ERROR_UNEXPECTED and ERROR_DATA_SOURCE record the message. Other codes are
            // ignored.
            if (code == TrackLookup.ERROR_UNEXPECTED || code == TrackLookup.ERROR_DATA_SOURCE) {
                outer.lastTrackError = message;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        final AudioplayerActivity outer;

        final AudioItem item;

        TrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 goes before dialog 2 is shown.
            outer.removeDialog(3);
            AudioplayerActivity.resetTrackInfo(outer);
            outer.infoTitle = item.title;
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment view stays blank on this path.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            // Writes into the view of any dialog 2 that already exists; that dialog is then
            // dropped and rebuilt from these fields.
            AudioplayerActivity.updateTrackInfo(outer);
            outer.infoRequested = true;
            AudioplayerActivity.prepareTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class ShowUntaggedTrackInfo implements Runnable {

        final AudioplayerActivity outer;

        final AudioItem item;

        ShowUntaggedTrackInfo(AudioplayerActivity activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 2 is dropped before the fields are set; showDialog(2) still rebuilds it from
            // the values set below.
            outer.removeDialog(3);
            AudioplayerActivity.resetTrackInfo(outer);
            AudioplayerActivity.prepareTrackInfoDialog(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            AudioplayerActivity.updateTrackInfo(outer);
            outer.infoRequested = true;
            outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {

        final AudioplayerActivity outer;

        ShowTrackInfoError(AudioplayerActivity activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first.
            outer.removeDialog(3);
            // Only a toast appears here; the info fields and dialog 2 are left unchanged.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
