/*
 * Failure runnable for a Podcast35832: the toast uses the unable_to_get_track_info string with
 * long duration, and no track-info field is modified.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure.
 */
final class Podcast35832TrackInfoErrorRunnable
implements Runnable {

	final Podcast35832 podcast;

	Podcast35832TrackInfoErrorRunnable(Podcast35832 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
