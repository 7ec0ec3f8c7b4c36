/*
 * Runnable for a failed track info lookup on Podcast30072. It holds just the podcast reference and
 * leaves trackInfoTask, gettingTrackInfoItem and all track info fields as they are.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast; no track info dialog is shown.
 */
final class Podcast30072TrackInfoErrorTask implements Runnable {

    final Podcast30072 podcast;

    Podcast30072TrackInfoErrorTask(Podcast30072 podcast) {

        this.podcast = podcast;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
