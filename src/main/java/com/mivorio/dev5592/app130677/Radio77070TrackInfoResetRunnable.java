/*
 * Opens Radio77070's track-info dialog without lookup data: the item gives title and description,
 * artist, album, year and shoutcast are blanked, and the scroll offset starts at zero.
 */
package com.mivorio.dev5592.app130677;

final class Radio77070TrackInfoResetRunnable implements Runnable {
		private final Radio77070 radio;
		private final AudioItem item;

		Radio77070TrackInfoResetRunnable(Radio77070 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.infoTask = null;
			// Unlike TrackInfoLoadListener, the pending item is cleared before the fields are blanked
			// and showingTrackInfo is set.
			radio.trackInfoItem = null;
			radio.infoTitle = item.title;
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
			radio.infoShoutcast = "";
			radio.infoDescription = item.description;
			radio.infoScrollY = 0;
			radio.showingTrackInfo = true;
			// Shown last, once every field holds this item's values.
			radio.showDialog(2);
		}
	}
