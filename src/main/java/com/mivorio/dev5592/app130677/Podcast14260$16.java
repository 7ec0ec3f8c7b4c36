package com.mivorio.dev5592.app130677;

final class Podcast14260$16 implements TrackInfoCallback {
	
	Podcast14260$16(final Podcast14260 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		Podcast14260.access$4700(podcast);
		
		podcast.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blank, so the dialog shows only the
		// item's title and description.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
    	Podcast14260.access$4500(podcast);
    	
    	podcast.trackInfoShowing = true;
    	
   		Podcast14260.access$4900(podcast);
		podcast.showDialog(2);
	}

	final Podcast14260 podcast;
	final AudioItem item;
}
