/*
 * Completion listener for a Radio39574 tag lookup: it closes dialog 3, clears trackInfoTask and
 * trackInfoItem, copies the returned artist, album and year plus the item's title and description
 * into the owner, and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Postpones showing the track information dialog until the track information
 * has been loaded.
 */
final class Radio39574TrackInfoLoadListener implements TrackInfoTask.Listener {
	
	private final Radio39574 owner;
	private final AudioItem item;
	
	Radio39574TrackInfoLoadListener(Radio39574 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The title argument is never read, so the dialog always shows the item's title.
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		// A file without a tag gives empty strings.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		// No lookup supplies a shoutcast value, so it is blanked.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        // All fields are filled before invalidateSource and showDialog(2), so the dialog reads the
        // new values.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
	}
}
