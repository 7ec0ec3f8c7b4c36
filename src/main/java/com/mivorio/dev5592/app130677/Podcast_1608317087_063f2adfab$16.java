package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields when info for the item arrives.
 */
final class Podcast_1608317087_063f2adfab$16
  implements TrackInfoCallback
{
  final Podcast_1608317087_063f2adfab this$0;
  final AudioItem val$item;
  
  Podcast_1608317087_063f2adfab$16(Podcast_1608317087_063f2adfab paramPodcast_1608317087_063f2adfab, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1608317087_063f2adfab;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Podcast_1608317087_063f2adfab.access$4700(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // With null info, artist, album and genre become empty strings instead of null.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.val$item.url;
    Podcast_1608317087_063f2adfab.access$4500(this.this$0);
    // Set before showDialog(2) so the dialog finds every field filled in.
    this.this$0.trackInfoReady = true;
    Podcast_1608317087_063f2adfab.access$4900(this.this$0);
    this.this$0.showDialog(2);
  }
}
