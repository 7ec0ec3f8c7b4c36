/*
 * Runnable that closes dialog 3, clears the owner's trackInfoTask and pendingTrackInfoItem, and
 * fills the track-info fields from the item alone. Artist, album, year and shoutcast become empty
 * strings, the scroll offset goes to 0, and dialog 2 is shown last.
 */
package com.mivorio.dev5592.app130677;

final class Podcast38701ShowTrackInfoRunnable implements Runnable {
	final Podcast38701 owner;
	final AudioItem item;

	Podcast38701ShowTrackInfoRunnable(Podcast38701 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Matches the null-info path of Podcast38701TrackInfoLoadedCallback, except that the pending item is cleared before the
	 * fields are filled, not after.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
