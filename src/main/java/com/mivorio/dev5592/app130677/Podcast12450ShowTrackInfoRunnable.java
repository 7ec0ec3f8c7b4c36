/*
 * Runs on Podcast12450's path with no lookup result: it clears trackInfoTask and pendingTrackItem,
 * resets the scroll, fills the track-info fields from item, sets showingTrackInfo and calls
 * showDialog(2) last, so the dialog opens with this item's values rather than a previous track's.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is an empty string.
 */
final class Podcast12450ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast12450 podcast;
  final AudioItem item;

  Podcast12450ShowTrackInfoRunnable(Podcast12450 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.pendingTrackItem = null;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
