/*
 * Failure runnable for a Podcast35814: removes dialog 3 and shows unable_to_get_track_info as a
 * long toast, changing no track field.
 */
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
		// dialog 3 is closed first
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast35814 podcast;
}
