package com.mivorio.dev5592.app130677;

final class Podcast35814$16
	implements TrackInfoCallback
{

	Podcast35814$16(Podcast35814 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// dialog 3 is removed before dialog 2 is shown with the new fields
		podcast.removeDialog(3);
		Podcast35814.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			// a null trackInfo clears artist, album and year so values from an earlier track are
			// not shown
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast35814.access$4500(podcast);
		podcast.trackInfoShowing = true;
		Podcast35814.access$4900(podcast);
		podcast.showDialog(2);
	}

	final Podcast35814 podcast;
	final AudioItem item;
}
