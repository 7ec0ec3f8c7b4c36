package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Posted when track info cannot be fetched; it closes the progress dialog and tells the user.
 */
final class PodcastTrackInfoErrorTask implements Runnable {	
		final Podcast40151 podcast;
		
		PodcastTrackInfoErrorTask(final Podcast40151 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public final void run() {
			// Tell the user we couldn't get the track info
			podcast.removeDialog(3);	
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
