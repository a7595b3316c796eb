/*
 * A callback that receives an item's key together with its new cache state.
 */
package com.mivorio.dev455392.app656479;

/**
 * Told by AudioCacheMap whenever the state of an item changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State state);
}
