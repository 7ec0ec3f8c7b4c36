package com.mivorio.dev5592.app130677;

/**
 * Receives download results and errors for one AudioItem.
 */
final class Podcast23188$15 implements Downloader.DownloadListener {
    final Podcast23188 outer;
    final AudioItem audioItem;

    Podcast23188$15(Podcast23188 this$0, AudioItem audioitem) {
        outer = this$0;
        audioItem = audioitem;
    }

    @Override
	public final void onDownloadComplete(DownloadResult result) {
		// Hands the result on with the captured item.
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(String texts, int resultCode) {
		// Only result codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (resultCode == -3 || resultCode == -1) {
			outer.lastBadHtml = texts;
		}
	}
}
