package com.mivorio.dev5592.app130677;

final class Podcast34443$15 implements Downloader.DownloadListener {

    final Podcast34443 this$0;
    final AudioItem     val$item;

    Podcast34443$15(Podcast34443 podcast34443, AudioItem audioitem) {
        this.this$0 = podcast34443;
        this.val$item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        this.this$0.showTrackInfo(this.val$item, downloadresult);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other failure codes are
        // ignored here.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
