/*
 * Passes Downloader callbacks to the Podcast34453 activity: a finished download opens the
 * track-info dialog for the held item, and error codes -3 or -1 record the failing URL.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34453_DownloadListener implements Downloader.DownloadListener {
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    this.activity.showTrackInfoDialog(item, result);
  }
  
  @Override
  public final void onDownloadError(String url, int code) {
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = url; 
  }
  
  final AudioItem item;
  
  final Podcast34453 activity;
  
  Podcast34453_DownloadListener(Podcast34453 outer, AudioItem item) {
    this.activity = outer;
    this.item = item;
  }
}
