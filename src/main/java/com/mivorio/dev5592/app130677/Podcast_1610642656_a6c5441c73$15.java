package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73$15 implements Downloader.DownloadListener {
	final Podcast_1610642656_a6c5441c73 this$0;
	final AudioItem val$item;
	
	Podcast_1610642656_a6c5441c73$15(Podcast_1610642656_a6c5441c73 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult res) {
		this$0.showTrackInfo(val$item, res);
	}
	
	@Override
	public final void onDownloadError(String url, int reason) {
		// Only failure codes -3 and -1 record the url; any other reason is ignored here.
		if ((-3 == reason) || (-1 == reason)) {
			this$0.lastFailedHtml = url;
		}
	}	
}
