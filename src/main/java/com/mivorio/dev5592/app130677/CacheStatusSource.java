/*
 * Lets a list look up, by file name, an entry's cache state and download progress, and declares
 * the listener through which state changes are pushed by file name.
 */
package com.mivorio.dev5592.app130677;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

/**
 * Where a list reads each source url's cache state and download progress from (the audio cache
 * service).
 */
public interface CacheStatusSource {
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheState state);
    }

    CacheState getState(String fileName);

    int getProgress(String fileName);
}
