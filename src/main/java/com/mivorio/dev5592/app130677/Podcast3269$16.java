package com.mivorio.dev5592.app130677;

// ===== INNER/ANONYMOUS CLASS =====

final class Podcast3269$16 implements TrackInfoCallback { 
	Podcast3269$16(Podcast3269 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	final Podcast3269 podcast;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		podcast.removeDialog(3);
		podcast.setWindowTitle();
		podcast.trackInfoTitle = item.title;
		if (ti != null) {
			podcast.trackInfoArtist = ti.artist;
			podcast.trackInfoAlbum = ti.album;
			podcast.trackInfoYear = ti.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		// Title and description always come from the item, whether or not track info exists.
		podcast.trackInfoDescription = item.description;
		podcast.setTrackInfoText();
		podcast.showingTrackInfo = true;
		podcast.setTrackInfoPosition();
		podcast.showDialog(2);
	}
}
