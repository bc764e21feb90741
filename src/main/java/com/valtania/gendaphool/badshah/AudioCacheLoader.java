/*
 * Background loader that reads a named private cache file into a fresh AudioCacheMap and, on
 * success, registers that map with AudioCacheService under the same name. The outcome goes out as
 * a local broadcast whose action is LOADED, FILE_NOT_FOUND or ERROR, carrying back the request's
 * extras.
 */
package com.valtania.gendaphool.badshah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a map and registers it with AudioCacheService, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valtania.gendaphool.badshah.extra.FILENAME");
        String action = "com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.LOADED";
        // read adds lines without trimming, so a file longer than this default capacity still
        // loads whole.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            cacheMap.read(in);
            // Reached only after a complete read, so a failed read is never registered.
            AudioCacheService.registerCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            action = "com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.valtania.gendaphool.badshah.AudioCacheLoader.broadcast.ERROR";
        }
        // Sent in every case, with the default category that receivers' filters must name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
