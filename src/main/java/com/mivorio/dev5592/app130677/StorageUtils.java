/*
 * Both checks come down to the storage state being MEDIA_MOUNTED, that is, mounted with read and
 * write access.
 */
package com.mivorio.dev5592.app130677;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be used now.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        // A read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start: the cache's storage is writable. */
    public static boolean isDownloadAllowed() {
        return isExternalStorageAvailable();
    }
}
