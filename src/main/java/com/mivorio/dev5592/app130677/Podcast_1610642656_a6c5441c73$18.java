package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1610642656_a6c5441c73$18 implements Runnable {
	final Podcast_1610642656_a6c5441c73 this$0;
	
	Podcast_1610642656_a6c5441c73$18(Podcast_1610642656_a6c5441c73 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Only closes dialog 3 and reports the failure; no track info fields are changed.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
