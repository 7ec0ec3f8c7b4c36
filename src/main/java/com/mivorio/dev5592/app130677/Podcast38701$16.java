package com.mivorio.dev5592.app130677;

final class Podcast38701$16 implements TrackInfoTask.Listener {
	final Podcast38701 this$0;
	final AudioItem val$item;

	Podcast38701$16(Podcast38701 podcast, AudioItem item) {
		this$0 = podcast;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo still opens dialog 2. Artist, album and year are then blanked rather
		// than left over from the previous item.
		this$0.trackInfoArtist = artist;
		this$0.trackInfoAlbum = album;
		this$0.trackInfoYear = year;
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// All fields are filled before showDialog so the dialog shows this item.
		this$0.trackInfoShowing = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
	}
}
