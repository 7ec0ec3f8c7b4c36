/*
 * Download listener bound to one item of the host. Success passes the result and the item to
 * showTrackInfo, and failure only records the html text in lastBadHtml, and only for two status
 * codes.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1603484167_c89ec42961TrackInfoDownloadListener implements
        Downloader.DownloadListener {
    final Podcast_1603484167_c89ec42961 host;
    final AudioItem item;

    Podcast_1603484167_c89ec42961TrackInfoDownloadListener(Podcast_1603484167_c89ec42961 host, AudioItem item) {

        this.host = host;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        {
            host.showTrackInfo(item, result);
        }
    }

    @Override
    public final void onDownloadError(String html, int statusCode) {
        {
            // Only status codes -3 and -1 keep the returned html; other failures are ignored here.
            if (statusCode == -3 || statusCode == -1) {
                // A later error with either code overwrites this value.
                host.lastBadHtml = html;
            }
        }
    }
}
