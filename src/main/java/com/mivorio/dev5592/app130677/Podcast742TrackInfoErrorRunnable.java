/*
 * Failure branch of a lookup on Podcast742: a long toast using owner as the Context. pendingTask,
 * pendingItem and all track fields are left as they were.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Podcast742TrackInfoErrorRunnable implements Runnable {
    final Podcast742 owner;

    Podcast742TrackInfoErrorRunnable(Podcast742 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
