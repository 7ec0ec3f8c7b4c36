package com.mivorio.dev5592.app130677;

final class Podcast40150$15 implements Downloader.DownloadListener {

	final Podcast40150 this$0;
	final AudioItem val$item;
	
	Podcast40150$15(Podcast40150 this$0, AudioItem item)
	{
		this.this$0 = this$0; val$item = item;
	}

	@Override public final void onDownloadComplete(final DownloadResult result) {
        this$0.showTrackInfo(val$item, result);
	}
	
	@Override public final void onDownloadError(final String message, final int status) {
		// Only statuses -3 and -1 store the message in lastBadHtml. Other failures are ignored
		// here.
		if (status == -3 || status == -1) {
            this$0.lastBadHtml = message;
		}
	}
}
