/*
 * Listener bound to one trackItem of the outer activity. On error it keeps the html text in
 * lastBadHtml for two codes and leaves the dialogs and task fields alone.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener for one track's info download. A result goes to showTrackInfo for the same item.
 */
final class Podcast_1619443086_af8070665eTrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast_1619443086_af8070665e outer;
  final AudioItem trackItem;
  
  Podcast_1619443086_af8070665eTrackInfoDownloadListener(Podcast_1619443086_af8070665e outer, AudioItem trackItem)
  {
    this.outer = outer;
    this.trackItem = trackItem;
  }
  
  @Override
  public final void onDownloadError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML on the outer object. Other errors are
    // dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      // A later error with code -3 or -1 overwrites this value.
      outer.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    outer.showTrackInfo(trackItem, result);
  }
}
