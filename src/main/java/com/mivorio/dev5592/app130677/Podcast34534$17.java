package com.mivorio.dev5592.app130677;

final class Podcast34534$17 implements Runnable {
	
	Podcast34534$17(Podcast34534 podcast1, AudioItem audioitem) {
		podcast = podcast1;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast34534.access$4700(podcast);
		Podcast34534.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoComment = "";
		podcast.trackInfoSource = item.sourceUrl;
		Podcast34534.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	final AudioItem item;
	final Podcast34534 podcast;
}
