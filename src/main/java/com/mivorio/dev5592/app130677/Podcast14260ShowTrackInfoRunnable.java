/*
 * Runnable for Podcast14260 that closes dialog 3, clears pendingTask and pendingAudioItem, fills
 * the track-info fields and sets trackInfoShowing before calling showDialog(2), so the dialog
 * opens on this item's values.
 */
package com.mivorio.dev5592.app130677;

final class Podcast14260ShowTrackInfoRunnable implements Runnable {
	
	Podcast14260ShowTrackInfoRunnable(final Podcast14260 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the path with no track info: artist, album and year are blank, while the title
		// and description come from item.
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		
		podcast.pendingAudioItem = null;
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
    	// Reset so dialog 2 does not keep the scroll position of a track shown before.
    	podcast.trackInfoScrollY = 0;
    	
    	podcast.trackInfoShowing = true;
    	podcast.showDialog(2);
	}

	final Podcast14260 podcast;
	final AudioItem item;
}
