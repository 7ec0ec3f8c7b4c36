package com.mivorio.dev5592.app130677;

final class TrackResetTask implements Runnable {
	
	final Podcast17425 podcast;
	final AudioItem item;

	TrackResetTask(Podcast17425 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
	}

	@Override
	public final void run() {
        // Shows the item's own title and description, with every other info field left empty.
        podcast.removeDialog(3);
        Podcast17425.removeTrackInfoProgress(podcast);
		Podcast17425.resetTrackInfoState(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast17425.updateTrackInfoLabel(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
