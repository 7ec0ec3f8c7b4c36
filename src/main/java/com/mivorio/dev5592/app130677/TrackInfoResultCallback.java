package com.mivorio.dev5592.app130677;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Podcast36893 owner;

	final AudioItem track;

	TrackInfoResultCallback(Podcast36893 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/**
	 * A null result blanks artist, album and year. Title and description always come from the
	 * track. Fields are set before refreshTrackInfo so the dialog shows the new values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoRequest();
		this.owner.trackInfoTitle = this.track.title;
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}

}
