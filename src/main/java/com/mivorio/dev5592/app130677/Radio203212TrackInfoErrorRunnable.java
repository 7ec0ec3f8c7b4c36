/*
 * On a failed Radio203212 lookup, closes dialog 3 and shows a long toast; trackInfoTask,
 * trackInfoItem and the info fields keep their values.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio203212TrackInfoErrorRunnable implements Runnable {
	Radio203212TrackInfoErrorRunnable(Radio203212 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Radio203212 radio;
}
