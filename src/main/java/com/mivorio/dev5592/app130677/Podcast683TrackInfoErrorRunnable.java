package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast683TrackInfoErrorRunnable implements Runnable {
	
	final Podcast683 podcast;

	Podcast683TrackInfoErrorRunnable(Podcast683 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
