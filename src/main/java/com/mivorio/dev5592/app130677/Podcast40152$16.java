package com.mivorio.dev5592.app130677;

final class Podcast40152$16
  implements TrackInfoCallback
{
  final AudioItem item;

  final Podcast40152 podcast;

  Podcast40152$16(Podcast40152 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * A null trackInfo leaves artist, album and genre empty. Title and URL always come from the
   * item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    Podcast40152.resetTrackInfo(podcast);
    podcast.trackTitle = item.title;
    if (trackInfo != null)
    {
      podcast.trackArtist = trackInfo.artist;
      podcast.trackAlbum = trackInfo.album;
      podcast.trackGenre = trackInfo.genre;
    } else
    {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackGenre = "";
    }
    podcast.trackComment = "";
    podcast.trackUrl = item.url;
    Podcast40152.updateTrackView(podcast);
    // Marked ready after the view update, before the details and dialog 2 are shown.
    podcast.trackInfoReady = true;
    Podcast40152.showTrackDetails(podcast);
    podcast.showDialog(2);
  }
}
