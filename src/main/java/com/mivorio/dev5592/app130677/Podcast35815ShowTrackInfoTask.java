package com.mivorio.dev5592.app130677;

final class Podcast35815ShowTrackInfoTask implements Runnable {
	
	Podcast35815ShowTrackInfoTask(Podcast35815 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.infoTask = null;
		// Unlike the callback, this clears the pending item right after the reset, before the title
		// and description are filled in.
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	private final Podcast35815 podcast;
	private final AudioItem item;
	
}
