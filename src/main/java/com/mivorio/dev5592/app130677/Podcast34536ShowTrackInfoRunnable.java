/*
 * Runnable that opens Podcast34536's track-info dialog from the AudioItem alone. It closes dialog
 * 3, clears currentTask and trackInfoItem, writes title and description, and blanks the tag fields
 * before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Fallback that fills only title and description. Unlike the track-info callback path, the
 * pending item is cleared before the track-info fields are set.
 */
final class Podcast34536ShowTrackInfoRunnable implements Runnable {
    final Podcast34536 owner;
    final AudioItem audioItem;

    Podcast34536ShowTrackInfoRunnable(Podcast34536 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3: progress, dialog 2: track info
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Reset to 0 so the dialog starts at the top, not at the offset left by the last track.
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
