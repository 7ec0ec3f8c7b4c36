/*
 * Error path for a track-info lookup on Podcast33024: it dismisses dialog 3 and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast33024TrackInfoErrorRunnable implements Runnable
{
	final Podcast33024 owner;
	
	Podcast33024TrackInfoErrorRunnable(Podcast33024 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed and a long toast is shown instead.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
