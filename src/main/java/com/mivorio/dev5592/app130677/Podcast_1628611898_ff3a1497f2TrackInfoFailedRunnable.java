/*
 * On a failed lookup, removes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, using the owner as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1628611898_ff3a1497f2TrackInfoFailedRunnable implements Runnable {
	final Podcast_1628611898_ff3a1497f2 owner;

	Podcast_1628611898_ff3a1497f2TrackInfoFailedRunnable(Podcast_1628611898_ff3a1497f2 theOwner) { 
		owner = theOwner; 
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
