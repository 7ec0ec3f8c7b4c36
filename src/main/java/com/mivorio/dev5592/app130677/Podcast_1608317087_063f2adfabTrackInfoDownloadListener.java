package com.mivorio.dev5592.app130677;

/**
 * Download listener bound to one AudioItem.
 */
final class Podcast_1608317087_063f2adfabTrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast_1608317087_063f2adfab owner;
  final AudioItem item;
  
  Podcast_1608317087_063f2adfabTrackInfoDownloadListener(Podcast_1608317087_063f2adfab owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the string, as lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.owner.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    // Forwards the result together with the captured item.
    this.owner.showTrackInfo(this.item, paramDownloadResult);
  }
}
