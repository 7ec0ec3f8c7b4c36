package com.mivorio.dev5592.app130677;

/**
 * Fills the activity's track info fields from the result and then shows dialog 2.
 */
final class Podcast_1617131424_1eb07b235c$16
  implements TrackInfoCallback
{
  final Podcast_1617131424_1eb07b235c activity;
  final AudioItem item;

  Podcast_1617131424_1eb07b235c$16(Podcast_1617131424_1eb07b235c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Podcast_1617131424_1eb07b235c.access$4700(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared here, whatever the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Podcast_1617131424_1eb07b235c.access$4500(this.activity);
    // Set before showDialog so the dialog sees the track info as showing.
    this.activity.showingTrackInfo = true;
    Podcast_1617131424_1eb07b235c.access$4900(this.activity);
    this.activity.showDialog(2);
  }
}
