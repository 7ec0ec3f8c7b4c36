/*
 * Branch for an item with no tag data. It removes dialog 3 and clears currentTask and
 * pendingTrackInfoItem. It then fills the trackInfo fields from the item's title and description,
 * sets the rest to empty strings and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast683ShowTrackInfoRunnable implements Runnable {

	final Podcast683 podcast;
	
	final AudioItem item;

	Podcast683ShowTrackInfoRunnable(Podcast683 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingTrackInfoItem = null;
		podcast.trackInfoTitle = this.item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = this.item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
