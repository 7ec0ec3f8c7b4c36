/*
 * Runnable run on the owner when no track info can be shown. It writes none of the owner's track
 * info fields or trackInfoTask, and the Toast uses the owner as its Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast.
 */
final class Podcast_1608317087_063f2adfabTrackInfoErrorRunnable
  implements Runnable
{
  final Podcast_1608317087_063f2adfab owner;
  
  Podcast_1608317087_063f2adfabTrackInfoErrorRunnable(Podcast_1608317087_063f2adfab owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
