package com.mivorio.dev5592.app130677;

/**
 * Fills the podcast's track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class Podcast36416TrackInfoCallback implements TrackInfoCallback {
	final Podcast36416 podcast;
	final AudioItem item;
	
	Podcast36416TrackInfoCallback(Podcast36416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast36416.access$4700(podcast);
		
		podcast.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previously shown track do
		// not remain.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Always blank here, whatever the result.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		Podcast36416.access$4500(podcast);
		podcast.showingTrackInfo = true;
		
        Podcast36416.access$4900(podcast);
		podcast.showDialog(2);
	}
}
