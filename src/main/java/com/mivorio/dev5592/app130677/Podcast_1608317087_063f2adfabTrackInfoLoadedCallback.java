/*
 * Listener that takes fetched details for one item and switches the owner from dialog 3 to dialog
 * 2. It clears trackInfoTask first and pendingItem last, and copies title and description from the
 * item and artist, album and year from the arguments. It also resets trackInfoShoutcast and the
 * scroll offset.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields when info for the item arrives.
 */
final class Podcast_1608317087_063f2adfabTrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final Podcast_1608317087_063f2adfab owner;
  final AudioItem item;
  
  Podcast_1608317087_063f2adfabTrackInfoLoadedCallback(Podcast_1608317087_063f2adfab owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = artist;
    this.owner.trackInfoAlbum = album;
    this.owner.trackInfoYear = year;
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog finds every field filled in.
    this.owner.trackInfoShowing = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
