/*
 * Runnable on the activity that completes a track info request without fetched details. It removes
 * dialog 3, clears trackInfoTask and pendingAudioItem, writes the text fields and scroll offset,
 * and opens dialog 2 with showingTrackInfo already true.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are all blank.
 */
final class Podcast_1617131424_1eb07b235cShowTrackInfoRunnable
  implements Runnable
{
  final Podcast_1617131424_1eb07b235c activity;
  final AudioItem item;

  Podcast_1617131424_1eb07b235cShowTrackInfoRunnable(Podcast_1617131424_1eb07b235c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // Runs here before the fields are set, unlike the callback that gets track info.
    this.activity.pendingAudioItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Reset to 0 for each item, as in the callback path.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
