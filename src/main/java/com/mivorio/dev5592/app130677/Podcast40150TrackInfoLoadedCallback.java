/*
 * TrackInfoTask listener for one AudioItem on Podcast40150: on a result it clears the running
 * task, rewrites every track info field from the tag values and the item, clears gettingTrackInfo
 * and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40150TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast40150 owner;
	final AudioItem item;
	
	Podcast40150TrackInfoLoadedCallback(Podcast40150 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override public final void onTrackInfo(final String title, final String album, final String artist, final String year) {

        // removeDialog also drops the cached dialog 3 instance, so it is rebuilt if shown again.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Artist, album and year come from the file's tag, blank where it has none, so values
        // from a track shown earlier never carry over.
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), which follows the prepared fields.
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
	}
}
