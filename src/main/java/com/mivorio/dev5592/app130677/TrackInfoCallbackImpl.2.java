package com.mivorio.dev5592.app130677;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Podcast30563 owner;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Podcast30563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
		// with artist, album and year left blank.
		owner.removeDialog(3);
		owner.onTrackInfoLoadFinished();
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
		}		
		// All fields must be set before updateTrackInfoText reads them.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();			
		owner.showDialog(2);
	}
	
}
