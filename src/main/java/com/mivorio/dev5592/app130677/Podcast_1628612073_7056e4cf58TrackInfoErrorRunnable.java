/*
 * Failure path of a track-info lookup: removes dialog 3 from the activity and uses it as Context
 * for a long toast with the unable_to_get_track_info string. Track fields stay unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1628612073_7056e4cf58TrackInfoErrorRunnable implements Runnable {
    final Podcast_1628612073_7056e4cf58 outer;
    
    Podcast_1628612073_7056e4cf58TrackInfoErrorRunnable(Podcast_1628612073_7056e4cf58 activity) {
        outer = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of track info.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
