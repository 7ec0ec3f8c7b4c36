/*
 * Reports a failed track-info lookup: the owner's dialog 3 is removed and a long toast, with the
 * owner as Context, shows the unable_to_get_track_info string.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

//
// anonymous inner classes
//

final class Podcast_1624908726_d7503c4192TrackInfoErrorRunnable implements Runnable {
	final Podcast_1624908726_d7503c4192 outer;

	Podcast_1624908726_d7503c4192TrackInfoErrorRunnable(Podcast_1624908726_d7503c4192 outer) {
		this.outer = outer;
    }

	/**
	 * Closes dialog 3 and shows a long toast. No track fields are changed.
	 */
	public final void run() {
				outer.removeDialog(3);
				android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}

}
