/*
 * Applies one item's lookup values to Radio1041 and opens dialog 2. Artist, album and year are
 * stored as passed, and title and description come from the captured item. Shoutcast text is
 * emptied and scroll is reset.
 */
package com.mivorio.dev5592.app130677;

final class Radio1041TrackInfoLoadedCallback implements TrackInfoTask.Listener {
  final Radio1041 owner;
  final AudioItem item;
  
  Radio1041TrackInfoLoadedCallback(Radio1041 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A file without a tag gives empty strings, so values from an earlier track do not remain.
    owner.trackInfoArtist = artist;
    owner.trackInfoAlbum = album;
    owner.trackInfoYear = year;
    owner.trackInfoShoutcast = "";
    // Title and description always come from the item, never from the tag.
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Cleared after the field writes, whereas the ShowTrackInfoRunnable clears it before them;
    // both do so before showDialog(2).
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
