package com.mivorio.dev5592.app130677;

final class Radio1058$16
	implements TrackInfoCallback
{
	/**
	 * Shows the track info dialog for the item once a lookup returns.
	 */
	Radio1058$16(Radio1058 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Radio1058.access$5200(owner);
		
		owner.trackInfoTitle = item.title;
        if(info != null)
        {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
        }
        else
        {
			// A null result blanks these fields, so values from an earlier track are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio1058.access$5000(owner);
		owner.showingTrackInfo = true;
		
		Radio1058.access$5400(owner);
		owner.showDialog(2);
	}
	
	final Radio1058 owner;
	final AudioItem item;
}
