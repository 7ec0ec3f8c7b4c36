package com.mivorio.dev5592.app130677;

final class TrackInfoFallbackTask implements Runnable {

	final Radio52414 radio;
	final AudioItem item;
	
	TrackInfoFallbackTask(final Radio52414 radio, final AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		//
		// Show the track info dialog with the item's basic info only.
		//
		radio.removeDialog(3);
		
		// Same result as TrackInfoLoadListener with null info. Here prepareTrackInfoDialog runs
		// before the fields are set.
		radio.infoTask = null;
		
		radio.trackInfoItem = null;
		//
		// Title.
		//
		radio.infoTitle = item.title;
		//
		// Artist, album, year.
		//
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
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
		radio.showDialog(2);
	}
}
