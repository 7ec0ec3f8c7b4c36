package com.mivorio.dev5592.app130677;

/**
 * Fallback that leaves the same state as a null TrackInfo: only title and description come from the item.
 */
final class Podcast_1608317087_063f2adfab$17
  implements Runnable
{
  final Podcast_1608317087_063f2adfab this$0;
  final AudioItem val$item;
  
  Podcast_1608317087_063f2adfab$17(Podcast_1608317087_063f2adfab paramPodcast_1608317087_063f2adfab, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1608317087_063f2adfab;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog(2), as in the callback path.
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
