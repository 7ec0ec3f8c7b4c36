/*
 * Closes dialog 3 on the given podcast activity and shows a long toast saying track info could not
 * be got.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Podcast17425 podcast;

	TrackInfoErrorTask(Podcast17425 podcast) {
        this.podcast = podcast;
	}

	@Override
	public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
