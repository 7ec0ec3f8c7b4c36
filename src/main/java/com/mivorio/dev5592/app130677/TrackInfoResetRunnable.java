/*
 * Clears the owner's pending track-info task and item and keeps only the item's title and
 * description as track info. It resets the scroll position, then removes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev5592.app130677;

final class TrackInfoResetRunnable implements Runnable {
	private final Radio39574 owner;
	private final AudioItem item;
	
	TrackInfoResetRunnable(Radio39574 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
