/*
 * Loads, expands and saves a playlist on the IntentService worker thread in response to action
 * intents, reporting each outcome through local broadcasts and recording a status string in shared
 * preferences. A load reads a stored playlist through Playlist.PlaylistStore, accepts it only if
 * it is young enough, and publishes it as the static current playlist. An expand builds a larger
 * playlist from that current playlist plus four string-array resources through
 * Playlist.PlaylistExpander, and can save the result. A save writes the current playlist out.
 * Expand therefore needs a prior successful load or a call to setCurrentPlaylist, and cancel is
 * handled on the main thread in onStartCommand rather than in the queue.
 */
package com.valtania.gendaphool.badshah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Volatile because these are created on the worker thread in onHandleIntent but cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand handlers
     * after their work or before starting it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives a single service instance; written after a load or expand and by
     * setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PLAYLIST_SAVED = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_LOAD = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.example.gendaphool.badshah.PlaylistManager.extra.";
    /**
     * Used both as the shared preferences file name and, with a trailing dot, as the value of
     * getPrefix.
     */
    private static final String PREF_PREFIX = "com.example.gendaphool.badshah.Audioplayer_1588734427_de68667fab.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getPrefix() {
        return PREF_PREFIX + ".";
    }

    public AudioplayerPlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1588734427_de68667fab_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left alone so it can finish writing; pending or running loads are
        // marked cancelled.
        if (loader != null && (status != LoadStatus.SAVING)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // expander that is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The system may redeliver a null intent; there is nothing to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Persisting LOADING first lets other components see it through readStatus or
            // isLoadingOrExpanding while the load runs.
            setStatus(LoadStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename ends the load with ERROR_LOADING and an error broadcast
            // without touching the store.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after the load, so a cancel that arrived mid-load discards even a
            // successfully read playlist; the expander check also catches a cancel aimed at an
            // earlier expand.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null playlist leaves the status loadPlaylist set: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING when the store reported failure.
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so a receiver calling getCurrentPlaylist sees
                // the new playlist; status stays FRESH.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
            } else {

                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Takes a local snapshot so a later change to the static field does not affect this
            // expansion.
            final Playlist originalPlaylist = currentPlaylist;

            if (originalPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each id defaults to 0, which getStringArray cannot resolve, so callers must supply
            // all four resource ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String originalPlaylistId = originalPlaylist.id;

            Playlist expandedPlaylist = null;

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; with the save flag set, savePlaylist then rejects
            // it and reports ERROR_SAVING.
            final boolean savePlaylist = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else {
                if (originalPlaylist != null) {

                    final Resources res = getResources();

                    if (res != null) {

                        // Stored in the field before any tracks are added so onStartCommand or
                        // onDestroy can cancel it during the expansion.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                        if (expander != null) {

                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Album-level metadata is carried over from the original playlist; the
                            // expander receives the id and title through its constructor.
                            expander.artist = originalPlaylist.artist;
                            expander.artworkUrl = originalPlaylist.artworkUrl;
                            expander.album = originalPlaylist.album;
                            expander.genre = originalPlaylist.genre;

                            // The four arrays are passed side by side; how their entries pair up
                            // is decided by addTracks.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // Cancellation wins over a built playlist, so a cancelled expansion is neither
            // published nor saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);

                // AudioService is told before currentPlaylist is replaced and before the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(expandedIntent);

                // Saving after the broadcast moves the status from EXPANDED to SAVING and then
                // SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Setting SAVING before the store is created means onDestroy will not cancel this
            // save.
            setStatus(LoadStatus.SAVING);
            savePlaylist(AudioplayerPlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Success returns early after the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            // Kept in the loader field so the SAVING check in onDestroy applies to it.
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status name is always attached; filename and playlist id are added only when non-null,
     * so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns a playlist only when the stored one is fresh. For example, a timestamp 1000 ms old
     * against a maximum of 86400000 ms is accepted, while a maximum of 0, as createLoadIntent
     * passes, accepts any age. A timestamp in the future gives a negative age and is rejected
     * unless the maximum is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, leaving LOADING for the caller
                // to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAgeMillisecs = now - loader.timestampMillis;
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAgeMillisecs <= 0) || ((loaderAgeMillisecs >= 0) && (loaderAgeMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent publishes it as
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // Every status change is written through to preferences, not just the final one.
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, LoadStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service; it
     * returns UNKNOWN when no status was ever written, and valueOf throws for a stored name that
     * LoadStatus lacks.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {

        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reflects the last persisted status, not whether the service is currently running.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == LoadStatus.LOADING) || (playlistStatus == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == LoadStatus.SAVING) || (playlistStatus == LoadStatus.EXPANDING));
    }
}
