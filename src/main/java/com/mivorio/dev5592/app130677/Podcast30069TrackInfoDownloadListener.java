/*
 * Downloader listener for one AudioItem on Podcast30069. Completion passes the captured item with
 * the result. An error with code -3 or -1 keeps its content in lastBadHtml, with no dialog or
 * toast.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards the download result for item to fetchTrackInfo.
 */
final class Podcast30069TrackInfoDownloadListener implements Downloader.DownloadListener {
    /**
     * Both references are fixed in the constructor.
     */
    final Podcast30069 podcast;

    final AudioItem item;

    Podcast30069TrackInfoDownloadListener(final Podcast30069 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        podcast.fetchTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String content, int code) {
        // Only these two codes store the content. Other codes leave lastBadHtml as it was.
        if ((code == -3) || (code == -1)) {
            podcast.lastBadHtml = content;
        }
    }
}
