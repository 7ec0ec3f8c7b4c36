/*
 * Runs when a Radio17672 lookup fails; loadTask and pendingItem are not cleared here, and the user
 * sees only the long toast.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio17672TrackInfoErrorRunnable implements Runnable
{
    final Radio17672 owner;

    Radio17672TrackInfoErrorRunnable(Radio17672 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Failure path: closes dialog 3 and shows a toast. The track fields stay unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
