package com.mivorio.dev5592.app130677;

/**
 * Forwards each track result to showTrackInfo together with the item captured at construction.
 */
final class Podcast_1611860160_e840e6cd67$15 implements Downloader.DownloadListener {
    final Podcast_1611860160_e840e6cd67 this$0;
    final AudioItem val$item;

    Podcast_1611860160_e840e6cd67$15(Podcast_1611860160_e840e6cd67 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }
}
