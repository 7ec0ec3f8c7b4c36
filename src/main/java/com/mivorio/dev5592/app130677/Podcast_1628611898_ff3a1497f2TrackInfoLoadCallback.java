/*
 * Removes dialog 3 and nulls infoTask, then copies one lookup's artist, album and year into the
 * owner, with title and description from trackItem. It clears pendingInfoItem just before
 * requesting dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1628611898_ff3a1497f2TrackInfoLoadCallback implements TrackInfoTask.Listener {
	final Podcast_1628611898_ff3a1497f2 owner;
	final AudioItem trackItem;

	Podcast_1628611898_ff3a1497f2TrackInfoLoadCallback(Podcast_1628611898_ff3a1497f2 theOwner, AudioItem theItem) {
		owner = theOwner;
		trackItem = theItem; 
	}

	@Override
	public void onTrackInfo(String title, String album, String artist, String year) {
		owner.removeDialog(3);

		owner.infoTask = null;

		owner.trackInfoTitle = trackItem.title;

		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		// Shoutcast text is always set empty on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingInfoItem = null;
		owner.showDialog(2);
	}

}
