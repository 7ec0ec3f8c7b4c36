package com.mivorio.dev5592.app130677;

final class Podcast685$17 implements Runnable {
	final Podcast685 podcast;
	final AudioItem item;
	Podcast685$17(final Podcast685 p, final AudioItem i) {
		podcast = p;
		item = i;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast685.hideRefreshProgress(podcast);
		Podcast685.resetTrackInfoState(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast685.updateTrackInfoView(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
