package com.mivorio.dev5592.app130677;

/**
 * Fills the detail fields from the track info, then swaps dialog 3 for dialog 2.
 */
final class Podcast_1582146708_ad5d7a902f$16 implements TrackInfoCallback
{
  final Podcast_1582146708_ad5d7a902f this$0;
  final AudioItem val$item;

  Podcast_1582146708_ad5d7a902f$16(Podcast_1582146708_ad5d7a902f paramPodcast_1582146708_ad5d7a902f, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1582146708_ad5d7a902f;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Podcast_1582146708_ad5d7a902f.hideTrackInfoProgress(this.this$0);
    this.this$0.detailTitle = this.val$item.title;
    // Null track info leaves artist, album and year blank rather than keeping values from an
    // earlier track.
    if (paramTrackInfo != null)
    {
      this.this$0.detailArtist = paramTrackInfo.artist;
      this.this$0.detailAlbum = paramTrackInfo.album;
      this.this$0.detailYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.detailArtist = "";
      this.this$0.detailAlbum = "";
      this.this$0.detailYear = "";
    }
    this.this$0.detailComment = "";
    this.this$0.detailUrl = this.val$item.url;
    Podcast_1582146708_ad5d7a902f.prepareTrackInfo(this.this$0);
    // Set before refreshing so that the view sees the track info as showing.
    this.this$0.showingTrackInfo = true;
    Podcast_1582146708_ad5d7a902f.refreshTrackInfoView(this.this$0);
    this.this$0.showDialog(2);
  }
}
