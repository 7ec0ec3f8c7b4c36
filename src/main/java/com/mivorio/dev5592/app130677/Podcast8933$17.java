package com.mivorio.dev5592.app130677;

final class Podcast8933$17
  implements Runnable
{
  final Podcast8933 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = this.val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Podcast8933$17(Podcast8933 paramPodcast8933, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast8933;
    this.val$audioItem = paramAudioItem;
  }
}
