/*
 * Runnable for a failed track-info lookup on Podcast34536. It uses the owner as the toast's
 * Context and shows the unable_to_get_track_info message with a long duration.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34536TrackInfoErrorRunnable implements Runnable {
    final Podcast34536 owner;

    Podcast34536TrackInfoErrorRunnable(Podcast34536 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3: progress
        owner.removeDialog(3);
        // Failure path: the progress dialog is removed and a toast is shown instead of track info
        // dialog 2.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
