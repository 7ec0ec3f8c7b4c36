/*
 * Runs for a failed Podcast36894 track-info request: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, leaving every track field unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast36894TrackInfoErrorRunnable
    implements Runnable
{

    Podcast36894TrackInfoErrorRunnable(Podcast36894 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the toast.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast36894 podcast;
}
