/*
 * Failure path for a track-info request: unlike the success paths, it leaves owner's track-info
 * fields and pending task unchanged and opens no dialog 2.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast12000TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast12000 owner;

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast12000TrackInfoErrorRunnable(Podcast12000 owner)
    {
        this.owner = owner;
    }
}
