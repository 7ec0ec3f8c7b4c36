package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast.
 */
final class Podcast_1608317087_063f2adfab$18
  implements Runnable
{
  final Podcast_1608317087_063f2adfab this$0;
  
  Podcast_1608317087_063f2adfab$18(Podcast_1608317087_063f2adfab paramPodcast_1608317087_063f2adfab)
  {
    this.this$0 = paramPodcast_1608317087_063f2adfab;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
