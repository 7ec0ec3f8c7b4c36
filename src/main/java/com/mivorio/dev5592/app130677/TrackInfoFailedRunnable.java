/*
 * Handles a failed track-info lookup on the owner: removes dialog 3, then shows a long toast
 * saying track info could not be fetched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Podcast34602 owner;

    TrackInfoFailedRunnable(Podcast34602 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
