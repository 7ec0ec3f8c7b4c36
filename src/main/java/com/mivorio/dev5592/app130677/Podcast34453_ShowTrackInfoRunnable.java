/*
 * Shows the track-info dialog for an item using only its own title and description. It drops the
 * DIALOG_GETTING_TRACK_INFO dialog and the loader, blanks the artist, album, year and shoutcast
 * fields, and resets the scroll to the top before opening the info dialog.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34453_ShowTrackInfoRunnable implements Runnable {
  @Override
  public final void run() {
    this.activity.removeDialog(Podcast34453.DIALOG_GETTING_TRACK_INFO);
    this.activity.trackInfoLoader = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Podcast34453.DIALOG_TRACK_INFO);
  }
  
  final AudioItem item;
  
  final Podcast34453 activity;
  
  Podcast34453_ShowTrackInfoRunnable(Podcast34453 outer, AudioItem item) {
    this.activity = outer;
    this.item = item;
  }
}
