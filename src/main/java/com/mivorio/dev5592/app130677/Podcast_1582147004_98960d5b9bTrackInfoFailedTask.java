/*
 * Failure branch of the track info flow for the outer object. No track info field or pending
 * reference is touched, so whatever was stored before stays as it was.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast. The outer object serves as the toast's Context.
 */
final class Podcast_1582147004_98960d5b9bTrackInfoFailedTask implements Runnable {

    Podcast_1582147004_98960d5b9bTrackInfoFailedTask(Podcast_1582147004_98960d5b9b outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Podcast_1582147004_98960d5b9b outer;
}
