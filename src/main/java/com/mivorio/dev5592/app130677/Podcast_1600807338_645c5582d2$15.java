package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2$15 implements Downloader.DownloadListener {
    final Podcast_1600807338_645c5582d2 this$0;
    final AudioItem val$item;

    Podcast_1600807338_645c5582d2$15(final Podcast_1600807338_645c5582d2 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        // Passes the result on together with the item captured when this listener was made.
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onDownloadError(final String lastBadHtml, final int n) {
        // Only status codes -3 and -1 keep the passed text. Other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
