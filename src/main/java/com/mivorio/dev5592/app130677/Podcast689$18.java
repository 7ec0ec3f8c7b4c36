package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast. No track-info fields change.
 */
final class Podcast689$18 implements Runnable {
    final Podcast689 outer;
    Podcast689$18(Podcast689 podcast) {
        outer = podcast;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
