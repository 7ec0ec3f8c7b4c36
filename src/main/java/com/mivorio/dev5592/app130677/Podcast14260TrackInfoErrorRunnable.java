/*
 * Failure runnable for Podcast14260 track info. It holds only the podcast reference and leaves
 * every track info field as it was.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast14260TrackInfoErrorRunnable implements Runnable {
	
	Podcast14260TrackInfoErrorRunnable(final Podcast14260 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and only reports the failure; no track info dialog opens.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast14260 podcast;
}
