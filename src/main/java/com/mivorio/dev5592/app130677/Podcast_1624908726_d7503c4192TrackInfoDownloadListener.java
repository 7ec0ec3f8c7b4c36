/*
 * Routes the outcome of one item's download back to the owner. Success calls showTrackInfo with
 * the captured item. Failure with code -3 or -1 stores the url argument in lastBadHtml, and other
 * codes change nothing.
 */
package com.mivorio.dev5592.app130677;

//
// anonymous inner classes
//

final class Podcast_1624908726_d7503c4192TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast_1624908726_d7503c4192 outer;
	final AudioItem item;

	Podcast_1624908726_d7503c4192TrackInfoDownloadListener(Podcast_1624908726_d7503c4192 outer, AudioItem item) {
		this.outer = outer; this.item = item;
    }

	@Override public final void onDownloadComplete(DownloadResult result) {
				outer.showTrackInfo(item, result);
			}
	/**
	 * The String parameter named item shadows the AudioItem field, and the parameter is what gets
	 * stored. Only result codes -1 and -3 are recorded. Other failures are ignored.
	 */
	@Override public final void onDownloadError(String url, int resultCode) {
				if (resultCode == -3 || resultCode == -1) {
                    // Each qualifying failure overwrites the previous value, and nothing here
                    // clears it.
                    outer.lastBadHtml = url;
                }			}

}
