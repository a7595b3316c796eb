/*
 * Lookups by item key; AudioCacheMap answers keys without an item with NONE and -1.
 */
package com.mivorio.dev455392.app656479;

/**
 * What AudioCacheService offers through its binder about the items of the current cache map.
 */
public interface AudioCacheApi {
    CacheItem.State getState(String key);

    /**
     * -1 means no progress is known.
     */
    int getProgress(String key);
}
