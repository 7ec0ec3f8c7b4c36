/*
 * Failure step for Podcast612 track info: removes dialog 3 and shows unable_to_get_track_info as a
 * long toast through the owner activity.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast612TrackInfoErrorRunnable
implements Runnable
{
    Podcast612TrackInfoErrorRunnable(Podcast612 podcast) {
        
        this.podcast = podcast;
    }
    
    @Override
    public final void run()
    {
		podcast.removeDialog(3);
		// Dialog 2 is not shown and showingTrackInfo stays as it was.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Podcast612 podcast;
}
