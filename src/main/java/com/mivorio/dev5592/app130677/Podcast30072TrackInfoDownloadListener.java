/*
 * Downloader listener for a single AudioItem on Podcast30072. Completion calls
 * podcast.showTrackInfo with the captured item and the result.
 */
package com.mivorio.dev5592.app130677;

/**
 * Passes a finished download on to the podcast screen. Only error codes -3 and -1 record the
 * message; other errors are ignored.
 */
final class Podcast30072TrackInfoDownloadListener implements Downloader.DownloadListener {

    /**
     * Both references are set once in the constructor; the listener has no other state.
     */
    final Podcast30072 podcast;
    final AudioItem item;

    Podcast30072TrackInfoDownloadListener(Podcast30072 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {

        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String message, int errorCode) {

        // The message is kept as lastBadHtml; no dialog is closed here.
        if ((errorCode == -3) ||
            (errorCode == -1)) {

            podcast.lastBadHtml = message;
        }
    }
}
