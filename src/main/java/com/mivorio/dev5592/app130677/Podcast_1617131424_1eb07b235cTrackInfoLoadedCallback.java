/*
 * Listener that receives fetched details for one item and moves the activity from dialog 3 to
 * dialog 2. trackInfoTask is cleared before any field is written. pendingAudioItem is cleared only
 * after showingTrackInfo is set, so the pending item stays set until just before the dialog opens.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the activity's track info fields from the result and then shows dialog 2.
 */
final class Podcast_1617131424_1eb07b235cTrackInfoLoadedCallback
  implements TrackInfoTask.Listener
{
  final Podcast_1617131424_1eb07b235c activity;
  final AudioItem item;

  Podcast_1617131424_1eb07b235cTrackInfoLoadedCallback(Podcast_1617131424_1eb07b235c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album and year come from the file's tag (blank where it has none), while title and
    // description still come from the item.
    this.activity.trackInfoArtist = artist;
    this.activity.trackInfoAlbum = album;
    this.activity.trackInfoYear = year;
    // Always cleared here, whatever the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Reset to 0 for every item, so no earlier offset carries over.
    this.activity.trackInfoScrollY = 0;
    // Set before showDialog so the dialog sees the track info as showing.
    this.activity.showingTrackInfo = true;
    this.activity.pendingAudioItem = null;
    this.activity.showDialog(2);
  }
}
