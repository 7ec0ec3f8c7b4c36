/*
 * Fallback for Podcast33024 that drops the pending lookup and fills the track-info dialog from the
 * item alone.
 */
package com.mivorio.dev5592.app130677;

final class Podcast33024ShowTrackInfoRunnable implements Runnable
{
	final Podcast33024 owner;
	final AudioItem item;
	
	Podcast33024ShowTrackInfoRunnable(Podcast33024 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This fallback fills the title and description from the item and leaves the other fields
		// empty before showing dialog 2.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The scroll offset is reset to 0, so no value is left over from an earlier display.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
