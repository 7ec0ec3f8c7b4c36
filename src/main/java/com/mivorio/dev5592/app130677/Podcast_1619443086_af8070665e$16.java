package com.mivorio.dev5592.app130677;

/**
 * Replaces dialog 3 with the track-info dialog 2 for this item.
 */
final class Podcast_1619443086_af8070665e$16
  implements TrackInfoCallback
{
  final Podcast_1619443086_af8070665e outer;
  final AudioItem trackItem;
  
  Podcast_1619443086_af8070665e$16(Podcast_1619443086_af8070665e podcast, AudioItem item)
  {
    outer = podcast;
    trackItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.hideRefreshSpinner();
    outer.trackInfoTitle = trackItem.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = trackItem.description;
    outer.refreshTrackInfoView();
    outer.showingTrackInfo = true;
    outer.stopTrackInfoPlayback();
    outer.showDialog(2);
  }
}
