package com.valtania.gendaphool.badshah;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that private file, then answers SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so the saver and the updater go to the foreground on
     * every start, as Android 8+ requires. The channel is made by AudioCacheService.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        String action = "com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.SAVED";
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            AudioCacheService.getCacheMap(filename).write(out);
        } catch (IOException e) {
            action = "com.valtania.gendaphool.badshah.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
