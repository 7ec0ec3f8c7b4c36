package com.mivorio.dev5592.app130677;

final class Radio1058$17
	implements Runnable
{
	/**
	 * Shows track info without lookup data: title and description come from the item, and every
	 * other field is blank.
	 */
	Radio1058$17(Radio1058 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.fetchTask = null;
		owner.pendingItem = null;
	
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Radio1058 owner;
	final AudioItem item;
}
