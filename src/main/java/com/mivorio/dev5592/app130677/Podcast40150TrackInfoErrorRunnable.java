/*
 * Failure step for Podcast40150 track info: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, without touching the track info fields.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast40150TrackInfoErrorRunnable implements Runnable {

	final Podcast40150 owner;
	
	Podcast40150TrackInfoErrorRunnable(Podcast40150 owner) { this.owner = owner; }
	
	@Override public final void run() {
        owner.removeDialog(3);
        // Removes the same dialog as the success paths before showing the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
