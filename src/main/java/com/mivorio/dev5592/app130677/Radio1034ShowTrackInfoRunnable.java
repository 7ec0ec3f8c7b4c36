/*
 * Shows track info for one item on the Radio1034 screen without looked-up data. Dialog 3 is
 * removed and trackInfoTask and pendingItem are nulled. Title and description come from the item
 * and the remaining text fields are emptied. Scroll resets to 0 and dialog 2 is requested.
 */
package com.mivorio.dev5592.app130677;

/** Inner class */
final class Radio1034ShowTrackInfoRunnable implements Runnable {
  
  final Radio1034 radio;
  final AudioItem item;
  
  Radio1034ShowTrackInfoRunnable(Radio1034 radio, AudioItem  item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
      // Same steps as the track-info callback with no info. Only the title and description come
      // from the item, and every other field is cleared.
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.pendingItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      // Set before showDialog(2), after all track fields are filled.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
  }
}
