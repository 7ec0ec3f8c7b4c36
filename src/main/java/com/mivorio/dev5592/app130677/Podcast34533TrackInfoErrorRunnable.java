/*
 * Failure handler for the Podcast34533 track-info lookup. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast with the activity as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34533TrackInfoErrorRunnable implements Runnable {

	private final Podcast34533 outer;

	Podcast34533TrackInfoErrorRunnable(Podcast34533 outer) {
		this.outer = outer;
	}

	/**
	 * Toast needs a thread with a Looper, so this must run on the UI thread.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
