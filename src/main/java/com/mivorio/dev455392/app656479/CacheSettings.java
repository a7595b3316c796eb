/*
 * Answers the cache's policy questions with static checks; only storage writability depends on the
 * device, the other two are fixed at true.
 */
package com.mivorio.dev455392.app656479;

import android.os.Environment;

/**
 * The cache's settings. Downloads go to external storage, so they can be made only while it is
 * mounted writable.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isStorageWritable() {
        // Only the plain mounted state counts, so a read-only mount or removed media gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files stay in the cache after they have been played.
     */
    public static boolean isKeepDownloadsEnabled() {
        return true;
    }

    /**
     * Queued tracks are downloaded when the screens sync with the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
