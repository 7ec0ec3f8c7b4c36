/*
 * Shows track info for an item without tag data. It closes dialog 3, clears the pending task and
 * item, fills title and description from the item and blanks the other fields, resets scrolling,
 * then opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast36416ShowTrackInfoRunnable implements Runnable {
	final Podcast36416 podcast;
	final AudioItem item;
	
	Podcast36416ShowTrackInfoRunnable(Podcast36416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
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
