package com.mivorio.dev5592.app130677;

import android.widget.Toast;

// Simple task that removes dialog 3 and displays the
//  "unable to get track info" error message as a toast
final class PodcastActivityErrorTask implements Runnable {
	
	final Podcast687 activity;

	PodcastActivityErrorTask(Podcast687 act) {
		activity = act;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this task must run on the UI thread.
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
    }
}
