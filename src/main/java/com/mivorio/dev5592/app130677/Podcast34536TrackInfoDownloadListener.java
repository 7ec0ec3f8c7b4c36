/*
 * Download callback binding one AudioItem to Podcast34536. A finished download is passed with that
 * item to showTrackInfoDialog, so the result is always shown for the item this listener was built
 * with.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34536TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast34536 owner;
    final AudioItem audioItem;

    Podcast34536TrackInfoDownloadListener(Podcast34536 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.showTrackInfoDialog(audioItem, result);
    }

    @Override
    public final void onDownloadError(String html, int responseCode) {
        // The HTML is kept in owner.lastBadHtml only for response codes -3 and -1. Other errors
        // are ignored and no dialog is shown.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
