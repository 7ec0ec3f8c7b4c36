package com.mivorio.dev5592.app130677;

/**
 * Listener object handles what happens after the task is done.
 */
final class Podcast32843$16 implements TrackInfoCallback
{
	final Podcast32843 outer;
	final AudioItem item;

	Podcast32843$16(Podcast32843 podcast32843, AudioItem audioitem)
	{
		outer = podcast32843;
		item = audioitem;
	}

	/**
	 * Closes dialog 3 and stops the lookup. A null result blanks artist, album and year so the
	 * previous track's values don't show, then dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();

		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;

		// Prepared only after every field has been set.
		outer.prepareTrackInfoDialog();
		
		outer.showDialog(2);
	}
}
