package com.mivorio.dev5592.app130677;

/**
 * Fallback that shows dialog 2 with only the item's title and description; every other field is
 * blank.
 */
final class Podcast_1582146708_ad5d7a902f$17 implements Runnable
{
  final Podcast_1582146708_ad5d7a902f this$0;
  final AudioItem val$item;

  Podcast_1582146708_ad5d7a902f$17(Podcast_1582146708_ad5d7a902f paramPodcast_1582146708_ad5d7a902f, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1582146708_ad5d7a902f;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.gettingTrackInfo = null;
    this.this$0.gettingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
