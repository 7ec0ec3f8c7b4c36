/*
 * Failure runnable for a Podcast36893: closes dialog 3, then shows unable_to_get_track_info as a
 * long toast.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast36893TrackInfoErrorRunnable implements Runnable {
	final Podcast36893 owner;

	Podcast36893TrackInfoErrorRunnable(Podcast36893 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(
			this.owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}

}
