package com.mivorio.dev5592.app130677;

final class TrackInfoResetRunnable implements Runnable {
		private final Radio77070 radio;
		private final AudioItem item;

		TrackInfoResetRunnable(Radio77070 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.resetState();
			// Unlike TrackInfoLoadListener, the panel is refreshed before the fields are blanked
			// and infoReady is set.
			radio.refreshPanel();
			radio.title = item.title;
			radio.artist = "";
			radio.album = "";
			radio.genre = "";
			radio.lyrics = "";
			radio.url = item.url;
			radio.updateDisplay();
			radio.infoReady = true;
			radio.showDialog(2);
		}
	}
