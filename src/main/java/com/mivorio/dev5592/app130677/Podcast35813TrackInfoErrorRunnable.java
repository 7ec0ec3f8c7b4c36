/*
 * Error runnable for a Podcast35813: after closing dialog 3 it shows unable_to_get_track_info as a
 * long toast and leaves the track fields alone.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast35813TrackInfoErrorRunnable implements Runnable {
    final Podcast35813 owner;

    Podcast35813TrackInfoErrorRunnable(Podcast35813 owner) { this.owner = owner; }

    /**
     * Closes dialog 3.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
