/*
 * Failure runnable for a Podcast34505 track-info lookup, using the screen as the toast's Context
 * and a long duration for the unable_to_get_track_info message.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34505TrackInfoErrorRunnable implements Runnable {
	final Podcast34505 podcast;
	
	Podcast34505TrackInfoErrorRunnable(Podcast34505 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
