/*
 * Keeps a per-URI audio cache map and hands the actual work to other services. FileDownloader
 * downloads, AudioCacheLoader loads, AudioCacheSaver saves and AudioCacheUpdater updates other
 * cache files; each is started by an intent, and the results come back as local broadcasts to four
 * inner receivers. Those receivers and the public methods share currentCache, currentFilename,
 * pendingDownloads, activeDownloadCount and the saving, loading and queued filenames. Every status
 * change in the adopted map sets lastChangeTime, and a SAVED reply sets lastSaveTime, which
 * together decide whether a save is still needed. onCreate must run first, because it sets
 * broadcastManager and registers the receivers that every broadcast and every reply depends on.
 */
package com.valtania.gendaphool.badshah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
  extends Service
  implements AudioCacheManager
{
  /**
   * Cache maps by cache filename, shared by every instance of the service. The map is created
   * lazily by registerCacheMap, so it is null until the first registration. startSaver registers a
   * map here before sending only its filename in the intent.
   */
  private static Map<String, AudioCacheMap> instances;
  /**
   * Set in onCreate; every broadcast method and receiver registration uses it, so none of them may
   * run before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private AudioCacheManager.StatusListener externalStatusListener;
  /**
   * Name of the file whose save is running, or "" when none is. startSaver drops a second request
   * for the same name, and the saver receiver only honours replies whose filename matches this
   * one.
   */
  private String savingFilename;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the file being loaded, or "" when none is. A LOADED reply that is not a merge, and any
   * CANCELLED, FILE_NOT_FOUND or ERROR reply, is only acted on when its filename matches this one.
   */
  private String loadingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Raised by every downloadItem call that is not already queued, before the cached and online
   * checks. finishDownload lowers it, when a download ends or when the call starts none, and leaves
   * the foreground state when it reaches zero.
   */
  private int activeDownloadCount;
  /**
   * Set by every status change and by every successful load or merge; hasUnsavedChanges compares
   * it with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Request timestamp of the last save that was confirmed, taken from the SAVED reply rather than
   * from the time the reply arrives.
   */
  private long lastSaveTime;
  /**
   * URIs handed to FileDownloader or reported as downloading. It is null whenever it would be
   * empty, so isQueued must check for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * An empty name means no file has been chosen yet; changeCurrentFile then merges the in-memory
   * entries into the new file instead of saving them under a name.
   */
  private String currentFilename = "";
  /**
   * When this is non-empty, every saver reply starts loading this file and then clears it;
   * startLoading and a matching LOADED reply also clear it.
   */
  private String queuedFilename = "";
  /**
   * Attached to each map the service adopts, it turns the map's delete result into a DELETED
   * broadcast or an ERROR broadcast with a message.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDelete(String uri, String path, boolean deleted)
    {
      if (deleted)
      {
        AudioCacheService.this.broadcastDeleted(uri, path);
        return;
      }
      AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * A field-time default map; onCreate replaces it when it is null or AudioCacheMap.EMPTY and
   * attaches statusListener, which is declared after this field.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
  /**
   * Attached to the current map, so every state change marks the cache as changed and is
   * rebroadcast as STATUS_CHANGE, carrying the state's enum name and the URI.
   */
  private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.State state)
    {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.valtania.gendaphool.badshah.extra.STATUS", state.name());
      intent.putExtra("com.valtania.gendaphool.badshah.extra.FILE", uri);
      broadcastManager.sendBroadcast(intent);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(uri, state);
      }
    }
  };
  
  /**
   * Size argument given to every AudioCacheMap that this service creates.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }
  
  /**
   * Each call must be matched by exactly one finishDownload, which lowers the count and leaves the
   * foreground state once it reaches zero.
   */
  private void showForegroundNotification(Notification notification)
  {
    activeDownloadCount += 1;
    startForeground(R.id.audio_download_notification, notification);
  }
  
  // Asks the updater to mark the item as downloaded in a cache file that is not the current one.
  private void requestSetDownloaded(String cacheFilename, String key, String path, Intent extras)
  {
    // If the cache filename, key or path is null or empty, no request is sent.
    if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (key != null) && (!key.isEmpty()) && (path != null) && (!path.isEmpty()))
    {
      Intent intent = new Intent("com.valtania.gendaphool.badshah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if (extras != null) {
        // Copies the downloader reply's extras, such as AUTOPLAY and AUTOPLAY_INTENT. The three
        // extras put after this overwrite any copied extras of the same name.
        intent.putExtras(extras.getExtras());
      }
      intent.putExtra("com.valtania.gendaphool.badshah.extra.AUDIO_CACHE_FILENAME", cacheFilename);
      intent.putExtra("com.valtania.gendaphool.badshah.extra.KEY", key);
      intent.putExtra("com.valtania.gendaphool.badshah.extra.PATH", path);
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * An empty or null name is ignored, and a null map removes the entry for that name.
   */
  public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if (instances == null) {
        instances = new ConcurrentHashMap<>();
      }
      if (cacheMap != null)
      {
        instances.put(filename, cacheMap);
        return;
      }
      instances.remove(filename);
    }
  }
  
  /**
   * Returns null for an empty name, before the first registration, or when no map is registered
   * under that name.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    return (filename != null) && (filename.length() > 0) && (instances != null) ? instances.get(filename) : null;
  }
  
  // Remembers that the cache file does not exist, so it is not merged again.
  private static void markFileNotFound(Context context, String filename)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * Registers the map under the name first and then starts AudioCacheSaver with the name and the
   * request time. That time returns in the SAVED reply and becomes lastSaveTime.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap)
  {
    if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(filename, cacheMap);
      intent.putExtra("com.valtania.gendaphool.badshah.extra.FILENAME", filename);
      intent.putExtra("com.valtania.gendaphool.badshah.extra.TIMESTAMP", System.currentTimeMillis());
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * When no map is registered for the file, an empty map becomes current at once and a load is
   * started; the loaded data arrives later through a LOADED reply. Otherwise the registered map is
   * adopted, with both listeners reattached. currentFilename is updated in both cases.
   */
  private void switchCache(String filename, boolean merge)
  {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap == null)
    {
      currentCache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
      currentCache.statusListener = statusListener;
      registerCacheMap(filename, currentCache);
      startLoading(filename);
    }
    else
    {
      cacheMap.deleteListener = mapDeleteListener;
      cacheMap.statusListener = statusListener;
      // The old map's entries are merged into the new one only when asked and when the two are
      // different maps, so a map is never merged into itself.
      if ((merge) && (currentCache != null) && (cacheMap != currentCache)) {
        cacheMap.mergeFrom(currentCache);
      }
      currentCache = cacheMap;
    }
    currentFilename = filename;
  }
  
  // Merges a loaded cache file into the current cache and deletes that file.
  private boolean mergeAndDelete(String filename)
  {
    // The current file itself is never merged and deleted.
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename)))
    {
      AudioCacheMap cacheMap = getCacheMap(filename);
      if (cacheMap != null)
      {
        cacheMap.deleteListener = mapDeleteListener;
        cacheMap.statusListener = statusListener;
        // The current entries are merged into the loaded map, and that map then replaces
        // currentCache under the current file's name.
        if ((cacheMap != currentCache) && (currentCache != null)) {
          cacheMap.mergeFrom(currentCache);
        }
        currentCache = cacheMap;
        // Registers the merged map under the current filename, so later lookups and saves of that
        // name see the merged data.
        registerCacheMap(currentFilename, currentCache);
        File fileStreamPath = getFileStreamPath(filename);
        String absolutePath = fileStreamPath.getAbsolutePath();
        if (fileStreamPath.exists()) {
          // The delete runs asynchronously, and its callback ignores the result.
          new FileDeleteTask(new MergedFileDeleteCallback(this, absolutePath)).execute(absolutePath);
        }
        // Records the name whether or not the file existed, so mergeCacheFile never asks for it
        // again.
        markFileNotFound(this, filename);
        if ((filename != null) && (filename.length() > 0) && (instances != null)) {
          instances.remove(filename);
        }
        return true;
      }
    }
    return false;
  }
  
  private void saveIfChanged()
  {
    if (hasUnsavedChanges()) {
      startSaver(currentFilename, currentCache);
    }
  }
  
  private void broadcastAlreadyInCache(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", uri);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * For example, a status change at 5000 ms after a save requested at 4000 ms gives true. A change
   * made while that save was running also stays unsaved.
   */
  private boolean hasUnsavedChanges()
  {
    return lastChangeTime > lastSaveTime;
  }
  
  /**
   * Built once and reused. PROGRESS updates set the content text and progress bar on this same
   * builder, and downloadItem clears the text again with "".
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }
  
  /**
   * Drops the set once it is empty, which keeps the invariant that pendingDownloads is null or
   * non-empty.
   */
  private void removePendingDownload(String uri)
  {
    if (pendingDownloads != null)
    {
      pendingDownloads.remove(uri);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }
  
  /**
   * Clamps the count at zero, so an unmatched call cannot drive it negative. The call that reaches
   * zero saves the cache if it changed and removes the notification along with the foreground
   * state.
   */
  private void finishDownload()
  {
    activeDownloadCount -= 1;
    if (activeDownloadCount <= 0)
    {
      activeDownloadCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }
  
  /**
   * For example, "a/b/c.mp3" gives "c.mp3". A backslash is only searched for when there is no
   * slash, a path with no separator is returned as it is, and null gives "".
   */
  private static String fileNameOf(String path)
  {
    if (path == null) {
      return "";
    }
    int index = path.lastIndexOf('/');
    if (index < 0) {
      index = path.lastIndexOf('\\');
    }
    if (index >= 0)
    {
      index++;
      path = path.substring(index);
    }
    return path;
  }
  
  /**
   * Always saves currentCache, under whatever name it is given.
   */
  private void saveFile(String filename)
  {
    startSaver(filename, currentCache);
  }
  
  private void addPendingDownload(String uri)
  {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(uri);
  }
  
  /**
   * A repeat request for the file already being loaded is ignored. The result comes back to
   * AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
   */
  final void startLoading(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.valtania.gendaphool.badshah.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }
  
  /**
   * This setter and the ones below do nothing once currentCache is null, which is the case after
   * onDestroy.
   */
  public final void setItemProgress(String uri, int progress)
  {
    if (currentCache != null) {
      currentCache.setProgress(uri, progress);
    }
  }
  
  public final void setItemProgressState(String uri, int progress, CacheItem.State state)
  {
    if (currentCache != null) {
      currentCache.setProgressState(uri, progress, state);
    }
  }
  
  public final void setItemState(String uri, CacheItem.State state)
  {
    if (currentCache != null) {
      currentCache.setState(uri, state);
    }
  }
  
  final void broadcastDownloaded(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", uri);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  
  public final void setItemPersistent(String uri, boolean persistent)
  {
    if (currentCache != null) {
      currentCache.setPersistent(uri, persistent);
    }
  }
  
  /**
   * Returns true when the URI is already queued, when its cached file still exists, or when a
   * download was started. Returns false for a null or empty URI, a null cache, or no network.
   */
  public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isQueued(uri)) {
      return true;
    }
    // Shown before any check, so every call that gets past isQueued raises activeDownloadCount;
    // the calls that start no download lower it again.
    showForegroundNotification(getNotificationBuilder().setContentText("").build());
    if ((currentCache != null) && (uri != null) && (uri.length() > 0))
    {
      // A cached entry whose file has disappeared falls through and is downloaded again.
      if ((!overwrite) && (currentCache.isCached(uri)))
      {
        String path = currentCache.getFilePath(uri);
        if (new File(path).exists())
        {
          currentCache.setState(uri, CacheItem.State.READY);
          broadcastAlreadyInCache(uri, path);
          finishDownload();
          return true;
        }
      }
      if (NetworkUtils.isOnline())
      {
        currentCache.setState(uri, CacheItem.State.QUEUED);
        // The path is created and stored in the map before the intent is built, so the downloader
        // writes to the path that the map records.
        new File(currentCache.getDirectory()).mkdirs();
        String path = currentCache.createFilePath(uri);
        currentCache.setFilePath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", uri);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", currentCache.getFilePath(uri));
        intent.putExtra("com.valtania.gendaphool.badshah.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY", autoplay);
        // Tags the request with the file that is current now; the reply's tag decides whether the
        // result is applied here or passed to the updater.
        intent.putExtra("com.valtania.gendaphool.badshah.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.valtania.gendaphool.badshah.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.valtania.gendaphool.badshah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded after the start request, so a repeat call for the same URI returns early
        // through isQueued.
        addPendingDownload(uri);
        return true;
      }
    }
    // Lowers the count raised above, because no download was started.
    finishDownload();
    return false;
  }
  
  public final String getCacheDirectory()
  {
    if (currentCache != null) {
      return currentCache.getDirectory();
    }
    return "";
  }
  
  final void broadcastDeleted(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", uri);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Asks the loader for the file with MERGE_AND_DELETE; the LOADED reply then goes to
   * mergeAndDelete. Files already marked as not found, and the current file, are skipped.
   */
  public final void mergeCacheFile(String filename)
  {
    if (filename.length() > 0)
    {
      boolean notFound = false;
      SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        notFound = preferences.getBoolean("notfound_" + filename, false);
      }
      if ((!notFound) && (!filename.equals(currentFilename)))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.FILENAME", filename);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
  
  final void broadcastErrorMessage(String uri, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * A request for the current name does nothing. When no name is set yet, the in-memory entries
   * are merged into the target. Otherwise the old file is registered and saved under its own name,
   * and the switch is made without merging.
   */
  public final void changeCurrentFile(String filename)
  {
    if (filename.length() > 0)
    {
      if (currentCache != null)
      {
        if (filename.equals(currentFilename)) {
          return;
        }
        if ((currentFilename == null) || (currentFilename.length() <= 0))
        {
          switchCache(filename, true);
          return;
        }
        registerCacheMap(currentFilename, currentCache);
        saveFile(currentFilename);
      }
      switchCache(filename, false);
    }
  }
  
  /**
   * False for a null URI and whenever nothing is pending.
   */
  final boolean isQueued(String uri)
  {
    return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
  }
  
  public final boolean downloadFile(String uri)
  {
    return downloadItem(uri, false, false, null);
  }
  
  /**
   * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED reply does the
   * state and count bookkeeping.
   */
  public final void cancelDownload(String uri)
  {
    if ((currentCache != null) && (uri != null) && (uri.length() > 0))
    {
      CacheItem.State state = currentCache.getState(uri);
      if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING))
      {
        Intent intent = new Intent("com.valtania.gendaphool.badshah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", uri);
        intent.putExtra("com.valtania.gendaphool.badshah.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.valtania.gendaphool.badshah.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }
  
  /**
   * Returns true once the checks pass, before the delete finishes; the outcome arrives later as
   * DELETED or ERROR. When the file is already gone, the entry is reset without any broadcast.
   */
  public final boolean deleteCacheFile(final String uri)
  {
    if ((currentCache != null) && (uri != null) && (uri.length() > 0) && (NetworkUtils.isOnline()) && (currentCache.isCached(uri)))
    {
      final String path = currentCache.getFilePath(uri);
      if ((path != null) && (path.length() > 0))
      {
        if (new File(path).exists())
        {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onDeleted(boolean deleted)
            {
              if (deleted)
              {
                AudioCacheService.this.currentCache.setPersistent(uri, false);
                AudioCacheService.this.currentCache.setState(uri, CacheItem.State.READY);
                AudioCacheService.this.broadcastDeleted(uri, path);
                return;
              }
              AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
          }).execute(path);
        }
        else
        {
          currentCache.setPersistent(uri, false);
          currentCache.setState(uri, CacheItem.State.READY);
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * When there is no current cache, this and the getters below return an empty item, false or "".
   */
  public final CacheItem getCacheItem(String uri)
  {
    if (currentCache != null) {
      return currentCache.getItem(uri);
    }
    return CacheItem.empty();
  }
  
  public final boolean isItemTracked(String uri)
  {
    if (currentCache != null) {
      return currentCache.isTracked(uri);
    }
    return false;
  }
  
  public final boolean isCached(String uri)
  {
    if (currentCache != null) {
      return currentCache.isCached(uri);
    }
    return false;
  }
  
  public final String getFilePath(String uri)
  {
    if (currentCache != null) {
      return currentCache.getFilePath(uri);
    }
    return "";
  }
  
  public final String getFileName(String uri)
  {
    if (currentCache != null) {
      return currentCache.getFileName(uri);
    }
    return "";
  }
  
  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valtania.gendaphool.badshah.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    // Hands bound clients this service, wrapped in a ServiceBinder.
    return new ServiceBinder<>(this);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // The download notice is quiet and hidden on the lock screen.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // AudioCacheMap.EMPTY is treated like null and replaced by a fresh map.
    if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
      currentCache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    }
    currentCache.statusListener = statusListener;
    // Each receiver is registered only while its field is null; onDestroy unregisters it and sets
    // the field back to null.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtania.gendaphool.badshah.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.valtania.gendaphool.badshah.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      savingFilename = "";
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFilename = "";
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }
  
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs after the receivers are unregistered, so the saver's reply to this save is not handled
    // here.
    saveIfChanged();
    if (currentCache != null)
    {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    // From here on, the public getters return their fallback values and the setters do nothing.
    currentCache = null;
    super.onDestroy();
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // START and SET_ITEM fall through without doing anything; unknown actions are ignored.
    String action = intent.getAction();
    if (!action.equals("com.valtania.gendaphool.badshah.AudioCache.action.START"))
    {
      if (action.equals("com.valtania.gendaphool.badshah.AudioCache.action.SAVE_CACHE"))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        // A missing or empty FILENAME falls back to the current file.
        if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
          filename = currentFilename;
        }
        // With ONLY_IF_CHANGED set, the save only runs when hasUnsavedChanges is true.
        if ((!intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges())) {
          saveFile(filename);
        }
      }
      else if (action.equals("com.valtania.gendaphool.badshah.AudioCache.action.LOAD_CACHE"))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        startLoading(((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0) ? currentFilename : filename);
      }
      else if (!action.equals("com.valtania.gendaphool.badshah.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.valtania.gendaphool.badshah.AudioCache.action.DOWNLOAD")) {
          downloadItem(intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI"), intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.OVERWRITE", false), intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY", false), intent.getParcelableExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.valtania.gendaphool.badshah.AudioCache.action.DELETE")) {
          deleteCacheFile(intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI"));
        }
      }
    }
    // After killing the service, the system does not restart it with a null intent.
    return START_NOT_STICKY;
  }
  
  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes Android call onRebind when a client binds again.
    return true;
  }
  
  /**
   * Handles the updater's replies for downloads that finished while their cache file was not
   * current. Only keys still pending here count toward activeDownloadCount.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.KEY");
        if ((key != null) && (key.length() > 0))
        {
          String path = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.PATH");
          if (intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored) {}
            }
          }
          // A key that is not pending is still broadcast as downloaded, but it does not lower the
          // count.
          if (isQueued(key))
          {
            removePendingDownload(key);
            broadcastDownloaded(key, path);
            finishDownload();
            return;
          }
          broadcastDownloaded(key, path);
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.KEY");
        if ((key != null) && (key.length() > 0) && (isQueued(key)))
        {
          removePendingDownload(key);
          finishDownload();
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.KEY");
        if ((key != null) && (key.length() > 0) && (isQueued(key)))
        {
          removePendingDownload(key);
          finishDownload();
        }
      }
    }
  }
  
  /**
   * Acts on downloader replies tagged with the current file or for URIs that the current map
   * tracks. A DOWNLOADED reply for another file is passed on to the updater.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String cacheFilename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.AUDIO_CACHE_FILENAME");
      // The tag is the cache file that was current when the download started, so it is false for
      // downloads made before a file switch.
      boolean isCurrentCache = (cacheFilename != null) && (cacheFilename.equals(currentFilename));
      if ("com.valtania.gendaphool.badshah.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrentCache) || (currentCache.isTracked(uri))))
        {
          String path = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.TO_PATH");
          currentCache.setState(uri, CacheItem.State.DOWNLOADING);
          // Also records downloads that were not started through downloadItem, so their later
          // replies count as queued.
          addPendingDownload(uri);
          Intent broadcast = new Intent();
          broadcast.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.valtania.gendaphool.badshah.extra.FROM_URI", uri);
          broadcast.putExtra("com.valtania.gendaphool.badshah.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      if ("com.valtania.gendaphool.badshah.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if ((isCurrentCache) || (currentCache.isTracked(uri)))
          {
            String path = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.TO_PATH");
            currentCache.setPersistent(uri, true);
            currentCache.setState(uri, CacheItem.State.DOWNLOADED);
            if (intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtania.gendaphool.badshah.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ignored) {}
              }
            }
            // Read before removePendingDownload clears the entry. A reply tagged with the current
            // file lowers the count even when the URI is no longer pending.
            boolean wasQueued = (isCurrentCache) || (isQueued(uri));
            removePendingDownload(uri);
            broadcastDownloaded(uri, path);
            if (wasQueued) {
              finishDownload();
            }
          }
          // Also runs when the current map tracks the URI, so the file the download was made for
          // records it as well.
          if (!isCurrentCache)
          {
            String path = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.TO_PATH");
            requestSetDownloaded(cacheFilename, uri, path, intent);
          }
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrentCache) || (currentCache.isTracked(uri))))
        {
          long progressBytes = intent.getLongExtra("com.valtania.gendaphool.badshah.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.valtania.gendaphool.badshah.extra.TOTAL_BYTES", 0L);
          String path = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.TO_PATH");
          String fileName = path != null ? fileNameOf(path) : "";
          // Byte counts are narrowed to int, so values above Integer.MAX_VALUE wrap. A missing
          // count gives 0.
          Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
          // Uses the same id as startForeground, so the foreground notification is updated in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrentCache) || (currentCache.isTracked(uri))))
        {
          // The state changes even for a URI that is not counted as pending.
          currentCache.setState(uri, CacheItem.State.CANCELLED);
          if ((isCurrentCache) || (isQueued(uri)))
          {
            removePendingDownload(uri);
            finishDownload();
          }
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrentCache) || (currentCache.isTracked(uri))))
        {
          currentCache.setState(uri, CacheItem.State.ERROR);
          String errorMessage = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.valtania.gendaphool.badshah.extra.ERROR_MESSAGE", errorMessage);
            broadcast.putExtra("com.valtania.gendaphool.badshah.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
            // With no message, the generic ERROR broadcast carries an empty FILE.
            broadcastError();
          }
          if ((isCurrentCache) || (isQueued(uri)))
          {
            removePendingDownload(uri);
            finishDownload();
          }
        }
      }
    }
  }
  
  /**
   * Matches loader replies to loadingFilename, or to a merge request when MERGE_AND_DELETE is set.
   * Merge failures only record a missing file and are otherwise silent.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0))
        {
          // A failed mergeAndDelete changes nothing and sends no broadcast. A LOADED reply without
          // merge is ignored unless it is for the file being loaded.
          if (intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.MERGE_AND_DELETE", false))
          {
            if (mergeAndDelete(filename))
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              return;
            }
          }
          else if (filename.equals(loadingFilename))
          {
            // Adopts the loaded map and merges the entries made while it was loading into it.
            switchCache(filename, true);
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        if ((filename != null) && (filename.equals(loadingFilename)))
        {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        if (intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.MERGE_AND_DELETE", false))
        {
          // Records the missing file so mergeCacheFile skips it later; no broadcast is sent.
          markFileNotFound(AudioCacheService.this, filename);
          return;
        }
        if ((filename != null) && (filename.equals(loadingFilename)))
        {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        // Errors from merge requests are ignored.
        if ((!intent.getBooleanExtra("com.valtania.gendaphool.badshah.extra.MERGE_AND_DELETE", false)) && (filename != null) && (filename.equals(loadingFilename)))
        {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }
  
  /**
   * Handles saver replies for savingFilename only. Each matching reply clears savingFilename and
   * starts the queued load, if there is one.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename)))
        {
          // The time the save was asked for, so a status change made while it ran stays unsaved.
          lastSaveTime = intent.getLongExtra("com.valtania.gendaphool.badshah.extra.TIMESTAMP", 0L);
          Intent broadcast = new Intent();
          broadcast.setAction("com.valtania.gendaphool.badshah.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.valtania.gendaphool.badshah.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
          savingFilename = "";
          // A load that waited for this save starts only now, so it does not overlap the save.
          if ((queuedFilename != null) && (queuedFilename.length() > 0))
          {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename)))
        {
          broadcastCancelled(filename);
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0))
          {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
      if ("com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename)))
        {
          broadcastError();
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0))
          {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }
}
