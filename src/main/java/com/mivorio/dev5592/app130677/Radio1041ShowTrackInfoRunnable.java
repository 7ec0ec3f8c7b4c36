/*
 * Opens dialog 2 for one item using only its title and description. First it removes dialog 3 and
 * nulls trackInfoTask and pendingTrackInfoItem. Then it writes the track fields, resets scroll and
 * marks info as showing.
 */
package com.mivorio.dev5592.app130677;

final class Radio1041ShowTrackInfoRunnable implements Runnable {
  final Radio1041 owner;
  final AudioItem item;
  
  Radio1041ShowTrackInfoRunnable(Radio1041 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    // Unlike Radio1041TrackInfoLoadedCallback, this prepares the dialog before the fields are filled and the views are
    // updated.
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // Artist, album and year are always blank here, as in the null branch of Radio1041TrackInfoLoadedCallback.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Reset so no scroll offset from an earlier item carries over.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
