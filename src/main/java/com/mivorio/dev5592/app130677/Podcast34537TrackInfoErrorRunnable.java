/*
 * Runnable for a failed Podcast34537 track-info lookup. It closes dialog 3 and then shows a long
 * toast, leaving trackInfoTask and trackInfoItem unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Reports that track info could not be retrieved.
 */
final class Podcast34537TrackInfoErrorRunnable implements Runnable {
final Podcast34537 owner;

Podcast34537TrackInfoErrorRunnable(Podcast34537 owner) {
    this.owner = owner;
}

@Override
public final void run() {
    owner.removeDialog(3);
    // The enclosing instance is the toast's Context, and the message is a string resource.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
