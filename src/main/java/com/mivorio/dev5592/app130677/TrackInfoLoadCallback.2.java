package com.mivorio.dev5592.app130677;

/**
 * Blanks artist, album and year on a null result so values from the previous track do not show.
 * Dialog 3 is removed before dialog 2 is shown.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final Podcast30564 owner;
	private final AudioItem item;

	TrackInfoLoadCallback(Podcast30564 podcast30564, AudioItem item) {
		this.owner = podcast30564;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.cancelTrackInfoTimerTask();
		owner.trackTitle = item.title;
		if (result!=null) {
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setStringFieldsTrimmedInWhichTheyAreDirty();
		owner.showingTrackInfo = true;
		owner.playCompletionSound();
		owner.showDialog(2);
	}
}
