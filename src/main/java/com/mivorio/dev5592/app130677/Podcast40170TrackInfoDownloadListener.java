/*
 * Download callbacks for one AudioItem of Podcast40170: a completed download is handed with its
 * item to owner.showTrackInfo, and failures at most change owner.lastBadHtml, with no dialog or
 * toast here.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards the download result for one audio item to its owner.
 */
final class Podcast40170TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast40170 owner;
    final AudioItem item;
    
    Podcast40170TrackInfoDownloadListener(Podcast40170 podcast, AudioItem ai) {
        super();
        owner = podcast;
        item = ai;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The item is the one given at construction, not taken from the result.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String fromDataSource, int taskStatus) {
        // Only task statuses -3 and -1 record the data source in lastBadHtml; all others are
        // ignored.
        if ((taskStatus == -3) ||
            (taskStatus == -1)) {

            owner.lastBadHtml = fromDataSource;

        }
    }
}
