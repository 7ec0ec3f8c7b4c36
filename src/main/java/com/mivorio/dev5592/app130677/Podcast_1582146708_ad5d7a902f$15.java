package com.mivorio.dev5592.app130677;

/**
 * Download callback for track details on one AudioItem, handed off to the activity.
 */
final class Podcast_1582146708_ad5d7a902f$15 implements Downloader.DownloadListener
{
  final Podcast_1582146708_ad5d7a902f this$0;
  final AudioItem val$item;

  Podcast_1582146708_ad5d7a902f$15(Podcast_1582146708_ad5d7a902f paramPodcast_1582146708_ad5d7a902f, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1582146708_ad5d7a902f;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
	  // Only codes -3 and -1 keep the returned text in lastBadHtml; all other codes are ignored.
	  if (paramInt == -3 || paramInt == -1)
		  this.this$0.lastBadHtml = paramString;
  }
}
