/*
 * Runnable for the failure path. It removes the owner's dialog 3 and shows
 * unable_to_get_track_info in a long Toast, writing no track info field.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1611860160_e840e6cd67TrackInfoErrorRunnable implements Runnable {
    final Podcast_1611860160_e840e6cd67 owner;

    Podcast_1611860160_e840e6cd67TrackInfoErrorRunnable(Podcast_1611860160_e840e6cd67 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
