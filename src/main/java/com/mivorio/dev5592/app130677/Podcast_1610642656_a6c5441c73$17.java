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
		Podcast_1610642656_a6c5441c73.access$4700(this$0);
		Podcast_1610642656_a6c5441c73.access$4900(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast_1610642656_a6c5441c73.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
