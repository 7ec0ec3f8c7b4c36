/*
 * Failure step of a lookup on Podcast688. It shows a long toast with unable_to_get_track_info,
 * using owner as the Context. pendingTask, pendingItem and the track fields are left untouched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast688TrackInfoErrorTask implements Runnable {
    final Podcast688 owner;

    Podcast688TrackInfoErrorTask(Podcast688 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the success paths.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
