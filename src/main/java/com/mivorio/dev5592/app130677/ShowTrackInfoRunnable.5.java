package com.mivorio.dev5592.app130677;

final class ShowTrackInfoRunnable implements Runnable {

	private final Podcast34533 outer;
	private final AudioItem item;

	ShowTrackInfoRunnable(Podcast34533 outer, AudioItem item) {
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
		this.outer.stopProgress();
		this.outer.resetTrackInfoSelection();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
