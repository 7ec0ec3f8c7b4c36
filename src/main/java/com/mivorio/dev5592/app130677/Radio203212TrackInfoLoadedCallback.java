/*
 * Listener that shows Radio203212's track-info dialog once a lookup returns, clearing
 * trackInfoTask and trackInfoItem and filling artist, album and year from the result, title and
 * description from the item.
 */
package com.mivorio.dev5592.app130677;

final class Radio203212TrackInfoLoadedCallback implements TrackInfoTask.Listener {
 Radio203212TrackInfoLoadedCallback(Radio203212 radio, AudioItem item) {
	 this.radio = radio;
	 this.item = item;
}

@Override
public void onTrackInfo(String title, String album, String artist, String year) {
	radio.removeDialog(3);
	radio.trackInfoTask = null;
	// The title argument is ignored; the item's title is used.
	radio.trackInfoTitle = item.title;
	// A file without a tag gives empty strings.
	radio.trackInfoArtist = artist;
	radio.trackInfoAlbum = album;
	radio.trackInfoYear = year;

	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.trackInfoScrollY = 0;
	radio.showingTrackInfo = true;
	radio.trackInfoItem = null;
	// Dialog 3 is removed before dialog 2 is shown.
	radio.showDialog(2);
}


 final Radio203212 radio;
 final AudioItem item;
}
