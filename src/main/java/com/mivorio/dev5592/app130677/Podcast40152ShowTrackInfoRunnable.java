/*
 * For Podcast40152, opens dialog 2 for one item without tag data: removes dialog 3, clears
 * backgroundTask and trackInfoItem, keeps only the item's title and description, and blanks
 * artist, album, year and Shoutcast text.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40152ShowTrackInfoRunnable
  implements Runnable
{
  final AudioItem item;

  final Podcast40152 podcast;

  Podcast40152ShowTrackInfoRunnable(Podcast40152 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.backgroundTask = null;
    podcast.trackInfoItem = null;
    podcast.infoTitle = item.title;
    podcast.infoArtist = "";
    podcast.infoAlbum = "";
    podcast.infoYear = "";
    podcast.infoShoutcast = "";
    podcast.infoDescription = item.description;
    podcast.infoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
