/*
 * Removes dialog 3 from the given Podcast38331 and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Podcast38331 podcast;
	TrackInfoFailedTask(Podcast38331 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
