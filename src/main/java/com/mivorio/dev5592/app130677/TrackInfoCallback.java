package com.mivorio.dev5592.app130677;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Podcast17425 podcast;
	final AudioItem item;

	TrackInfoCallback(Podcast17425 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Clears the progress UI first, then fills the info fields, then shows dialog 2.
		podcast.removeDialog(3);
		Podcast17425.removeTrackInfoProgress(podcast);
		podcast.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked so values from a previous track are not
		// shown.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The shoutcast field is always blank for these items.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast17425.updateTrackInfoLabel(podcast);
		podcast.showingTrackInfo = true;
		Podcast17425.resetTrackInfoState(podcast);
		podcast.showDialog(2);
	}
}
