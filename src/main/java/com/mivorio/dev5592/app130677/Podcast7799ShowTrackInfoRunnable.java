/*
 * Runnable for an item without tag data. It removes dialog 3, clears both pending references and
 * fills the track fields from the item alone, before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 with only item's title and description; artist, album, year and shoutcast stay
 * blank.
 */
final class Podcast7799ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast7799 podcast;
  final AudioItem item;
  
  Podcast7799ShowTrackInfoRunnable(Podcast7799 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // pendingTask and pendingItem are cleared before any field is written.
    podcast.pendingTask = null;
    podcast.pendingItem = null;
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // The scroll offset restarts at 0, and showingTrackInfo is set before the dialog is requested.
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
