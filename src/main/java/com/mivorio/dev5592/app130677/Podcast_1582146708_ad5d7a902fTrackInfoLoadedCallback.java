/*
 * Listener that receives fetched details for one item. It closes dialog 3, clears gettingTrackInfo
 * and gettingTrackItem, writes the shown fields on the owner and opens dialog 2. Title and
 * description come from the item, and artist, album and year come from the arguments.
 * trackInfoShoutcast and the scroll offset are reset.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the detail fields from the track info, then swaps dialog 3 for dialog 2.
 */
final class Podcast_1582146708_ad5d7a902fTrackInfoLoadedCallback implements TrackInfoTask.Listener
{
  final Podcast_1582146708_ad5d7a902f owner;
  final AudioItem item;

  Podcast_1582146708_ad5d7a902fTrackInfoLoadedCallback(Podcast_1582146708_ad5d7a902f owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.owner.removeDialog(3);
    this.owner.gettingTrackInfo = null;
    this.owner.trackInfoTitle = this.item.title;
    // A file without a tag leaves artist, album and year blank rather than keeping values from
    // an earlier track.
    this.owner.trackInfoArtist = artist;
    this.owner.trackInfoAlbum = album;
    this.owner.trackInfoYear = year;
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before refreshing so that the view sees the track info as showing.
    this.owner.showingTrackInfo = true;
    this.owner.gettingTrackItem = null;
    // showDialog(2) comes last, after every field is written, so the dialog is built from this
    // item's values.
    this.owner.showDialog(2);
  }
}
