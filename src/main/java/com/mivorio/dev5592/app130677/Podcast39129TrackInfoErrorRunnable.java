/*
 * Runnable for a failed lookup; the owner's metadataTask, pendingTrack and track-info fields are
 * left as they were, and the owner is the toast's Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Podcast39129TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast39129 owner;

    Podcast39129TrackInfoErrorRunnable(Podcast39129 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
