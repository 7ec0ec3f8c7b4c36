/*
 * Download listener bound to one item of the owner. Besides forwarding completed downloads, it
 * records the html text of two error codes in lastBadHtml and otherwise does nothing on error.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards each track result to showTrackInfo together with the item captured at construction.
 */
final class Podcast_1611860160_e840e6cd67TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast_1611860160_e840e6cd67 owner;
    final AudioItem item;

    Podcast_1611860160_e840e6cd67TrackInfoDownloadListener(Podcast_1611860160_e840e6cd67 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
            // A later error with either code overwrites this value.
            this.owner.lastBadHtml = html;
        }
    }
}
