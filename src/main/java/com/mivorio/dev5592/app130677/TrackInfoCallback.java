package com.mivorio.dev5592.app130677;

final class TrackInfoCallback implements TrackInfoTask.Listener {
	
	final Podcast17425 podcast;
	final AudioItem item;

	TrackInfoCallback(Podcast17425 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Clears the progress UI first, then fills the info fields, then shows dialog 2.
		podcast.removeDialog(3);
		podcast.infoLoadTask = null;
		podcast.trackInfoTitle = item.title;
		// A file without a tag gives blank artist, album and year, so values from a previous track
		// are not shown.
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		// The shoutcast field is always blank for these items.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}
