/*
 * Failure path for a track-info lookup: removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the owner as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1625866274_06fb857991TrackInfoErrorTask implements Runnable {
    final Podcast_1625866274_06fb857991 outer;


    Podcast_1625866274_06fb857991TrackInfoErrorTask(Podcast_1625866274_06fb857991 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, as the success paths do.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
