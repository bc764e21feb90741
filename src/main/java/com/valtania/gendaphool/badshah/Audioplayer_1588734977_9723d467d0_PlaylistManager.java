/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers start it with action intents, such as
 * the one built by createLoadIntent. onHandleIntent dispatches on the action, hands file work to
 * Playlist.PlaylistStore and track building to Playlist.PlaylistExpander, and tells AudioService
 * about loaded or expanded playlists. Every status change goes through setStatus, which keeps the
 * status in a field for outgoing broadcasts and in shared preferences so the static getters can
 * read it from any context. The static currentPlaylist is the input for expand and save, and it is
 * replaced after each successful load or expand. A CANCEL intent is caught in onStartCommand on
 * the main thread, so it can reach work that is already running.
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

public class Audioplayer_1588734977_9723d467d0_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name this class uses begins with this prefix, and getActionPrefix
     * exposes it so receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String EXTRA_FILENAME = "com.valtania.gendaphool.badshah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valtania.gendaphool.badshah.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file that holds the last status, shared by saveStatus and
     * the static getters.
     */
    private static final String PLAYLIST_MANAGER_ID = "com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static and shared with callers: it is the input for EXPAND and SAVE, and it is replaced
     * whenever a load or expand result is broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset, so it holds for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1588734977_9723d467d0_PlaylistManager() {
        super(Audioplayer_1588734977_9723d467d0_PlaylistManager.class.getSimpleName());
    }


    /**
     * Uses a max age of zero, which loadPlaylist treats as no age limit, so any file that is read
     * without failure is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1588734977_9723d467d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. saveStatus writes status.name(), which
     * valueOf turns back into the constant.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            loadStatus = LoadStatus.valueOf(prefs.getString(STATUS_PREF_KEY, LoadStatus.UNKNOWN.name()));
        }

        return loadStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the data is
     * young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the store fails without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Assigned to the field before loading so that onStartCommand or onDestroy can mark this
        // store cancelled while it is loading.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before the load. The age is this time minus the store's timestampMillis
                // after loading.
                long savedAtMillis = System.currentTimeMillis();

                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = savedAtMillis - playlistStore.timestampMillis;
                    // A max age of zero or less skips the check. Otherwise, with maxAgeMillis
                    // 86400000 and a timestamp 7200000 ms earlier, the age is 7200000 and the
                    // playlist is accepted. A timestamp later than now gives a negative age and
                    // counts as STALE, as does any age over the limit.
                    if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = playlistStore.getPlaylist(this);

                        setStatus(LoadStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * These static checks read the persisted status, so they report the last status written even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Keeps the field (read by the broadcast methods) and the preferences (read by the static
     * getters) in step. Callers set the status before broadcasting so that the STATUS extra
     * carries the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                edit.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish, while a pending or running load is marked
        // cancelled. An active expander is cancelled either way.
        if (status != LoadStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is rejected with ERROR_LOADING. The ERROR broadcast
                // then carries the empty filename, or no filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the load result. It may come from the flag,
                    // from the store marked cancelled by onStartCommand or onDestroy, or from an
                    // expander left over from an earlier EXPAND in this instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);    // No filename provided to load!
                    broadcastError(filename, null);
                }
            } else {
                // EXPAND builds a new playlist from the current one plus tracks named by four
                // string-array resource IDs from the extras, then reports it and optionally saves
                // it.
                if ("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(LoadStatus.EXPANDING);

                    Playlist inputPlaylist = currentPlaylist;
                    if (inputPlaylist != null) {
                        // Kept so that error broadcasts can name the playlist that was being
                        // expanded.
                        String orgPlaylistId = inputPlaylist.id;

                        int filesResId = intent.getIntExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.FILENAME");
                        // Saving needs both the flag and a non-empty filename. A null filename
                        // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        Playlist playlist = null;
                        // A cancel received before this point ends the request before anything is
                        // built.
                        if (cancelled) {
                            setStatus(LoadStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylist.id);
                            return;
                        } else {
                            if (inputPlaylist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                                    if (expander != null) {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                                        expander.artist = inputPlaylist.artist;
                                        expander.artworkUrl = inputPlaylist.artworkUrl;
                                        expander.album = inputPlaylist.album;
                                        expander.genre = inputPlaylist.genre;
                                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // An expander cancelled during addTracks or build reports
                        // CANCELLED_EXPANDING, even if a playlist was returned.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(LoadStatus.CANCELLED_EXPANDING);
                            broadcastError(null, orgPlaylistId);
                        } else {
                            if (playlist != null) {
                                setStatus(LoadStatus.EXPANDED);

                                // AudioService receives the expanded playlist. The broadcast that
                                // follows replaces the current playlist with it before any save
                                // starts.
                                AudioService.onPlaylistExpanded(playlist);

                                broadcastPlaylistExpanded(playlist);

                                if (saveAfterExpanding) {
                                    // Runs on the same worker thread right after the broadcast, so
                                    // the status moves from EXPANDED to SAVING and then to SAVED
                                    // or ERROR_SAVING.
                                    savePlaylist(playlist, filename);
                                }
                            } else {
                                setStatus(LoadStatus.ERROR_EXPANDING);
                                broadcastError(null, orgPlaylistId);
                            }
                        }
                    } else {
                        // There is no current playlist to expand, so the error broadcast carries
                        // neither a filename nor a playlist ID.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if ("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.action.SAVE".equals(action)) {
                        setStatus(LoadStatus.SAVING);

                        // SAVE writes whatever currentPlaylist holds at this moment. savePlaylist
                        // reports ERROR_SAVING when it is null.
                        Playlist playlist = currentPlaylist;
                        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.FILENAME");

                        savePlaylist(playlist, filename);
                    } else {
                        // After onStartCommand handles a CANCEL intent, the intent is still queued
                        // and reaches this branch, where it is ignored.
                        if ("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.action.CANCEL".equals(action)) {
                            // Cancellation is handled in onStartCommand().
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStore. The saved flag starts false, so every path
     * that does not finish the write ends in ERROR_SAVING and an ERROR broadcast: a null playlist,
     * a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                // The SAVING status also stops onDestroy from cancelling the store during the
                // write.
                setStatus(LoadStatus.SAVING);

                playlistStore = new Playlist.PlaylistStore(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        saved = true;
                        setStatus(LoadStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending so that receivers can fetch the loaded playlist with
            // getCurrentPlaylist, since the intent carries only the filename and ID.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still passed on so that IntentService queues it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or LOADING,
        // telling receivers why nothing was loaded.
        intent.putExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.STATUS", status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loads, currentPlaylist is updated before the broadcast, so a SAVE or EXPAND
            // started afterwards uses the expanded playlist.
            currentPlaylist = playlist;

            intent.putExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * STATUS is always present, but the filename and playlist ID extras are added only when not
     * null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.valtania.gendaphool.badshah.Audioplayer_1588734977_9723d467d0.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.valtania.gendaphool.badshah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
