/*
 * Failure runnable for Radio77070: closes dialog 3 and shows a long toast, leaving infoTask and
 * trackInfoItem as they were.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio77070TrackInfoFailedRunnable implements Runnable {
		private final Radio77070 radio;

		Radio77070TrackInfoFailedRunnable(Radio77070 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// No track fields are reset here, so the previous track's info stays displayed.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
