/*
 * TrackInfoTask listener for Podcast34534. Once tags arrive it closes dialog 3 and drops infoTask.
 * It copies artist, album and year from the callback, and title and description from the bound
 * item, then opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34534TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	
	Podcast34534TrackInfoLoadedCallback(Podcast34534 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
		podcast.removeDialog(3);
		podcast.infoTask = null;
		podcast.infoTitle = item.title;
		podcast.infoArtist = artist;
		podcast.infoAlbum = album;
		podcast.infoYear = year;
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
	
	final AudioItem item;
	final Podcast34534 podcast;
}
