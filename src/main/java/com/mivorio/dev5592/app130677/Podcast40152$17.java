package com.mivorio.dev5592.app130677;

final class Podcast40152$17
  implements Runnable
{
  final AudioItem item;

  final Podcast40152 podcast;

  Podcast40152$17(Podcast40152 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Podcast40152.resetTrackInfo(podcast);
    Podcast40152.showTrackDetails(podcast);
    podcast.trackTitle = item.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackGenre = "";
    podcast.trackComment = "";
    podcast.trackUrl = item.url;
    Podcast40152.updateTrackView(podcast);
    podcast.trackInfoReady = true;
    podcast.showDialog(2);
  }
}
