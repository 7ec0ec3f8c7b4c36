package com.mivorio.dev5592.app130677;

/**
 * Fills the owner's track-info fields from a lookup result and then shows dialog 2. A null
 * TrackInfo blanks artist, album and year instead of failing, and the shoutcast field is always
 * cleared.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

  TrackInfoLoadedCallback(Podcast3539 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Podcast3539 owner;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // dialog 3: connecting, dialog 2: track info
    owner.removeDialog(3);
    owner.dismissConnectingDialog();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfo();
    owner.showingTrackInfo = true;
    owner.updateTrackInfoDialog();
    owner.showDialog(2);
  }
}
