/*
 * Runnable that shows one item on the owner without fetched details. It removes dialog 3 and
 * clears trackInfoTask and trackInfoItem before writing the info fields and the scroll offset. It
 * then opens dialog 2 with showingTrackInfo already true.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73ShowTrackInfoRunnable implements Runnable {
	final Podcast_1610642656_a6c5441c73 owner;
	final AudioItem item;
	
	Podcast_1610642656_a6c5441c73ShowTrackInfoRunnable(Podcast_1610642656_a6c5441c73 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the callback with no track info: title and description come from the item,
		// and every other field is blank.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
