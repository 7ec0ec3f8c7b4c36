/*
 * Receives fetched tag values for one AudioItem, copies artist, album and year into the track info
 * fields of Podcast18358, and shows dialog 2. The title argument is not used; the item supplies
 * title and description.
 */
package com.mivorio.dev5592.app130677;

final class Podcast18358TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast18358 podcast;
	final AudioItem item;
	Podcast18358TrackInfoLoadedCallback(Podcast18358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is removed and currentTask is cleared before any field changes.
		podcast.removeDialog(3);
		podcast.currentTask = null;
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// pendingItem is cleared last, right before showDialog(2).
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}
