/*
 * Counterpart of Podcast685TrackInfoLoadedCallback for an item without metadata. It closes dialog
 * 3 and clears backgroundTask and infoItem. It fills title and description from the item and
 * blanks artist, album, year and shoutcast before opening dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast685ShowTrackInfoRunnable implements Runnable {
	final Podcast685 podcast;
	final AudioItem item;
	Podcast685ShowTrackInfoRunnable(final Podcast685 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.backgroundTask = null;
		podcast.infoItem = null;
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
