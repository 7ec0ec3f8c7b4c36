package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast12000$18
    implements Runnable
{

    final Podcast12000 this$0;

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast (duration 1).
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast12000$18(Podcast12000 podcast12000)
    {
        this$0 = podcast12000;
    }
}
