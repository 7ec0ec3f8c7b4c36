/*
 * Closes dialog 3 on the podcast activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast12001 podcast;

	TrackInfoErrorRunnable(final Podcast12001 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
