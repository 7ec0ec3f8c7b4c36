/*
 * Passes a finished download for one AudioItem to its owner's showTrackInfo, and on error codes -3
 * or -1 keeps the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class TrackInfoListener implements Downloader.DownloadListener {
    final Podcast688 owner;

    private final AudioItem item;

    TrackInfoListener(Podcast688 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String htmlContent, int errorCode) {
        // keep the response content for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastBadHtml unchanged.
            this.owner.lastBadHtml = htmlContent;
        }
    }
}
