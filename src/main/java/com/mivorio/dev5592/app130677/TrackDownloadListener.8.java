package com.mivorio.dev5592.app130677;

/**
 * On failure only result codes -3 and -1 record the URL on the owner; all other codes are ignored.
 */
final class TrackDownloadListener implements TrackDownloader.DownloadListener {
	
	private final Radio39574 owner;
	private final AudioItem item;
	
	TrackDownloadListener(Radio39574 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String url, int result) {
		// Remember the URL for these two result codes
        if (result == -3
        		|| result == -1) {
        	owner.lastFailedUrl = url;
        }
	}
}
