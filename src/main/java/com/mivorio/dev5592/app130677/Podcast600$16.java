package com.mivorio.dev5592.app130677;

final class Podcast600$16
  implements TrackInfoCallback
{
  final Podcast600 outer;
  final AudioItem item;

  Podcast600$16(Podcast600 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog 3 is removed before dialog 2 is shown. When info is null, the fields are
    // set to empty strings, so they are never null.
    this.outer.removeDialog(3);
    Podcast600.dismissTrackInfoProgress(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Podcast600.prepareTrackInfo(this.outer);
    this.outer.showingTrackInfo = true;
    Podcast600.startActionProgress(this.outer);
    this.outer.showDialog(2);
  }
}
