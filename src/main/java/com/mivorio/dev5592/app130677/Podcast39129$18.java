package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Podcast39129$18
    implements Runnable
{

    final Podcast39129 this$0;

    Podcast39129$18(Podcast39129 podcast39129)
    {
        this$0 = podcast39129;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
