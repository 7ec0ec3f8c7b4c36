/*
 * Failure runnable for a Podcast35811 track-info request: it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast, leaving every track-info field unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast35811TrackInfoErrorRunnable implements Runnable {
    final Podcast35811 podcast;

    Podcast35811TrackInfoErrorRunnable(Podcast35811 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
