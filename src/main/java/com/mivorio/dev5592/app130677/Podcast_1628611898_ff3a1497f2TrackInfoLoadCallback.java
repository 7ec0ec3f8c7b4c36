package com.mivorio.dev5592.app130677;

final class Podcast_1628611898_ff3a1497f2TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast_1628611898_ff3a1497f2 owner;
	final AudioItem trackItem;

	Podcast_1628611898_ff3a1497f2TrackInfoLoadCallback(Podcast_1628611898_ff3a1497f2 theOwner, AudioItem theItem) {
		owner = theOwner;
		trackItem = theItem; 
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.clearTrackInfoState();

		owner.trackInfoTitle = trackItem.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
