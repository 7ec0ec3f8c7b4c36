/*
 * Success branch of a track-info lookup for Podcast8072. It removes dialog 3, writes the item's
 * title and description plus the given artist, album and year into the info fields, and ends with
 * showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast8072TrackInfoCallback implements TrackInfoTask.Listener {
  final Podcast8072 podcast;
  final AudioItem item;

  Podcast8072TrackInfoCallback(Podcast8072 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    podcast.removeDialog(3);
    // Clearing backgroundTask here and pendingItem further down marks the lookup as finished.
    podcast.backgroundTask = null;
    // The title argument is never read; the heading always comes from the item.
    podcast.infoTitle = item.title;
    // Artist, album and year come from the file's tag, blank where it has none, rather than
    // left from the previous track.
    podcast.infoArtist = artist;
    podcast.infoAlbum = album;
    podcast.infoYear = year;
    // Shoutcast is blanked on every call.
    podcast.infoShoutcast = "";
    podcast.infoDescription = item.description;
    podcast.infoScrollY = 0;
    // The showing flag is set after the scroll offset is reset and before dialog 2 is shown.
    podcast.showingTrackInfo = true;
    podcast.pendingItem = null;
    podcast.showDialog(2);
  }
}
