package com.mivorio.dev5592.app130677;

/**
 * Replaces dialog 3 with dialog 2, filled from the track info result.
 */
final class Podcast12450$16
  implements TrackInfoCallback
{
  final Podcast12450 podcast;
  final AudioItem item;

  Podcast12450$16(Podcast12450 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    this.podcast.trackTitle = this.item.title;
    // Without a result, artist, album and genre are empty strings. Title and URL always come from
    // the item.
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackGenre = trackInfo.genre;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackGenre = "";
    }
    this.podcast.trackComment = "";
    this.podcast.trackUrl = this.item.url;
    this.podcast.fillTrackInfoFields();
    this.podcast.trackInfoDialogShown = true;
    this.podcast.refreshTrackInfoDisplay();
    this.podcast.showDialog(2);
  }
}
