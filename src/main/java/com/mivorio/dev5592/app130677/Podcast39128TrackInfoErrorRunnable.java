/*
 * Runnable posted when the track-info lookup fails; it leaves the podcast's track-info fields and
 * loadingTask untouched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of track info.
 */
final class Podcast39128TrackInfoErrorRunnable implements Runnable
{
    final Podcast39128 podcast;
    
    Podcast39128TrackInfoErrorRunnable(Podcast39128 podcast)
    {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        // The podcast is passed as the Context for the long toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
