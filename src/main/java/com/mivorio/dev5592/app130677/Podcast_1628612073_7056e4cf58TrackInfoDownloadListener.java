/*
 * Returns one item's download outcome to the activity. Success calls showTrackInfo with the
 * captured item, and an error with status -3 or -1 keeps its message in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1628612073_7056e4cf58TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast_1628612073_7056e4cf58 outer;
    final AudioItem item;
    
    Podcast_1628612073_7056e4cf58TrackInfoDownloadListener(Podcast_1628612073_7056e4cf58 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.showTrackInfo(item, result); 
    }

    @Override
    public final void onDownloadError(String message, int status) {
        // Only statuses -3 and -1 keep the message as lastBadHtml; other errors are dropped.
        if (status == -3
        || status == -1) {
            // A later qualifying error overwrites the stored message.
            outer.lastBadHtml = message;
        }
    }
}
