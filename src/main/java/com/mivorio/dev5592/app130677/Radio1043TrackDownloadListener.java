/*
 * Download callback tied to one Radio1043 and one item; on success it calls onTrackInfoLoaded, and
 * on failure it can only write lastFailedHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Passes download results for the item captured at construction on to Radio1043.
 */
final class Radio1043TrackDownloadListener implements Downloader.DownloadListener {
    final Radio1043 radio;
    final AudioItem item;

    Radio1043TrackDownloadListener(Radio1043 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The item passed is the one captured at construction, so the result is matched to the
        // item whose download produced it.
        radio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Remember the last Html for these error codes.
        if(errorCode == -3 || errorCode == -1) {
            // Any other error code leaves lastFailedHtml unchanged.
            radio.lastFailedHtml = html;
        }
    }
}
