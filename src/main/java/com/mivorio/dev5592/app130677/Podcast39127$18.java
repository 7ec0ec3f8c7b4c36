package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast39127$18
    implements Runnable
{

    final Podcast39127 podcast;

    Podcast39127$18(Podcast39127 podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
