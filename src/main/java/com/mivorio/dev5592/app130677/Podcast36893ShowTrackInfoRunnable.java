/*
 * Shows dialog 2 on a Podcast36893 with only the track's title and description. It removes dialog
 * 3, clears infoTask and trackInfoItem, and empties artist, album, year and shoutcast before
 * showing.
 */
package com.mivorio.dev5592.app130677;

final class Podcast36893ShowTrackInfoRunnable implements Runnable {
	final Podcast36893 owner;

	final AudioItem track;

	Podcast36893ShowTrackInfoRunnable(Podcast36893 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
