package com.mivorio.dev5592.app130677;

/** Inner class */
final class Radio1034$16 implements TrackInfoCallback {
  
  final /* synthetic */ Radio1034 radio;
  final /* synthetic */ AudioItem val$item;
  
  Radio1034$16(Radio1034 radio, AudioItem  audioitem) {
    this.radio = radio;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
      // Dialog 3 is removed before dialog 2 is shown.
      radio.removeDialog(3);
      Radio1034.access$5200(radio);
      radio.trackInfoTitle = val$item.title;
      // Null track info sets artist, album and year to empty strings, so these fields are never
      // null.
      if(trackinfo != null)
      {
          radio.trackInfoArtist = trackinfo.artist;
          radio.trackInfoAlbum = trackinfo.album;
          radio.trackInfoYear = trackinfo.year;
      } else
      {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
      }
      // Always cleared here, since this callback supplies no value for it.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = val$item.description;
      Radio1034.access$5000(radio);
      // All fields are set before showDialog(2), so the dialog is built from this item.
      radio.showingTrackInfo = true;
      Radio1034.access$5400(radio);
      radio.showDialog(2);
  }
}
