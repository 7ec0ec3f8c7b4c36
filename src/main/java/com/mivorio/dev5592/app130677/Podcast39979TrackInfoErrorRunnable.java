/*
 * Failure path for Podcast39979 track info: removes the DIALOG_ID_GETTING_TRACK_INFO dialog and
 * shows a long toast, changing no track info field or flag.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast39979TrackInfoErrorRunnable
implements Runnable {
    final Podcast39979 owner;

    Podcast39979TrackInfoErrorRunnable(Podcast39979 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast39979.DIALOG_ID_GETTING_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
