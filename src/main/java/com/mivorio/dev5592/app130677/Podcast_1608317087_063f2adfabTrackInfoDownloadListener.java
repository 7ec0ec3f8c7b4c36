/*
 * Routes one download's outcome back to the owner. A completed result goes to showTrackInfo along
 * with the item given at construction, and an error may store its text in lastBadHtml.
 */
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
  public final void onDownloadError(String url, int code)
  {
    // Only codes -3 and -1 keep the string, as lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      // Each qualifying error overwrites the value stored by the previous one.
      this.owner.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    // Forwards the result together with the captured item.
    this.owner.showTrackInfo(this.item, result);
  }
}
