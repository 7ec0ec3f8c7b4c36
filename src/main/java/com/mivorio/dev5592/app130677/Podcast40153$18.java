package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and tells the user.
 */
final class Podcast40153$18
implements Runnable
{

    final Podcast40153 podcast;

    Podcast40153$18(Podcast40153 theParent)
    {
        super();
        podcast = theParent;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
