package com.mivorio.dev5592.app130677;

final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener {
    final Podcast_1628612073_7056e4cf58 outer;
    final AudioItem item;
    
    TrackInfoDownloadListener(Podcast_1628612073_7056e4cf58 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadedTrackInfo result) {
        Podcast_1628612073_7056e4cf58.showTrackInfo(outer, item, result); 
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message as lastBadHtml; other errors are dropped.
        if (status == -3
        || status == -1) {
            outer.lastBadHtml = message;
        }
    }
}
