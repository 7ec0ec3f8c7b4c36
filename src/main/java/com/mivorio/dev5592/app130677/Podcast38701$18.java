package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast38701$18 implements Runnable {
	final Podcast38701 this$0;

	Podcast38701$18(Podcast38701 podcast) {
		this$0 = podcast;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure; the track-info fields stay as they were.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
