package com.mivorio.dev5592.app130677;

/**
 * Fills the detail fields from the track info, then swaps dialog 3 for dialog 2.
 */
final class Podcast_1582146708_ad5d7a902f$16 implements TrackInfoTask.Listener
{
  final Podcast_1582146708_ad5d7a902f this$0;
  final AudioItem val$item;

  Podcast_1582146708_ad5d7a902f$16(Podcast_1582146708_ad5d7a902f paramPodcast_1582146708_ad5d7a902f, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1582146708_ad5d7a902f;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.this$0.removeDialog(3);
    this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A file without a tag leaves artist, album and year blank rather than keeping values from
    // an earlier track.
    this.this$0.trackInfoArtist = artist;
    this.this$0.trackInfoAlbum = album;
    this.this$0.trackInfoYear = year;
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before refreshing so that the view sees the track info as showing.
    this.this$0.showingTrackInfo = true;
    this.this$0.gettingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
