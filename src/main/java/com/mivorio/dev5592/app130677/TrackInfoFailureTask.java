/*
 * Runnable that closes dialog 3 of the given Podcast40170 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
final Podcast40170 owner;
    
    TrackInfoFailureTask(Podcast40170 podcast) {
        super();
        owner = podcast;
    }

    @Override
    public final void run() {
                                
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
