/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Podcast30564 owner;

	UnableToGetTrackInfoRunnable(Podcast30564 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
