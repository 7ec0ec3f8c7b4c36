/*
 * Runs when a Podcast35812 track-info request fails: it closes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast35812TrackInfoErrorRunnable implements Runnable {
	final Podcast35812 podcast;

	Podcast35812TrackInfoErrorRunnable(Podcast35812 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast. No track fields change.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
