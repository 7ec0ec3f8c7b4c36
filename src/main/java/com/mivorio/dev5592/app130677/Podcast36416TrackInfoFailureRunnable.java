/*
 * Handles a failed track-info fetch by removing dialog 3 and showing a long toast with the failure
 * message.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast36416TrackInfoFailureRunnable implements Runnable {
	final Podcast36416 podcast;
	
	Podcast36416TrackInfoFailureRunnable(Podcast36416 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
