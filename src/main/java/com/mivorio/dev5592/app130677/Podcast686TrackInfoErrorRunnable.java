/*
 * Failure step on Podcast686: a long toast using the screen as its Context. currentTask,
 * pendingTrackItem and the trackInfo fields stay unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast686TrackInfoErrorRunnable implements Runnable
{
	final Podcast686 podcast;

	Podcast686TrackInfoErrorRunnable(final Podcast686 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
