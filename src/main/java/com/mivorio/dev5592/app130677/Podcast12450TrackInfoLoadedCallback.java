/*
 * Runs when a TrackInfoTask for Podcast12450 reports back: it clears trackInfoTask and
 * pendingTrackItem, copies the result's artist, album and year into the owner, blanks the
 * Shoutcast text and resets the scroll, then sets showingTrackInfo and calls showDialog(2) last.
 * The listener's parameters put album before artist, and the assignments follow the names; the
 * title argument is unused.
 */
package com.mivorio.dev5592.app130677;

/**
 * Replaces dialog 3 with dialog 2, filled from the track info result.
 */
final class Podcast12450TrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final Podcast12450 podcast;
  final AudioItem item;

  Podcast12450TrackInfoLoadedCallback(Podcast12450 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A file without a tag gives empty artist, album and year. Title and description always come
    // from the item.
    this.podcast.trackInfoArtist = artist;
    this.podcast.trackInfoAlbum = album;
    this.podcast.trackInfoYear = year;
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.pendingTrackItem = null;
    this.podcast.showingTrackInfo = true;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showDialog(2);
  }
}
