/*
 * Ends a failed Podcast3269 lookup by removing dialog 3 and showing a long toast; it must run on
 * the main thread.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

// ===== INNER/ANONYMOUS CLASS =====

final class Podcast3269TrackInfoErrorRunnable implements Runnable { 
	Podcast3269TrackInfoErrorRunnable(Podcast3269 podcast) {
		this.podcast = podcast;
	}
	
	final Podcast3269 podcast;

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
