package com.mivorio.dev5592.app130677;

final class Podcast39979$15
implements Downloader.DownloadListener {
    final Podcast39979 this$0;
    final AudioItem val$item;

    Podcast39979$15(Podcast39979 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Codes -3 and -1 store the returned HTML in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onDownloadError(String html, int ret) {
        if (ret == -3 || ret == -1) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }
}
