/*
 * Takes the tag fields read for one AudioItem and writes them into a Podcast3269's track fields
 * before the info dialog opens.
 */
package com.mivorio.dev5592.app130677;

// ===== INNER/ANONYMOUS CLASS =====

final class Podcast3269TrackInfoLoadedCallback implements TrackInfoTask.Listener { 
	Podcast3269TrackInfoLoadedCallback(Podcast3269 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	final Podcast3269 podcast;
	final AudioItem item;

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// The title argument is ignored; the item's title is used.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		podcast.trackInfoShoutcast = "";
		// Title and description always come from the item, whether or not track info exists.
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// trackInfoItem is cleared last, just before dialog 2 opens, so nothing is left pending
		// once the info shows.
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
