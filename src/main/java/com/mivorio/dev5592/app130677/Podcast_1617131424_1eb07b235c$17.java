package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are all blank.
 */
final class Podcast_1617131424_1eb07b235c$17
  implements Runnable
{
  final Podcast_1617131424_1eb07b235c activity;
  final AudioItem item;

  Podcast_1617131424_1eb07b235c$17(Podcast_1617131424_1eb07b235c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Podcast_1617131424_1eb07b235c.access$4700(this.activity);
    // Runs here before the fields are set, unlike the callback that gets track info.
    Podcast_1617131424_1eb07b235c.access$4900(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Podcast_1617131424_1eb07b235c.access$4500(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
