/*
 * Holds the changeable state of one cached track, each field volatile so a write from one thread
 * is seen by reads on another. State ties each phase to a string resource for display.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a track, whether its downloaded file is kept, the
 * name of that file in the cache directory, and the playback progress (-1 = none).
 */
public class CacheItem {
    public enum State {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        STOPPED(R.string.cache_state_stopped),
        PAUSED(R.string.cache_state_paused);

        /**
         * A string resource id, resolved only when getLabel is called, so the label follows the
         * context's current locale.
         */
        private final int labelId;

        State(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public volatile State state = State.NONE;
    public volatile boolean kept;
    public volatile String fileName;
    public volatile int progress = -1;
    public volatile String tempFilePath;

    /**
     * Each call returns a new object, so callers can change it without touching other entries; it
     * starts as NONE, not kept, no file, progress -1.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
