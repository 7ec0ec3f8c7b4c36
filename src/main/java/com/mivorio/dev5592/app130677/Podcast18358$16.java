package com.mivorio.dev5592.app130677;

final class Podcast18358$16 implements TrackInfoCallback {
	final Podcast18358 podcast;
	final AudioItem item;
	Podcast18358$16(Podcast18358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast18358.access$4700(podcast);
		
		podcast.trackInfoTitle = item.title;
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
		
		Podcast18358.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast18358.access$4900(podcast);
		podcast.showDialog(2);
	}
}
