package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34534$18 implements Runnable {
	
	Podcast34534$18(Podcast34534 podcast1) {
		podcast = podcast1;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Podcast34534 podcast;
}
