package com.mivorio.dev5592.app130677;

final class Podcast35812$16 implements TrackInfoCallback {
	final Podcast35812 podcast;
	final AudioItem item;

	Podcast35812$16(Podcast35812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackTitle = item.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = ""; // no shoutcast info available
		podcast.trackDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;

		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}
}
