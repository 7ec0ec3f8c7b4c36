/*
 * Failure path for a Radio39574 lookup; trackInfoTask and trackInfoItem are not cleared here, so
 * only the dialog change and the toast mark the failure.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no track info fields are changed.
 */
final class Radio39574TrackInfoFailedRunnable implements Runnable {
	
	private final Radio39574 owner;
	
	Radio39574TrackInfoFailedRunnable(Radio39574 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
