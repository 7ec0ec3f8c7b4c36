package com.mivorio.dev5592.app130677;

final class Podcast599$TrackInfoHandler implements TrackInfoCallback {
	final Podcast599 podcast;
	final AudioItem item;
	
	Podcast599$TrackInfoHandler(final Podcast599 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first, so it is never left showing under dialog 2.
		podcast.removeDialog(3);
		Podcast599.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast599.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast599.access$4900(podcast);
		podcast.showDialog(2);
	}
}
