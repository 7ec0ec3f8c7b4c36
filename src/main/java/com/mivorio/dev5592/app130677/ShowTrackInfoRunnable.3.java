package com.mivorio.dev5592.app130677;

/**
 * Shows track info from the item alone, with artist, album and year blanked. It uses the same
 * dialog steps as TrackInfoLoadCallback.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Podcast30564 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Podcast30564 podcast30564, AudioItem item) {
		this.owner = podcast30564;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoTimerTask();
		owner.playCompletionSound();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setStringFieldsTrimmedInWhichTheyAreDirty();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
