/*
 * Download listener tied to one activity and selected item at construction: a completed download
 * goes with that item to the activity's showTrackInfo, and a failure may record its html.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39468TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast39468 mainActivity;
    final AudioItem selectedItem;

    /**
     * Both fields are final, so a new listener is needed for each item.
     */
    Podcast39468TrackInfoDownloadListener(Podcast39468 mainActivity, AudioItem selectedItem) {
        this.mainActivity = mainActivity;
        this.selectedItem = selectedItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        mainActivity.showTrackInfo(selectedItem, result);
    }

    @Override
    public final void onDownloadError(String html, int failCode) {
        // Only fail codes -3 and -1 keep the returned html in lastBadHtml. Other failures change
        // nothing and show no message.
        if (failCode == -3 || failCode == -1) {
            mainActivity.lastBadHtml = html;
        }
    }
}
