/*
 * Runnable on the owner that finishes a track info request without fetched details. It removes
 * dialog 3, clears trackInfoTask and pendingItem, fills the text fields and opens dialog 2 with
 * trackInfoShowing already true.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fallback that leaves the same state as a null TrackInfo: only title and description come from the item.
 */
final class Podcast_1608317087_063f2adfabShowTrackInfoRunnable
  implements Runnable
{
  final Podcast_1608317087_063f2adfab owner;
  final AudioItem item;
  
  Podcast_1608317087_063f2adfabShowTrackInfoRunnable(Podcast_1608317087_063f2adfab owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Blank rather than left alone, so artist, album, year and trackInfoShoutcast never keep an
    // earlier item's values.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog(2), as in the callback path.
    this.owner.trackInfoShowing = true;
    this.owner.showDialog(2);
  }
}
