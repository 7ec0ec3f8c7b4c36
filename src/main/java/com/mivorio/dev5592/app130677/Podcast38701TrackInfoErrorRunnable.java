/*
 * Runnable for a failed track-info lookup that removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast38701TrackInfoErrorRunnable implements Runnable {
	final Podcast38701 owner;

	Podcast38701TrackInfoErrorRunnable(Podcast38701 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure; the track-info fields stay as they were.
		owner.removeDialog(3);
		// The owner activity serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
