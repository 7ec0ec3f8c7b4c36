package com.mivorio.dev5592.app130677;

/**
 * Passes download results for the item captured at construction on to Radio1043.
 */
final class TrackDownloadListener implements DownloadListener {
    final Radio1043 radio;
    final AudioItem item;

    TrackDownloadListener(Radio1043 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Radio1043.onTrackInfoLoaded(radio, item, result);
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
