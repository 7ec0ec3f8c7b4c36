/*
 * TrackInfoTask listener for one AudioItem of Podcast600: it drops pendingTrackInfoTask and
 * pendingTrackInfoItem, overwrites every track info field and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast600TrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final Podcast600 outer;
  final AudioItem item;

  Podcast600TrackInfoLoadedCallback(Podcast600 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    // The progress dialog 3 is removed before dialog 2 is shown. Fields the tag lacks are empty
    // strings, never null.
    this.outer.removeDialog(3);
    this.outer.pendingTrackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // Parameters arrive as title, album, artist, year; assign by name, since album precedes artist
    // in the signature.
    this.outer.trackInfoArtist = artist;
    this.outer.trackInfoAlbum = album;
    this.outer.trackInfoYear = year;
    // Always blank on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingTrackInfoItem = null;
    this.outer.showDialog(2);
  }
}
