package com.mivorio.dev5592.app130677;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Podcast34533 outer;
	private final AudioItem item;

	TrackInfoLoadedCallback(Podcast34533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A null trackInfo blanks artist, album and year, so nothing from a previously shown track
	 * remains. Fields are set before refreshTrackInfoViews, and dialog 2 is shown last so it opens
	 * with current values.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.stopProgress();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.resetTrackInfoSelection();
		this.outer.showDialog(2);
	}
}
