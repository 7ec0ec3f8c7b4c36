/*
 * Listener tied to one AudioItem and Podcast35813. Completion forwards the result together with
 * that item to showTrackInfo; an error with any other code leaves lastBadHtml as it was and shows
 * nothing.
 */
package com.mivorio.dev5592.app130677;

/**
 * Keeps the response text for codes -3 and -1 in lastBadHtml, and shows track info once the
 * download finishes.
 */
final class Podcast35813TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast35813 owner;
    final AudioItem item;

    Podcast35813TrackInfoDownloadListener(Podcast35813 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String url, int code) {
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }
}
