/*
 * Failure branch of a lookup on Podcast9893. pendingTask, pendingItem and the track fields keep
 * their values, unlike in the success branch, which clears the pending references.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast9893TrackInfoErrorRunnable implements Runnable {

    final Podcast9893 podcast;

    Podcast9893TrackInfoErrorRunnable(final Podcast9893 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, and a long toast is shown instead of the track info dialog.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
