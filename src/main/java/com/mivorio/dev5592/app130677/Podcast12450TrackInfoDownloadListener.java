/*
 * Holds the Podcast12450 and the AudioItem a download was started for, so the completion callback
 * can pass both to showTrackInfo; an error with any code other than -3 or -1 leaves the owner
 * untouched.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download listener for an item's track info. Only codes -3 and -1 keep the returned body in
 * lastBadHtml.
 */
final class Podcast12450TrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast12450 podcast;
  final AudioItem item;

  Podcast12450TrackInfoDownloadListener(Podcast12450 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String content, int code)
  {
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = content;
  }
}
