/*
 * Runs when the owner's track-info lookup fails. It removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast with the owner as Context. No track fields or
 * pending references change.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1625001576_ef88b2f153TrackInfoErrorRunnable
    implements Runnable
{

    Podcast_1625001576_ef88b2f153TrackInfoErrorRunnable(Podcast_1625001576_ef88b2f153 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it is not left showing behind the
        // message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast_1625001576_ef88b2f153 owner;
}
