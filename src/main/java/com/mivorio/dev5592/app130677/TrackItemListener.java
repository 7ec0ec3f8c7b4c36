/*
 * Sends a finished track download for the given item to the owning screen's showTrackInfo; on an
 * error it keeps the message in lastBadHtml, but only for status codes -3 and -1.
 */
package com.mivorio.dev5592.app130677;

final class TrackItemListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Podcast_1625866274_06fb857991 outer;


    TrackItemListener(Podcast_1625866274_06fb857991 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }


    @Override
    public final void onDownloadError(String msg, int statusCode) {
        // Any other status code is ignored.
        if(statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = msg;
        }

    }
}
