/*
 * Download callback holding one item. A finished result reaches podcast.showTrackInfo together
 * with that item. A failure never reaches showTrackInfo; it can only change lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards a finished download of item to podcast.
 */
final class Podcast7799TrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast7799 podcast;
  final AudioItem item;
  
  Podcast7799TrackInfoDownloadListener(Podcast7799 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    // The item captured at construction is passed along, so the screen knows which entry the
    // result belongs to.
    podcast.showTrackInfo(item, result);
  }
  
  @Override
  public final void onDownloadError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      podcast.lastBadHtml = html;
    }
  }
}
