/*
 * Lookup listener for Radio77070 that closes dialog 3, clears infoTask and trackInfoItem, fills
 * the info fields from the result and the item, and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Radio77070TrackInfoLoadListener implements TrackInfoTask.Listener {
		private final Radio77070 radio;
		private final AudioItem item;

		Radio77070TrackInfoLoadListener(Radio77070 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(String title, String album, String artist, String year) {
			radio.removeDialog(3);
			radio.infoTask = null;
			// The title argument is ignored; the item's title is shown.
			radio.infoTitle = item.title;
			// A file without a tag gives empty strings, so values from an earlier track are not
			// shown.
			radio.infoArtist = artist;
			radio.infoAlbum = album;
			radio.infoYear = year;
			// Always blanked, as the lookup gives no shoutcast value.
			radio.infoShoutcast = "";
			radio.infoDescription = item.description;
			radio.infoScrollY = 0;
			// Set after the scroll reset and before the pending item is cleared and showDialog(2).
			radio.showingTrackInfo = true;
			radio.trackInfoItem = null;
			radio.showDialog(2);
		}
	}
