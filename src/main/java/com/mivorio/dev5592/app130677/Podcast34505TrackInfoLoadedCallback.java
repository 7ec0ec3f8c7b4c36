package com.mivorio.dev5592.app130677;

final class Podcast34505TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast34505 podcast;
	final AudioItem item;
	
	Podcast34505TrackInfoLoadedCallback(Podcast34505 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.removeNewPlaylistDialog();
		podcast.trackInfoTitle = item.title;
		// Null info clears artist, album and year, so values from an earlier track are not shown.
		if(info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";			
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showRemoveFromPlaylist();
		podcast.showingTrackInfo = true;
		// Fields are filled before prepareTrackInfoDialog and showDialog(2), so the dialog shows
		// this track.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
