/*
 * Failure runnable for Podcast34534 that closes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34534TrackInfoErrorRunnable implements Runnable {
	
	Podcast34534TrackInfoErrorRunnable(Podcast34534 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Podcast34534 podcast;
}
