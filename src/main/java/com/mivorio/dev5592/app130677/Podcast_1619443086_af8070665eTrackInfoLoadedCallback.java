/*
 * Receives the values passed to onTrackInfo for one captured item and copies them into the owner's
 * track-info fields. Title and description come from the item, and shoutcast text and scroll
 * position are cleared.
 */
package com.mivorio.dev5592.app130677;

/**
 * Replaces dialog 3 with the track-info dialog 2 for this item.
 */
final class Podcast_1619443086_af8070665eTrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final Podcast_1619443086_af8070665e outer;
  final AudioItem trackItem;
  
  Podcast_1619443086_af8070665eTrackInfoLoadedCallback(Podcast_1619443086_af8070665e outer, AudioItem trackItem)
  {
    this.outer = outer;
    this.trackItem = trackItem;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    outer.removeDialog(3);
    // Both pending references are nulled before showDialog(2), so the owner holds neither this
    // request's task nor its item once the dialog is requested.
    outer.pendingTask = null;
    outer.trackInfoTitle = trackItem.title;
    outer.trackInfoArtist = artist;
    outer.trackInfoAlbum = album;
    outer.trackInfoYear = year;
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = trackItem.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingAudioItem = null;
    outer.showDialog(2);
  }
}
