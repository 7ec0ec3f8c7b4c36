package com.mivorio.dev5592.app130677;

/**
 * Forwards the download result for item to fetchTrackInfo.
 */
final class Podcast30069$15 implements Downloader.DownloadListener {
    final Podcast30069 podcast;

    final AudioItem item;

    Podcast30069$15(final Podcast30069 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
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
