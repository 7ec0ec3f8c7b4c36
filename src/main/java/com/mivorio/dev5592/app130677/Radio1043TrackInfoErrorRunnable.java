/*
 * Failure path for a Radio1043 track-info lookup; trackInfoTask, pendingTrack and the track-info
 * fields are all left as they were, so only the toast reports the failure.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a long toast. It does not open any dialog.
 */
final class Radio1043TrackInfoErrorRunnable implements Runnable {
    final Radio1043 radio;

    Radio1043TrackInfoErrorRunnable(Radio1043 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Show that the track info could not be retrieved.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
