package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 with only the item's title and URL. Every other field is an empty string.
 */
final class Podcast12450$17
  implements Runnable
{
  final Podcast12450 podcast;
  final AudioItem item;

  Podcast12450$17(Podcast12450 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    this.podcast.refreshTrackInfoDisplay();
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackGenre = "";
    this.podcast.trackComment = "";
    this.podcast.trackUrl = this.item.url;
    this.podcast.fillTrackInfoFields();
    this.podcast.trackInfoDialogShown = true;
    this.podcast.showDialog(2);
  }
}
