/*
 * Applies the result of one item's lookup to the Radio1034 screen. Artist, album and year are
 * stored as passed, and title and description come from the captured item. The task reference is
 * nulled before the field writes and the pending item after them, then dialog 2 is requested.
 */
package com.mivorio.dev5592.app130677;

/** Inner class */
final class Radio1034TrackInfoLoadedCallback implements TrackInfoTask.Listener {
  
  final Radio1034 radio;
  final AudioItem item;
  
  Radio1034TrackInfoLoadedCallback(Radio1034 radio, AudioItem  item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
      // Dialog 3 is removed before dialog 2 is shown.
      radio.removeDialog(3);
      // Nulled first so the screen no longer holds the task whose result is being applied.
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      // A file without a tag gives empty strings, so these fields are never null.
      radio.trackInfoArtist = artist;
      radio.trackInfoAlbum = album;
      radio.trackInfoYear = year;
      // Always cleared here, since this callback supplies no value for it.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // Scroll offset is reset for each new item.
      radio.trackInfoScrollY = 0;
      // All fields are set before showDialog(2), so the dialog is built from this item.
      radio.showingTrackInfo = true;
      radio.pendingItem = null;
      radio.showDialog(2);
  }
}
