package com.mivorio.dev5592.app130677;

/**
 * Download listener bound to one AudioItem.
 */
final class Podcast_1608317087_063f2adfab$15
  implements Downloader.DownloadListener
{
  final Podcast_1608317087_063f2adfab this$0;
  final AudioItem val$item;
  
  Podcast_1608317087_063f2adfab$15(Podcast_1608317087_063f2adfab paramPodcast_1608317087_063f2adfab, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1608317087_063f2adfab;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the string, as lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    // Forwards the result together with the captured item.
    this.this$0.showTrackInfo(this.val$item, paramDownloadResult);
  }
}
