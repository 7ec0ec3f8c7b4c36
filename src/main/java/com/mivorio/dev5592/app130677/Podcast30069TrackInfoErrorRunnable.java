/*
 * Failure path for Podcast30069 track info: dialog 3 is removed and a long toast reports the
 * failure, while the track info fields keep their values.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast30069TrackInfoErrorRunnable implements Runnable {
    final Podcast30069 podcast;

    Podcast30069TrackInfoErrorRunnable(final Podcast30069 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
