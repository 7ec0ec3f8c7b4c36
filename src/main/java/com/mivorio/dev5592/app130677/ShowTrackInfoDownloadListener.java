/*
 * Forwards a finished download for one AudioItem to the outer object's showTrackInfo, and on some
 * failures keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class ShowTrackInfoDownloadListener implements Downloader.DownloadListener {

    ShowTrackInfoDownloadListener(Podcast_1582147004_98960d5b9b outer,
                                  AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String html, int failureCause) {
        // Only these two failure causes store the HTML; any other failure is ignored.
        if (failureCause == -3 || failureCause == -1) {
            outer.lastBadHtml = html;
        }
    }

    private final AudioItem item;

    private final Podcast_1582147004_98960d5b9b outer;
}
