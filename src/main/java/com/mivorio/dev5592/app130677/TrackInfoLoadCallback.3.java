package com.mivorio.dev5592.app130677;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast38331 podcast;
	final AudioItem item;
	TrackInfoLoadCallback(Podcast38331 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.maybePlayInfoTimer();
		podcast.trackTitle = item.title;
		// Without track info, artist, album and year are blanked so values from a previous track
		// do not remain.
		if(trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {//track info not found
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.setImageFilePath();
		podcast.showingTrackInfo = true;
		podcast.startInfoTimer();
		// Every field is set before the dialog is shown, so it displays this track.
		podcast.showDialog(2);
	}
}
