package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and tells the user.
 */
final class Podcast40153TrackInfoErrorRunnable
implements Runnable
{

    final Podcast40153 podcast;

    Podcast40153TrackInfoErrorRunnable(Podcast40153 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
