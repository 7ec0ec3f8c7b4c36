package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Gives up on track info, closing dialog 3 and showing a Toast; 1 is Toast.LENGTH_LONG.
 */
final class Podcast_1582146708_ad5d7a902f$18 implements Runnable
{
  final Podcast_1582146708_ad5d7a902f this$0;

  Podcast_1582146708_ad5d7a902f$18(Podcast_1582146708_ad5d7a902f paramPodcast_1582146708_ad5d7a902f)
  {
    this.this$0 = paramPodcast_1582146708_ad5d7a902f;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
