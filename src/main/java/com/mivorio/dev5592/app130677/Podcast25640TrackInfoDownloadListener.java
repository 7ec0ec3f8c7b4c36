/*
 * Downloader listener for one AudioItem on Podcast25640. A completed download goes to
 * podcast.showTrackInfo with the captured item. Errors can only set podcast.lastHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast25640TrackInfoDownloadListener implements Downloader.DownloadListener {
    final AudioItem audioItem;
    final Podcast25640 podcast;


    Podcast25640TrackInfoDownloadListener(Podcast25640 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }


    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // The item captured at construction is passed alongside the result.
        this.podcast.showTrackInfo(this.audioItem, downloadResult);
    }


    @Override
    public final void onDownloadError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastHtml. Any other error code is ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastHtml = errorMessage;
        }
    }
}
