/*
 * Fallback for Radio1058 that closes dialog 3, clears fetchTask and pendingItem, blanks artist,
 * album, year and shoutcast, zeroes the scroll offset and opens dialog 2 with the item's title and
 * description.
 */
package com.mivorio.dev5592.app130677;

final class Radio1058ShowTrackInfoRunnable
	implements Runnable
{
	/**
	 * Shows track info without lookup data: title and description come from the item, and every
	 * other field is blank.
	 */
	Radio1058ShowTrackInfoRunnable(Radio1058 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.fetchTask = null;
		owner.pendingItem = null;
	
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Called last so the dialog reads the values just set.
		owner.showDialog(2);
	}
	
	final Radio1058 owner;
	final AudioItem item;
}
