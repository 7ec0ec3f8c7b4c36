/*
 * Closes dialog 3, clears the pending item and load task, then opens dialog 2 with the item's
 * title and description and blank artist, album, year and shoutcast fields, so no tag data from an
 * earlier track stays visible.
 */
package com.mivorio.dev5592.app130677;

final class TrackResetTask implements Runnable {
	
	final Podcast17425 podcast;
	final AudioItem item;

	TrackResetTask(Podcast17425 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
	}

	@Override
	public final void run() {
        podcast.removeDialog(3);
        podcast.infoLoadTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
