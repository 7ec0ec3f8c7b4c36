/*
 * Holds one cache entry as plain public fields; each value of its state enum maps to a string
 * resource for the status text.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a source url, the name of its file in the cache
 * folder, whether that file is downloaded (pinned) and the saved play position (progress, ms).
 */
public class CacheItem {
    /**
     * Each state carries a string resource id; NONE carries 0, which getDescription treats as no
     * text, since Android never assigns 0 as a resource id.
     */
    public enum CacheState {
        NONE(0),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STREAMING(R.string.status_streaming),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int descriptionRes;

        CacheState(int descriptionRes) {
            this.descriptionRes = descriptionRes;
        }

        /** The status text shown for this state; empty for NONE. */
        public CharSequence getDescription(Context context) {
            return descriptionRes == 0 ? "" : context.getText(descriptionRes);
        }
    }

    /**
     * One shared instance is handed out by every empty() call, and its fields are public, so
     * callers must treat it as read-only or every other holder sees the change.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
