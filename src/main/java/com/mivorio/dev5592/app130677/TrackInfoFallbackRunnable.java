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
		final Podcast12001 activity = this.podcast;
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// The pending item is cleared before the fields are filled here, while the load callback
		// clears it after them.
		activity.trackInfoItem = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
