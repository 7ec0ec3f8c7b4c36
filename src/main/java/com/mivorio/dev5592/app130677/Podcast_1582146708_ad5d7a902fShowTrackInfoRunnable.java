/*
 * Runnable for an item with no tag data. It removes dialog 3, clears the two gettingTrack
 * references, writes the item's title and description into the trackInfo fields, blanks the rest
 * and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fallback that shows dialog 2 with only the item's title and description; every other field is
 * blank.
 */
final class Podcast_1582146708_ad5d7a902fShowTrackInfoRunnable implements Runnable
{
  final Podcast_1582146708_ad5d7a902f owner;
  final AudioItem item;

  Podcast_1582146708_ad5d7a902fShowTrackInfoRunnable(Podcast_1582146708_ad5d7a902f owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Both gettingTrack references are cleared before any field is written, so neither still
    // points at the finished lookup.
    this.owner.gettingTrackInfo = null;
    this.owner.gettingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset restarts at 0, and showingTrackInfo is set before showDialog(2).
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
