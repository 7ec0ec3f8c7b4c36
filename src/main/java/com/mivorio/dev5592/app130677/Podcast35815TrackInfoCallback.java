/*
 * Shows fetched track details: it closes dialog 3, clears the podcast's info task and pending
 * item, stores the item's title and description along with the returned artist, album and year,
 * resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast35815TrackInfoCallback implements TrackInfoTask.Listener {
	
	Podcast35815TrackInfoCallback(Podcast35815 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		podcast.infoTask = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
	
	private final Podcast35815 podcast;
	private final AudioItem item;
	
}
