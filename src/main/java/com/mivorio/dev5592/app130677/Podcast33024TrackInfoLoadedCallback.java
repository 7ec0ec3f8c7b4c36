/*
 * Copies a finished lookup's artist, album and year into the owner's track-info fields for one
 * item. It takes the title and description from the item, then opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast33024TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
	final Podcast33024 owner;
	final AudioItem item;
	
	Podcast33024TrackInfoLoadedCallback(Podcast33024 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		// Dialog 3 is removed before dialog 2 is shown. A file without a tag leaves the artist, album
		// and year empty.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		// The title argument from the lookup is ignored; the dialog always shows the item's own
		// title.
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
