/*
 * Failure step for Podcast40172 track info: removes dialog 3, then shows unable_to_get_track_info
 * as a long toast; no other state changes.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast40172TrackInfoErrorRunnable
implements Runnable {
	final Podcast40172 outer;
	
	Podcast40172TrackInfoErrorRunnable(Podcast40172 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast errorToast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		errorToast.show();
	}
}
