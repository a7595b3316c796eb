/*
 * Checks whether the device's external storage can currently be written.
 */
package com.mivorio.dev455392.app656479;

import android.os.Environment;

/**
 * The state of the device's storage.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** External storage is mounted and writable, so downloads can be kept there. */
    public static boolean isExternalStorageAvailable() {
        // A read-only mount or any other state returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
