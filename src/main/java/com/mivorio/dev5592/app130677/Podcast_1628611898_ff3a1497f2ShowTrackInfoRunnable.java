/*
 * Fills the owner's track-info fields for one item from its title and description alone, leaving
 * artist, album, year and shoutcast empty. Before that it removes dialog 3 and clears infoTask and
 * pendingInfoItem, and dialog 2 is requested last.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1628611898_ff3a1497f2ShowTrackInfoRunnable implements Runnable {
	final Podcast_1628611898_ff3a1497f2 owner;
	final AudioItem trackItem;

	Podcast_1628611898_ff3a1497f2ShowTrackInfoRunnable(Podcast_1628611898_ff3a1497f2 theOwner, AudioItem theItem) { 
		owner = theOwner; 
		trackItem = theItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);

		owner.infoTask = null;
		owner.pendingInfoItem = null;

		owner.trackInfoTitle = trackItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
