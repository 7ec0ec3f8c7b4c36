/*
 * Runs when track info cannot be fetched. It removes dialog 3 and shows a long toast saying the
 * info is unavailable.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast5364TrackInfoErrorRunnable implements Runnable {

    final Podcast5364 podcast;

    Podcast5364TrackInfoErrorRunnable(Podcast5364 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
