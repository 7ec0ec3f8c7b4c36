package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio17672$18 implements Runnable
{
    final Radio17672 this$0;

    Radio17672$18(Radio17672 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        // Failure path: closes dialog 3 and shows a toast. The track fields stay unchanged.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
