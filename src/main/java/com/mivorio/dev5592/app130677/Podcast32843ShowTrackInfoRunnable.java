/*
 * Opens dialog 2 for one item using only the item's title and description, leaving artist, album,
 * year and shoutcast text empty.
 */
package com.mivorio.dev5592.app130677;

final class Podcast32843ShowTrackInfoRunnable implements Runnable
{
	final Podcast32843 outer;
	final AudioItem item;

	Podcast32843ShowTrackInfoRunnable(Podcast32843 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Both pending fields are cleared first, so the owner no longer holds a lookup or item for
		// this request.
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
