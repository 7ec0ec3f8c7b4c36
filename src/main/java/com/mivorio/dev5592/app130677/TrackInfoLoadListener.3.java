package com.mivorio.dev5592.app130677;

final class TrackInfoLoadListener implements TrackInfoCallback {

	private final Radio52414 radio;
	private final AudioItem item;
	
	TrackInfoLoadListener(final Radio52414 radio, final AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		//
		// Title.
		//
		radio.trackInfoTitle = item.title;
		//
		// Artist, album, year.
		//
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// With no info, these fields are set to empty strings rather than null.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		//
		// Description.
		//
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoToViews();
		//
		// Show the track info dialog.
		//
		radio.showingTrackInfo = true;
		// Called after the views are filled, unlike TrackInfoFallbackTask, which calls it before.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
