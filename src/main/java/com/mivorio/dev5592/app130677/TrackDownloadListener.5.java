package com.mivorio.dev5592.app130677;

final class TrackDownloadListener implements Downloader.DownloadListener {

    final Podcast9893 podcast;
    final AudioItem item;

    TrackDownloadListener(final Podcast9893 podcast, AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {

        Podcast9893.showTrackInfo(podcast, item, result);
    }

    @Override
    public final void onError(String currentUrl, int errorCode) {

        // Only error codes -3 and -1 record the failing URL. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = currentUrl;
        }
    }
}
