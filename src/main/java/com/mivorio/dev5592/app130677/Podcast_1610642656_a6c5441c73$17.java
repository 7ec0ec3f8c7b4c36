package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73$17 implements Runnable {
	final Podcast_1610642656_a6c5441c73 this$0;
	final AudioItem val$item;
	
	Podcast_1610642656_a6c5441c73$17(Podcast_1610642656_a6c5441c73 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		// Same steps as the callback with no track info: title and description come from the item,
		// and every other field is blank.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
