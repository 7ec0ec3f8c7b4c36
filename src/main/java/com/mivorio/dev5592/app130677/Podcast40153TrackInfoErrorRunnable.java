/*
 * Runnable for Podcast40153 that shows unable_to_get_track_info as a long toast; no track info
 * field changes and dialog 2 is not opened.
 */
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
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
