/*
 * Receives Downloader events for one AudioItem of Podcast40152: a finished download goes with its
 * item to podcast.showTrackInfo, and some failures leave their message on the owner; no dialog or
 * toast is shown from here.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40152TrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final AudioItem item;

  final Podcast40152 podcast;

  /**
   * Keeps the item being downloaded together with its screen for the callbacks.
   */
  Podcast40152TrackInfoDownloadListener(Podcast40152 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadResult)
  {
    podcast.showTrackInfo(item, downloadResult);
  }

  @Override
  public final void onDownloadError(String message, int statusCode)
  {
    // Only codes -3 and -1 store the message; other status codes are ignored.
    if (statusCode == -3 || statusCode == -1)
      podcast.lastBadHtml = message;
  }
}
