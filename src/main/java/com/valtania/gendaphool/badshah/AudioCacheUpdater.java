package com.valtania.gendaphool.badshah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and
 * saves it, then answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.valtania.gendaphool.badshah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.KEY");
        String action = "com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map registered for the file is updated too, so its next save keeps the record. A
            // file not written yet starts empty.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap.read(in);
                    }
                }
            }
            cacheMap.setFilePath(key, intent.getStringExtra("com.valtania.gendaphool.badshah.extra.PATH"));
            cacheMap.setPersistent(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            action = "com.valtania.gendaphool.badshah.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
