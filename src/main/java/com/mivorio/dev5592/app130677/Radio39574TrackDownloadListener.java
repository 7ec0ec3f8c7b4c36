/*
 * Download callback bound to a Radio39574 and one item, so showTrackInfo receives the item the
 * download was started for together with its result.
 */
package com.mivorio.dev5592.app130677;

/**
 * On failure only result codes -3 and -1 record the URL on the owner; all other codes are ignored.
 */
final class Radio39574TrackDownloadListener implements Downloader.DownloadListener {
	
	private final Radio39574 owner;
	private final AudioItem item;
	
	Radio39574TrackDownloadListener(Radio39574 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Nothing else on the owner changes when a download completes.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int result) {
		// Remember the URL for these two result codes
        if (result == -3
        		|| result == -1) {
        	owner.lastFailedUrl = url;
        }
	}
}
