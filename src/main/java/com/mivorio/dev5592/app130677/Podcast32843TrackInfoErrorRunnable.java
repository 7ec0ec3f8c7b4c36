/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast saying the
 * track info is unavailable.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast32843TrackInfoErrorRunnable implements Runnable
{
	final Podcast32843 outer;

	Podcast32843TrackInfoErrorRunnable(Podcast32843 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
