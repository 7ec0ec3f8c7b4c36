package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast32843$18 implements Runnable
{
	final Podcast32843 outer;

	Podcast32843$18(Podcast32843 podcast32843)
	{
		outer = podcast32843;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			1).show();
	}
}
