/*
 * Shows dialog 2 on a Podcast38331 without lookup data. It removes dialog 3 and clears
 * trackInfoTask and trackInfoItem before writing any field, then sets title and description from
 * the item, resets the scroll and marks showingTrackInfo.
 */
package com.mivorio.dev5592.app130677;

final class Podcast38331ShowTrackInfoTask implements Runnable {
	final Podcast38331 podcast;
	final AudioItem item;
	Podcast38331ShowTrackInfoTask(Podcast38331 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackTitle = item.title;
		// No metadata is looked up here. Only title and description are filled, and the rest is
		// cleared so earlier values do not show.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
