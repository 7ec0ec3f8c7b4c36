/*
 * Runnable that opens dialog 2 on Podcast34534 using only the item's title and description, after
 * closing dialog 3 and clearing infoTask and trackInfoItem. Artist, album, year and Shoutcast are
 * set to empty strings.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34534ShowTrackInfoRunnable implements Runnable {
	
	Podcast34534ShowTrackInfoRunnable(Podcast34534 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.infoTask = null;
		podcast.trackInfoItem = null;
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
	
	final AudioItem item;
	final Podcast34534 podcast;
}
