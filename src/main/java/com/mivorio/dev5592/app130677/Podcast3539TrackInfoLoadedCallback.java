/*
 * Listener for a finished TrackInfoTask, bound to one AudioItem and Podcast3539. The title and
 * description shown are always the item's own, while artist, album and year are copied from the
 * arguments as given. currentTask is cleared first and pendingItem last, after every field is
 * filled and just before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the owner's track-info fields from a lookup result and then shows dialog 2. A file
 * without a tag blanks artist, album and year instead of failing, and the shoutcast field is
 * always cleared.
 */
final class Podcast3539TrackInfoLoadedCallback implements TrackInfoTask.Listener {

  Podcast3539TrackInfoLoadedCallback(Podcast3539 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Podcast3539 owner;
  final AudioItem item;

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    // dialog 3: connecting, dialog 2: track info
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = artist;
    owner.trackInfoAlbum = album;
    owner.trackInfoYear = year;
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
