package com.mivorio.dev5592.app130677;

final class TrackInfoLoadListener implements TrackInfoCallback {
		private final Radio77070 radio;
		private final AudioItem item;

		TrackInfoLoadListener(Radio77070 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.resetState();
			radio.title = item.title;
			// A null result blanks artist, album and genre so values from an earlier track are not
			// shown.
			if (trackInfo != null) {
				radio.artist = trackInfo.artist;
				radio.album = trackInfo.album;
				radio.genre = trackInfo.genre;
			}
			else {
				radio.artist = "";
				radio.album = "";
				radio.genre = "";
			}
			radio.lyrics = "";
			radio.url = item.url;
			radio.updateDisplay();
			// Set after updateDisplay and before refreshPanel and showDialog(2).
			radio.infoReady = true;
			radio.refreshPanel();
			radio.showDialog(2);
		}
	}
