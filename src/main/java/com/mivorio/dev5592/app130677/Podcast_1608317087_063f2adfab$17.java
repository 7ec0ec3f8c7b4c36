package com.mivorio.dev5592.app130677;

/**
 * Fallback that leaves the same state as a null TrackInfo: only title and url come from the item.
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
    Podcast_1608317087_063f2adfab.access$4700(this.this$0);
    Podcast_1608317087_063f2adfab.access$4900(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.val$item.url;
    Podcast_1608317087_063f2adfab.access$4500(this.this$0);
    // Set before showDialog(2), as in the callback path.
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
