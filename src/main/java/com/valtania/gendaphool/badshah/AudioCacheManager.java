package com.valtania.gendaphool.badshah;

/**
 * Implemented by AudioCacheService, the holder of the audio cache.
 */
public interface AudioCacheManager {
    /**
     * Told of every state change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State state);
    }
}
