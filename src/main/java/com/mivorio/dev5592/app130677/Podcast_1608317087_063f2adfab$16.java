package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields when info for the item arrives.
 */
final class Podcast_1608317087_063f2adfab$16
  implements TrackInfoTask.Listener
{
  final Podcast_1608317087_063f2adfab this$0;
  final AudioItem val$item;
  
  Podcast_1608317087_063f2adfab$16(Podcast_1608317087_063f2adfab paramPodcast_1608317087_063f2adfab, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1608317087_063f2adfab;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = artist;
    this.this$0.trackInfoAlbum = album;
    this.this$0.trackInfoYear = year;
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog finds every field filled in.
    this.this$0.trackInfoShowing = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
