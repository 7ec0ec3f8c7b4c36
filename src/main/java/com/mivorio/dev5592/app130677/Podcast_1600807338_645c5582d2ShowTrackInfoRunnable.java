/*
 * Runnable that presents one item on the owner without fetched details, closing dialog 3 first and
 * opening dialog 2 last. It also clears the owner's pendingTask and pendingItem so that neither
 * refers to the finished request.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2ShowTrackInfoRunnable implements Runnable {
    final Podcast_1600807338_645c5582d2 owner;
    final AudioItem item;

    Podcast_1600807338_645c5582d2ShowTrackInfoRunnable(final Podcast_1600807338_645c5582d2 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no track info. Only title and description are filled, and the other fields
        // are set to empty strings.
        this.owner.removeDialog(3);
        owner.pendingTask = null;
        // Here pendingItem is cleared before the fields are filled, which is earlier than in the
        // TrackInfoCallback path.
        owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while the dialog is created.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
