/*
 * Listener that, once a Radio52414 lookup returns, clears infoTask and trackInfoItem, fills the
 * info fields and opens dialog 2; the fields take the result's artist, album and year and the
 * item's title and description.
 */
package com.mivorio.dev5592.app130677;

final class Radio52414TrackInfoLoadListener implements TrackInfoTask.Listener {

	private final Radio52414 radio;
	private final AudioItem item;
	
	Radio52414TrackInfoLoadListener(final Radio52414 radio, final AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {

		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		
		// The finished task is released before any field is written.
		radio.infoTask = null;
		//
		// Title.
		//
		radio.infoTitle = item.title;
		//
		// Artist, album, year.
		//
		// A file without a tag gives empty strings rather than null.
		radio.infoArtist = artist;
		radio.infoAlbum = album;
		radio.infoYear = year;
		// The lookup has no shoutcast value, so the field is always blanked.
		radio.infoShoutcast = "";
		//
		// Description.
		//
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		//
		// Show the track info dialog.
		//
		radio.showingTrackInfo = true;
		// Called after the views are filled, unlike TrackInfoFallbackTask, which calls it before.
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
