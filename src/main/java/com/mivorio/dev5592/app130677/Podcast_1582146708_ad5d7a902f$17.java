package com.mivorio.dev5592.app130677;

/**
 * Fallback that shows dialog 2 with only the item's title and URL; every other detail field is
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
    Podcast_1582146708_ad5d7a902f.hideTrackInfoProgress(this.this$0);
    Podcast_1582146708_ad5d7a902f.refreshTrackInfoView(this.this$0);
    this.this$0.detailTitle = this.val$item.title;
    this.this$0.detailArtist = "";
    this.this$0.detailAlbum = "";
    this.this$0.detailYear = "";
    this.this$0.detailComment = "";
    this.this$0.detailUrl = this.val$item.url;
    Podcast_1582146708_ad5d7a902f.prepareTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
