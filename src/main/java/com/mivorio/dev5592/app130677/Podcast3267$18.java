package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast3267$18
    implements Runnable
{

    final Podcast3267 podcast;

    Podcast3267$18(Podcast3267 podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
