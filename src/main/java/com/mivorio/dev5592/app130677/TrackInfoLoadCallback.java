package com.mivorio.dev5592.app130677;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Podcast12001 podcast;
	final AudioItem item;

	TrackInfoLoadCallback(final Podcast12001 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and cancels the timeout runnable before filling fields. A null trackInfo
	 * blanks artist, album and year so values from an earlier track are not shown. Fields are
	 * saved before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		final Podcast12001 podcast0 = this.podcast;
		podcast0.removeDialog(3);
		podcast0.cancelTrackInfoLoadTimeoutRunnable();
		podcast0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			podcast0.trackInfoArtist = trackInfo.artist;
			podcast0.trackInfoAlbum = trackInfo.album;
			podcast0.trackInfoYear = trackInfo.year;
		} else {
			podcast0.trackInfoArtist = "";
			podcast0.trackInfoAlbum = "";
			podcast0.trackInfoYear = "";
		}
		podcast0.trackInfoShoutcast = "";
		podcast0.trackInfoDescription = this.item.description;
		podcast0.saveTrackInfo();
		podcast0.showingTrackInfo = true;
		podcast0.cancelSleepTimer();
		podcast0.showDialog(2);
	}
}
