package com.mivorio.dev137436.app231334;

/**
 * Told of every status set on an item of an {@link AudioCacheMap}.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
