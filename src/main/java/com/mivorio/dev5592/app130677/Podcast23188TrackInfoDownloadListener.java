/*
 * Connects Downloader callbacks to Podcast23188 for one captured AudioItem. Completion goes to
 * outer.showTrackInfo. An error with code -3 or -1 stores its text in outer.lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Receives download results and errors for one AudioItem.
 */
final class Podcast23188TrackInfoDownloadListener implements Downloader.DownloadListener {
    /**
     * Both fields are set once in the constructor and never reassigned.
     */
    final Podcast23188 outer;
    final AudioItem audioItem;

    Podcast23188TrackInfoDownloadListener(Podcast23188 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
	public final void onDownloadComplete(DownloadResult result) {
		// Hands the result on with the captured item.
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(String url, int resultCode) {
		// Only result codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (resultCode == -3 || resultCode == -1) {
			outer.lastBadHtml = url;
		}
	}
}
