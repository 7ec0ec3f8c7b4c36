package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast35814TrackInfoErrorRunnable
	implements Runnable
{

	Podcast35814TrackInfoErrorRunnable(Podcast35814 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast35814 podcast;
}
