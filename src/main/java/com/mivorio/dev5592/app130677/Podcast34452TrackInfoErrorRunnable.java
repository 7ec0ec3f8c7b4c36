/*
 * Runnable that closes dialog 3 on the outer podcast and shows a long toast saying track info is
 * unavailable, leaving the shared info fields untouched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Podcast34452TrackInfoErrorRunnable implements Runnable {
    final Podcast34452 outer;

    Podcast34452TrackInfoErrorRunnable(Podcast34452 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
