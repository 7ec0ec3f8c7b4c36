/*
 * For Podcast600, replaces dialog 3 with dialog 2 for one item without tag data, first clearing
 * pendingTrackInfoTask and pendingTrackInfoItem so neither still points at this lookup.
 */
package com.mivorio.dev5592.app130677;

final class Podcast600ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast600 outer;
  final AudioItem item;

  Podcast600ShowTrackInfoRunnable(Podcast600 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // With no track info, only the title and description come from the item. All other fields are
    // cleared before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.pendingTrackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Reset so a scroll offset from an earlier item is not reused.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
