package com.mivorio.dev5592.app130677;

final class TrackInfoResultCallback implements TrackInfoTask.Listener {
	final Podcast36893 owner;

	final AudioItem track;

	TrackInfoResultCallback(Podcast36893 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/**
	 * A file without a tag blanks artist, album and year. Title and description always come from
	 * the track. Fields are set before the dialog is shown so it shows the new values.
	 */
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = artist;
		this.owner.trackInfoAlbum = album;
		this.owner.trackInfoYear = year;
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}

}
