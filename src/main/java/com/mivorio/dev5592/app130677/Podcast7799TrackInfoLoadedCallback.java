/*
 * Success branch of a lookup for Podcast7799. It removes dialog 3, clears both pending references
 * and stores the item's title and description with the passed-in artist, album and year.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields from a TrackInfo result and then shows dialog 2.
 */
final class Podcast7799TrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final Podcast7799 podcast;
  final AudioItem item;
  
  Podcast7799TrackInfoLoadedCallback(Podcast7799 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final String title, final String album, final String artist, final String year)
  {
    podcast.removeDialog(3);
    // Clearing pendingTask here and pendingItem further down marks the lookup as done.
    podcast.pendingTask = null;
    // The title argument is never read; the heading comes from the item.
    podcast.trackInfoTitle = item.title;
    // A tag without them gives blank artist, album and year, never values from an earlier track.
    podcast.trackInfoArtist = artist;
    podcast.trackInfoAlbum = album;
    podcast.trackInfoYear = year;
    // Shoutcast is blanked on every call, and the scroll offset restarts at 0 below.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.pendingItem = null;
    // All fields are set before showDialog, so the dialog reads the current item.
    podcast.showDialog(2);
  }
}
