/*
 * Failure handler for a Podcast34443 track-info lookup: it closes dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34443TrackInfoErrorRunnable
    implements Runnable {

    final Podcast34443 owner;

    Podcast34443TrackInfoErrorRunnable(Podcast34443 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
