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
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.owner.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
	  // Only codes -3 and -1 keep the returned text in lastBadHtml; all other codes are ignored.
	  if (paramInt == -3 || paramInt == -1)
		  this.owner.lastBadHtml = paramString;
  }
}
