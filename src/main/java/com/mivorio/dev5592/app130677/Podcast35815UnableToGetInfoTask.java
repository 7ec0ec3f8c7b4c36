package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast35815UnableToGetInfoTask implements Runnable {
	
	Podcast35815UnableToGetInfoTask(Podcast35815 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Closes dialog 3 and shows a long toast, using the podcast as the Context.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Podcast35815 podcast;
	
}
