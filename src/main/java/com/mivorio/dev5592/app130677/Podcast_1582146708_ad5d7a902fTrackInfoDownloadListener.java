/*
 * Bridges a download for one audio item back to its owner: a finished download goes to
 * showTrackInfo with the item captured at construction. An error only records its text in the
 * owner's lastBadHtml field and leaves the dialogs alone.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download callback for track details on one AudioItem, handed off to the activity.
 */
final class Podcast_1582146708_ad5d7a902fTrackInfoDownloadListener implements Downloader.DownloadListener
{
  final Podcast_1582146708_ad5d7a902f owner;
  final AudioItem item;

  Podcast_1582146708_ad5d7a902fTrackInfoDownloadListener(Podcast_1582146708_ad5d7a902f owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
	  // Only codes -3 and -1 keep the returned text in lastBadHtml; all other codes are ignored.
	  if (code == -3 || code == -1)
		  this.owner.lastBadHtml = url;
  }
}
