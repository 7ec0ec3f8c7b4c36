/*
 * Receives the looked-up title, album, artist and year for one item and copies them into the
 * owner's track-info fields before opening dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener object handles what happens after the task is done.
 */
final class Podcast32843TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
	final Podcast32843 outer;
	final AudioItem item;

	Podcast32843TrackInfoLoadedCallback(Podcast32843 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and stops the lookup. A file without a tag blanks artist, album and year so the
	 * previous track's values don't show, then dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;

		// The title parameter is never used; the item's own title is shown instead, while artist,
		// album and year are stored exactly as they were passed in.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = artist;
		outer.trackInfoAlbum = album;
		outer.trackInfoYear = year;
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		// Prepared only after every field has been set.
		outer.pendingItem = null;
		
		outer.showDialog(2);
	}
}
