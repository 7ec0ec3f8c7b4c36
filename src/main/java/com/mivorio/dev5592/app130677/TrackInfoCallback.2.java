package com.mivorio.dev5592.app130677;

final class TrackInfoCallback implements TrackInfoListener {
  final Podcast8072 podcast;
  final AudioItem item;

  TrackInfoCallback(Podcast8072 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    podcast.removeDialog(3);
    podcast.cancelLoading();
    podcast.trackInfoTitle = item.title;
    // With no lookup result, artist, album and year are blanked rather than left from the previous
    // track.
    if (result != null) {
      podcast.trackInfoArtist = result.artist;
      podcast.trackInfoAlbum = result.album;
      podcast.trackInfoYear = result.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoItem();
    // The loaded flag is set after the item is updated and before dialog 2 is shown.
    podcast.trackInfoLoaded = true;
    podcast.updateCurrentTrackInfoId();
    podcast.showDialog(2);
  }
}
