package com.mivorio.dev5592.app130677;

/**
 * Fills the podcast's track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class Podcast36416TrackInfoCallback implements TrackInfoTask.Listener {
	final Podcast36416 podcast;
	final AudioItem item;
	
	Podcast36416TrackInfoCallback(Podcast36416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		
		podcast.trackInfoTitle = item.title;
		// Artist, album and year come from the file's tag, blank where it has none, so values
		// from a previously shown track do not remain.
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		// Always blank here, whatever the result.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		
        podcast.pendingTrackItem = null;
		podcast.showDialog(2);
	}
}
