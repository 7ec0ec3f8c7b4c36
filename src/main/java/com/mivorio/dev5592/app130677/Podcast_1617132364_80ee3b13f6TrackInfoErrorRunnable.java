/*
 * Runnable for a failed track info request on the outer activity. It removes dialog 3 and shows
 * unable_to_get_track_info as a long Toast, with no track info field changed.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1617132364_80ee3b13f6TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast_1617132364_80ee3b13f6 outer;

    Podcast_1617132364_80ee3b13f6TrackInfoErrorRunnable(Podcast_1617132364_80ee3b13f6 outer)
    {
        super();
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
