package com.mivorio.dev5592.app130677;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; refreshAdapter passes this
 * object to PlaylistAdapter in all three listener roles, so row taps come back to onItemClick and
 * long presses to onCreateItemContextMenu.
 */
public
class Podcast5364
extends MivorioActivity
implements View.OnClickListener,
PlaylistListener.ItemClickListener,
PlaylistListener.ContextMenuListener,
PlaylistAdapter.AdapterClickListener,
PlaylistAdapter.AdapterContextListener {
  /**
   * Gates the "download and play" and "download" entries (groups 11 and 12) in
   * onCreateItemContextMenu; being static, the one value is shared by every instance of this
   * activity.
   */
  private static boolean downloadOptionsEnabled = true;

  /**
   * Receives the cache service's local broadcasts while registered between onStart and onStop, and
   * keeps the list, the sync task and the user informed about downloads, deletions, cache-file
   * loads and errors.
   */
  public
  class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // A status change carries no uri, so the whole list is redrawn and each row reads its
          // state again from the adapter's cache status source.
          if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
              String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
              if (uri != null && uri.length() > 0 && playlist != null) {
                  playlist.indexOfUri(uri);
              }
          } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
              String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
              if (uri != null && uri.length() > 0 && playlist != null) {
                  int position = playlist.indexOfUri(uri);
                  // indexOfUri returning -1 skips the toast, so only deletions of a uri found in
                  // the current playlist are announced.
                  if (position != -1) {
                      Toast.makeText(Podcast5364.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }
              }
          } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
              String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
              // The cache service can report either the shared file chosen by setCurrentFile or
              // the per-screen file loaded by loadCacheFileIfNotMarked; either one starts a fresh
              // sync so the states just read from disk are checked against the files and the
              // player.
              if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5364_cache.dat"))) {
                  // Only the task stored in cacheTask last is the one onStop cancels; assigning a
                  // new one here replaces that reference.
                  cacheTask = new CacheSyncTask();
                  if (cacheTask != null) {
                      cacheTask.execute();
                  }

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              }
          } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
              // nothing to do for a cancelled download
          } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
              String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
              // Empty or absent error messages produce no toast.
              if (message != null && message.length() > 0) {
                  Toast.makeText(Podcast5364.this, message, Toast.LENGTH_LONG).show();
              }
          }
      }
    }

  /**
   * Receives the audio service's local broadcasts; every action is ignored unless the service is
   * playing this very playlist, so playback started from another screen never moves this seek bar
   * or title.
   */
  public
  class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public
      void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // isPlayingThisPlaylist is also false while audioService or playlist is null, that is
          // before the first bind and after onDestroy.
          if (!isPlayingThisPlaylist()) {
              return;
          }

          if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
              intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
              intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
              if (seekBar != null) {
                  // A broadcast without the extra reads as 0 and puts both the bar and the time
                  // text at the start; nothing happens at all while seekBar is null, as it is
                  // after onStop.
                  int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
              }
          } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              // the now playing text is not shown here
          } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
              // track changes arrive as state changes too
          } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
              String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
              if (message != null) {
                  // showStatusText also stores the text in statusText, which onSaveInstanceState
                  // keeps, so the error reappears after the activity is recreated.
                  showStatusText(message);
              }
          }
      }
  }

  /**
   * Runs off the UI thread to compare every track's cache record with the files on disk and the
   * audio service's current track, rewriting pins and states through the cache service; it returns
   * whether anything was rewritten so onPostExecute redraws the list only then.
   */
  final
  class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
      public
      CacheSyncTask() {
      }

      @Override
      protected
      Boolean doInBackground(Void... params) {
          // The field is copied into a local so that onStop nulling cacheService while the loop
          // runs does not turn later calls into null dereferences; the local keeps the service
          // object reached at the start.
          final AudioCacheService cacheService = Podcast5364.this.cacheService;
          boolean changed = false;
          if (playlist != null && cacheService != null) {
              changed = false;
              // With external storage unavailable every fileExists below is false, so pinned items
              // lose their pin and unpinned downloaded items fall back to NONE.
              boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
              // Only with downloads allowed are QUEUED items sent to the downloader during this
              // pass.
              boolean autoDownload = StorageUtils.isDownloadAllowed();

              if (audioService != null) {
                  // When the service is playing some other playlist, every row is compared against
                  // AudioItem.empty() instead of that playlist's track.
                  boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                  int n = playlist.size();
                  changed = false;
                  // isCancelled is checked before each item so cancel(true) from onStop ends the
                  // pass at the next track instead of finishing the list.
                  for (int i = 0; i < n && !isCancelled(); ++i) {
                      AudioItem item = playlist.getItem(i);
                      if (item == null) {
                          continue;
                      }

                      String uri = item.uri;
                      boolean isCurrent = item.isSameAs(currentItem);

                      // Untracked uris skip the whole reconciliation block and only reach the
                      // now-playing step below.
                      if (cacheService.isTracked(uri)) {
                          CacheItem cacheItem = cacheService.getItem(uri);
                          if (cacheItem.pinned) {
                              // The file counts as present only when storage is available, the
                              // record has a non-empty file name and the path built by getFilePath
                              // exists; any one of these failing gives false and the pin is
                              // dropped.
                              boolean fileExists = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                              if (!fileExists) {
                                  cacheService.setPinned(uri, false);
                                  changed = true;
                              }
                          } else {
                              // An unpinned record already marked DOWNLOADED is settled one way or
                              // the other: pinned when its file is on disk, reset to NONE when it
                              // is not, and both count as a change.
                              if (cacheItem.state == CacheState.DOWNLOADED) {
                                  boolean fileExists = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                  if (fileExists) {
                                      cacheService.setPinned(uri, true);
                                  } else {
                                      cacheService.setState(uri, CacheState.NONE);
                                  }

                                  changed = true;
                              }
                          }

                          // The state is read from the record fetched at the top of this item,
                          // after any pin or state rewrite above.
                          CacheState state = cacheItem.state;

                          if (autoDownload && (state == CacheState.QUEUED)) {
                              // Only remote tracks that are not live streams are downloaded; a
                              // queued live stream stays QUEUED.
                              boolean canDownload = item.isRemote() && !item.type.isLiveStream();
                              if (canDownload) {
                                  cacheService.download(item.uri, false);
                              }
                          } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                              // A track left in PLAYING or STREAMING is set to STOPPED once it is
                              // no longer the service's current item; for example, after the
                              // service moves from track 2 to track 3, track 2's record becomes
                              // STOPPED here and track 3 is set below.
                              if (!playingThisPlaylist || !isCurrent) {
                                  cacheService.setState(uri, CacheState.STOPPED);
                                  changed = true;
                              }
                          }
                      }

                      // The current track gets STREAMING or PLAYING while the service plays,
                      // depending on isStreaming, or PAUSED while paused; this runs for untracked
                      // uris too, so setState is reached for them as well.
                      if (playingThisPlaylist && isCurrent) {
                          CacheState newState;
                          if (audioService.isPlaying()) {
                              newState = audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                          } else if (audioService.isPaused()) {
                              newState = CacheState.PAUSED;
                          } else {
                              // A service that is neither playing nor paused, for example stopped
                              // or preparing, leaves the current track's state as it is and does
                              // not mark the pass as changed.
                              continue;
                          }
                          cacheService.setState(uri, newState);
                          changed = true;
                      }
                  }
              } else {
                  // without the audio service only check that downloaded files still exist
                  int count = playlist.size();
                  changed = false;
                  for (int i = 0; i < count && !isCancelled(); ++i) {
                      AudioItem item = playlist.getItem(i);
                      if (item == null) {
                          continue;
                      }

                      String uri = item.uri;
                      if (cacheService.isTracked(uri)) {
                          CacheItem cacheItem = cacheService.getItem(uri);
                          if (cacheItem.pinned) {
                              boolean fileExists = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                              if (!fileExists) {
                                  cacheService.setPinned(uri, false);
                                  changed = true;
                              }
                          } else {
                              if (cacheItem.state == CacheState.DOWNLOADED) {
                                  boolean fileExists = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                  if (fileExists) {
                                      cacheService.setPinned(uri, true);
                                  } else {
                                      cacheService.setState(uri, CacheState.NONE);
                                  }
                                  changed = true;
                              }
                          }
                      }
                  }
              }
          }

          // Stays false when the playlist or the cache service is null, so nothing is redrawn in
          // that case.
          return changed;
      }

      @Override
      protected
      void onCancelled() {
      }

      @Override
      protected
      void onPostExecute(Boolean changed) {
          // Runs on the UI thread after the background pass; the list is redrawn only when the
          // pass reported a change and the recycler view exists.
          if (!isCancelled() && changed && recyclerView != null) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          }
      }
  }

  /**
   * Receives the playlist manager's answers to load, expand and save requests; a loaded or
   * expanded playlist replaces the field, is handed to the audio service and shown, and the
   * refresh spinner stops after an expand or an expand error.
   */
  public
  class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public
      void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              // keepPlaying is worked out against the old playlist, before the field is replaced
              // below; a service holding no playlist also counts as keep-playing.
              boolean keepPlaying = false;
              if (audioService != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  keepPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
              }

              // Repeat is always reset to OFF, while shuffle is read now from the old playlist
              // (getShuffleMode prefers the field), so the user's shuffle choice survives the
              // replacement.
              Playlist.RepeatMode currentRepeatMode = getRepeatModeDefault();
              Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

              Playlist loadedPlaylist = Podcast5364_PlaylistManager.getCurrentPlaylist();
              if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;

                  playlist.repeatMode = currentRepeatMode;
                  playlist.shuffleMode = currentShuffleMode;

                  // The new playlist is given the service's current track and playback state
                  // before the adapter shows it.
                  syncServicePlaylist(playlist);

                  refreshAdapter();
                  // The freshly loaded playlist is written straight back through the manager's
                  // SAVE action.
                  savePlaylist();

                  // keepPlaying can only be true when audioService was non-null above, so this
                  // call never runs without a bound service.
                  if (keepPlaying) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 2;
                  }

                  // Rebuilding the menu makes onPrepareOptionsMenu recompute whether "go to
                  // current track" is visible for the new playlist.
                  supportInvalidateOptionsMenu();
              }
          } else if ("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              // A load that produced nothing falls back to an expand request, whose result arrives
              // later as PLAYLIST_EXPANDED or as an ERROR broadcast.
              expandPlaylist();
          } else if ("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
              // Handled like a load except that savePlaylist is not called, because expandPlaylist
              // already asked the manager to save after expanding; the spinner stops whether or
              // not a playlist came back.
              boolean keepPlaying = false;
              if (audioService != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  keepPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
              }

              Playlist.RepeatMode currentRepeatMode = getRepeatModeDefault();
              Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

              Playlist loadedPlaylist = Podcast5364_PlaylistManager.getCurrentPlaylist();
              if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;

                  playlist.repeatMode = currentRepeatMode;
                  playlist.shuffleMode = currentShuffleMode;

                  syncServicePlaylist(playlist);

                  refreshAdapter();

                  if (keepPlaying) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 2;
                  }

                  supportInvalidateOptionsMenu();
              }

              stopRefreshProgress();
          } else if ("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
              // nothing to do once the playlist is saved
          } else if ("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.ERROR".equals(action)) {
              String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
              if (status != null) {
                  // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                  // one of its constants; of the known statuses only ERROR_EXPANDING has an effect
                  // here, stopping the spinner.
                  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                  switch (playlistStatus) {
                      case ERROR_EXPANDING:
                          stopRefreshProgress();
                          break;
                      default:
                          break;
                  }
              }
          }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track.
  private
  void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens unless both the service and newPlaylist exist; when the service holds no
      // playlist yet, newPlaylist is handed over directly with no index or state copied.
      if (audioService != null && newPlaylist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
              Playlist.ensureInitialized();
              // The current index is recomputed only when the service's playlist does not match
              // the playlist field; a service playlist that is not the same playlist as
              // newPlaylist makes the method return without handing anything over, leaving that
              // playback alone.
              if (!servicePlaylist.matches(playlist)) {
                  if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                      return;
                  }
                  // The service's own index is kept when the item there equals the service's
                  // current item. Example: service index 3 holding item A while A plays gives 3;
                  // if that index were -1 and item B played, B is looked up in newPlaylist first
                  // as an item, then by uri, say giving 5.
                  int newIndex = servicePlaylist.getCurrentIndex();
                  if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                      AudioItem currentItem = audioService.getCurrentItem();
                      if (currentItem != null) {
                          newIndex = newPlaylist.indexOf(currentItem);
                          if (newIndex == -1) {
                              // items aren't the same. check uris instead
                              newIndex = newPlaylist.indexOfUri(currentItem.uri);
                          }
                      } else {
                          // With no current item the index becomes -1, which isValidIndex rejects
                          // below.
                          newIndex = -1;
                      }
                  }

                  // An index that is not valid, such as -1 when the track was not found, leaves
                  // newPlaylist's own current index unchanged.
                  if (newPlaylist.isValidIndex(newIndex)) {
                      newPlaylist.setCurrentIndex(newIndex);
                  }
              }

              // The context menu and adapter read playlist.playbackState, so copying the service's
              // state makes them reflect what is actually playing.
              newPlaylist.playbackState = audioService.getPlaybackState();
          }
          // playerType is set to 2 everywhere this class hands a playlist to the service, the same
          // value sent as PLAYER_TYPE in the intents it builds.
          audioService.setPlaylist(newPlaylist);
          audioService.playerType = 2;
      }
  }

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0; the download-and-play
     * context action gives it to the cache service as the intent to fire for autoplay.
     */
    static
    PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent itemIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent holder = PendingIntent.getService(context, requestCode, itemIntent, 0);
        return holder;
    }

    private static
    Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // An explicit PLAY intent for AudioService carrying the track index, player type 2, the
        // playlist id when a playlist is given, the manager's action prefix and a title only when
        // it is non-empty.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast5364_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // Attaches a second PendingIntent that asks the playlist manager to load
        // "Podcast5364_playlist.json", so whoever fires the play request also holds a way to
        // reload this playlist; its request code comes from a separate RequestCodes.next() call.
        Intent loadIntent = Podcast5364_PlaylistManager.createLoadIntent(context, "Podcast5364_playlist.json");
        PendingIntent loadHolder = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadHolder);
        return intent;
    }

    @Override
    protected
    String getActivityTitleForAnalytics() { return getString(R.string.Podcast5364_activity_title); }

    @Override
    protected
    String getActivityTypeForAnalytics() { return "Podcast"; }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppUtils only while
     * it is still -1, and it is passed to AppUtils.getAppName for share texts.
     */
    int accentColor = -1;
  /**
   * The ringtone group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
   * permission; -1 in both means none. They survive the trip to the settings screen and are
   * cleared on every grant, denial or cancel.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;

    @Override
    protected
    boolean getHandleCustomWindowColor() { return false; }

    @Override
    public
    String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected
  boolean isDetailActivity() { return false; }

  @Override
  protected
  boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected
    boolean isToolbarEnabled() { return true; }

  private CacheStatusSource adapterSource;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private String statusText;

    private Toast toast = null;

  private int lastPosition = -536870913;
  private int lastDuration = -536870913;

  /**
   * Bound means the connection callback has run; BindRequested means bindService was called.
   * onStart binds only when both are false, and onStop unbinds when either is true, then clears
   * both.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;

  /**
   * These three gate the ringtone, notification and alarm context actions (groups 1 to 3) in
   * onContextItemSelected; shareEnabled gates the share context entry and action (group 4).
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  /**
   * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
   * removed.
   */
  private boolean showShareAction = true;

    /**
     * A device with no TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts
     * as phone-less, which setAudioAs uses to refuse setting a ringtone.
     */
    private
    boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

  /**
   * setAudioAs requires MEDIA_MOUNTED; any other storage state, including read-only, refuses every
   * sound type.
   */
  private static
  boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A Handler built without a Looper binds to the thread that constructs the activity, so
   * runnables posted by showTrackInfo and the asset-error path run there.
   */
  private final Handler uiHandler = new Handler();
  /**
   * -1 means no track to start; onCreate reads it from the launch intent, and whichever of
   * onServiceConnected and refreshAdapter first has both a playlist and a service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Each run flips the current-time view between visible and invisible; timeBlinkOn holds which of
   * the two comes next.
   */
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    @Override
    public
    void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  private boolean timeBlinkOn = false;
  /**
   * Updates the seek bar and the time text from the service, then reposts itself one second later
   * through seekBar only while the service is still playing, so it stops by itself on pause or
   * stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public
    void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          // A position of -1 is still written to the bar, and the text shows "0:00" instead of a
          // formatted time.
          if (progress != -1) {
            seekBar.setProgress(progress);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.formatMillis(progress));
            }
          } else {
            seekBar.setProgress(progress);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }

          if (audioService != null && audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * The view is looked up lazily because onStop and playTrackAt do not keep it; a layout without
   * R.id.time_current simply leaves the text unset.
   */
  private
  void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
          currentTimeView.setText(text);
      }
  }

  // Audio Service
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Same pair of bind flags as the cache service's, checked by onStart and onStop for the audio
   * connection.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * Set by audioConnection and cleared only in onDestroy, so after onServiceDisconnected it still
   * refers to the old service object.
   */
  private AudioService audioService;
  // Cache Service

  private AudioCacheService cacheService;

  private AudioCacheServiceReceiver cacheReceiver;

  // ringtone.

  private SetRingtoneReceiver ringtoneReceiver;

  // playList
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Null until onCreate builds it or the manager delivers it; it is replaced wholesale by
   * PlaylistManagerReceiver and by onServiceConnected adopting the service's copy, and each
   * replacement pushes the new object into the adapter with setPlaylist or refreshAdapter.
   */
  private Playlist playlist;

  /**
   * Registered in onStart so the ringtone service's broadcasts reach this screen; both actions are
   * accepted and ignored.
   */
  public
  class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public
      void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
              // nothing to do once the ringtone is set
          } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
              // errors are not shown here
          }
      }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * as "Podcast5364_playlist.json", then shows the refresh spinner; the result comes back through
   * PlaylistManagerReceiver.
   */
  private
  void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast5364_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Podcast5364/podcast_playlist_90";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast5364_Episode";

      // The manager's current playlist is set before the EXPAND request starts; unlike the static
      // path in onCreate, this expander is built without addTracks, and the resource array ids
      // below are sent instead.
      Podcast5364_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5364_track_files);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5364_track_titles);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5364_track_descriptions);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5364_track_types);

    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast5364_playlist.json");
    // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
    // savePlaylist itself.
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // When the menu has not been created yet, the spinner request is only recorded and
    // onCreateOptionsMenu starts it later.
    startRefreshProgress();
  }

  /**
   * Takes the playlist's shuffle mode first, then the service's, and SEQUENTIAL when neither
   * object exists.
   */
  private
  Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      if (mode == null) {
          if (playlist != null) {
              mode = playlist.shuffleMode;
          } else if (audioService != null) {
              mode = audioService.getShuffleMode();
          } else {
              mode = Playlist.ShuffleMode.SEQUENTIAL;
          }
      }
      return mode;
  }

    /**
     * Every load and expand resets the repeat mode through this value.
     */
    private static
    Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

  /**
   * The manager reads the playlist from its static current slot, so setCurrentPlaylist has to run
   * before the SAVE intent is started.
   */
  private
  void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.action.SAVE", null, this, Podcast5364_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast5364_playlist.json");

      Podcast5364_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
  }

  /**
   * Shows the current playlist, creating the adapter on first use and updating it afterwards,
   * restores the saved scroll position, and then starts a requested track once a service is bound.
   */
  private
  void refreshAdapter() {
          // Without a recycler view the method returns before any adapter work, scroll restore or
          // autoplay.
          if (recyclerView == null) return;
          if (recyclerView.getAdapter() == null) {
              // cacheService may still be null here; cacheConnection passes the service to the
              // adapter once it binds.
              recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast5364));
          } else {
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.setPlaylist(playlist);
                  if (cacheService != null) {
                      adapter.setCacheStatusSource(cacheService);
                  }
              }
          }

      // The scroll position is restored after the data is set so the position refers to the new
      // rows.
      restoreScrollPosition();

      if (playlist != null && audioService != null) {
          if (autoPlayTrack >= 0) {
              boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              // Java precedence reads this as isPreparing() || (isPaused() &&
              // !isPlayingThisPlaylist): a preparing service always triggers the track, a paused
              // one only when it was paused on another playlist.
              if (audioService.isPreparing() || audioService.isPaused() && !isPlayingThisPlaylist) {
                  playTrackAt(autoPlayTrack);
              }
              autoPlayTrack = -1;
          } else {
              // With no pending autostart the method returns early, so autoStartPending is cleared
              // below only after an autoplay attempt.
              if (!autoStartPending) {
                  return;
              }
              boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (audioService.isPreparing() || audioService.isPaused() && !isPlayingThisPlaylist) {
                  playTrackAt(0);
              }
          }
          autoStartPending = false;
      }
  }

  /**
   * getPreferences is private to this activity class; "listIndex" is written by saveState and
   * defaults to row 0 the first time.
   */
  private
  void restoreScrollPosition() {
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
          int pos = sp.getInt("listIndex", 0);
          if (layoutManager != null) {
              layoutManager.scrollToPosition(pos);
          }
      }
  }

  /**
   * Stores the scroll row and, when a playlist exists, its playback state name and current track;
   * called from onPause and before a manual refresh.
   */
  private
  void saveState() {
      if (layoutManager != null) {
          int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
          // NO_POSITION, returned when no row is fully visible, for example on an empty list, is
          // stored as row 0.
          if (pos == RecyclerView.NO_POSITION) pos = 0;
          SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
          if (sp != null) {
              SharedPreferences.Editor ed = sp.edit();
              if (ed != null) {
                  ed.putInt("listIndex", pos);
                  if (playlist != null) {
                      ed.putString("playerState", playlist.playbackState.name());
                      ed.putInt("currentTrack", playlist.getCurrentIndex());
                  }
                  // commit writes synchronously, so the values are on disk before onPause returns.
                  ed.commit();
              }
          }
      }
  }

  /**
   * False while either object is null or the service holds a different playlist.
   */
  private
  boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private int toolbarSwatch;

  /**
   * Autostart of track 0 once a service and playlist both exist; onCreate sets it to false.
   */
  private boolean autoStartPending;
  /**
   * On connect, takes the service out of the binder, settles which playlist object both sides use,
   * starts a cache sync and performs any pending autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public
      void onServiceConnected(ComponentName name, IBinder service) {
          ServiceBinder binder = (ServiceBinder) service;
          // When the binder's reference is empty audioService becomes null and the whole playlist
          // block is skipped, though serviceBound is still set.
          audioService = (AudioService) binder.serviceReference.get();
          serviceBound = true;

          if (playlist != null && audioService != null) {
              Playlist serviceList = audioService.getPlaylist();
              // Three outcomes: a non-empty service copy of the same playlist is adopted by this
              // screen; a null or empty service playlist is replaced with ours; a non-empty
              // different playlist is left playing untouched.
              if (serviceList != null && serviceList.size() != 0) {
                  if (playlist.isSamePlaylist(serviceList)) {
                      // adopt the service's copy of this playlist
                      playlist = serviceList;
                      audioService.playerType = 2;
                      audioService.setActive(true);

                      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.setPlaylist(serviceList);
                      }
                  }
              } else {
                  // the service has no playlist yet, so give it ours
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                  audioService.setActive(true);
              }

              // A fresh sync after each bind lets cache states pick up the service's current
              // track.
              cacheTask = new CacheSyncTask();
              if (cacheTask != null) {
                  cacheTask.execute();
              }

              // The service counts as idle when stopped, or paused while holding another playlist;
              // only then does autoplay take over playback.
              boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                      && !playlist.isSamePlaylist(audioService.getPlaylist()));
              // A requested track is consumed even when the service is busy, so a later bind does
              // not start it again.
              if (autoPlayTrack >= 0) {
                  if (serviceIdle) {
                      playTrackAt(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoStartPending = false;
              } else if (autoStartPending) {
                  // Autostart plays the first track, again only while the service is idle.
                  if (serviceIdle) {
                      playTrackAt(0);
                  }
                  autoStartPending = false;
              }
          }

          // Rebuilds the menu so "go to current track" reflects the newly bound service.
          supportInvalidateOptionsMenu();
      }

      @Override
      public
      void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService keeps the old object until onDestroy.
          serviceBound = false;
      }
  };

  /**
   * Makes trackIndex current, hands the playlist to the service and starts a PLAY request for it,
   * resuming at the cached position and binding first if needed.
   */
  private void playTrackAt(int trackIndex) {
      if (playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }

    // The track is taken from the adapter, so with no adapter nothing plays although the
    // playlist's current index has already moved.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
        track = adapter.getItem(trackIndex);
    }

      if (track != null) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setActive(true);

              Intent intent = new Intent(audioService.getPlayAction(), null, Podcast5364.this, audioService.getClass());
              intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
              if (cacheService != null) {
                  // The cache service's saved position for this uri becomes SEEK_TO when it is 0
                  // or more, so playback resumes where it stopped.
                  int position = cacheService.getProgress(track.uri);
                  if (position >= 0) {
                      intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                  }
              }
              startService(intent);

              // Clearing the cached view makes showStatusText look the title view up again.
              trackTitleView = null;

              // The PLAY intent doubles as the bind intent when the screen is not bound yet.
              if (!serviceBound) {
                  serviceBindRequested = true;
                  bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
              }
          }
      }
  }

  /**
   * On connect, selects the cache files, attaches the service to the adapter and starts a sync; on
   * disconnect, detaches it so rows stop asking a gone service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public
      void onServiceConnected(ComponentName name, IBinder service) {
          ServiceBinder binder = (ServiceBinder) service;
          cacheService = (AudioCacheService) binder.serviceReference.get();
          cacheBound = true;

          // The shared file is made current and the screen's own file loaded unless already
          // marked; the LOADED broadcast for either name starts another sync.
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadCacheFileIfNotMarked("Podcast5364_cache.dat");

          // Marks the audio service active only when it is playing this screen's playlist.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
              audioService.setActive(true);
          }

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
              adapter.setCacheStatusSource(cacheService);
          }

          cacheTask = new CacheSyncTask();
          if (cacheTask != null) {
              cacheTask.execute();
          }
      }

      @Override
      public
      void onServiceDisconnected(ComponentName name) {
          // adapterSource is cleared as well, and the adapter loses its status source until the
          // next bind.
          cacheBound = false;
          adapterSource = null;

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
              adapter.setCacheStatusSource(null);
          }
      }
  };

  /**
   * The task that onStop cancels; each new sync replaces it.
   */
  private CacheSyncTask cacheTask;

  /**
   * Picks up the ringtone flow after the write-settings screen returns.
   */
  @Override
  public
  void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestWriteSettings starts the settings screen with.
      if (requestCode == 50) {
          // request changing write settings returned
          if (canWriteSettings()) {
              // The flow resumes only with both pending values set; the result code is not
              // checked, the permission itself is.
              if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                  ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
              }
          } else {
              // Write permission still refused ends the flow and forgets the target track.
              pendingPermissionGroup = -1;
              pendingPermissionItem = -1;
          }
      }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public
    void onBackPressed() {
        super.onBackPressed();
    }

  /**
   * Handles the transport and mode buttons: play, pause and stop go to the service, previous and
   * next go to the service only when it plays this playlist, and shuffle and repeat change the
   * playlist's modes.
   */
  @Override
  public
  void onClick(View v) {
      if (v != null) {
          int id = v.getId();
          if (id == R.id.play) {
              // The playlist is handed over first so the service plays this list; with no playlist
              // the service is sent track 0.
              if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                  Intent intent = new Intent(audioService.getPlayAction(), null, Podcast5364.this, audioService.getClass());
                  int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                  intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                  intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                  startService(intent);

                  String eventPrefix = getEventPrefix();
                  String activityTitle = getActivityTitleForAnalytics();
                  Analytics.trackEvent("Podcast", "Play", "Podcast5364");
              }
      } else if (id == R.id.pause) {
          // Pause and stop are sent only to a bound service and do nothing otherwise.
          if (audioService != null) {
              startService(
                new Intent(
                  audioService.getPauseAction(),
                  null,
                  Podcast5364.this,
                  audioService.getClass()
                )
              );
          }
      } else if (id == R.id.stop) {
          if (audioService != null) {
              startService(
                new Intent(
                  audioService.getStopAction(),
                  null,
                  Podcast5364.this,
                  audioService.getClass()
                )
              );
          }
      } else if (id == R.id.prev) {
          // While the service plays this list, previous is its job; otherwise only the local
          // current index moves and the list is redrawn to show it.
          boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
          if (isPlayingThisPlaylist) {
              startService(
                new Intent(
                  audioService.getPreviousAction(),
                  null,
                  Podcast5364.this,
                  audioService.getClass()
                )
              );
          } else if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else if (id == R.id.next) {
          boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
          if (isPlayingThisPlaylist) {
              startService(
                new Intent(
                  audioService.getNextAction(),
                  null,
                  Podcast5364.this,
                  audioService.getClass()
                )
              );
          } else if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else if (id == R.id.indicator_shuffle) {
          // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; with no playlist only
          // the message flips, since the service's mode is read but not written.
          Playlist.ShuffleMode current = getShuffleMode();
          String message;
          if (current == Playlist.ShuffleMode.SEQUENTIAL) {
              if (playlist != null) {
                  playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
              }
              message = getString(R.string.audio_shuffle_is_on);
          } else {
              if (playlist != null) {
                  playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
              }
              message = getString(R.string.audio_shuffle_is_off);
          }
          // One Toast is reused so repeated taps replace its text instead of queuing toasts.
          if (toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          toast.setText(message);
          toast.show();
      } else if (id == R.id.indicator_repeat) {
          // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a null playlist or null mode counts as OFF, so
          // the first tap gives ONE_TRACK.
          Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (mode) {
              case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
              case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
              case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
              default:
                break;
          }
      }
    }
  }

    /**
     * Applies the mode to the service and the playlist, stores it, and toasts the message when
     * there is one; the options menu passes null and so gets no toast.
     */
    private
    void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored as the enum name under REPEAT_MODE, for example "ALL_TRACKS", in a preference
        // file separate from this activity's own preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

  /**
   * Performs the context action chosen for a row; the menu item's group id selects the action and
   * its item id is the track index, as set in onCreateItemContextMenu.
   */
  @Override
  public
  boolean onContextItemSelected(MenuItem item) {
      // NO_POSITION (-1) as item id skips all groups and goes to the superclass.
      int trackIndex = item.getItemId();
      if (trackIndex != RecyclerView.NO_POSITION) {
          int group = item.getGroupId();
          switch (group) {
              case 6:
                  if (playlist != null) {
                      AudioItem trackItem = playlist.getItem(trackIndex);
                      if (trackItem != null) {
                          // infoItem is what onPrepareDialog reads when dialog 3 is shown, and
                          // that call starts the info fetch.
                          infoItem = trackItem;
                          showDialog(3);
                      }
                  }
                  break;
              case 4:
                  if (shareEnabled) {
                      Intent shareIntent = null;
                      if (playlist != null) {
                          AudioItem trackItem = playlist.getItem(trackIndex);
                          if (trackItem != null) {
                              String trackDescription = describeItem(trackItem);
                              // A zero-length description falls back to the app name inside the
                              // "listening to" text.
                              if (trackDescription.length() == 0) {
                                  String appTitle = AppUtils.getAppName(Podcast5364.this, accentColor);
                                  trackDescription = getString(R.string.listening_to, appTitle);
                              }

                              shareIntent = new Intent(Intent.ACTION_SEND);
                              shareIntent.setType("text/plain");
                              shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                          } else {
                              Toast.makeText(Podcast5364.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                          }
                      } else {
                          Toast.makeText(Podcast5364.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }

                      if (shareIntent != null) {
                          startActivity(shareIntent);
                      }
                  }
                  break;
              // Groups 1, 2 and 3 follow the same chain: write-settings check, then storage
              // permission, then setAudioAs with the ringtone, notification or alarm type.
              case 1:
                  if (ringtoneEnabled) {
                      if (canWriteSettings()) {
                          ensureStoragePermission(1, trackIndex);
                      } else {
                          requestWriteSettings(1, trackIndex);
                      }
                  }
                  break;
              case 2:
                  if (notificationEnabled) {
                      if (canWriteSettings()) {
                          ensureStoragePermission(2, trackIndex);
                      } else {
                          requestWriteSettings(2, trackIndex);
                      }
                  }
                  break;
              case 3:
                  if (alarmEnabled) {
                      if (canWriteSettings()) {
                          ensureStoragePermission(3, trackIndex);
                      } else {
                          requestWriteSettings(3, trackIndex);
                      }
                  }
                  break;
              case 11:
                  if (playlist != null) {
                      final AudioItem trackItem = playlist.getItem(trackIndex);
                      // Only remote tracks that are not live streams can be downloaded and
                      // auto-played.
                      if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                          // The request code comes from RequestCodes.next() and is passed on to
                          // createPlayPendingIntent.
                          int requestCode = RequestCodes.next();
                          final PendingIntent autoPlayIntent = createPlayPendingIntent(
                            this,
                            playlist,
                            trackIndex,
                            trackItem.title,
                            requestCode
                          );

                          if (autoPlayIntent != null) {
                              // A bound cache service is called directly; otherwise the same
                              // request goes out as a DOWNLOAD intent that starts the service.
                              if (cacheService != null) {
                                  cacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
                              } else {
                                  Intent downloadIntent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                  );
                                  downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
                                  downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                  downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                  startService(downloadIntent);
                              }

                              String eventPrefix = getEventPrefix();
                              String activityTitle = getActivityTitleForAnalytics();
                              Analytics.trackEvent("Podcast", "Play", "Podcast5364");
                          } else {
                              Toast.makeText(Podcast5364.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                          }
                      }
                  }
                  break;
              // Download only, with autoplay off; same remote and not-live rule as group 11.
              case 12:
                  if (playlist != null) {
                      AudioItem trackItem = playlist.getItem(trackIndex);
                      if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                          if (cacheService != null) {
                              cacheService.download(trackItem.uri, false);
                          } else {
                              Intent downloadIntent = new Intent(
                                "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                              );
                              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
                              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                              startService(downloadIntent);
                          }
                      }
                  }
                  break;
              // Cancel works only through a bound cache service; without one this does nothing.
              case 13:
                  if (playlist != null && cacheService != null) {
                      AudioItem trackItem = playlist.getItem(trackIndex);
                      if (trackItem != null) {
                          cacheService.cancelDownload(trackItem.uri);
                      }
                  }
                  break;
              // Deletes the cached file, directly or through a DELETE intent when the cache
              // service is not bound.
              case 19:
                  if (playlist != null) {
                      AudioItem trackItem = playlist.getItem(trackIndex);
                      if (trackItem != null) {
                          if (cacheService != null) {
                              cacheService.deleteCachedFile(trackItem.uri);
                          } else {
                              Intent deleteIntent = new Intent(
                                "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                              );
                              deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
                              startService(deleteIntent);
                          }
                      }
                  }
                  break;
              // Stream (14) and play (15) both go through playTrackAt.
              case 14:
              case 15:
                  playTrackAt(trackIndex);

                  String eventPrefix = getEventPrefix();
                  String activityTitle = getActivityTitleForAnalytics();
                  Analytics.trackEvent("Podcast", "Play", "Podcast5364");

                  break;
              case 16:
                  if (audioService != null && playlist != null) {
                      boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                      // Pause (16) and stop (17) act only on the row that is current in the
                      // playlist the service holds.
                      boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                      if (isCurrent) {
                          audioService.playerType = 2;
                          audioService.setActive(true);
                          Intent service = new Intent(audioService.getPauseAction(), null, Podcast5364.this, audioService.getClass());
                          startService(service);
                      }
                  }
                  break;
              case 17:
                  if (audioService != null && playlist != null) {
                      boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                      boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                      if (isCurrent) {
                          audioService.playerType = 2;
                          audioService.setActive(true);
                          Intent service = new Intent(audioService.getStopAction(), null, Podcast5364.this, audioService.getClass());
                          startService(service);
                      }
                  }
                  break;
              case 18:
                  boolean shouldUpdateModel = false;
                  if (audioService != null && playlist != null) {
                      boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                      boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                      // For the track being played, the service seeks to 0 and its saved progress
                      // is reset; any other track only has its saved progress reset, which
                      // requires a bound cache service.
                      if (isCurrent) {
                          audioService.playerType = 2;
                          audioService.setActive(true);
                          audioService.seekTo(0);

                          if (cacheService != null) {
                              cacheService.setProgress(playlist.getUri(trackIndex), 0);
                          }

                          shouldUpdateModel = true;
                      } else if (cacheService != null) {
                          cacheService.setProgress(playlist.getUri(trackIndex), 0);
                          shouldUpdateModel = true;
                      }

                      if (shouldUpdateModel) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();
                          }
                      }
                  }
                  break;
              default:
                  return super.onContextItemSelected(item);
          }

          // Every listed group reports the item as handled, even when a guard skipped the action.
          return true;
      }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds share text as title, then album, artist and date in parentheses, then the uri, all
   * inside the "listening to" string; for example title "Ep 1", album "Show", no artist and a date
   * give "Ep 1 (Show, <date>) " followed by the uri.
   */
  private
  String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String date = item.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            // Parentheses are added only when at least one of album, artist or date is non-empty;
            // the first present part goes without a leading comma.
            if (hasAlbum || hasArtist || hasDate) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) title += ", " + artist;
                    // DateParser.parse converts the stored text, and DateUtils shows only the date
                    // with abbreviated names.
                    if (hasDate) title += ", " + DateUtils.formatDateTime(Podcast5364.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                } else if (hasArtist) {
                    title += artist;
                    if (hasDate) title += ", " + DateUtils.formatDateTime(Podcast5364.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                } else if (hasDate) {
                    title += DateUtils.formatDateTime(Podcast5364.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }

            // The title is non-empty here, so a single space always separates it from the uri.
            if (title.length() > 0) title += " ";
            description = title + item.uri;
        } else {
            // Without a title the description is the uri alone, and with neither it stays empty
            // before being wrapped.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                description = item.uri;
            }
        }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * Before Android M (API 23) writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return Settings.System.canWrite(this);
      } else {
          return true;
      }
  }

  /**
   * Remembers the target, then asks the user whether to open the system write-settings screen;
   * onActivityResult resumes the flow with request code 50, and every other answer clears the
   * target.
   */
  private
  void requestWriteSettings(int group, int position) {
      pendingPermissionGroup = group;
      pendingPermissionItem = position;

      final String message = getString(R.string.write_settings_permission_request);

      showPermissionDialog(message, new DialogInterface.OnClickListener() {
        @Override
        public
          void onClick(DialogInterface dialog, int which) {
            switch (which){
              case DialogInterface.BUTTON_POSITIVE: {
                // ACTION_MANAGE_WRITE_SETTINGS opened with this package's uri shows the toggle for
                // this app only.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
                break;
              }
              default: {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
              }
            }
          }
      }, new DialogInterface.OnCancelListener() {
        // Dismissing the dialog without a button forgets the target as well.
        @Override
          public
          void onCancel(DialogInterface dialog) {
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
          }
      });
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private
  void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
   * when the playlist can be refreshed.
   */
  @Override
  public
  boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (showShareAction) {
          MenuItem shareItem = menu.findItem(R.id.share);
          if (shareItem != null) {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (shareItem != null) {
                  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  shareItem.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      } else {
          menu.removeItem(R.id.share);
      }

    // Without a refresh action the item is removed and refreshMenuItem is nulled, so start and
    // stop of the spinner only record the flag.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that the item is available.
      if (refreshInProgress) startRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Sets up the list, restores dialog and refresh state after recreation, reads the autoplay track
   * on a fresh launch, then either waits for a running manager job, asks the manager to load the
   * saved playlist, or builds a static playlist at once.
   */
  @Override
  public
  void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The broadcast manager must exist before onStart registers receivers with it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast5364_activity_title);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Guarded by the -1 value so the colour is read once per instance.
      if (accentColor == -1) accentColor = AppUtils.getAccentColor(Podcast5364.this);

    boolean showingInfo = false;
      // Restores the info dialog's content, the last bad stream, the status text and the refresh
      // flags; a saved infoItem means an info request was in progress.
      if (savedInstanceState != null) {
          showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingInfo = showingTrackInfo;

          lastBadHtml = savedInstanceState.getString("LastBad7Html");

          infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
          if (infoItem != null) {
              showingInfo = true;
          }

          infoTitle = savedInstanceState.getString("TrackInfoTitle");
          infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          infoArtist = savedInstanceState.getString("TrackInfoArtist");
          infoYear = savedInstanceState.getString("TrackInfoYear");
          infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          infoDescription = savedInstanceState.getString("TrackInfoDescription");
          infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

          statusText = savedInstanceState.getString("StatusText");
          if (statusText != null) showStatusText(statusText);

          refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

    Intent intent = getIntent();
    // The autoplay track is read only on a fresh launch, so recreation does not replay it.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Autostart is cleared on every creation.
    autoStartPending = false;

      // While the manager is still loading or expanding, no new request is sent; a fresh launch
      // only computes whether the list is expandable, and the spinner is shown for a running
      // expand.
      if (Podcast5364_PlaylistManager.isLoadingOrExpanding(Podcast5364.this)) {
          if (savedInstanceState == null) {
              playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast5364_track_types, R.array.Podcast5364_track_files);
          }

          if (Podcast5364_PlaylistManager.isExpanding(Podcast5364.this)) {
              startRefreshProgress();
          }
      } else {
          playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5364_track_types, R.array.Podcast5364_track_files);
          if (playlistExpandable) {
              needRefreshAction = true;
            // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; while track info is being shown the
            // maximum age passed is 0 instead.
            long cacheDuration = showingTrackInfo || showingInfo ? 0 : (1000L * 60L * 60L * 24L);
            loadPlaylistFromService(cacheDuration);
          } else {
              // A playlist that cannot be expanded is built directly from the resource arrays,
              // with repeat OFF, and shown right away.
              Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
              expander.name = "Podcast5364/podcast_playlist_90";
              expander = expander.addTracks(this, R.array.Podcast5364_track_files, R.array.Podcast5364_track_titles, R.array.Podcast5364_track_descriptions, R.array.Podcast5364_track_types);
              expander.source = Playlist.PlaylistSource.MANUAL;
              expander.shuffleMode = getShuffleMode();
              expander.repeatMode = Playlist.RepeatMode.OFF;
              expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast5364_Episode";
            playlist = expander.build();
            refreshAdapter();
          }
      }

      // Volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // onDelayedAdLoad loads the banner into the same layout again.
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
          lastRotation = display.getRotation();
      }
  }

  /**
   * Contents of the info dialog, filled by showTrackInfo and carried across recreation by
   * onSaveInstanceState and onCreate.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;

  /**
   * Scroll offset of the info dialog's description, restored after layout in onPrepareDialog.
   */
  int infoScrollY;
  /**
   * True while the info dialog is up; cleared by its OK button or by cancelling.
   */
  boolean showingTrackInfo;

  /**
   * Called with an item and a fetch result: clears the running request and posts to the handler's
   * thread, which replaces the progress dialog with the info dialog filled from the item and
   * result.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
      backgroundTask = null;
      infoItem = null;
      if (uiHandler != null) {
          uiHandler.post(new Runnable() {
        @Override
            public
            void run() {
              removeDialog(3);

              String linebreak = System.getProperty("line.separator");

              // A null result or the shared empty result gives the plain title and an empty stream
              // section.
              if (result != null && result != DownloadResult.empty()) {
                  String streamName = result.getSongTitle();
                  // With a song title the dialog title becomes the item title, a blank line and
                  // the song, for example "Show" + two line breaks + "Song".
                  infoTitle = streamName.length() > 0 ? item.title + linebreak + linebreak + streamName : item.title;

                  StringBuilder sbHeader = new StringBuilder();
                  // A status other than 0 reads as online; the header then lists listeners
                  // (current and unique), peak, maximum and bitrate, one per line.
                  sbHeader.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                  sbHeader.append(linebreak);
                  sbHeader.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                  sbHeader.append(linebreak);
                  sbHeader.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                  sbHeader.append(linebreak);
                  sbHeader.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                  sbHeader.append(linebreak);
                  sbHeader.append(getString(R.string.metadata_bitrate, result.bitrate));

                  infoShoutcast = sbHeader.toString();
              } else {
                  infoTitle = item.title;
                  infoShoutcast = "";
              }
              infoArtist = "";
              infoAlbum = "";
              infoYear = "";
              infoDescription = item.description;
              infoScrollY = 0;

              // The flag is set before showDialog so onPrepareDialog fills the view.
              showingTrackInfo = true;
              showDialog(2);
              differsFromLastBad(item.uri);
            }
          });
      }
  }

  /**
   * Set when dialog 2 is created and read by onPrepareDialog and onSaveInstanceState.
   */
  private View infoView;
  /**
   * Runs each time a managed dialog is shown: for the info dialog it copies the stored text into
   * the views, and for the progress dialog it starts the request that fetches the info.
   */
  @Override
  protected
  void onPrepareDialog(int id, Dialog dlg) {
      super.onPrepareDialog(id, dlg);

      if (id == 2) {
          if (showingTrackInfo && infoView != null) {
              TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
              if (titleTextView != null) {
                  // An empty title shows the "no title" string instead.
                  String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title);
                  titleTextView.setText(title);
              }

              View artistHeader = infoView.findViewById(R.id.artist_heading);
              View artistSeparator = infoView.findViewById(R.id.artist_line);
              TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
              // Each section shows its heading, separator and text only when its value is
              // non-empty and hides all three otherwise; the same pattern repeats for album, year,
              // stream header and description.
              if (infoArtist != null && infoArtist.length() > 0) {
                  if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                  if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                  if (artistText != null) {
                      artistText.setText(infoArtist);
                      artistText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                  if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                  if (artistText != null) artistText.setVisibility(View.GONE);
              }

              View albumHeader = infoView.findViewById(R.id.album_heading);
              View albumSeparator = infoView.findViewById(R.id.album_line);
              TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
              if (infoAlbum != null && infoAlbum.length() > 0) {
                  if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                  if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                  if (albumText != null) {
                      albumText.setText(infoAlbum);
                      albumText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                  if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                  if (albumText != null) albumText.setVisibility(View.GONE);
              }

              View yearHeader = infoView.findViewById(R.id.year_heading);
              View yearSeparator = infoView.findViewById(R.id.year_line);
              TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
              if (infoYear != null && infoYear.length() > 0) {
                  if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                  if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                  if (yearText != null) {
                      yearText.setText(infoYear);
                      yearText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                  if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                  if (yearText != null) yearText.setVisibility(View.GONE);
              }

              View shoutcastHeader = infoView.findViewById(R.id.shoutcast_heading);
              View shoutcastSeparator = infoView.findViewById(R.id.shoutcast_line);
              TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
              if (infoShoutcast != null && infoShoutcast.length() > 0) {
                  if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                  if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                  if (shoutcastText != null) {
                      shoutcastText.setText(infoShoutcast);
                      shoutcastText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                  if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                  if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
              }

              View descriptionHeader = infoView.findViewById(R.id.description_heading);
              View descriptionSeparator = infoView.findViewById(R.id.description_line);
              TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
              if (infoDescription != null && infoDescription.length() > 0) {
                  if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                  if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                  if (descriptionText != null) {
                      descriptionText.setText(infoDescription);
                      descriptionText.setVisibility(View.VISIBLE);

                      ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                      if (scrollView != null) {
                          final ScrollView scroller = scrollView;
                          // Posting delays the scroll until the view has laid out its text, so the
                          // saved offset can be reached.
                          scrollView.post(new Runnable() {
                              @Override
                              public
                              void run() {
                                  scroller.scrollTo(0, infoScrollY);
                              }
                          });
                      }
                  }
              } else {
                  if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                  if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                  if (descriptionText != null) descriptionText.setVisibility(View.GONE);
              }
          }
      } else if (id == 3) {
          // The item is read from the field set by the context action or by onCreate after
          // recreation.
          final AudioItem item = infoItem;
          if (item != null) {
              if (item.type.isLiveStream()) {
                  // Live streams are queried with Downloader unless their uri equals lastBadHtml;
                  // that one gets the info dialog at once with an empty result.
                  if (differsFromLastBad(item.uri)) {
                      infoItem = item;
                      Downloader.DownloadListener listener = new Podcast5364DownloadListener(this, item);

                      Downloader downloader = new Downloader(listener);
                      backgroundTask = downloader;
                      downloader.execute(new String[]{item.uri});
                  } else {
                      showTrackInfo(item, DownloadResult.empty());
                  }
              } else {
                  infoItem = item;

                  TrackInfoTask.Listener infoListener = new Podcast5364TrackInfoCallback(this, item);

                  // Bundled assets are read through a file descriptor; everything else goes to
                  // RemoteInfoTask with the uri.
                  if (item.isAsset()) {
                      AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                      backgroundTask = assetTask;
                      try {
                          String asset = item.uri;
                          // A non-empty playlist folder is put before the asset name, for example
                          // folder "a" and uri "b.mp3" give "a/b.mp3".
                          String folder = playlist != null ? playlist.folder : null;
                          if (folder != null && !"".equals(folder)) {
                              asset = folder + "/" + asset;
                          }

                          AssetFileDescriptor fd = getAssets().openFd(asset);

                          assetTask.execute(new AssetFileDescriptor[]{fd});
                      } catch (IOException e) {
                          // If the asset cannot be opened the request is dropped, the progress
                          // dialog removed and an error toast shown.
                          e.printStackTrace();
                          backgroundTask = null;
                          infoItem = null;
                          if (uiHandler != null) {
                              uiHandler.post(new Runnable() {
                                  @Override
                                  public
                                  void run() {
                                      removeDialog(3);
                                      Toast.makeText(Podcast5364.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                  }
                              });
                          }
                      }
                  } else {
                      RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                      backgroundTask = remoteTask;
                      remoteTask.execute(new String[]{item.uri});
                  }
              }
          } else {
              // With no item to query, the progress dialog is removed and an error toast shown.
              if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                      @Override
                      public
                      void run() {
                          removeDialog(3);
                          Toast.makeText(Podcast5364.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                      }
                  });
              }
          }
      }
  }

  /**
   * The track whose info is being fetched; saved as a Parcelable so the request can be restarted
   * after recreation.
   */
  AudioItem infoItem;
  /**
   * The running info request; cancelled by the progress dialog's cancel, by onDestroy, and dropped
   * by showTrackInfo.
   */
  TrackInfoTask backgroundTask;
  /**
   * Kept across recreation under "LastBad7Html" and compared with stream uris by
   * differsFromLastBad.
   */
  volatile String lastBadHtml;

  /**
   * Creates dialog 2, the track info box built on an inflated view, and dialog 3, an indeterminate
   * progress box whose cancel stops the request.
   */
  @Override
  protected
  Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
          case 2:
              // infoView is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's
              // views.
              LayoutInflater inflater =  LayoutInflater.from(Podcast5364.this);
              infoView = inflater.inflate(R.layout.audio_track_info, null);
              dialog = new android.support.v7.app.AlertDialog.Builder(Podcast5364.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public
                  void onClick(DialogInterface dialogInterface, int i) {
                    // OK and cancel both clear the flag, so the dialog is not treated as showing
                    // after recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public
                  void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
              break;
          case 3:
              ProgressDialog progressDialog = new ProgressDialog(this);
              dialog = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public
                void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the request with interruption, forgets the item and removes
                    // the dialog so it is created fresh next time.
                    if (backgroundTask != null) {
                        backgroundTask.cancel(true);
                        backgroundTask = null;
                        infoItem = null;
                        removeDialog(3);
                    }
                }
              });
              break;
          default:
            dialog = super.onCreateDialog(id);
              break;
      }

      return dialog;
  }

  private LocalBroadcastManager broadcastManager;

  /**
   * Created in onCreate; many methods dereference it without a null check, so it must exist before
   * any service or broadcast callback runs.
   */
  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * refreshInProgress records a spinner requested while no refresh item existed; it is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and again when that item is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Whether the playlist comes from the manager; it decides loading in onCreate, reloading in
   * onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;

  /**
   * Rotation read in onCreate from the default display.
   */
  private int lastRotation = -1;

    @Override
    public
    void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
  public
  void onDestroy() {
      // The info request is cancelled with interruption so it does not deliver to a destroyed
      // screen.
      if (backgroundTask != null) {
          backgroundTask.cancel(true);
          backgroundTask = null;
      }

      infoItem = null;

      // audioService is dropped here rather than in onStop, so it stays usable between stop and
      // destroy.
      audioService = null;
      super.onDestroy();
  }

    /**
     * Handles share, go to current track, repeat and shuffle modes, preferences, refresh and stop;
     * shuffle and unhandled cases fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
          case R.id.share: {
              String shareText = "";
              // An active service provides the share text from its now-playing text, skipped when
              // it equals the "no track" string, followed by the current item's uri.
              if (audioService != null && audioService.isActive()) {
                  String title = audioService.getNowPlayingText();
                  if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                      shareText = getString(R.string.listening_to, title);
                  }

                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                      if (shareText.length() > 0) shareText += " ";
                      shareText += currentItem.uri;
                  }
              } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  // Without an active service the playlist's current track is described instead.
                  AudioItem currentItem = playlist.getCurrentItem();
                  shareText = describeItem(currentItem);
              }

              // When both sources gave nothing, the app name goes into the "listening to" text.
              if (shareText.length() == 0) {
                  String appTitle = AppUtils.getAppName(Podcast5364.this, accentColor);
                  shareText = getString(R.string.listening_to, appTitle);
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(shareIntent);

                return true;
          }
            case R.id.goto_current_track: {
              boolean handled = false;
              Intent intent = null;

              // Only a track current in the playlist the service holds can be opened; otherwise a
              // toast says there is none.
              if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && currentTrackIndex != -1) {
                  handled = true;
                  intent = new Intent(Podcast5364.this, Podcast5364_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                  intent.putExtra("TRACK_INDEX", currentTrackIndex);
                  // The detail screen receives the playlist through the manager's static slot and
                  // the track through TRACK_INDEX.
                  Podcast5364_PlaylistManager.setCurrentPlaylist(playlist);
                }
              }

              if (!handled) {
                    Toast.makeText(Podcast5364.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              } else if (intent != null) {
                  startActivity(intent);
              }

                return true;
            }
            // Repeat choices return true only with a playlist; without one they break to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            // Shuffle choices change the playlist and then break, so the superclass's result is
            // returned.
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.preferences: {
                Intent intent = new Intent(Podcast5364.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.refresh: {
                // The scroll row is saved before the expand so it can be restored when the new
                // list arrives.
                saveState();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast5364");
                return true;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                      new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                      )
                    );
                }
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public
    void onPause() {
        super.onPause();

      // State is saved on every pause so the scroll row and playback state survive the process
      // being killed.
      saveState();

      retainingInstance = false;
    }

    /**
     * Shows "go to current track" under the same rule as its handler: service holds this playlist
     * and a current index exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && currentTrackIndex != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * The request codes are the ringtone groups passed by ensureStoragePermission, so 1, 2 and 3
     * map to ringtone, notification and alarm; a grant sets the sound for the pending track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode){
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending target is cleared after any result, granted or not, including codes handled
        // by the superclass.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected
    void onRestart() {
        super.onRestart();

      // Only manager-backed playlists are refreshed on restart: an EXPANDED status triggers a new
      // expand, a SAVED one a load with one day's maximum age.
      if (playlistExpandable) {
          AdLoader.onActivityRestart();
          PlaylistStatus result = Podcast5364_PlaylistManager.readStatus(this);
          if (result == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (result == PlaylistStatus.SAVED) {
              loadPlaylistFromService(1000L * 60L * 60L * 24L);
          }
      }
    }

  /**
   * Asks the manager to load "Podcast5364_playlist.json" if it is at most ttl milliseconds old;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFromService(long ttl) {
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.action.LOAD", null, Podcast5364.this, Podcast5364_PlaylistManager.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast5364_playlist.json");
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
      startService(serviceIntent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
  }

    @Override
    public
    void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is keeping the instance; onPause sets it back to false.
     */
    @Override
  public
  Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

    /**
     * Saves the info dialog's content and request, the last bad stream, the refresh flags and the
     * status text for onCreate to restore.
     */
    @Override
    public
    void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (infoItem != null) {
          outState.putParcelable("GettingTrackInfo", infoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is saved only while the info dialog shows; otherwise the key is absent
      // and onCreate reads 0.
      if (showingTrackInfo && infoView != null) {
          View scrollView = infoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
              infoScrollY = scrollView.getScrollY();
              outState.putInt("TrackInfoScrollY", infoScrollY);
          }
      }
      outState.putString("TrackInfoTitle", infoTitle);
      outState.putString("TrackInfoAlbum", infoAlbum);
      outState.putString("TrackInfoArtist", infoArtist);
      outState.putString("TrackInfoYear", infoYear);
      outState.putString("TrackInfoShoutcast", infoShoutcast);
      outState.putString("TrackInfoDescription", infoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
    }

  /**
   * Shows a status message in the track title view and keeps it in statusText for recreation.
   */
  private void showStatusText(String status) {
      statusText = status;

      // The view is looked up again after onStop or playTrackAt clears the cached reference.
      if (trackTitleView == null) {
          trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
          trackTitleView.setText(status);
      }
  }

    /**
     * The parameter named accentColor hides the field of that name, so only toolbarSwatch changes
     * and only when the value is not -1.
     */
    @Override
    protected
    void onToolbarSwatchReady(int accentColor, int color) {
        if (accentColor != -1) {
            toolbarSwatch = accentColor;
        }
    }

    @Override
    public
    void onStart() {
        super.onStart();

        // The default play mode is read again on each start so preference changes take effect.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with a START intent but not started, so it lives while bound
        // unless something else starts it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound with BIND_IMPORTANT; when it is already
        // bound, its cache files are selected again instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast5364_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so a start never registers one twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down in order: saves the playlist, cancels the sync, unbinds both services,
     * unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
  public
  void onStop() {
      super.onStop();

      // The playlist is saved only when it comes from the manager and the manager is not already
      // saving or expanding.
      boolean isSaving = Podcast5364_PlaylistManager.isSavingOrExpanding(this);
      if (playlistExpandable && !isSaving) {
          savePlaylist();
      }

      // The sync task is cancelled with interruption so it stops at its next item check.
      if (cacheTask != null) {
          cacheTask.cancel(true);
          cacheTask = null;
      }

      if (serviceBound || serviceBindRequested) {
          unbindService(audioConnection);
          serviceBound = false;
          serviceBindRequested = false;
      }

      // The adapter is detached from the cache service first so rows stop asking it for status.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
          adapter.setCacheStatusSource(null);
      }
      // The save request gets cacheService before the unbind below sets the field to null.
      AudioCacheService.requestSaveCache(Podcast5364.this, cacheService);
      if (cacheBound || cacheBindRequested) {
          unbindService(cacheConnection);
          cacheBound = false;
          cacheBindRequested = false;
          cacheService = null;
      }
      if (cacheReceiver != null) {
          broadcastManager.unregisterReceiver(cacheReceiver);
          cacheReceiver = null;
      }

      if (audioServiceReceiver != null) {
          broadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
          broadcastManager.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
          broadcastManager.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }

      // Both view references are dropped so the next lookup finds the current views.
      trackTitleView = null;
      seekBar = null;

      stopRefreshProgress();
  }

    /**
     * With a refresh item the spinner shows now and the flag is cleared; without one the flag is
     * set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshInProgress = refreshMenuItem == null;
    }

    /**
     * Clears the flag even without an item, cancelling any spinner waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

  @Override
  protected
  void onUserLeaveHint() {
  }

    @Override
    protected
    void setContentView() {
        setContentView(R.layout.audio_main);
    }

  /**
   * Sets the chosen sound once storage write permission exists; otherwise explains and asks, using
   * the ringtone group as the permission request code so onRequestPermissionsResult knows which
   * sound type to set.
   */
  private
  void ensureStoragePermission(int permissionGroup, int itemIndex) {
      pendingPermissionGroup = permissionGroup;
      pendingPermissionItem = itemIndex;
      int writeExternalResult = ContextCompat.checkSelfPermission(Podcast5364.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // With permission already granted the sound is set at once and the pending target cleared.
      if (writeExternalResult == PackageManager.PERMISSION_GRANTED) {
          switch (permissionGroup) {
              case 1:
                  setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                  break;
              case 2:
                  setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                  break;
              case 3:
                  setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                  break;
              default:
                  break;
          }

          pendingPermissionGroup = -1;
          pendingPermissionItem = -1;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast5364.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // When Android says to explain, a dialog comes first; requesting is left to its OK
          // button.
          final String message = getString(R.string.file_save_permission_request);

          showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
              public
              void onClick(DialogInterface dialog, int which) {
                switch (which){
                  case DialogInterface.BUTTON_POSITIVE: {
                      // The request code is the group stored in pendingPermissionGroup, which at
                      // this point equals permissionGroup.
                      ActivityCompat.requestPermissions(Podcast5364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                      break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                      pendingPermissionGroup = -1;
                      pendingPermissionItem = -1;
                      break;
                  }
                  default: {
                      pendingPermissionGroup = -1;
                      pendingPermissionItem = -1;
                  }
                }
              }
          }, new DialogInterface.OnCancelListener() {
              @Override
              public
              void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
              }
          });
      } else {
          // Without a rationale the request goes out directly.
          ActivityCompat.requestPermissions(Podcast5364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
      }
  }

  /**
   * Starts SetRingtoneService for the track after checking storage, playlist, index, live-stream
   * and phone rules, each failure giving its own toast.
   */
  private void setAudioAs(int trackIndex, int ringtoneType) {
      // Without mounted external storage no sound type can be set; the message names the refused
      // type.
      if (isExternalStorageMounted()) {
          if (playlist != null) {
              AudioItem item = null;
              if (playlist.isValidIndex(trackIndex)) {
                  item = playlist.getItem(trackIndex);
              }

              if (item != null) {
                  // Live streams cannot become a sound of any type.
                  if (item.type.isLiveStream()) {
                      String typeName = getSoundTypeName(ringtoneType);
                      String message = getString(R.string.unable_to_set_live_stream, typeName);
                      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                      // A ringtone needs a device with a phone; notification and alarm sounds do
                      // not.
                      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                      // The service gets the item, the playlist's folder and the RingtoneManager
                      // type.
                      Intent intent = new Intent(this, SetRingtoneService.class);
                      intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                      intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                      startService(intent);
                  }
              } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else {
          String typeName = getSoundTypeName(ringtoneType);
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, and setAudioAs only passes ringtone, notification and alarm.
   */
  private
  String getSoundTypeName(int type) {
      int stringId;
      switch (type) {
          case RingtoneManager.TYPE_RINGTONE:
              stringId = R.string.ringtone;
              break;
          case RingtoneManager.TYPE_ALARM:
              stringId = R.string.alarm_sound;
              break;
          case RingtoneManager.TYPE_NOTIFICATION:
              stringId = R.string.notification_sound;
              break;
          default:
              throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      return getString(stringId);
  }

  /**
   * Always returns "podcast_event".
   */
  private static
  String getEventPrefix() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Builds the long-press menu for one track; each entry's group id is the action and its item id
   * is the track index, which onContextItemSelected decodes.
   */
  @Override
  public
  void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
      // An index outside the playlist gives an empty menu, with no title and no share entry.
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
          final AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
              menu.setHeaderTitle(item.title);
          } else {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          // Without a bound cache service only the share entry can appear.
          if (cacheService != null) {
              boolean isCurrentTrack = true;
              // Remote tracks that are not local files and not yet downloaded get download, cancel
              // and stream choices; every other track gets play, pause, stop, rewind and delete
              // choices.
              if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                  if (downloadOptionsEnabled) {
                      CacheState downloadState;
                      // Example: a state of NONE offers "download and play" and "download";
                      // STREAMING offers only "download"; QUEUED, DOWNLOADING, DOWNLOADED and
                      // PLAYING offer neither.
                      boolean canDownload = cacheService != null
                              && (downloadState = cacheService.getState(item.uri)) != CacheState.QUEUED
                              && downloadState != CacheState.DOWNLOADING
                              && downloadState != CacheState.DOWNLOADED
                              && downloadState != CacheState.PLAYING;
                      if (canDownload) {
                          if (cacheService.getState(item.uri) != CacheState.STREAMING) {
                              menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                          }

                          menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                      }
                  }

                  // Cancel appears only while the track is downloading.
                  boolean isDownloading = cacheService != null && cacheService.getState(item.uri) == CacheState.DOWNLOADING;
                  if (isDownloading) {
                      menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                  }

                  CacheState streamState;
                  // Streaming is offered unless the track is already streaming, downloading,
                  // downloaded or playing; a DOWNLOADING track thus shows only cancel among these.
                  boolean canStream = cacheService != null
                          && (streamState = cacheService.getState(item.uri)) != CacheState.STREAMING
                          && streamState != CacheState.DOWNLOADING
                          && streamState != CacheState.DOWNLOADED
                          && streamState != CacheState.PLAYING;
                  if (canStream) {
                      menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                  }

                  // The row is current only when the service holds this playlist and the row is
                  // its current index.
                  boolean inPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  if (!inPlaylist || !playlist.isCurrentIndex(trackIndex)) {
                      isCurrentTrack = false;
                  }
                  // isCurrentTrack stays true only when audioService was non-null above, so these
                  // calls never reach a null service.
                  if (isCurrentTrack && audioService.isPlaying()) {
                      menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                  }
                  if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                      menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                      boolean canRewind = audioService != null && audioService.getPosition() > 0;
                      if (canRewind) {
                          menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                      }
                  } else if (cacheService.getProgress(item.uri) > 0) {
                      // A track that is not playing still gets rewind when the cache service saved
                      // a position after its start.
                      menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                  }
              } else {
                  // Local or downloaded tracks are judged by the playlist's playbackState, which
                  // syncServicePlaylist copies from the service.
                  boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  if (!isPlayingThisPlaylist || !playlist.isCurrentIndex(trackIndex)) {
                      isCurrentTrack = false;
                  }
                  AudioService.PlaybackState state = playlist.playbackState;
                  // Play is offered for any other row, and for the current row unless it is
                  // already playing.
                  if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                      menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                  }
                  // The current row gets pause while playing or preparing, stop unless stopped,
                  // and rewind when the service's position is past 0.
                  if (isCurrentTrack) {
                      if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                          menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                      }
                      if (state != AudioService.PlaybackState.Stopped) {
                          menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                      }

                      boolean canRewind = audioService != null && audioService.getPosition() > 0;
                      if (canRewind) {
                          menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                      }
                  } else {
                      // Other rows get rewind when the cache service has a saved position after 0
                      // for them.
                      boolean canRewind = cacheService.getProgress(item.uri) > 0;
                      if (canRewind) {
                          menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                      }
                  }

                  // Only downloaded tracks can have their file deleted.
                  if (item != null && cacheService.isDownloaded(item.uri)) {
                      menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                  }
              }
          }

          // Share is added for every valid row whether or not a cache service is bound.
          if (shareEnabled) {
              menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
          }
      }
  }

  /**
   * Opens the episode screen for the tapped row after any interstitial; the playlist is passed
   * through the manager's static slot.
   */
  @Override
  public
  void onItemClick(int position) {
      // Negative positions, such as NO_POSITION, are ignored.
      if (position < 0) return;

    // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another.
    Intent intent = new Intent(Podcast5364.this, Podcast5364_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    intent.putExtra("TRACK_INDEX", position);
    Podcast5364_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(Podcast5364.this, new ActivityLaunchAction(Podcast5364.this, intent));
  }

  // A stream is only queried when it is not the one that last returned a bad page.
  private boolean differsFromLastBad(String uri) {
      // A null uri never counts as different, so it is never queried; while lastBadHtml is null
      // every non-null uri counts as different.
      return uri != null && !uri.equals(lastBadHtml);
  }
}
