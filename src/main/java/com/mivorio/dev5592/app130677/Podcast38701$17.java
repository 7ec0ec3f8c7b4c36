package com.mivorio.dev5592.app130677;

final class Podcast38701$17 implements Runnable {
	final Podcast38701 this$0;
	final AudioItem val$item;

	Podcast38701$17(Podcast38701 podcast, AudioItem item) {
		this$0 = podcast;
		val$item = item;
	}

	/**
	 * Matches the null-info path of Podcast38701$16, except that the pending item is cleared before the
	 * fields are filled, not after.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoShowing = true;
		this$0.showDialog(2);
	}
}
