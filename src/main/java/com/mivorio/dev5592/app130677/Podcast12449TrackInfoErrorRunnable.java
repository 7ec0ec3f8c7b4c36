/*
 * Failure path for Podcast12449: only dialog 3 and the toast are touched, so infoTask, pendingItem
 * and the track-info fields stay as they were.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast12449TrackInfoErrorRunnable implements Runnable {
	final Podcast12449 podcast;
    Podcast12449TrackInfoErrorRunnable(final Podcast12449 podcast) {
    	this.podcast = podcast;
    }
	@Override
	public final void run() {
	    // Closes dialog 3 and shows a long toast saying track info is unavailable.
	    podcast.removeDialog(3); 
	    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
