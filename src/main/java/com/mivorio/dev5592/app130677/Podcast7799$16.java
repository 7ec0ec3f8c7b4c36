package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields from a TrackInfo result and then shows dialog 2.
 */
final class Podcast7799$16
  implements TrackInfoCallback
{
  final Podcast7799 podcast;
  final AudioItem item;
  
  Podcast7799$16(Podcast7799 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    Podcast7799.access$4700(podcast);
    podcast.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of keeping values from an earlier track.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast7799.access$4500(podcast);
    podcast.showingTrackInfo = true;
    Podcast7799.access$4900(podcast);
    // All fields are set before showDialog, so the dialog reads the current item.
    podcast.showDialog(2);
  }
}
