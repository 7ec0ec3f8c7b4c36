/*
 * Receives download callbacks for one audio item: a completed download shows its track info on the
 * podcast, and errors of type -3 or -1 store the returned HTML.
 */
package com.mivorio.dev5592.app130677;

final class DownloadListener implements Downloader.DownloadListener {
  final Podcast8072 podcast;
  final AudioItem item;

  DownloadListener(Podcast8072 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result) {
    podcast.showTrackInfo(item, result);
  }

  @Override
  public final void onDownloadError(String html, int type) {
    if (type == -3 || type == -1) {
      podcast.lastBadHtml = html;
    }
  }
}
