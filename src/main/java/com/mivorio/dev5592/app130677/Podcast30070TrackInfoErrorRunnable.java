/*
 * Failure runnable for Podcast30070 track info requests. It keeps only the owner reference and,
 * unlike the show runnable, does not clear backgroundTask or pendingItem.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast30070TrackInfoErrorRunnable implements Runnable {
    final Podcast30070 owner;

    Podcast30070TrackInfoErrorRunnable(Podcast30070 podcast) {
       owner = podcast;
    }

    /**
     * Removes dialog 3 and shows a long toast; no track fields change.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
