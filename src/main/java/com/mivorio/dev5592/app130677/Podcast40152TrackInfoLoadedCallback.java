/*
 * TrackInfoTask listener for one AudioItem on Podcast40152: when the tag data comes back it closes
 * dialog 3, clears backgroundTask and trackInfoItem, rewrites all info fields and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40152TrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final AudioItem item;

  final Podcast40152 podcast;

  Podcast40152TrackInfoLoadedCallback(Podcast40152 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * A file without a tag leaves artist, album and year empty. Title and description always come
   * from the item.
   */
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    podcast.removeDialog(3);
    podcast.backgroundTask = null;
    podcast.infoTitle = item.title;
    // Parameters arrive as title, album, artist, year; assign by name, since album precedes artist
    // in the signature.
    podcast.infoArtist = artist;
    podcast.infoAlbum = album;
    podcast.infoYear = year;
    podcast.infoShoutcast = "";
    podcast.infoDescription = item.description;
    podcast.infoScrollY = 0;
    // Marked ready after the view update, before the details and dialog 2 are shown.
    podcast.showingTrackInfo = true;
    podcast.trackInfoItem = null;
    podcast.showDialog(2);
  }
}
