/*
 * Connects a Downloader for one AudioItem back to Podcast39979: a completed download is handed
 * with its item to owner.showTrackInfo, and certain error codes leave their HTML on the owner;
 * nothing here shows a dialog or toast.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39979TrackInfoDownloadListener
implements Downloader.DownloadListener {
    final Podcast39979 owner;
    final AudioItem item;

    Podcast39979TrackInfoDownloadListener(Podcast39979 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Codes -3 and -1 store the returned HTML in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onDownloadError(String html, int ret) {
        if (ret == -3 || ret == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
}
