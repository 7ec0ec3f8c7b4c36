/*
 * Ends a failed track info lookup; it removes a dialog and shows a toast, so it must run on the
 * main thread.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast30563TrackInfoErrorTask implements Runnable {
	final Podcast30563 owner;
	
	Podcast30563TrackInfoErrorTask(Podcast30563 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure in a long toast, using owner as the Context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}

}
