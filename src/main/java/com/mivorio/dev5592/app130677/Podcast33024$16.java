package com.mivorio.dev5592.app130677;

final class Podcast33024$16 implements TrackInfoCallback
{
	final Podcast33024 owner;
	final AudioItem item;
	
	Podcast33024$16(Podcast33024 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfoTemp)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null result leaves the artist, album and
		// year empty.
		owner.removeDialog(3);
		Podcast33024.clearTrackInfoState(owner);
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfoTemp != null)
		{
			owner.trackInfoArtist = trackInfoTemp.artist;
			owner.trackInfoAlbum = trackInfoTemp.album;
			owner.trackInfoYear = trackInfoTemp.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Podcast33024.refreshTrackInfoView(owner);
		
		owner.showingTrackInfo = true;
		Podcast33024.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
