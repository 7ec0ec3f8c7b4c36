/*
 * Swaps dialog 3 for dialog 2 on a Podcast3539 owner, filling the owner's track-info fields from
 * the AudioItem alone. It clears currentTask and pendingItem, blanks artist, album, year and
 * shoutcast so no earlier lookup values remain, and resets the scroll to 0 before the dialog is
 * shown.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows track info without a lookup result: only title and description are filled. Unlike
 * Podcast3539TrackInfoLoadedCallback, pendingItem is cleared before the fields are set.
 */
final class Podcast3539ShowTrackInfoRunnable implements Runnable {

  Podcast3539ShowTrackInfoRunnable(Podcast3539 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Podcast3539 owner;

  final AudioItem item;

  @Override
  public final void run() {
    // dialog 3: connecting, dialog 2: track info
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
