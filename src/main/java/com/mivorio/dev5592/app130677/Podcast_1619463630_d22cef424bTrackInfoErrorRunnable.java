/*
 * Handles a failed track-info lookup for the owner, which also serves as the toast's Context.
 * Track-info fields and pending references are left as they were.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1619463630_d22cef424bTrackInfoErrorRunnable implements Runnable {
	final Podcast_1619463630_d22cef424b owner;
	
	Podcast_1619463630_d22cef424bTrackInfoErrorRunnable(Podcast_1619463630_d22cef424b owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() { 
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
