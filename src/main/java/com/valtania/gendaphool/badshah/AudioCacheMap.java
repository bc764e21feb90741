package com.valtania.gendaphool.badshah;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URIs to their CacheItems, oldest first. The loader, saver and updater store it in a
 * private file, one line per item: uri, state, persistent and path, separated by tabs.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Returns the item for uri, adding it (and dropping one past the capacity) if untracked. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim(uri);
        }
        return item;
    }

    /**
     * Past the capacity, drops the oldest items that are not persistent, except keep. A dropped
     * item's file is deleted and deleteListener told.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().persistent && !entry.getKey().equals(keep)) {
                iterator.remove();
                File file = new File(entry.getValue().path);
                if (file.exists() && deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), file.getPath(), file.delete());
                }
            }
        }
    }

    private void notifyState(String uri, CacheItem.State state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /** Takes over every item of other; other's item wins for a URI both track. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        trim(null);
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setProgressState(String uri, int progress, CacheItem.State state) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        notifyState(uri, state);
    }

    synchronized void setState(String uri, CacheItem.State state) {
        item(uri).state = state;
        notifyState(uri, state);
    }

    synchronized void setPersistent(String uri, boolean persistent) {
        item(uri).persistent = persistent;
    }

    synchronized boolean isCached(String uri) {
        return items.containsKey(uri) && items.get(uri).persistent;
    }

    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    synchronized CacheItem getItem(String uri) {
        return items.containsKey(uri) ? items.get(uri) : CacheItem.empty();
    }

    synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setFilePath(String uri, String path) {
        item(uri).path = path;
    }

    /** A file in getDirectory named after the URI; the hash keeps equal names apart. */
    String createFilePath(String uri) {
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
            + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /** No Context reaches the map, so the files go to the shared music directory. */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.state + "\t" + item.persistent + "\t" + item.path + "\n");
        }
        writer.flush();
    }

    /** Adds the items written by write; a malformed line throws. */
    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Malformed cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.state = CacheItem.State.valueOf(fields[1]);
            item.persistent = Boolean.parseBoolean(fields[2]);
            item.path = fields[3];
            items.put(fields[0], item);
        }
    }
}
