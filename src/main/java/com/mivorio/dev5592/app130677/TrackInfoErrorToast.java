/*
 * Closes dialog 3 on the activity, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Radio52414 radio;
	
	TrackInfoErrorToast(final Radio52414 radio) {
		
		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
