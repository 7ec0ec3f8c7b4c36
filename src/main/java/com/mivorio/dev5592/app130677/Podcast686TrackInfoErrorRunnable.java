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
		// A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
	
	
}
