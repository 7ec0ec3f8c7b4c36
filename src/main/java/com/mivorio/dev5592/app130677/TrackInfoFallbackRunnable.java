package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 using only the item's title and description, with every other field blanked, as
 * the load callback does for a file without a tag.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Podcast12001 podcast;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Podcast12001 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		final Podcast12001 podcast0 = this.podcast;
		podcast0.removeDialog(3);
		podcast0.trackInfoTask = null;
		// The pending item is cleared before the fields are filled here, while the load callback
		// clears it after them.
		podcast0.trackInfoItem = null;
		podcast0.trackInfoTitle = this.item.title;
		podcast0.trackInfoArtist = "";
		podcast0.trackInfoAlbum = "";
		podcast0.trackInfoYear = "";
		podcast0.trackInfoShoutcast = "";
		podcast0.trackInfoDescription = this.item.description;
		podcast0.trackInfoScrollY = 0;
		podcast0.showingTrackInfo = true;
		podcast0.showDialog(2);
	}
}
