/*
 * Completion listener for a Radio1058 tag lookup: closes dialog 3, clears fetchTask and
 * pendingItem, stores the returned artist, album and year with the item's title and description,
 * and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Radio1058TrackInfoLoadedCallback
	implements TrackInfoTask.Listener
{
	/**
	 * Shows the track info dialog for the item once a lookup returns.
	 */
	Radio1058TrackInfoLoadedCallback(Radio1058 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		owner.removeDialog(3);
		owner.fetchTask = null;
		
		// The title argument is never read, so the item's own title is always shown.
		owner.trackInfoTitle = item.title;
		// A file without a tag gives empty strings, so values from an earlier track are not shown.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.pendingItem = null;
		owner.showDialog(2);
	}
	
	final Radio1058 owner;
	final AudioItem item;
}
