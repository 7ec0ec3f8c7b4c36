/*
 * TrackInfoTask listener that copies the lookup result into Podcast34505's track-info fields and
 * then opens dialog 2. Artist, album and year come from the callback arguments, while title and
 * description always come from the bound item.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34505TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast34505 podcast;
	final AudioItem item;
	
	Podcast34505TrackInfoLoadedCallback(Podcast34505 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		// The callback gives no value for Shoutcast, so it is always blanked on this path.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// Fields are filled before prepareTrackInfoDialog and showDialog(2), so the dialog shows
		// this track.
		podcast.pendingAudioItem = null;
		podcast.showDialog(2);
	}
}
