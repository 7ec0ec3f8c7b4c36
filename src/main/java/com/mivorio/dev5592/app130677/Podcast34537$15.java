package com.mivorio.dev5592.app130677;

/**
 * Receives download callbacks for an audio item.
 */
final class Podcast34537$15 implements Downloader.DownloadListener {
final Podcast34537 this$0;
final AudioItem val$item;

Podcast34537$15(Podcast34537 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
}

@Override
public final void onDownloadError(String html, int errorCode) {
    // Only error codes -3 and -1 store the returned HTML in lastBadHtml. Other codes leave it
    // unchanged.
    if (errorCode == -3 || errorCode == -1) {
        this$0.lastBadHtml = html;
    }
}
@Override
public final void onDownloadComplete(DownloadResult downloadResult) {
    this$0.showTrackInfo(val$item, downloadResult);
}
}
