/*
 * Runnable for Podcast599 that removes dialog 3, drops pendingTask and pendingItem, and fills the
 * track info fields from the item alone before showing dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Opens the same dialog 2 as TrackInfoHandler but with no track info. Only title and description
 * come from the item, and the rest stays blank.
 */
final class Podcast599ClearInfoTask implements Runnable {
	final Podcast599 podcast;
	final AudioItem item;
	
	Podcast599ClearInfoTask(Podcast599 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// This owner keeps its scroll offset in infoScrollY; reset so an earlier position is not
		// reused.
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
