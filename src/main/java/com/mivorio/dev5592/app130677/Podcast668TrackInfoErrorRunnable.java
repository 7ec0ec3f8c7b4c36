/*
 * Failure branch of a track-info lookup, run as a Runnable against the screen. Unlike the success
 * branches, it clears neither pendingTask nor any info field, so those keep the values they held
 * before the lookup.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast668TrackInfoErrorRunnable implements Runnable
{
	final Podcast668 podcast;
	
	Podcast668TrackInfoErrorRunnable(Podcast668 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		podcast.removeDialog(3);	

		// Let user know we couldn't get the track info.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();										
	}
}
