/*
 * Runs when a Radio1058 lookup fails: fetchTask, pendingItem and the track-info fields keep their
 * values, and only the long toast reports the failure.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio1058TrackInfoErrorRunnable
	implements Runnable
{
	/**
	 * Closes dialog 3 and shows an error toast instead of track info.
	 */
	Radio1058TrackInfoErrorRunnable(Radio1058 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio1058 owner;
}
