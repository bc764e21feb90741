package com.valtania.gendaphool.badshah;

/**
 * One entry of an AudioCacheMap: the state of an audio URI and the file it is cached in.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    State state = State.READY;
    int progress;
    /** True once the file is downloaded; such an item is never dropped to keep the capacity. */
    boolean persistent;
    String path = "";

    /** An untracked item: READY, without a file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
