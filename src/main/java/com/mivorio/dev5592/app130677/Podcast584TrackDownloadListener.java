/*
 * Download callbacks for one AudioItem of Podcast584: success forwards the item and result to
 * owner.showTrackInfo, and on error only owner.lastBadHtml can change, with nothing shown.
 */
package com.mivorio.dev5592.app130677;

final class Podcast584TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast584 owner;
    final AudioItem item;
    
    Podcast584TrackDownloadListener(Podcast584 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
    }

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int result) {
		// Only codes -3 and -1 keep the returned html on the owner; every other code is ignored.
		switch (result) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			//nothing
		}
	}
}
