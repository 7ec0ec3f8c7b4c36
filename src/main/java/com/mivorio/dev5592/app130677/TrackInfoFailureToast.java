/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    final Podcast16253 owner;

    TrackInfoFailureToast(Podcast16253 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
