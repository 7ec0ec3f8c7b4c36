/*
 * Runnable for a failed track info lookup on Podcast25640. It holds only the podcast reference and
 * changes none of the track info fields, trackInfoTask or pendingItem.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast25640TrackInfoErrorRunnable implements Runnable {
    final Podcast25640 podcast;


    Podcast25640TrackInfoErrorRunnable(Podcast25640 podcast) {
        this.podcast = podcast;
    }


    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Failure path: dialog 3 is dismissed and no track-info dialog is shown.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
