/*
 * Runnable on the outer activity that ends a track info request without fetched details. It
 * removes dialog 3 and clears pendingTask and pendingAudioItem before writing any field. It then
 * resets the scroll offset to 0 and opens dialog 2 with showingTrackInfo already set.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 with only the item's own title and description. The other fields are blanked so
 * nothing from an earlier track remains.
 */
final class Podcast_1619443086_af8070665eShowTrackInfoRunnable
  implements Runnable
{
  final Podcast_1619443086_af8070665e outer;
  final AudioItem trackItem;
  
  Podcast_1619443086_af8070665eShowTrackInfoRunnable(Podcast_1619443086_af8070665e outer, AudioItem trackItem)
  {
    this.outer = outer;
    this.trackItem = trackItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.pendingTask = null;
    outer.pendingAudioItem = null;
    outer.trackInfoTitle = trackItem.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = trackItem.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
