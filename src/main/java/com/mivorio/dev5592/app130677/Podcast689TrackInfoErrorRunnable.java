/*
 * Runs on the screen after a failed lookup. currentTask and pendingAudioItem stay set, unlike in
 * the two success branches, which clear them.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast. No track-info fields change.
 */
final class Podcast689TrackInfoErrorRunnable implements Runnable {
    final Podcast689 outer;
    Podcast689TrackInfoErrorRunnable(Podcast689 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
