/*
 * Runnable that removes the activity's dialog 3 and then uses the activity as the Context for a
 * long Toast with unable_to_get_track_info. No track info field changes.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message.
 */
final class Podcast_1617131424_1eb07b235cTrackInfoErrorRunnable
  implements Runnable
{
  final Podcast_1617131424_1eb07b235c activity;

  Podcast_1617131424_1eb07b235cTrackInfoErrorRunnable(Podcast_1617131424_1eb07b235c activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
