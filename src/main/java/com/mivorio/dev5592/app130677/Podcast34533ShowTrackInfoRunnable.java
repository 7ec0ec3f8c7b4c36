/*
 * Runnable for Podcast34533 that opens the track-info dialog without any tag data. It drops dialog
 * 3, clears currentTask and pendingItem, and fills the fields from the item before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast34533ShowTrackInfoRunnable implements Runnable {

	private final Podcast34533 outer;
	private final AudioItem item;

	Podcast34533ShowTrackInfoRunnable(Podcast34533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows only the item's own title and description. The other fields are blanked so values from
	 * an earlier track don't carry over.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Scroll offset goes back to 0 so the new text is shown from its start.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
