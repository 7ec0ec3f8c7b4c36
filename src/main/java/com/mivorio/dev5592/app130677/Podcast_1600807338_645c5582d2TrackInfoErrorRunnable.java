/*
 * Runnable for a failed track info fetch on the owner. It changes no track info field and uses the
 * owner as the Context of a long Toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1600807338_645c5582d2TrackInfoErrorRunnable implements Runnable {
    final Podcast_1600807338_645c5582d2 owner;

    Podcast_1600807338_645c5582d2TrackInfoErrorRunnable(final Podcast_1600807338_645c5582d2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
