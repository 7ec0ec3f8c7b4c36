/*
 * Branch for an item with no tag data. It removes dialog 3, clears pendingTask and
 * pendingTrackItem, fills title and description from the item and blanks the other track fields
 * before showing dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast8933ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast8933 owner;
  final AudioItem item;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  /**
   * The constructor follows run in this class; it only captures the owner and the item that run
   * reads.
   */
  Podcast8933ShowTrackInfoRunnable(Podcast8933 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
}
