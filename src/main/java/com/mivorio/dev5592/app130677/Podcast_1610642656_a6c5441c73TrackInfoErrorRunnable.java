/*
 * Runnable that ends a failed track info request on the owner by removing dialog 3 and showing
 * unable_to_get_track_info as a long Toast.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1610642656_a6c5441c73TrackInfoErrorRunnable implements Runnable {
	final Podcast_1610642656_a6c5441c73 owner;
	
	Podcast_1610642656_a6c5441c73TrackInfoErrorRunnable(Podcast_1610642656_a6c5441c73 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only closes dialog 3 and reports the failure; no track info fields are changed.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
