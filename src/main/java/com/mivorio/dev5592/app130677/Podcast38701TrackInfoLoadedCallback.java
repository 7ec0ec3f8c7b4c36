/*
 * TrackInfoTask listener for one item. When the lookup reports back, it closes dialog 3 and clears
 * trackInfoTask. It copies artist, album and year from the callback and takes the title and
 * description from the item, then blanks shoutcast and shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast38701TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast38701 owner;
	final AudioItem item;

	Podcast38701TrackInfoLoadedCallback(Podcast38701 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The title argument is never used; the shown title always comes from the item.
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2. Artist, album and year are then blanked rather
		// than left over from the previous item.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// All fields are filled before showDialog so the dialog shows this item.
		owner.trackInfoShowing = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
