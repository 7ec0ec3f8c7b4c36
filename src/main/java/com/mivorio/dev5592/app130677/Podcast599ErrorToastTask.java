/*
 * Failure step for Podcast599 track info; it changes no track info field, pending reference or
 * showingTrackInfo, so only the dialog and the toast reflect the failure.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Podcast599ErrorToastTask implements Runnable {
	final Podcast599 podcast;
	
	Podcast599ErrorToastTask(final Podcast599 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
