/*
 * Downloader listener for one AudioItem of Podcast600: a completed download is handed with its
 * item to outer.showTrackInfo, and no error path shows a dialog or toast here.
 */
package com.mivorio.dev5592.app130677;

final class Podcast600TrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast600 outer;
  final AudioItem item;

  Podcast600TrackInfoDownloadListener(Podcast600 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    // The item passed is the one captured at construction.
    this.outer.showTrackInfo(this.item, result);
  }

  /**
   * Only codes -3 and -1 keep the response in lastBadHtml; any other code leaves the previous
   * value in place.
   */
  @Override
  public final void onDownloadError(String response, int code)
  {
    // Keep the response only for the codes -3 and -1.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = response;
  }
}
