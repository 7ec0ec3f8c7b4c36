/*
 * Download callback tied to one AudioItem on Podcast34537. A completed download goes with that
 * item to showTrackInfo, and an error touches only lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Receives download callbacks for an audio item.
 */
final class Podcast34537TrackInfoDownloadListener implements Downloader.DownloadListener {
/**
 * Both fields are final and set once in the constructor, so every callback reports to the same
 * owner and item.
 */
final Podcast34537 owner;
final AudioItem item;

Podcast34537TrackInfoDownloadListener(Podcast34537 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onDownloadError(String html, int errorCode) {
    // Only error codes -3 and -1 store the returned HTML in lastBadHtml. Other codes leave it
    // unchanged.
    if (errorCode == -3 || errorCode == -1) {
        owner.lastBadHtml = html;
    }
}
@Override
public final void onDownloadComplete(DownloadResult downloadResult) {
    owner.showTrackInfo(item, downloadResult);
}
}
