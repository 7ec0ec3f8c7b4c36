/*
 * Ties one AudioItem to a Podcast35811 download. Completion passes the result together with that
 * item to showTrackInfo. Errors go through a switch whose -1 and -3 cases both store the message;
 * the default case returns with lastBadHtml unchanged, so an earlier stored message survives.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards the download result to the podcast screen and records error messages.
 */
final class Podcast35811TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast35811 podcast;

    final AudioItem item;

    Podcast35811TrackInfoDownloadListener(Podcast35811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(java.lang.String message, int status) {
        // Only statuses -1 and -3 store the message in lastBadHtml. Every other status is
        // ignored.
        switch (status) {
        default:
            return;
        case -1:
            podcast.lastBadHtml =message;
            return;
        case -3:
            podcast.lastBadHtml = message;
            return;
        }
    }
}
