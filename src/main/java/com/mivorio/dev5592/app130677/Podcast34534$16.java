package com.mivorio.dev5592.app130677;

final class Podcast34534$16 implements TrackInfoCallback {
	
	Podcast34534$16(Podcast34534 podcast1, AudioItem audioitem) {
		podcast = podcast1;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		Podcast34534.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackinfo != null) {
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoComment = "";
		podcast.trackInfoSource = item.sourceUrl;
		Podcast34534.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast34534.access$4900(podcast);
		podcast.showDialog(2);
	}
	
	final AudioItem item;
	final Podcast34534 podcast;
}
