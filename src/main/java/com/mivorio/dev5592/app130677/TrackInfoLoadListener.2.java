package com.mivorio.dev5592.app130677;

/**
 * Postpones showing the track information dialog until the track information
 * has been loaded.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
	
	private final Radio39574 owner;
	private final AudioItem item;
	
	TrackInfoLoadListener(Radio39574 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.showProgressDialog();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        // All fields are filled before invalidateSource and showDialog(2), so the dialog reads the
        // new values.
        owner.invalidateSource();
        owner.showingTrackInfo = true;
        owner.dismissProgressHandler();
        owner.showDialog(2);
	}
}
