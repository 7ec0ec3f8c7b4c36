/*
 * Clears the owner's infoTask and pendingItem first, then fills the track fields and shows dialog
 * 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows track info from the item alone, with artist, album and year blanked. It uses the same
 * dialog steps as Podcast30564TrackInfoLoadCallback.
 */
final class Podcast30564ShowTrackInfoRunnable implements Runnable {
	private final Podcast30564 owner;
	private final AudioItem item;

	Podcast30564ShowTrackInfoRunnable(Podcast30564 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Zero makes the description start at its top, not at a scroll offset left over from an
		// earlier track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
