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
    public final void onDownloadError(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }
}
