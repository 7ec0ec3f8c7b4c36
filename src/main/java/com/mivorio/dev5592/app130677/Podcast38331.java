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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast38331 extends MivorioActivity
    implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

  /**
   * Last error text shown in the track title view; saved in instance state and shown again on
   * recreation, so a message survives rotation.
   */
  private String statusText;

  /**
   * Inflated layout of the track-info dialog, built once in onCreateDialog; onPrepareDialog fills
   * it from the track fields and onSaveInstanceState reads its ScrollView offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info ScrollView, saved across recreation and reapplied by
   * a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The track-info fields below hold the text of each dialog section; showTrackInfo fills them,
   * and an empty or null value hides that section's heading, divider and text in onPrepareDialog.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched; non-null only while the progress dialog's task runs, and
   * parcelled into instance state so the fetch can restart after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewHtml against a live stream's uri; when they are equal the stream metadata
   * download is skipped and the dialog opens with an empty result.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resource arrays describe a playlist the manager must expand; it decides
   * whether onCreate loads from file, onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true and the audio service connects while idle, track 0 starts once; onCreate sets it
   * false, and it is cleared after the first check.
   */
  private boolean autoPlayFirst;
  /**
   * Gate the ringtone, notification and alarm context actions in onContextItemSelected; while
   * false, a selection in those groups is consumed with no effect.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Gates the download entries in the context menu; shared by every instance because it is static.
   */
  private static boolean downloadOptionsEnabled = true;
  /**
   * Shared helper that isParentReachable queries with the "material" key.
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
  /**
   * Gates the per-track share entry and its handling in the context menu.
   */
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
   * removed.
   */
  private boolean shareMenuVisible = true;
  /**
   * Set true when a non-configuration instance is retained and reset in onPause.
   */
  private boolean retainingInstance;

  /**
   * All four receivers are registered with this manager in onStart and unregistered in onStop; a
   * null receiver field means that receiver is not registered.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, null until the options menu exists or when the menu drops it; the
   * spinner can only be shown through it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can replay
   * it; also saved in instance state.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; true only for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is meant to be on screen; cleared by its OK and cancel
   * handlers and saved so the dialog is refilled after recreation.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown; replaced by the manager's loaded playlist on broadcast, and by the
   * service's own instance when the service already holds the same playlist.
   */
  private Playlist playlist;
  /**
   * Set when the audio binding connects and cleared in onDestroy; most handlers check it for null
   * because the bind is asynchronous.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private CacheStatusSource metadataTask;
  private CacheSyncTask cacheSyncTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Visibility phase toggled on each blinker tick.
   */
  private boolean textBlinkOn = false;
  /**
   * Created with the activity, so Runnables posted to it run on the main thread where dialogs and
   * views may be touched.
   */
  private final Handler handler = new Handler();
  private int toolbarColor;
  /**
   * -1 means not yet read; onCreate fills it from the accent colour and it is passed to
   * AppUtils.getAppName for fallback share text.
   */
  int themeIndex = -1;

  /**
   * Request code and track index of a sound-setting action waiting on a dialog, the settings
   * screen or a permission result; -1 means nothing is pending, and each outcome resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * The requested flag is set before bindService so a second onStart before the connection arrives
   * does not bind twice; both flags are cleared when onStop unbinds.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Reread from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused Toast, so repeated shuffle or repeat taps replace the text instead of queueing
   * several toasts.
   */
  private Toast toast = null;
  private int flagsX = -536870913;
  private int flagsY = -536870913;

  /**
   * Display rotation read once in onCreate; -1 means no display was available.
   */
  private int rotation = -1;
  /**
   * Same bound and requested pair as for the cache service, guarding the audio service binding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Track to start automatically, read from the launch intent only on a fresh start; -1 means
   * none, and it is reset after its first use so a reconnect does not replay it.
   */
  private int autoPlayTrack = -1;

  /**
   * Wraps buildPlayIntent as a service PendingIntent; PendingIntents that differ only in extras
   * are treated as the same one, so each caller passes a fresh requestCode to keep the track index
   * and title distinct.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int
      trackIndex, String audioItemTitle, int requestCode) {
    Intent intent = buildPlayIntent(context, playlist, trackIndex, audioItemTitle);
    PendingIntent pintent = PendingIntent.getService(context, requestCode, intent, 0);
    return pintent;
  }

  /**
   * Builds an AudioService PLAY intent carrying the track index, player type 2, the playlist id
   * when there is a playlist, the manager's action prefix and, if non-empty, a title, plus a
   * PendingIntent for loading the saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String
      audioItemTitle) {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast38331_PlaylistManager.getActionPrefix());
    // A null or empty title is left out rather than sent as an empty extra.
    if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
      intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", audioItemTitle);
    }
    Intent loadIntent = Podcast38331_PlaylistManager.createLoadIntent(context,
        "Podcast38331_playlist.json");
    // RequestCodes.next gives each nested load PendingIntent its own code so it is not merged with
    // another one.
    PendingIntent pintent = PendingIntent.getService(context, RequestCodes.next(), loadIntent,
        0);
    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pintent);
    return intent;
  }

  /**
   * Background pass that reconciles each tracked cache entry of the playlist with the files on
   * storage and, when the audio service is bound, with its playback state; returns Boolean true if
   * any entry changed, and onPostExecute then redraws the rows. Started after either service
   * connects or the cache file loads, and cancelled in onStop.
   */
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // Copied to a local because onStop sets the field to null on the main thread while this loop
      // may still be running in the background.
      final AudioCacheService cacheService = Podcast38331.this.cacheService;
      boolean updated = false;
      if (playlist != null && cacheService != null) {
        // Both storage checks are taken once per pass, so every item is judged against the same
        // availability.
        boolean canUseStorageCache =
            StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();
        // With the audio service bound, the pass also updates playback states and resumes queued
        // downloads; without it only pinning is reconciled.
        if (audioService != null) {
          // When the service is playing another playlist, an empty item stands in for its current
          // one and the current-track block below is skipped.
          boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem = playlistIsLoaded ? audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          // isCancelled is checked for each item so cancel(true) from onStop ends the pass early;
          // changes already made stay in the cache.
          for (int i = 0; i < itemCount; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);
            // Untracked urls get no reconciliation here, though the current track can still
            // receive a playback state below.
            if (cacheService.isTracked(url)) {
              CacheItem cacheItem = cacheService.getItem(url);
              // A pinned entry stays pinned only when storage is usable and its file exists;
              // otherwise the pin is removed.
              if (cacheItem.pinned) {
                // If storage cache is in use and file is missing, make sure pinned flag is false
                if (!(canUseStorageCache && isCachedFilePresent(cacheItem.fileName))) {
                  cacheService.setPinned(url, false);
                  updated = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Pin downloaded files whose cached file exists, otherwise reset their state.
                if (canUseStorageCache && isCachedFilePresent(cacheItem.fileName)) {
                  cacheService.setPinned(url, true);
                } else {
                  cacheService.setState(url, CacheItem.CacheState.NONE);
                }
                updated = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued entries start downloading when downloads are allowed, but only for remote
              // tracks that are not live streams.
              if (downloadAllowed &&
                  state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  cacheService.download(item.uri, false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                      state == CacheItem.CacheState.STREAMING) &&
                  (!playlistIsLoaded || !isCurrent)) {
                cacheService.setState(url, CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }
            // The current track mirrors the service: playing while streaming gives STREAMING,
            // playing otherwise gives PLAYING, paused gives PAUSED; in any other state continue
            // leaves the entry untouched and does not count as a change.
            if (playlistIsLoaded && isCurrent) {
              CacheItem.CacheState state;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  state = CacheItem.CacheState.PLAYING;
                }
              } else if (audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              cacheService.setState(url, state);
              updated = true;
            }
          }
        } else {
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (cacheService.isTracked(url)) {
              CacheItem cacheItem = cacheService.getItem(url);
              if (cacheItem.pinned) {
                if (canUseStorageCache && isCachedFilePresent(cacheItem.fileName)) {
                  continue;
                }
                cacheService.setPinned(url, false);
              } else {
                // Entries neither pinned nor downloaded are left alone and do not set the change
                // flag.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (canUseStorageCache && isCachedFilePresent(cacheItem.fileName)) {
                  cacheService.setPinned(url, true);
                } else {
                  cacheService.setState(url, CacheItem.CacheState.NONE);
                }
              }
              updated = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }
      // Boxed because the untyped AsyncTask passes results as Object.
      return Boolean.valueOf(updated);
    }

    @Override
    protected void onPostExecute(Object result) {
      // Redraws only when the pass changed something and was not cancelled; the result is unboxed
      // here, so doInBackground must return a non-null Boolean.
      Boolean doUpdate = (Boolean) result;
      if (!isCancelled() && doUpdate && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * False without a service or for a null or empty key, so an entry with no file name is treated
   * as missing without building a path; otherwise checks that the file at the service's path
   * exists.
   */
  private boolean isCachedFilePresent(String fileKey) {
    AudioCacheService service = cacheService;
    return service != null && fileKey != null && fileKey.length() > 0
        && new File(service.getFilePath(fileKey)).exists();
  }

  /**
   * Each tick shows the current-time label when textBlinkOn is true and hides it when false, then
   * flips the flag; since the flag starts false the first tick hides the label.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        if (textBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        textBlinkOn = !textBlinkOn;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and time label, then reposts itself on the seek
   * bar one second later while the service is playing, so the loop ends once playback stops or the
   * seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means no position is available; the seek bar still receives -1 but
          // the label reads 0:00 instead of a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            String time = TimeFormatter.formatMillis(position);
            // The label is looked up lazily because onCreate does not fetch it and the view can be
            // recreated.
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText(time);
            }
          } else {
            seekBar.setProgress(position);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Handles cache-service broadcasts: a status change redraws rows, a delete of one of this
   * playlist's tracks shows a toast, a load of this activity's cache files starts a new sync pass,
   * and an error shows its message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Just update current list again
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = data.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(uri);
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
        // The toast appears only when the deleted uri belongs to the shown playlist; indexOfUri
        // returning -1 means it does not.
        String uri = data.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(uri);
            if (index != -1) {
              Toast.makeText(Podcast38331.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
        String cacheFilename = data.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
        if (cacheFilename != null) {
          // Only the two cache file names this activity selects in onStart and the cache
          // connection trigger a resync, so loads made for other screens are ignored.
          if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast38331_cache.dat")) {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
        String message = data.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
        // An error broadcast without a message, or with an empty one, shows nothing.
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast38331.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Handles playback broadcasts only while the service is playing this playlist, so events from
   * another playlist never move this seek bar or overwrite the status line.
   */
  public class AudioServiceReceiver extends  BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      // A state change just redraws the rows, which read their state from the cache source and
      // playlist.
      if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
        data.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
        data.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar and time label follow the broadcast's SEEK_POSITION, which defaults to 0
        // when the extra is missing.
        if (seekBar != null) {
          int seekPosition = data.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String time = TimeFormatter.formatMillis(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(time);
          }
        }
      } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
        String message = data.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
        // The error text goes through setStatusText so it is also kept for instance state.
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Receives the ringtone service's two results; both branches take no action here.
   */
  public class SetRingtoneReceiver extends  BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the field and
   * is pushed to the service, a failed load falls back to expanding from resources, and an
   * expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if ("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares the service against the old
        // playlist; it is also true when the service holds no playlist yet.
        boolean playlistIsPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat is reset to OFF, while the shuffle mode is read from the old playlist before
        // replacement so the user's choice carries over.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist loadedplaylist =
            Podcast38331_PlaylistManager.getLoadedPlaylist();
        if (loadedplaylist != null) {
          // Order matters: syncWithService copies the service's current track and state into the
          // new playlist before the list is rebuilt and the playlist is saved back to its file.
          playlist = loadedplaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          updateList();
          savePlaylist();
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Rebuilds the options menu so the go-to-current-track item is recomputed for the new
          // playlist.
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the manager is asked to build one from the
        // resource arrays; its reply arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistIsPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist loadedplaylist =
            Podcast38331_PlaylistManager.getLoadedPlaylist();
        if (loadedplaylist != null) {
          playlist = loadedplaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          updateList();
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshSpinner();
      } else if ("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = data.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant; of the known statuses only ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshSpinner();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  // Carries the service's current track and playback state over to a newly loaded playlist.
  private void syncWithService(Playlist newPlaylist) {
    // Does nothing without a bound service or a new playlist. If the service holds no playlist, it
    // simply receives the new one; if it holds one that neither matches the current field nor is
    // the same playlist as the new one, the method returns and the service keeps its own.
    // Otherwise the current index is carried over and the service's playback state copied before
    // the service receives the new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when it points at the service's current item; when
          // it is -1 or points elsewhere, the current item is searched for in the new playlist,
          // first as an item and then by uri. Example: index -1 and the item found at position 4
          // sets the new playlist's current index to 4.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index not found in the new playlist (-1) leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Builds share text inside the listening_to string: the title, then in parentheses whichever of
   * album, artist and date are present, then the uri. Example: title "Ep1", artist "Host", a date
   * and no album give "Ep1 (Host, <abbreviated date>) <uri>". With no title the text is just the
   * uri, or empty when the uri is empty too.
   */
  private String buildTrackDescription(AudioItem audioItem) {
    String trackDescription = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String date = audioItem.date;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveDate = date != null && date.length() > 0;
        trackDescription = title;
        if (haveAlbum || haveArtist || haveDate) {
          trackDescription += " (";
          if (haveAlbum) {
            trackDescription += album;
            if (haveArtist) {
              trackDescription += ", " + artist;
            }
            if (haveDate) {
              // The date text is parsed by DateParser and rendered as an abbreviated date without
              // time in the device's locale.
              Date dateValue = DateParser.parse(date);
              trackDescription += ", " + DateUtils.formatDateTime(
                  this,
                  dateValue.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
              );
            }
          } else if (haveArtist) {
            trackDescription += artist;
            if (haveDate) {
              Date dateValue = DateParser.parse(date);
              trackDescription += ", " + DateUtils.formatDateTime(
                  this,
                  dateValue.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
              );
            }
          } else if (haveDate) {
            Date dateValue = DateParser.parse(date);
            trackDescription += DateUtils.formatDateTime(
                this,
                dateValue.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
            );
          }
          trackDescription += ")";
        }
        // The title is non-empty on this path, so the uri is always separated from the description
        // by a space.
        if (trackDescription.length() > 0) {
          trackDescription += " ";
        }
        trackDescription += audioItem.uri;
      } else {
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          trackDescription = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * Fills the track-info fields from an item and an optional stream metadata result and opens the
   * dialog; the work is posted to the main-thread handler so it can be called from a task
   * callback, and task and item are cleared first so instance state no longer records a fetch in
   * progress.
   */
  void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
           @Override
           public void run() {
             removeDialog(DIALOG_TRACK_INFO_PROGRESS);
             // A null or empty result yields just the item title and no metadata section.
             if (result == null || result == DownloadResult.empty()) {
               trackTitle = audioItem.title;
               trackShoutcast = "";
             } else {
                 String lineSeparator = System.getProperty("line.separator");
                 // A non-empty song title from the stream is placed under the item title,
                 // separated by a blank line.
                 trackTitle = result.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle() : audioItem.title;
                 StringBuilder shoutcastBuilder = new StringBuilder();
                 // The metadata section has five lines: online or offline (status non-zero means
                 // online), current and unique listeners, peak listeners, max listeners and
                 // bitrate.
                 shoutcastBuilder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                 shoutcastBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator);
                 shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator);
                 shoutcastBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator);
                 shoutcastBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
                 trackShoutcast = shoutcastBuilder.toString();
             }
             // Artist, album and year are emptied so their sections stay hidden; only title,
             // metadata and description are shown.
             trackArtist = "";
             trackAlbum = "";
             trackYear = "";
             trackDescription = audioItem.description;
             trackInfoScrollY = 0;
             showingTrackInfo = true;
             showDialog(DIALOG_TRACK_INFO);
             isNewHtml(audioItem.uri);
           }
         }
      );
    }
  }

  /**
   * Names of possible parent activities, read from a string array resource.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared helper with the "material" key.
   */
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected  boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast38331_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Second step of setting a track as a sound: stores the pending action and index first so the
   * asynchronous callbacks can use them. Without write-storage permission it shows a rationale
   * dialog or asks directly and returns with the pending values kept for
   * onRequestPermissionsResult. With permission it calls setAsSound at once for codes 1 to 3 and
   * clears the pending values.
   */
  private void requestStoragePermission(final int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // A rationale is shown only when the system says one is needed; its OK button asks for the
      // permission and any other button clears the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Podcast38331.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
              }
              default: {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), callback, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      // Returns with the pending values still set, since the grant result arrives later in
      // onRequestPermissionsResult.
      return;
    } else {
      switch (requestCode) {
        case PERMISSIONS_REQUEST_RINGTONE: {
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case PERMISSIONS_REQUEST_NOTIFICATION: {
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case PERMISSIONS_REQUEST_ALARM: {
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
    }
    // Reached only when permission was already granted and the action has run.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * First step for a sound action when the app may not change system settings: explains why and,
   * on OK, opens the system screen for this app; the result returns to onActivityResult with code
   * 50, and a negative button or cancel clears the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri has to name this app's own package for the settings screen to open
            // on its entry.
            intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
            break;
          }
          default: {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), callback, cancelListener);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back or a tap outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
      new AlertDialog.Builder(this);
    AlertDialog dialog = builder
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create();
    dialog.show();
  }

  /**
   * After the settings screen, the permission is checked again rather than relying on resultCode;
   * if granted and both pending values are set, the flow continues to the storage step, otherwise
   * the pending action is dropped. Every result still reaches super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
             requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * An empty grantResults array is treated as a denial; the pending values are cleared in every
   * case, including codes passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSIONS_REQUEST_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSIONS_REQUEST_ALARM: {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * True only for a non-null value that differs from lastBadHtml. Example: with lastBadHtml null,
   * any non-null uri returns true.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * The managed-dialog mechanism calls this once per id until removeDialog, so the track-info view
   * is inflated once and reused, while the progress dialog is removed after each fetch and rebuilt
   * next time, which lets onPrepareDialog start a new fetch.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
        case DIALOG_TRACK_INFO: {
          LayoutInflater vi = LayoutInflater.from(this);
          trackInfoView = vi.inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
          dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear the flag so a later instance-state save does not bring
                // the dialog back.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
          break;
        }
        case DIALOG_TRACK_INFO_PROGRESS: {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          // Cancelling the progress dialog stops the fetch, drops the item and removes the dialog
          // so the next request builds a fresh one.
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
          }
          );
          break;
        }
        default:
          dialog = super.onCreateDialog(id);
          break;
    }
    return dialog;
  }

  /**
   * Runs before each showing. For track info it fills the five sections, each shown only when its
   * text is non-empty; for the progress dialog it starts the right info task for trackInfoItem.
   */
  protected void   onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
        case DIALOG_TRACK_INFO: {
          // Filled only while showingTrackInfo is set, so a restore where the flag is false leaves
          // the view untouched.
          if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              // A null or empty title falls back to the track_has_no_title string.
              String title = trackTitle != null && trackTitle.length() > 0 ?
                  trackTitle : getString(R.string.track_has_no_title);
              textView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // Scrolling is posted so it runs after the new text is laid out; ScrollView clamps
                // scrollTo to its content size, so an earlier call could lose the saved offset.
                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
          break;
        }
      // Live streams fetch stream metadata unless their uri matches lastBadHtml; other tracks read
      // tag info from an app asset or from the remote file; with no item, the progress dialog is
      // simply removed.
      case DIALOG_TRACK_INFO_PROGRESS: {
        final AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // This is a live stream, so query the stream's metadata.
            boolean loadHtml = isNewHtml(audioItem.uri);
            // Each path stores the running task so cancellation and onDestroy can stop it; the
            // listener objects receive the results.
            if (loadHtml) {
              trackInfoItem = audioItem;
              Downloader.DownloadListener listener = new Podcast38331TrackDownloadListener(this, audioItem);
              Downloader downloader = new Downloader(listener);
              trackInfoTask = downloader;
              downloader.execute(new String[] {audioItem.uri});
            } else {
              showTrackInfo(audioItem, DownloadResult.empty());
            }
          } else {
            trackInfoItem = audioItem;
            TrackInfoTask.Listener listener = new Podcast38331TrackInfoLoadCallback(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String path = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty playlist folder is prefixed to the asset path. Example: folder "pod"
                // and uri "a.mp3" open "pod/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  path = folder + '/' + path;
                }
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[] {assetFileDescriptor});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      showTrackInfo(audioItem, DownloadResult.empty());
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[] {audioItem.uri});
            }
          }
        } else {
          // No item to fetch, for example after a restore without one, so the progress dialog is
          // removed on a posted Runnable.
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
            );
          }
        }
        break;
      }
    }
  }

  /**
   * Stops any running info task and drops the audio service reference before the activity goes;
   * unbinding itself is done in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Saves the dialog and list-screen state; the keys written here are the ones onCreate reads
   * back, so a renamed key must change in both places.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // An in-progress item is saved so that after recreation onPrepareDialog can restart its fetch.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is shown; otherwise the
    // last stored value is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Sets up the list, restores saved state, then obtains the playlist: when the manager is not
   * already loading, an expandable playlist is loaded from its saved file and any other is built
   * directly from resource arrays; when it is loading, the broadcast will deliver it, and a
   * running expansion shows the spinner.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast38331_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
        themeIndex = AppUtils.getAccentColor(this);
    }

    // notify becomes true when a dialog or fetch is being restored, which changes the load age
    // below.
    boolean notify = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      notify = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        notify = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent data = getIntent();
    // The auto-play track is taken from the intent only on a fresh start, so recreation does not
    // replay it.
    if (data != null && savedInstanceState == null) {
      autoPlayTrack = data.getIntExtra(AutoPlayTrackArg, -1);
      data.getBooleanExtra(StartedFromNotificationArg, false);
    }
    autoPlayFirst = false;

    if (!Podcast38331_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38331_track_types, R.array.Podcast38331_track_files);
      Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a fresh start with no dialog passes 86400000 ms, which is 24 hours; when track
        // info is being restored, 0 is passed instead.
        long maxAgeMillis = !showingTrackInfo && !notify ? 86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        // The playlist name, source, modes and detail class set here match what expandPlaylist
        // uses, so both routes describe the same playlist.
        Playlist.PlaylistExpander expander =
                             new Playlist.PlaylistExpander(this);
        expander.name = "Podcast38331/podcast_playlist_0";
        expander = expander.addTracks(this,
          R.array.Podcast38331_track_files, R.array.Podcast38331_track_titles, R.array.Podcast38331_track_descriptions, R.array.Podcast38331_track_types);

        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast38331_Episode";

        playlist = expander.build();
        updateList();
      }
    } else {
      if (savedInstanceState == null) {
        // Set only on a fresh start; after recreation the saved values from above are kept.
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38331_track_types, R.array.Podcast38331_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast38331_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout =
        (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Binds the audio service, starts and binds the cache service, and registers the four receivers
   * once each; the flags and null checks keep repeated onStart calls from binding or registering
   * twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it.
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheBound && cacheService != null) {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadCacheFileIfNotMarked("Podcast38331_cache.dat");
    }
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
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * For expandable playlists, reads the manager's stored status: EXPANDED triggers a new
   * expansion, SAVED reloads the file with a 24-hour age limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast38331_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
    // -1 means no swatch colour was found, so the previous toolbar colour is kept.
    if (swatchRgb != -1)  {
      toolbarColor = swatchRgb;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Reloads the banner into the same container onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override protected  void onUserLeaveHint() {
  }

  /**
   * Stores the list position and playback state in activity preferences so the next updateList can
   * restore the scroll.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Tears down in order: saves the playlist unless the manager is already saving, cancels the sync
   * pass before cacheService is cleared, unbinds audio, detaches the cache source from the
   * adapter, asks the cache to save, unbinds the cache, then unregisters every receiver and drops
   * cached views.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable &&
      !Podcast38331_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // The adapter is always created as a PlaylistAdapter by updateList, which makes this cast
    // valid.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheStatusSource(null);
    }
    // Called before cacheService is set to null below so the save request still has the service
    // reference.
    AudioCacheService.requestSaveCache(this, cacheService);
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * Marks that a non-configuration instance is being retained.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Pins the share icon as an action or removes it, and keeps the refresh item only when a refresh
   * action is needed; a spinner requested before the menu existed is shown now.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * The go-to-current-track item is visible only when the service holds this playlist and it has a
   * current track; supportInvalidateOptionsMenu calls bring this up to date.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean enabled = false;
      if (playlist != null && audioService != null) {
        boolean playlistMatches =
            playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if (playlistMatches && trackIndex != -1) {
          enabled = true;
        }
      }
      item.setVisible(enabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shows the spinner through the refresh item, or records the request when no item exists yet.
   * Example: a call from onCreate before the menu is built sets progressWhenReady to true, and
   * onCreateOptionsMenu calls again once refreshItem is found.
   */
  private void showRefreshSpinner() {
    boolean postpone;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      postpone = false;
    } else {
      postpone = true;
    }
    progressWhenReady = postpone;
  }

  /**
   * Collapses the spinner if present and drops any postponed request.
   */
  private void hideRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Opens the episode screen for the tapped index; the playlist goes through the manager's static
   * slot because the intent carries only the index, and the launch waits for the interstitial
   * action. Negative indexes are ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast38331_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast38331_PlaylistManager.setLoadedPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
  }

  /**
   * Handles the transport and mode buttons. Play pushes this playlist to the service and plays its
   * current index, or 0 without a playlist. Previous and next go to the service when it is playing
   * this playlist and otherwise just move the playlist's cursor and redraw.
   */
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          eventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast38331");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist only; unlike repeat, it
        // is neither sent to the service nor written to preferences.
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        String message;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default:
          break;
        }
      }
    }
  }

  /**
   * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
   * with commit, which writes at once; a null or empty message, as the menu items pass, skips the
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * Each case that does something sets handled so super is skipped. Go-to-current opens the
   * episode screen or shows a no-current-track toast; refresh saves the scroll and re-expands;
   * share builds text from the service's now-playing title and uri, or from the playlist's current
   * item, falling back to the app name.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        if (playlist != null && audioService != null) {
          boolean playlistMatches =
              playlist.isSamePlaylist(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();
          if (playlistMatches && trackIndex != -1) {
            intent = new Intent(this, Podcast38331_Episode.class);
            intent.addFlags(
                  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast38331_PlaylistManager.
                      setLoadedPlaylist(playlist);
            startActivity(intent);
            handled = true;
            break;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;
      }
      case R.id.preferences: {
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast38331");
        handled = true;
        break;
      }
      case R.id.share: {
        String message = "";
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          // The now-playing text is left out when it equals the no_track placeholder string.
          if (title != null && title.length() > 0
                      && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildTrackDescription(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // The shuffle items change the playlist but leave handled false, so they also go to super.
      case R.id.shuffle_mode_on: {
        final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          playlist.shuffleMode = mode;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          playlist.shuffleMode = mode;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds the per-track menu; every entry uses the action as group id and the track index as item
   * id, which onContextItemSelected decodes. Remote tracks not yet downloaded get download,
   * cancel, stream and transport entries from their cache state; other tracks get play, pause,
   * stop, rewind and delete from the playlist's playback state. Share is added whenever enabled,
   * even without a cache service.
   */
  @Override public void onCreateItemContextMenu(ContextMenu menu, int index) {
    String title = "";
    int groupID = 0;
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        title = item.title;
        menu.setHeaderTitle(title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (cacheService != null) {
        if (item != null &&
            item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
          // Download entries are offered unless the track is queued, downloading, downloaded or
          // playing; download-and-play is also hidden while it streams. Example: a DOWNLOADING
          // track gets only cancel here.
          if (downloadOptionsEnabled) {
            boolean offerDownload = false;
            if (cacheService != null) {
              CacheItem.CacheState state = cacheService.getState(item.uri);
              offerDownload = state != CacheItem.CacheState.QUEUED &&
                  state != CacheItem.CacheState.DOWNLOADING &&
                  state != CacheItem.CacheState.DOWNLOADED &&
                  state != CacheItem.CacheState.PLAYING;
            }
            if (offerDownload) {
              boolean offerStreaming = true;
              if (cacheService.getState(
                  item.uri) == CacheItem.CacheState.STREAMING) {
                offerStreaming = false;
              }
              if (offerStreaming) {
                menu.add(PODCAST_FILE_DOWNLOAD_AND_PLAY_GROUP, index, groupID,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(PODCAST_FILE_DOWNLOAD_GROUP, index, groupID,
                  R.string.audio_context_menu_download);
            }
          }
          boolean cancelDownloadEnabled = false;
          if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(item.uri);
            cancelDownloadEnabled =
                state == CacheItem.CacheState.DOWNLOADING;
          }
          if (cancelDownloadEnabled) {
            menu.add(PODCAST_FILE_CANCEL_DOWNLOAD_GROUP, index, groupID,
                R.string.audio_context_menu_cancel_download);
          }
          // Streaming is offered unless the track is already streaming, downloading, downloaded or
          // playing.
          boolean offerStreaming = false;
          if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(item.uri);
            offerStreaming = state != CacheItem.CacheState.STREAMING &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
          }
          if (offerStreaming) {
            menu.add(PODCAST_FILE_STREAM_GROUP, index, groupID,
                R.string.audio_context_menu_stream);
          }
          boolean menuEnabled = false;
          // playlist is non-null here because of the check at the top, and transport entries apply
          // only to the service's current track of this playlist.
          boolean playlistMatches = audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());
          boolean indexMatches = playlistMatches &&
              playlist.isCurrentIndex(index);
          if (playlistMatches && indexMatches) {
            menuEnabled = true;
          }
          if (menuEnabled && audioService.isPlaying()) {
            menu.add(PODCAST_FILE_PAUSE_GROUP, index, groupID,
                R.string.audio_context_menu_pause);
          }
          // A track that is not current can still be rewound when the cache records progress above
          // 0 for it.
          if (menuEnabled && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(PODCAST_FILE_STOP_GROUP, index, groupID,
                R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(
                  PODCAST_FILE_REWIND_GROUP,
                  index,
                  groupID,
                  R.string.audio_context_menu_rewind
              );
            }
          } else {
            int progress = cacheService.getProgress(item.uri);
            if (progress > 0) {
              menu.add(
                  PODCAST_FILE_REWIND_GROUP,
                  index,
                  groupID,
                  R.string.audio_context_menu_rewind
              );
            }
          }
        } else {
          boolean menuEnabled = false;
          boolean playlistMatches = audioService != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());
          boolean indexMatches = playlistMatches &&
              playlist.isCurrentIndex(index);
          if (playlistMatches && indexMatches) {
            menuEnabled = true;
          }
          // The playback state comes from the playlist, which syncWithService copies from the
          // service.
          AudioService.PlaybackState playbackState = playlist.playbackState;
          if (!menuEnabled || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(PODCAST_FILE_PLAY_GROUP, index, groupID,
                R.string.audio_context_menu_play);
          }
          if (menuEnabled) {
            if (playbackState == AudioService.PlaybackState.Playing ||
                playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(PODCAST_FILE_PAUSE_GROUP, index, groupID,
                  R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(PODCAST_FILE_STOP_GROUP, index, groupID,
                  R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(
                  PODCAST_FILE_REWIND_GROUP,
                  index,
                  groupID,
                  R.string.audio_context_menu_rewind
              );
            }
          } else {
            int progress = cacheService.getProgress(item.uri);
            if (progress > 0) {
              menu.add(
                  PODCAST_FILE_REWIND_GROUP,
                  index,
                  groupID,
                  R.string.audio_context_menu_rewind
              );
            }
          }
          if (item != null && cacheService.isDownloaded(item.uri)) {
            menu.add(PODCAST_FILE_DELETE_GROUP, index, groupID,
                R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        menu.add(PODCAST_FILE_SHARE_GROUP, index, groupID,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Decodes the track index from the item id and the action from the group id; -1 and unknown
   * groups go to super, and every known group returns true even when nothing was done.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case PODCAST_FILE_RINGTONE_GROUP: {
        if (ringtoneAllowed) {
          // When the app may already write settings, the flow goes straight to the storage step;
          // otherwise it passes through the settings screen and continues in onActivityResult.
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSIONS_REQUEST_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
          }
        }
        break;
      }
      case PODCAST_FILE_NOTIFICATION_GROUP: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
          } else {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
          }
        }
        break;
      }
      case PODCAST_FILE_ALARM_GROUP: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSIONS_REQUEST_ALARM, index);
          } else {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, index);
          }
        }
        break;
      }
      case PODCAST_FILE_INFO_GROUP: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // Showing the progress dialog makes onPrepareDialog start the fetch for this item.
            trackInfoItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;
      }
      case PODCAST_FILE_SHARE_GROUP: {
        if (shareEnabled) {
            Intent intent;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String message = buildTrackDescription(audioItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              intent = null;
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            intent = null;
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      case PODCAST_FILE_DOWNLOAD_AND_PLAY_GROUP: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null &&
              audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            Intent startIntent;
            // A fresh request code keeps this play PendingIntent from being merged with one made
            // for another track.
            int requestCode = RequestCodes.next();
            PendingIntent playIntent =
                buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
            if (playIntent != null) {
              // When bound, the cache service is called directly; otherwise a DOWNLOAD intent
              // carries the same uri, autoplay flag and play PendingIntent.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true,
                    playIntent);
              } else {
                startIntent =
                    new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                startService(startIntent);
              }
              eventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Podcast", "Play", "Podcast38331");
            } else {
              Toast.makeText(this, R.string
                  .error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case PODCAST_FILE_DOWNLOAD_GROUP: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null &&
              audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            Intent startIntent = null;
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false);
            } else {
              startIntent =
                  new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
              startService(startIntent);
            }
          }
        }
        break;
      }
      case PODCAST_FILE_CANCEL_DOWNLOAD_GROUP: {
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Streaming and plain play share playTrack, which resumes from saved progress.
      case PODCAST_FILE_STREAM_GROUP:
      case PODCAST_FILE_PLAY_GROUP: {
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast38331");
        break;
      }
      case PODCAST_FILE_PAUSE_GROUP: {
        // Pause and stop act only when the selected track is the service's current track of this
        // playlist.
        boolean menuEnabled = false;
        if (audioService != null && playlist != null) {
          boolean playlistMatches =
              playlist.isSamePlaylist(audioService.getPlaylist());
          boolean indexMatches = playlistMatches &&
              playlist.isCurrentIndex(index);
          if (playlistMatches && indexMatches) {
            menuEnabled = true;
          }
        }
        if (menuEnabled) {
          Intent intent;
          audioService.playerType = 2;
          audioService.setActive(true);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case PODCAST_FILE_STOP_GROUP: {
        boolean menuEnabled = false;
        if (audioService != null && playlist != null) {
          boolean playlistMatches =
              playlist.isSamePlaylist(audioService.getPlaylist());
          boolean indexMatches = playlistMatches &&
              playlist.isCurrentIndex(index);
          if (playlistMatches && indexMatches) {
            menuEnabled = true;
          }
        }
        if (menuEnabled) {
          Intent intent;
          audioService.playerType = 2;
          audioService.setActive(true);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // The current track is rewound by seeking the service to 0 and clearing its saved progress;
      // any other track only has its saved progress cleared, which needs the cache service. The
      // rows are redrawn so progress marks update.
      case PODCAST_FILE_REWIND_GROUP: {
        boolean wasDownloadedFile = false;
        if (audioService != null && playlist != null) {
          boolean playlistMatches =
              playlist.isSamePlaylist(audioService.getPlaylist());
          boolean indexMatches = playlistMatches &&
              playlist.isCurrentIndex(index);
          if (playlistMatches && indexMatches) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(
                  playlist.getUri(index),
                  0
              );
            }
            wasDownloadedFile = true;
          } else if (cacheService != null) {
            cacheService.setProgress(
                playlist.getUri(index),
                0
            );
            wasDownloadedFile = true;
          }
          if (wasDownloadedFile) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes through the bound cache service, or sends a DELETE intent when it is not bound.
      case PODCAST_FILE_DELETE_GROUP: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent delete =
                  new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                      null, getApplicationContext(),
                      AudioCacheService.class);
              delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
              startService(delete);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * True when both service and playlist exist and the service holds the same playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Stores the text so onSaveInstanceState keeps it; the view is looked up lazily because onStop
   * and playTrack clear the cached reference.
   */
  private void setStatusText(final String message) {
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  /**
   * Request codes 1 to 3 match both the runtime permission requests and the sound types; 50 is
   * used only with the settings screen's startActivityForResult.
   */
  private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_ALARM = 3;
  private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  /**
   * On connect, takes the service from the binder's reference. An empty service playlist receives
   * this one; the same playlist is adopted from the service so both share one object; a different
   * one is left alone. Then a sync pass starts, any pending auto-play runs if the service is idle,
   * and the menu is rebuilt.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      final Playlist activityPlaylist = playlist;
      if (activityPlaylist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(activityPlaylist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else {
          if (activityPlaylist.isSamePlaylist(servicePlaylist)) {
            // After this the field and the service refer to the same Playlist object, and the
            // adapter is pointed at it as well.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }

        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }

        // Idle means stopped, or paused on another playlist. Example: autoPlayTrack 2 with the
        // service stopped plays track 2, and the value is reset to -1 so a later reconnect does
        // not replay it.
        boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
            && !playlist.isSamePlaylist(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (serviceIdle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          if (serviceIdle) {
            playTrack(0);
          }
          autoPlayFirst = false;
        }
      }
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; the service reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Sets the playlist's current index, then starts playback only when the adapter returns an item
   * and the service is bound; the PLAY intent carries the index and, when the cache knows it, the
   * saved progress as SEEK_TO so playback resumes. If the service is not bound, a bind is
   * requested as well.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem audioItem = null;
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      audioItem = playlistAdapter.getItem(index);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      final Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast38331.this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",  index);
      if (cacheService != null) {
        int position = cacheService.getProgress(audioItem.uri);
        // Saved progress of 0 is still sent as SEEK_TO; only a negative value is left out.
        if (position >= 0) {
          playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
        }
      }
      startService(playIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Puts a playlist shell with the name, source, modes and detail class into the manager's static
   * slot, then asks the manager to expand the track resource arrays into it and save the result;
   * the reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner stays up until
   * then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast38331_PlaylistManager.class);
    String key = "Podcast38331/podcast_playlist_0";
    final Playlist.PlaylistSource source = Playlist.PlaylistSource.MANUAL;
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = key;
    expander.source = source;
    Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
    expander.shuffleMode = shuffleMode;
    expander.repeatMode = Playlist.RepeatMode.OFF;
    String itemClass = "com.mivorio.dev5592.app130677.Podcast38331_Episode";
    expander.detailActivityClassName = itemClass;
    Playlist loadedPlaylist = expander.build();
    Podcast38331_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38331_track_files);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38331_track_titles);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38331_track_descriptions);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38331_track_types);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast38331_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist and, when bound, the
   * cache source; restores the saved scroll; then runs a pending auto-play once. Java binds &&
   * before ||, so the play condition is isPreparing() || (isPaused() && !playlistIsPlaying).
   */
  private void updateList() {
      if(recyclerView != null) {
          RecyclerView recyclerView = this.recyclerView;
          if(recyclerView != null) {
              if(recyclerView.getAdapter() == null) {
                  this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast38331));
              } else {
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                  if(playlistAdapter != null) {
                      playlistAdapter.setPlaylist(this.playlist);
                      if(this.cacheService != null) {
                          playlistAdapter.setCacheStatusSource(this.cacheService);
                      }
                  }
              }
              this.restoreListPosition();
              if(this.playlist == null) {
                  return;
              } else if(this.audioService != null) {
                  if(this.autoPlayTrack >= 0) {
                      boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                      if(this.audioService.isPreparing() || this.audioService.isPaused() && !playlistIsPlaying) {
                          this.playTrack(this.autoPlayTrack);
                      }
                      this.autoPlayTrack = -1;
                  } else if(!this.autoPlayFirst) {
                      return;
                  } else {
                      boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                      if(this.audioService.isPreparing() || this.audioService.isPaused() && !playlistIsPlaying) {
                          this.playTrack(0);
                      }
                  }
                  this.autoPlayFirst = false;
              }
          }
      }
  }

  /**
   * The shuffle mode is taken from the playlist when there is one, else from the bound service,
   * else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
      Playlist.ShuffleMode shuffleMode = null;
      if(shuffleMode == null) {
          if(this.playlist != null) {
              shuffleMode = this.playlist.shuffleMode;
          } else if(this.audioService != null) {
              shuffleMode = this.audioService.getShuffleMode();
          } else {
              shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          }
      }
      return shuffleMode;
  }

  /**
   * On connect, selects this activity's cache files, reactivates the audio service when it holds
   * this playlist, hands the cache to the adapter and starts a sync pass; this runs on every bind,
   * so each onStart resyncs.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadCacheFileIfNotMarked("Podcast38331_cache.dat");
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }
      PlaylistAdapter playlistAdapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheStatusSource(cacheService);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Detaches the cache source from the adapter so rows stop querying a lost service; the
      // cacheService reference itself is kept until onStop.
      cacheBound = false;
      metadataTask = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheStatusSource(null);
      }
    }
  };

  /**
   * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer is a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.action.LOAD", null, this,
        Podcast38331_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast38331_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible, plus the playback state
   * name and current index when there is a playlist; commit writes synchronously.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands the current playlist to the manager through its static slot before asking it to save to
   * the playlist file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager.action.SAVE", null, this,
        Podcast38331_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast38331_playlist.json");
    Podcast38331_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * A missing TelephonyManager counts as having a radio; otherwise only PHONE_TYPE_NONE means no
   * radio.
   */
  private boolean hasCellularRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ?
        true :
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and, for ringtones only, that the device has a cellular radio;
   * each failure shows its own toast, and success hands the item, folder and type to
   * SetRingtoneService. Example: an alarm on a device without a radio proceeds, a ringtone does
   * not.
   */
  private void setAsSound(int index, int type) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
             Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                 soundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Below API 23 (M) there is no separate write-settings permission, so this returns true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException, and every caller here passes one of the three.
   */
  private String soundTypeName(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone; break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound; break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound; break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resId);
  }

  /**
   * Evaluates to "podcast_event".
   */
  private static String eventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * True only when external storage reports MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

    /**
     * Context menu group ids double as action codes in onContextItemSelected's switch, so each
     * value must stay distinct.
     */
    private static final int PODCAST_FILE_RINGTONE_GROUP = 1;

    private static final int PODCAST_FILE_NOTIFICATION_GROUP = 2;

    private static final int PODCAST_FILE_ALARM_GROUP = 3;

    private static final int PODCAST_FILE_SHARE_GROUP = 4;

    private static final int PODCAST_FILE_INFO_GROUP = 6;

    private static final int PODCAST_FILE_DOWNLOAD_AND_PLAY_GROUP = 11;

    private static final int PODCAST_FILE_DOWNLOAD_GROUP = 12;

    private static final int PODCAST_FILE_CANCEL_DOWNLOAD_GROUP = 13;

    private static final int PODCAST_FILE_STREAM_GROUP = 14;

    private static final int PODCAST_FILE_PLAY_GROUP = 15;

    private static final int PODCAST_FILE_PAUSE_GROUP = 16;

    private static final int PODCAST_FILE_STOP_GROUP = 17;

    private static final int PODCAST_FILE_REWIND_GROUP = 18;

    private static final int PODCAST_FILE_DELETE_GROUP = 19;

    /**
     * Launch intent extra naming the track to auto-play.
     */
    private static final String AutoPlayTrackArg = "AutoPlayTrack";

    private static final String StartedFromNotificationArg = "fromNotification";

    /**
     * Keys in the activity's private preferences for the list position, playback state and current
     * track.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";
}
