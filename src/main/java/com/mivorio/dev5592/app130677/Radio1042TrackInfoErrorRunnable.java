/*
 * Failure path of a track-info lookup on Radio1042. The activity doubles as the toast's Context,
 * and its track fields and pending references are left untouched.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Radio1042TrackInfoErrorRunnable implements Runnable
{
    final Radio1042 activity;

    Radio1042TrackInfoErrorRunnable(Radio1042 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
