/*
 * Runs when track info cannot be obtained for Podcast39468: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, leaving every other field unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast39468TrackInfoErrorRunnable implements Runnable {
    final Podcast39468 mainActivity;

    Podcast39468TrackInfoErrorRunnable(Podcast39468 mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        mainActivity.removeDialog(3);
        Toast.makeText(mainActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
