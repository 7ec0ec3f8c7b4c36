package com.mivorio.dev5592.app130677;

final class Radio17672$17 implements Runnable
{
    final Radio17672 this$0;
    final AudioItem val$item;

    Radio17672$17(Radio17672 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info is available. It shows dialog 2 using only the item's title
        // and description.
        this$0.removeDialog(3);
        this$0.loadTask = null;
        // Unlike the callback path, this call runs before the track fields are set.
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
