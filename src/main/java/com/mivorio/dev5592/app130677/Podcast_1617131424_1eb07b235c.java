/*
 * Shows a podcast episode list and drives its playback, downloads, sharing, ringtone export and
 * track-info dialogs. It binds to AudioService for playback and to AudioCacheService for
 * per-episode download state, and it talks to the playlist manager service through intents and
 * local broadcasts. The playlist is built at once from resource arrays in onCreate, or loaded or
 * expanded in the background by the manager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts install it, hand it to the audio service and redraw the list. onStart binds both
 * services and registers four local receivers, and onStop undoes that in reverse. Pending-request
 * fields carry a ringtone request or a track-info fetch across dialogs, permission prompts and
 * activity recreation.
 */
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
import android.content.res.Resources;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener for the transport buttons and as the row click and context-menu
 * listener passed to PlaylistAdapter, so list and button events all end up in the handlers below.
 */
public class Podcast_1617131424_1eb07b235c extends MivorioActivity implements View.OnClickListener,
    PlaylistListener.ItemClickListener,
    PlaylistListener.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterContextListener {

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * ringtone request held in pendingPermissionType and pendingTrackIndex.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Wraps the play intent in a service PendingIntent. Intents that differ only in extras count as
   * equal for PendingIntent, so callers pass a distinct requestCode (case 11 uses
   * RequestCodes.next()) to keep one track's intent from being matched to another's. With flags 0,
   * an already existing matching PendingIntent keeps its original extras.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
    PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    return pendingIntent;
  }

  /**
   * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
   * playlist is given, the manager's action prefix, an optional title, and a nested PendingIntent
   * that runs the manager's load intent for this screen's playlist JSON file. The nested
   * PendingIntent also takes a fresh request code so it does not collide with earlier ones.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1617131424_1eb07b235c_PlaylistManager.getActionPrefix());

    // The title extra is left out entirely for null or empty titles, so the service never receives
    // an empty title string.
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
    }

    Intent loadIntent = Podcast_1617131424_1eb07b235c_PlaylistManager.createLoadIntent(context, "Podcast_1617131424_1eb07b235c_playlist.json");
    PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    return intent;
  }

  /**
   * Item whose track info is being fetched. It is set before showDialog(3), read by
   * onPrepareDialog to start the fetch, cleared when a result arrives or the progress dialog is
   * cancelled, and saved as "GettingTrackInfo" so a fetch in progress is recognised after
   * recreation.
   */
  AudioItem pendingAudioItem;

  /**
   * Static, so one ParentChecker is shared by every instance of this screen; isParentReachable
   * asks it.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheRefreshTask cacheRefreshTask;
  /**
   * The trackInfo fields hold the text shown in the info dialog (id 2). All of them are written to
   * the saved-state bundle and read back in onCreate, so the dialog can be refilled after
   * recreation without fetching again. trackInfoScrollY is the dialog's scroll offset, captured on
   * save and reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Background task currently fetching track info, or null. It is cancelled when the progress
   * dialog is cancelled and in onDestroy, and each completion path sets it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a live-stream URI by isNewBadHtml and carried across recreation under the key
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Together with pendingPermissionType this holds the track and ringtone type (1 ringtone, 2
   * notification, 3 alarm) while permission prompts are open; -1 in either means no request is
   * waiting.
   */
  private int pendingTrackIndex;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item. It is null before the menu exists or when refresh is not offered.
   * Expanding its action view shows refresh progress and collapsing it hides that progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu replays
   * it once the refresh item is available.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
   * and survives recreation through the bundle.
   */
  private boolean refreshNeeded;
  /**
   * Playlist on screen; null until built or loaded. The manager's broadcasts may replace it with a
   * new instance at any time, so code that needs one stable reference across a background step
   * copies it first, as CacheRefreshTask does.
   */
  private Playlist playlist;

  private CacheStatusSource cacheDataSource;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;

  /**
   * True when the resource arrays describe a playlist the manager can expand. It gates the save in
   * onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the list and the service are ready; whichever of
   * refreshPlaylistView and onServiceConnected sees them ready consumes it.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
   * once, either in onServiceConnected or in refreshPlaylistView, and then reset to -1.
   */
  private int autoPlayTrack;
  /**
   * -1 marks it unset; onCreate fills it once from AppUtils, and the share fallbacks pass it to
   * AppUtils.getAppName.
   */
  int appTitleId = -1;
  /**
   * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
   * show it again.
   */
  private String statusText;
  private View trackInfoView;
  boolean showingTrackInfo;
  private int pendingPermissionType = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart, so a change made on the preferences screen
   * is picked up when this screen returns.
   */
  private PlayerType playbackMode;

  /**
   * One Toast, created lazily and reused, so repeated shuffle or repeat taps change the text of
   * the same toast instead of queueing new ones.
   */
  private Toast toast;
  private int noTrackMarker;
  private int noTrackMarkerAlt;
  private AudioService audioService;

  /**
   * audioBound turns true in onServiceConnected. audioBindRequested turns true as soon as
   * bindService is called, so onStart does not bind twice while a connection is pending. onStop
   * unbinds when either is set and clears both.
   */
  private boolean audioBound;
  private boolean audioBindRequested;

  /**
   * These three flags gate context-menu groups 1 to 3; the matching ringtone action runs only
   * while its flag is true.
   */
  private boolean ringtonePermissionPending;
  private boolean notificationPermissionPending;
  private boolean alarmPermissionPending;
  /**
   * Same pattern as the audio flags: cacheBindRequested marks a bind call in flight, cacheBound a
   * live connection, and onStop unbinds when either is set.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private boolean cacheBindRequested;
  /**
   * showShareItem adds and handles the per-row Share entry (group 4). showShareAction keeps the
   * toolbar share item as an always-visible action; when it is false, onCreateOptionsMenu removes
   * the item.
   */
  private boolean showShareItem;
  private boolean showShareAction;
  /**
   * Flipped on each timeBlinker tick; the tick applies the current value first and then inverts
   * it.
   */
  private boolean timeVisible;
  /**
   * A Handler created with no arguments binds to the looper of the thread that constructs the
   * activity, the main thread, so runnables posted to it from task callbacks touch dialogs on the
   * UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Static switch checked in onCreateItemContextMenu before any download entries are offered.
   */
  private static boolean downloadActionsEnabled = true;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int initialRotation;
  /**
   * Keeps the vibrant swatch colour from onToolbarSwatchReady, which treats -1 as no colour.
   */
  private int toolbarColor;

  {
    // Instance initialiser: it runs during construction, before any lifecycle callback, so the -1
    // sentinels for "no track" and "no pending request", and the unbound service flags, are in
    // place before onCreate runs.
    autoPlayTrack = -1;
    pendingTrackIndex = -1;
    playbackMode = PlayerType.STREAM;
    toast = null;
    noTrackMarker = -536870913;
    noTrackMarkerAlt = -536870913;
    audioBound = false;
    audioBindRequested = false;
    ringtonePermissionPending = false;
    notificationPermissionPending = false;
    alarmPermissionPending = false;
    showShareItem = true;
    showShareAction = true;
    timeVisible = false;
    initialRotation = -1;
  }

  private ServiceConnection audioConnection = (new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder is the app's ServiceBinder holding a reference to the service; audioBound is
      // set even if that reference yields null, and the block below is skipped in that case.
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      audioBound = true;

      // Make sure playlists still match
      if (playlist != null && audioService != null) {
        // This local shadows the field of the same name; the field is reached through the
        // qualified this.
        Playlist playlist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist, the activity adopts the service's
        // instance only when it is the same playlist, so the current index and playback state come
        // from the service. A different playlist in the service is left untouched. A null or empty
        // service playlist is replaced with ours.
        if (playlist != null && playlist.size() != 0) {
          if (Podcast_1617131424_1eb07b235c.this.playlist.isSamePlaylist(playlist)) {
            Podcast_1617131424_1eb07b235c.this.playlist = playlist;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          audioService.setPlaylist(Podcast_1617131424_1eb07b235c.this.playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // Cache states can now be reconciled against the item the service is actually playing.
        startCacheRefresh();

        // The service counts as idle when it is stopped, or paused on some other playlist.
        // Example: if it is paused on this same playlist, serviceIdle is false, so a pending
        // autoplay is dropped instead of restarting the paused episode.
        boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
            && !Podcast_1617131424_1eb07b235c.this.playlist.isSamePlaylist(audioService.getPlaylist()));
        // An explicit autoplay track takes priority over the start-at-0 request. Both are cleared
        // whether or not playback started, so each request is acted on at most once here.
        if (autoPlayTrack >= 0) {
          if (serviceIdle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          if (serviceIdle) {
            playTrack(0);
          }
          Podcast_1617131424_1eb07b235c.this.startPlaybackPending = false;
        }
      }
      // Forces onPrepareOptionsMenu to run again, because the "go to current track" item depends
      // on the now-bound service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; the audioService reference itself is dropped in onDestroy.
      audioBound = false;
    }
  });

  private ServiceConnection cacheConnection = (new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;

      // Points the cache service at the shared "audio_cache.dat" file and asks it, through
      // loadCacheFileIfNotMarked, to load this screen's own cache file. onStart repeats the same
      // pair when the service is already bound.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadCacheFileIfNotMarked("Podcast_1617131424_1eb07b235c_cache.dat");
      // If the audio service is already on this playlist, it is marked active again now that cache
      // data is available.
      if ((audioService != null) && (playlist != null)) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(audioPlaylist)) {
          audioService.setActive(true);
        }
      }
      // The adapter reads each row's download state from the cache service from now on.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheStatusSource(audioCacheService);
      }

      // Runs again here because cache data is only available after this connection, and the audio
      // connection may have arrived first.
      startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // The adapter's source is cleared too, so rows stop asking a disconnected service for state.
      cacheDataSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheStatusSource(null);
      }
    }
  });

  /**
   * Each tick shows or hides the current-time label and then flips timeVisible. timeVisible starts
   * false, so the first tick hides the label and the second shows it again.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        int visibility = (timeVisible ? View.VISIBLE : View.INVISIBLE);
        currentTimeView.setVisibility(visibility);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and time label, and reposts itself every 1000 ms
   * only while the service reports playing, so polling stops by itself on pause or stop. A
   * position of -1 is passed to the seek bar unchanged and shown as "0:00".
   */
  private Runnable progressUpdater = (new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          String time = TimeFormatter.formatMillis(position);
          setCurrentTimeText(time);
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  });

  /**
   * Builds the share line as title, then a bracketed list of the non-empty album, artist and
   * formatted date, then a space and the URI, all wrapped in the listening_to string. Example:
   * title "Ep 1", artist "Ann", no album and no date gives "Ep 1 (Ann) " followed by the URI. With
   * no title, only the URI is used; with neither, an empty name goes into the format string.
   */
  private String buildListeningText(AudioItem audioItem) {
    String trackName = "";

    if (audioItem != null) {
      if (audioItem.title != null && (audioItem.title.length() > 0)) {
        trackName = audioItem.title;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.date;
        boolean hasAlbum = !(album == null || album.length() == 0);
        boolean hasArtist = !(artist == null || artist.length() == 0);
        boolean hasYear = !(year == null || year.length() == 0);
        boolean needComma = (hasAlbum || hasArtist || hasYear);
        if (needComma) {
          trackName += " (";
          if (hasAlbum) {
            trackName += album;
            if (hasArtist) {
              trackName += ", " + artist;
            }
            if (hasYear) {
              trackName += ", ";
              // Dates are parsed by DateParser and shown date-only with abbreviated names through
              // DateUtils, in the device's locale.
              Date date = DateParser.parse(year);
              trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            trackName += artist;
            if (hasYear) {
              trackName += ", ";
              Date date = DateParser.parse(year);
              trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            Date date = DateParser.parse(year);
            trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          trackName += ")";
        }

        // The title is non-empty in this branch, so trackName is never empty here and a single
        // space always separates the text from the URI.
        if (trackName.length() > 0) {
          trackName += " ";
        }
        trackName += audioItem.uri;
      } else if (audioItem.uri != null && (audioItem.uri.length() > 0)) {
        trackName = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * The type and index are stored first because the permission callbacks arrive later and need
   * them. When storage write permission is missing, a rationale dialog is shown if the system asks
   * for one; otherwise the permission is requested directly, with the ringtone type as request
   * code so onRequestPermissionsResult can map codes 1, 2 and 3 back. When permission is already
   * granted, the ringtone is set at once and the pending state is cleared.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int hasPermission = ContextCompat.checkSelfPermission(this, permission);
    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClick = (new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int buttonId) {
            // Both buttons share this listener and are told apart by button id. Negative or
            // unknown buttons drop the request; positive asks for the permission using the stored
            // type as request code and leaves the pending state in place for the result callback.
            switch (buttonId) {
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                int requestType = pendingPermissionType;
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Podcast_1617131424_1eb07b235c.this, permissions, requestType);
                break;
              }
              default: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        });
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Dismissing the dialog with back or a tap outside drops the request, as Cancel does.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, onClick, onCancel);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{permission}, type);
      }
    } else {
      // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value
      // sets nothing, but the pending state is still cleared below.
      switch (type) {
        case 1: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load this screen's saved JSON file, passing maxAgeMillis as the
   * MAX_AGE_MILLISECS extra; callers pass 86,400,000 ms (24 hours) or 0. PlaylistManagerReceiver
   * installs the list on PLAYLIST_LOADED and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.action.LOAD", null, this, Podcast_1617131424_1eb07b235c_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1617131424_1eb07b235c_playlist.json");
    loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Completes a live-stream info fetch. The task and pending item are cleared at once; the dialog
   * swap is posted to the main-thread handler so it runs on the UI thread whichever thread calls
   * this. The swap removes progress dialog 3, fills the fields, resets the scroll to the top and
   * shows info dialog 2.
   */
  void prepareTrackInfo(final AudioItem item, final DownloadResult result) {
    trackInfoTask = null;
    pendingAudioItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfoFields(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the playlist, then stores its enum name under
   * "REPEAT_MODE" in a private preferences file with a fixed name; commit() writes synchronously.
   * The toast appears only for a non-empty warningText, so the options-menu path, which passes
   * null, changes the mode silently.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeat, final String warningText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = (repeat);
    }
    String PREFS_NAME = "com.mivorio.dev5592.app130677.SoundBoardActivity";
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        String REPEAT_MODE = "REPEAT_MODE";
        editor.putString(REPEAT_MODE, repeat.name());
        editor.commit();
      }
    }
    if (warningText != null && warningText.length() > 0) {
      if (warningText != null && warningText.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(warningText);
          toast.show();
        }
      }
    }
  }

  /**
   * When metadata is present, meaning non-null and not the same object that DownloadResult.empty()
   * returns, the title gets a blank line and the song title appended. A five-line summary is
   * built, using the platform line separator, with online or offline status (status != 0 counts as
   * online), current and unique listeners, peak, maximum and bitrate. Otherwise only the item's
   * title is used. Artist, album and year are always cleared, so those sections stay hidden in the
   * dialog.
   */
  private void setTrackInfoFields(AudioItem item, DownloadResult metaData) {
    String shoutcast;
    if (metaData != null && metaData != DownloadResult.empty()) {
      String CRLF = System.getProperty("line.separator");
      trackInfoTitle = item.title;
      if (metaData.getSongTitle().length() > 0) {
        trackInfoTitle += CRLF + CRLF + metaData.getSongTitle();
      }
      String metadataStatus = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String metadataCurrentListeners = getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
      String metadataPeakListeners = getString(R.string.metadata_peak_listeners, metaData.peakListeners);
      String metadataMaxListeners = getString(R.string.metadata_max_listeners, metaData.maxListeners);
      String metadataBitrate = getString(R.string.metadata_bitrate, metaData.bitrate);
      shoutcast = metadataStatus
          + CRLF + metadataCurrentListeners
          + CRLF + metadataPeakListeners
          + CRLF + metadataMaxListeners
          + CRLF + metadataBitrate;
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Uses one click listener for both buttons, which tells them apart by button id, plus a cancel
   * listener for back or outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Resolves the name to a path through the cache service and checks that the file exists. A null
   * service or a null or empty name returns false without touching the file system.
   * CacheRefreshTask passes a cache item's file name here.
   */
  private boolean isFileCached(AudioCacheService audioCacheService, String audioUri) {
    boolean cached = false;
    if (audioCacheService != null && audioUri != null && audioUri.length() > 0) {
      File file = new File(audioCacheService.getFilePath(audioUri));
      cached = file.exists();
    }
    return cached;
  }

  /**
   * True only for a non-null string that differs from lastBadHtml; a null input gives false.
   */
  private boolean isNewBadHtml(String badHtml) {
    return badHtml != null && !(badHtml.equals(lastBadHtml));
  }

  /**
   * The view is looked up lazily and kept, and a layout without time_current is tolerated.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Stores the request and then explains why write-settings access is needed. OK opens the system
   * "modify system settings" screen for this package; its result comes back to onActivityResult
   * with REQUEST_CODE_WRITE_SETTINGS, which resumes the ringtone request if access was granted.
   * Cancel, any other button or dismissal drops the request.
   */
  private void requestWriteSettingsThen(int initialType, int trackIndex) {
    pendingPermissionType = initialType;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int buttonId) {
        switch (buttonId) {
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          }
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri uri = Uri.parse("package:com.mivorio.dev5592.app130677");
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          }
          default: {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, onClick, onCancel);
  }

  /**
   * Hands a new playlist to the service while keeping the service's place in it. If the service
   * holds a playlist that does not match ours but is the same playlist, the current index moves
   * over. If it is a different playlist, the method returns without touching the service. With no
   * service playlist, ours is simply set.
   */
  private void applyPlaylistToService(Playlist playlist) {
    if (audioService == null || playlist == null) {
      return;
    }

    Playlist audioPlaylist = audioService.getPlaylist();
    if (audioPlaylist != null) {
      Playlist.ensureInitialized();
      if (!audioPlaylist.matches(this.playlist)) {
        if (!audioPlaylist.isSamePlaylist(playlist)) {
          return;
        }
        // The service list's own index is trusted only while it still points at the service's
        // current item. Otherwise that item is searched for in the new list, first as an item and
        // then by URI. Example: index -1 in the service list, current item found at position 4 of
        // the new list, so the new list's current index becomes 4. An index that is still -1 or
        // out of range is not applied.
        int currentTrackIndex = audioPlaylist.getCurrentIndex();
        if (currentTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
          // Locate the service's current track in the new playlist
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            currentTrackIndex = playlist.indexOf(current);
            if (currentTrackIndex == -1) {
              String filename = current.uri;
              currentTrackIndex = playlist.indexOfUri(filename);
            }
          } else {
            currentTrackIndex = -1;
          }
        }
        if (playlist.isValidIndex(currentTrackIndex)) {
          playlist.setCurrentIndex(currentTrackIndex);
        }
      }
      // Playback state is copied so the list shows the state the service is actually in.
      playlist.playbackState = (audioService.getPlaybackState());
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 2;
  }

  /**
   * The text is stored for the saved-state bundle, and the title view is looked up lazily;
   * playTrack and onStop set titleView to null so it is found again.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Marks the track as current, takes its item from the adapter (no adapter or no item means
   * nothing plays), hands the playlist to the service and starts the play action with the track
   * index. A resume position saved by the cache service is sent as SEEK_TO when it is 0 or more. A
   * play requested before the service connects does nothing here; such requests go through
   * autoPlayTrack or startPlaybackPending, which onServiceConnected replays.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    } else {
      audioItem = null;
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        int seekTo = audioCacheService.getProgress(audioItem.uri);
        if (seekTo >= 0) {
          intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
        }
      }
      // The service is started as well as bound, so it keeps running after this screen unbinds in
      // onStop.
      startService(intent);
      titleView = null;
      if (!audioBound) {
        audioBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks, in order: storage mounted, a playlist present, a valid index, not a live stream, and,
   * for the ringtone type only, a device with a phone radio. Each failure shows a long toast and
   * returns. On success the item, folder and type go to SetRingtoneService, whose outcome comes
   * back as a local broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem;
    if (playlist.isValidIndex(trackIndex)) {
      audioItem = playlist.getItem(trackIndex);
    } else {
      audioItem = null;
    }
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream()) {
      String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    // Devices without a phone radio have no ringtone to set
    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Gives the label used in the failure toasts. Types other than ringtone, notification or alarm
   * throw IllegalArgumentException; callers only pass those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Builds a playlist descriptor with the same name, source, shuffle and repeat settings that
   * onCreate uses, and puts it in the manager's static current-playlist slot, the slot the
   * receiver later reads with getCurrentPlaylist. It then sends EXPAND with the four resource
   * array ids, the JSON file name and a request to save afterwards. Refresh progress stays shown
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1617131424_1eb07b235c_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Podcast_1617131424_1eb07b235c/podcast_playlist_52";
    expander.source = Playlist.PlaylistSource.MANUAL;
    // The current shuffle mode is read before the new list exists, so the expanded list keeps the
    // user's choice.
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c_Episode";
    Podcast_1617131424_1eb07b235c_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1617131424_1eb07b235c_track_files);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1617131424_1eb07b235c_track_titles);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1617131424_1eb07b235c_track_descriptions);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1617131424_1eb07b235c_track_types);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1617131424_1eb07b235c_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter the first time, with this activity as both row listeners and the cache
   * service as status source, which may still be null at this point. Later calls only swap in the
   * playlist and, when bound, the cache service. The saved scroll position is then restored.
   * Pending autoplay is handled here and in onServiceConnected, so playback starts on whichever of
   * the two runs last with both the list and the service ready.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
          R.layout.podcast_list_row_podcast_1617131424_1eb07b235c));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheStatusSource(audioCacheService);
        }
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads "stopped, or (paused and on a different
        // playlist)", the same test as serviceIdle in onServiceConnected.
        if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!startPlaybackPending) {
          // Nothing is pending, so the method returns before startPlaybackPending is touched.
          return;
        }
        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
          playTrack(0);
        }
      }
      startPlaybackPending = false;
    }
  }

  /**
   * The shuffle mode comes from the playlist, else from the service, else it is SEQUENTIAL.
   * Replacement playlists take their mode from here so a shuffle choice survives a reload or
   * expansion.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode;
    if (playlist != null) {
      shuffleMode = playlist.shuffleMode;
    } else if (audioService != null) {
      shuffleMode = audioService.getShuffleMode();
    } else {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * getPreferences(0) is this activity's private preference file, and a missing "listIndex"
   * scrolls to position 0.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. The
   * playlist's state and current index are saved alongside it. Runs in onPause and before a manual
   * refresh, so restoreListPosition can return to the same spot afterwards.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False whenever either the service or the playlist is missing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playingThis = false;
    if (audioService != null && (playlist != null)) {
      Playlist audioPlaylist = audioService.getPlaylist();
      playingThis = playlist.isSamePlaylist(audioPlaylist);
    }
    return playingThis;
  }

  /**
   * Below API 23 (M) write access is treated as granted; from 23 on, Settings.System.canWrite
   * decides.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A new task is created on every call and only the latest is kept in cacheRefreshTask for onStop
   * to cancel. Plain AsyncTask.execute runs tasks one after another on a shared background thread
   * on current platform versions.
   */
  private void startCacheRefresh() {
    cacheRefreshTask = new CacheRefreshTask();
    if (cacheRefreshTask != null) {
      cacheRefreshTask.execute(new Void[0]);
    }
  }

  /**
   * A null TelephonyManager counts as a phone, so only a device that explicitly reports
   * PHONE_TYPE_NONE is refused as a ringtone target.
   */
  private boolean isPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view shows progress. Before the menu exists, the request
   * is only remembered in progressPending, and onCreateOptionsMenu replays it.
   */
  private void showRefreshAction() {
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // Menu not created yet; show progress once it is
      pending = true;
    }
    progressPending = pending;
  }

  /**
   * Always clears progressPending, so a later menu creation does not show stale progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Hands the current playlist over through the manager's static slot and then asks the manager to
   * write it to this screen's JSON file.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.action.SAVE", null, this, Podcast_1617131424_1eb07b235c_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1617131424_1eb07b235c_playlist.json");
    Podcast_1617131424_1eb07b235c_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions are ignored. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on
   * the back stack instead of stacking another one. The playlist reaches that screen through the
   * manager's static slot, and the launch is wrapped in AdLoader.showInterstitial, which receives
   * the launch as an ActivityLaunchAction.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast_1617131424_1eb07b235c_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1617131424_1eb07b235c_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
  }

  /**
   * Group ids encode the action and item ids encode the row position, and onContextItemSelected
   * decodes both: 4 share, 11 download and play, 12 download, 13 cancel download, 14 stream, 15
   * play, 16 pause, 17 stop, 18 rewind, 19 delete. Nothing is added for an invalid position, and
   * entries that depend on download state appear only while the cache service is bound.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        boolean isCurrentTrack = true;
        // Remote episodes that are not yet downloaded. Download entries are offered only when the
        // state is none of queued, downloading, downloaded or playing, and "download and play" is
        // also left out while streaming. Cancel appears only while downloading, and Stream only
        // when the state is none of streaming, downloading, downloaded or playing.
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
          if (downloadActionsEnabled) {
            CacheItem.CacheState state = audioCacheService.getState(audioItem.uri);
            boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
            if (canDownload) {
              if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamState = audioCacheService.getState(audioItem.uri);
          boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
            isCurrentTrack = false;
          }
          // isCurrentTrack can only stay true when audioService is non-null, so these calls are
          // covered by the check above.
          if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Rewind is offered for the current track when the service position is above 0, and for
          // other tracks when a resume position above 0 is saved.
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
            isCurrentTrack = false;
          }
          // Local or downloaded episodes use the playlist's recorded playback state rather than
          // asking the service. Play is offered unless this is the current track and it is
          // playing; Pause while playing or preparing; Stop unless stopped; Delete only for a
          // downloaded file.
          AudioService.PlaybackState playerState = playlist.playbackState;
          if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack) {
            if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added whether or not the cache service is bound.
      if (showShareItem) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String result = getString(R.string.Podcast_1617131424_1eb07b235c_activity_title);
    return result;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String result = "Podcast";
    return result;
  }

  /**
   * Lower-cases the type name and appends "_event", so "Podcast" becomes "podcast_event".
   */
  private static String getAnalyticsEventPrefix() {
    String result = "Podcast";
    result = (result.toLowerCase() + "_event");
    return result;
  }

  /**
   * Reads the parent activity class names from the activity_000_classes string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    int resourceId = R.array.activity_000_classes;
    return resources.getStringArray(resourceId);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared ParentChecker with the label "material".
   */
  @Override
  protected boolean isParentReachable() {
    String menuLabel = "material";
    return navigationHelper.isReachable(this, menuLabel);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Back from the write-settings screen, access is checked again. If it was granted and a request
   * is still pending, setRingtoneWithPermission runs again and moves on to the storage-permission
   * step; otherwise the request is dropped. super always receives the result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      boolean ok = canWriteSettings();
      if (ok) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    View v = view;
    // Play hands our playlist to the service and starts the playlist's current index, or 0 when
    // there is no playlist. Nothing happens until the service is bound.
    if (v.getId() == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1617131424_1eb07b235c.this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        startService(intent);
        String category = getAnalyticsEventPrefix();
        String action = getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast_1617131424_1eb07b235c");
      }
    } else if (v.getId() == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1617131424_1eb07b235c.this, audioService.getClass());
        startService(intent);
      }
    } else if (v.getId() == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1617131424_1eb07b235c.this, audioService.getClass());
        startService(intent);
      }
    } else if (v.getId() == R.id.prev) {
      // Previous and next step the service when it is playing this list. Otherwise only the list's
      // own current index moves and the rows redraw, without starting playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast_1617131424_1eb07b235c.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        String toastMessage = getString(R.string.error_no_playlist);
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
      }
    } else if (v.getId() == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, Podcast_1617131424_1eb07b235c.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
        playlist.next(reason);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        String toastMessage = getString(R.string.error_no_playlist);
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
      }
    } else if (v.getId() == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE; for example, SHUFFLE becomes SEQUENTIAL with the
      // "shuffle is off" message. Only the playlist's field changes here. Without a playlist the
      // message is still shown, but nothing is stored.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
    } else if (v.getId() == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing playlist or a null
      // mode treated as OFF. setRepeatMode also updates the service, saves the choice and shows
      // the message.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF: {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          String message = getString(R.string.repeating_current_song);
          setRepeatMode(repeatMode, message);
          break;
        }
        case ONE_TRACK: {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          String message = getString(R.string.repeating_all_songs);
          setRepeatMode(repeatMode, message);
          break;
        }
        case ALL_TRACKS: {
          repeatMode = Playlist.RepeatMode.OFF;
          String message = getString(R.string.repeat_is_off);
          setRepeatMode(repeatMode, message);
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * The item id carries the row position, and INVALID_POSITION (-1) is passed straight to super.
   * Groups 1 to 3 are ringtone requests, group 6 opens track info, and the others act on the row.
   * Every handled group returns true even when its guard stops the action, and unknown groups go
   * to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    MenuItem item = menuItem;
    boolean result;
    if (item.getItemId() != AdapterView.INVALID_POSITION) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        switch (groupId) {
          case 1: {
            if (ringtonePermissionPending) {
              int trackIndex = item.getItemId();
              // Write-settings access is checked first; setRingtoneWithPermission then handles
              // storage permission, so a ringtone request can pass through two prompts in turn.
              if (canWriteSettings()) {
                setRingtoneWithPermission(1, trackIndex);
              } else {
                requestWriteSettingsThen(1, trackIndex);
              }
            }
            break;
          }
          case 2: {
            if (notificationPermissionPending) {
              int trackIndex = item.getItemId();
              if (canWriteSettings()) {
                setRingtoneWithPermission(2, trackIndex);
              } else {
                requestWriteSettingsThen(2, trackIndex);
              }
            }
            break;
          }
          case 3: {
            if (alarmPermissionPending) {
              int trackIndex = item.getItemId();
              if (canWriteSettings()) {
                setRingtoneWithPermission(3, trackIndex);
              } else {
                requestWriteSettingsThen(3, trackIndex);
              }
            }
            break;
          }
          case 4: {
            if (showShareItem) {
              Intent shareIntent = null;
              if (playlist != null) {
                int trackIndex = item.getItemId();
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  String listeningText = buildListeningText(audioItem);
                  if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                } else {
                  String Title = getString(R.string.error_could_not_get_selected_item);
                  Toast.makeText(this, Title, Toast.LENGTH_LONG).show();
                }
              } else {
                String Title = getString(R.string.error_no_playlist);
                Toast.makeText(this, Title, Toast.LENGTH_LONG).show();
              }

              if (shareIntent != null) {
                startActivity(shareIntent);
              }
            }
            break;
          }
          case 11: {
            if (playlist != null) {
              int trackIndex = item.getItemId();
              AudioItem audioItem = playlist.getItem(trackIndex);
              // Only remote episodes that are not live streams can be downloaded. The
              // PendingIntent gets a fresh request code and is passed as the autoplay intent, to
              // be used once the download completes. A bound cache service is called directly;
              // otherwise the same URI, autoplay flag and intent go out as a DOWNLOAD intent.
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                PendingIntent pendingIntent = null;
                int requestCode = RequestCodes.next();
                pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                if (pendingIntent != null) {
                  String audioUri = audioItem.uri;
                  AudioCacheService service = audioCacheService;
                  if (service != null) {
                    boolean autoPlay = true;
                    service.startDownload(audioUri, false, autoPlay, pendingIntent);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioUri);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }
                  String category = getAnalyticsEventPrefix();
                  String action = getActivityTitleForAnalytics();
                  Analytics.trackEvent("Podcast", "Play", "Podcast_1617131424_1eb07b235c");
                } else {
                  String toastMessage = getString(R.string.error_unable_to_start_audio_service);
                  Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          }
          case 12: {
            if (playlist != null) {
              int trackIndex = item.getItemId();
              AudioItem audioItem = playlist.getItem(trackIndex);
              // A download without autoplay, sent directly or through a DOWNLOAD intent with
              // AUTOPLAY set to false.
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                String audioUri = audioItem.uri;
                AudioCacheService service = audioCacheService;
                if (service != null) {
                  boolean autoPlay = false;
                  service.download(audioUri, autoPlay);
                } else {
                  Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioUri);
                  intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
            break;
          }
          case 13: {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
              int trackIndex = item.getItemId();
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          }
          case 14:
          // Stream and Play both go through playTrack.
          case 15: {
            int trackIndex = item.getItemId();
            playTrack(trackIndex);
            String category = getAnalyticsEventPrefix();
            String action = getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast_1617131424_1eb07b235c");
            break;
          }
          case 16: {
            if (audioService != null && playlist != null) {
              int trackIndex = item.getItemId();
              Playlist audioPlaylist = audioService.getPlaylist();
              boolean playingThis = playlist.isSamePlaylist(audioPlaylist);
              // The menu can be stale by the time an entry is chosen, so pause acts only if this
              // row is still the current track of the playlist the service is playing. Stop below
              // uses the same check.
              if (playingThis && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;
          }
          case 17: {
            if (audioService != null && playlist != null) {
              int trackIndex = item.getItemId();
              Playlist audioPlaylist = audioService.getPlaylist();
              boolean playingThis = playlist.isSamePlaylist(audioPlaylist);
              if (playingThis && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;
          }
          case 18: {
            boolean didRewind = false;
            if (audioService != null && playlist != null) {
              int trackIndex = item.getItemId();
              Playlist audioPlaylist = audioService.getPlaylist();
              boolean playingThis = playlist.isSamePlaylist(audioPlaylist);
              // For the current track, the service seeks to 0 and the saved resume position is
              // reset. For any other track only the saved position is reset to 0, so the next
              // playTrack sends SEEK_TO 0. The outer check still needs a bound audio service even
              // for the second case.
              if (playingThis && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                }
                didRewind = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                didRewind = true;
              }

              if (didRewind) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          }
          case 19: {
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            if (playlist != null) {
              int trackIndex = item.getItemId();
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  String audioUri = audioItem.uri;
                  audioCacheService.deleteCachedFile(audioUri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                  startService(intent);
                }
              }
            }
            break;
          }
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        // Group 6: the item is stored and progress dialog 3 is shown; onPrepareDialog then starts
        // the matching info fetch for it.
        int trackIndex = item.getItemId();
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          pendingAudioItem = audioItem;
          showDialog(3);
        }
      }
      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1617131424_1eb07b235c_activity_title);

    // The recycler and layout manager must exist before refreshPlaylistView, restoreListPosition
    // or saveListState run, since those use them.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTitleId == -1) {
      appTitleId = AppUtils.getAccentColor(this);
    }
    boolean hasSavedState = savedInstanceState != null;

    // True when the track info dialog was showing or being prepared
    boolean restoringInstanceState = false;
    // Restores track-info and refresh state from the bundle. restoringInstanceState becomes true
    // when the info dialog was showing or a fetch was in progress, and that later affects the load
    // age passed to the manager.
    if (hasSavedState) {
      restoringInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringInstanceState;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null) {
        restoringInstanceState = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        this.setStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Autoplay is read only on a fresh launch, so recreating the activity, for example on
    // rotation, does not restart the chosen track.
    if (intent != null && savedInstanceState == null) {
      String TRACK_INDEX = "AutoPlayTrack";
      int INVALID_TRACK_INDEX = AdapterView.INVALID_POSITION;
      autoPlayTrack = intent.getIntExtra(TRACK_INDEX, INVALID_TRACK_INDEX);
      String FROM_NOTIFICATION = "fromNotification";
      boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
    }

    startPlaybackPending = false;
    int typesArrayId = R.array.Podcast_1617131424_1eb07b235c_track_types;
    int filesArrayId = R.array.Podcast_1617131424_1eb07b235c_track_files;
    int titlesArrayId = R.array.Podcast_1617131424_1eb07b235c_track_titles;
    int descriptionsArrayId = R.array.Podcast_1617131424_1eb07b235c_track_descriptions;
    // Branches on whether the manager reports a load or expansion in progress. If it does not and
    // the arrays are expandable, a load is started with a 24-hour age, or 0 while track info is
    // being restored. Arrays that are not expandable are turned into a playlist at once and shown.
    // If the manager is busy, expandability is recomputed on a fresh launch, and refresh progress
    // is shown while it is expanding.
    boolean savedPlaylistExists = Podcast_1617131424_1eb07b235c_PlaylistManager.isLoadingOrExpanding(this);
    if (!savedPlaylistExists) {
      playlistExpandable = Playlist.isExpandable(this, typesArrayId, filesArrayId);
      final boolean needToExpand = playlistExpandable;
      final boolean needToLoad = (!showingTrackInfo && !restoringInstanceState);
      if (needToExpand) {
        refreshNeeded = true;
        long maxAge = (needToLoad) ? 86400000L : 0L;
        startPlaylistLoad(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String cacheSubfolder = "Podcast_1617131424_1eb07b235c/podcast_playlist_52";
        expander.name = cacheSubfolder;
        expander = expander.addTracks(this, filesArrayId, titlesArrayId, descriptionsArrayId, typesArrayId);
        Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.MANUAL;
        expander.source = playlistSource;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        String fragmentClassName = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c_Episode";
        expander.detailActivityClassName = fragmentClassName;
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, typesArrayId, filesArrayId);
        refreshNeeded = playlistExpandable;
      }
      if (Podcast_1617131424_1eb07b235c_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation at creation is recorded in initialRotation.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  /**
   * Managed dialogs: showDialog creates each id once and reuses it, while onPrepareDialog runs
   * before every showing. Id 2 inflates the info layout into trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach its views, and OK or cancel clears showingTrackInfo. Id 3 is an
   * indeterminate progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        Context dialogContext = this;

        trackInfoView = LayoutInflater.from(dialogContext).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        AlertDialog.Builder builder = (new AlertDialog.Builder(dialogContext))
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, onOk)
            .setOnCancelListener(onCancel);
        AlertDialog dialogWrapper = builder.create();
        dialog = dialogWrapper;
        break;
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the fetch and calls removeDialog, so the next showDialog(3) builds a
        // fresh dialog and onPrepareDialog starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingAudioItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    int menuResourceId = R.menu.podcast_list_options_menu;
    inflater.inflate(menuResourceId, menu);
    // The share item is either forced into the toolbar with its icon, or removed entirely when
    // showShareAction is off.
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        int iconId = R.drawable.ic_share_black_24dp;
        shareMenuItem.setIcon(iconId);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when refreshNeeded, and progress requested before the menu
    // existed is replayed now. Otherwise the item is removed and refreshMenuItem is set to null,
    // so showRefreshAction only records the request.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean showAds = true;
    return super.onCreateOptionsMenu(inflater, menu, showAds);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Any running info fetch is cancelled, and the service reference is dropped here rather than in
   * onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    MenuItem item = menuItem;
    boolean handled = false;
    // The shuffle items change only the playlist and leave handled false, so super also receives
    // them. The repeat items count as handled only when a playlist exists.
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before expanding, so the rebuilt list can return to the
        // same place.
        saveListState();
        expandPlaylist();
        String category = getAnalyticsEventPrefix();
        String action = getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast_1617131424_1eb07b235c");
        handled = true;
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.share: {
        String text = "";
        // With an active service, the text is the now-playing text wrapped in listening_to, unless
        // it equals the no_track string, followed by the current item's URI. Example: "Ep 3" with
        // URI u gives the listening_to text for "Ep 3", a space, then u. Without a service, the
        // playlist's current item is described instead, and if the text is still empty the app
        // name is used.
        if (audioService != null && audioService.isActive()) {
          String listeningTo = audioService.getNowPlayingText();
          if (listeningTo != null && listeningTo.length() > 0) {
            String noTrack = getString(R.string.no_track);
            if (!listeningTo.equals(noTrack)) {
              listeningTo = getString(R.string.listening_to, listeningTo);
              text = listeningTo;
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (playlist != null) {
          int lastPlayedIndex = playlist.getCurrentIndex();
          if (lastPlayedIndex != AdapterView.INVALID_POSITION) {
            AudioItem lastAudioItem = playlist.getCurrentItem();
            text = buildListeningText(lastAudioItem);
          }
        }
        if (text.length() == 0) {
          String listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId));
          text = listeningTo;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);

        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        boolean found = false;
        // The episode screen opens only when the service is playing this playlist and it has a
        // current index; onPrepareOptionsMenu uses the same test to show or hide this item.
        if (playlist != null) {
          if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            boolean playingThis = this.playlist.isSamePlaylist(playlist);
            int trackIndex = this.playlist.getCurrentIndex();
            if (playingThis && trackIndex != -1) {
              found = true;
              Intent intent = new Intent(this, Podcast_1617131424_1eb07b235c_Episode.class);
              String TRACK_INDEX = "TRACK_INDEX";
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra(TRACK_INDEX, trackIndex);
              Podcast_1617131424_1eb07b235c_PlaylistManager.setCurrentPlaylist(this.playlist);
              startActivity(intent);
            }
          }
        }
        if (!found) {
          String message = getString(R.string.no_current_track);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1617131424_1eb07b235c.this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and playback state are saved every time the screen leaves the
    // foreground.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Shows a section's heading, divider and text together when the value is non-empty, and hides
   * all three with GONE, which frees their space, when it is null or empty. Views missing from the
   * layout are skipped.
   */
  private void bindInfoSection(int headingId, int lineId, int textId, String value) {
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    if (value != null && value.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (text != null) {
        text.setText(value);
        text.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Info dialog: fills the title, with a fallback string when it is empty, and the four simple
    // sections. The description section is handled inline because it also has to restore the saved
    // scroll offset.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        bindInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the layout has been done
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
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
        return;
      }
    } else if (id == 3) {
      // Progress dialog: starts the fetch that fits the pending item. Live streams use a
      // Downloader when their URI differs from lastBadHtml, and otherwise go straight to
      // prepareTrackInfo with an empty result. Assets use AssetInfoTask, and anything else uses
      // RemoteInfoTask on the URI.
      final AudioItem audioItem = pendingAudioItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            pendingAudioItem = audioItem;
            Downloader.DownloadListener listener = new Podcast_1617131424_1eb07b235cTrackInfoDownloadListener(this, audioItem);
            Downloader task = new Downloader(listener);
            trackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
            return;
          }
          prepareTrackInfo(audioItem, DownloadResult.empty());
          return;
        }
        pendingAudioItem = audioItem;
        // Shared completion for asset and remote fetches: it clears the task, removes the progress
        // dialog, falls back to the item's own title when the fetched one is empty, and shows
        // dialog 2 scrolled to the top.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(String title, String album, String artist, String year) {
            trackInfoTask = null;
            pendingAudioItem = null;
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          trackInfoTask = task;
          try {
            String uri = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is the playlist folder plus "/" plus the URI, or the bare URI when
            // the folder is null or empty. Example: folder "pod" and URI "a.mp3" give "pod/a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingAudioItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  setTrackInfoFields(audioItem, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(listener);
        trackInfoTask = task;
        task.execute(new String[]{audioItem.uri});
        return;
      }
      // There is no item to fetch, so the progress dialog is removed in a posted runnable; the
      // removal then runs after the current showDialog call has returned.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shown only while the service is playing this playlist and it has a current index;
    // supportInvalidateOptionsMenu calls make this run again.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean showCurrent = false;
      if (playlist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        boolean playingThis = this.playlist.isSamePlaylist(playlist);
        int trackIndex = this.playlist.getCurrentIndex();
        if (playingThis && trackIndex != -1) {
          showCurrent = true;
        }
      }
      item.setVisible(showCurrent);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the ringtone types chosen in setRingtoneWithPermission. The ringtone is
   * set only when the single requested permission was granted. The pending state is cleared
   * afterwards in every case, after setAsRingtone has already used pendingTrackIndex.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to an expandable playlist: an EXPANDED status triggers a new expansion, and SAVED
    // a load limited to 24 hours. Other statuses start nothing.
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus playlistStatus = Podcast_1617131424_1eb07b235c_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        long allowedMaxAge = 86400000L;
        startPlaylistLoad(allowedMaxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outBundle) {
    super.onSaveInstanceState(outBundle);

    // The keys match those read in onCreate, including "LastBad7Html". The scroll offset is
    // captured only while the info dialog is showing, and otherwise the last stored value is kept.
    if (pendingAudioItem != null) {
      outBundle.putParcelable("GettingTrackInfo", pendingAudioItem);
    }

    outBundle.putString("LastBad7Html", lastBadHtml);
    outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outBundle.putString("TrackInfoTitle", trackInfoTitle);
    outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    outBundle.putString("TrackInfoArtist", trackInfoArtist);
    outBundle.putString("TrackInfoYear", trackInfoYear);
    outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outBundle.putString("TrackInfoDescription", trackInfoDescription);

    outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
    outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
    outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outBundle.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reread on each start so a change made on the preferences screen applies when this screen
    // comes back.
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    // The audio service is only bound here with the START action; it is started as a service only
    // once playTrack sends a play intent.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Context startContext = Podcast_1617131424_1eb07b235c.this;
      String startAction = "com.mivorio.dev5592.app130677.audio.action.START";
      Intent intent = new Intent(startAction, null, startContext, AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started before it is bound, so it outlives this screen's binding.
    // BIND_IMPORTANT asks the system to treat it as important while bound. If it is already bound,
    // only the cache files are reloaded.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Context context = Podcast_1617131424_1eb07b235c.this.getApplicationContext();
      String action = "com.mivorio.dev5592.app130677.AudioCache.action.START";
      Intent intent = new Intent(action, null, context, AudioCacheService.class);
      startService(intent);
      int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
      bindService(intent, cacheConnection, flags);
    } else if (cacheBound && (audioCacheService != null)) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadCacheFileIfNotMarked("Podcast_1617131424_1eb07b235c_cache.dat");
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and sets
    // the field back to null, so broadcasts arrive only between start and stop and a receiver is
    // never registered twice.
    if (audioCacheReceiver == null) {
      String downloadedAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED";
      IntentFilter intentFilter = new IntentFilter(downloadedAction);
      String statusChangeAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE";
      intentFilter.addAction(statusChangeAction);
      String alreadyInCacheAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE";
      intentFilter.addAction(alreadyInCacheAction);
      String deletedAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED";
      intentFilter.addAction(deletedAction);
      String loadedAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED";
      intentFilter.addAction(loadedAction);
      String cancelledAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED";
      intentFilter.addAction(cancelledAction);
      String errorAction = "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR";
      intentFilter.addAction(errorAction);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
      }
    }

    if (audioServiceReceiver == null) {
      String changedAction = "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED";
      IntentFilter intentFilter = new IntentFilter(changedAction);
      String textChangedAction = "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED";
      intentFilter.addAction(textChangedAction);
      String positionChangedAction = "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED";
      intentFilter.addAction(positionChangedAction);
      String trackChangedAction = "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED";
      intentFilter.addAction(trackChangedAction);
      String errorAction = "com.mivorio.dev5592.app130677.broadcast.ERROR";
      intentFilter.addAction(errorAction);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      String ringtoneSetAction = "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET";
      IntentFilter intentFilter = new IntentFilter(ringtoneSetAction);
      String errorAction = "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR";
      intentFilter.addAction(errorAction);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      String PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_LOADED";
      IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
      String PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      intentFilter.addAction(PLAYLIST_NOT_LOADED);
      String PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_SAVED";
      intentFilter.addAction(PLAYLIST_SAVED);
      String PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      intentFilter.addAction(PLAYLIST_EXPANDED);
      String errorAction = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.ERROR";
      intentFilter.addAction(errorAction);
      String category = Intent.CATEGORY_DEFAULT;
      intentFilter.addCategory(category);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }

  /**
   * Teardown order matters. The playlist is saved unless the manager is already saving or
   * expanding. The cache task is cancelled. The adapter is detached from the cache service, and
   * requestSaveCache gets the service instance, before the cache connection is dropped. The unbind
   * calls run only when a bind was requested, because unbindService needs an earlier bindService.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      boolean keepPlaylistFile = Podcast_1617131424_1eb07b235c_PlaylistManager.isSavingOrExpanding(this);
      if (!keepPlaylistFile) {
        savePlaylistFile();
      }
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheStatusSource(null);
    }

    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views and refresh progress are cleared, so views are looked up again after the next
    // start.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
    // -1 is treated as "no colour", and the previous toolbarColor is kept.
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Supplies the audio_main layout for this screen.
    setContentView(R.layout.audio_main);
  }

  /**
   * Keeps the list in step with the cache service. Status changes redraw the rows, and a deletion
   * inside this playlist shows a toast. A reload of either cache file reruns the reconciliation
   * task and redraws. Cancellations are ignored, and errors with a non-empty message are shown as
   * a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String audioUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (audioUri != null && audioUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(audioUri);
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
        String audioUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (audioUri != null && audioUri.length() > 0) {
          if (playlist != null) {
            int position = playlist.indexOfUri(audioUri);
            if (position != -1) {
              position = R.string.downloaded_file_deleted;
              String message = getString(position);
              Toast.makeText(Podcast_1617131424_1eb07b235c.this, message, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1617131424_1eb07b235c_cache.dat")) {
            startCacheRefresh();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
        return;
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
        if (message != null) {
          if (message.length() > 0) {
            Toast.makeText(Podcast_1617131424_1eb07b235c.this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this playlist, so playback started
   * from another screen cannot move this seek bar or change this status line. State changes redraw
   * the rows, position updates move the seek bar and time label (0 when the extra is missing), and
   * error messages become the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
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
          String EXTRA_SEEK_POSITION = "com.mivorio.dev5592.app130677.extra.SEEK_POSITION";
          int value = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(value);
          String timeValue = TimeFormatter.formatMillis(value);
          setCurrentTimeText(timeValue);
        }
      } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Installs playlists produced by the manager. shouldApplyPlaylist is computed before the field
   * is replaced, so it compares against the old list: true when the service has no playlist or
   * plays that same list. A new list starts with repeat OFF and keeps the current shuffle mode.
   * LOADED also writes the file again, EXPANDED hides the refresh progress, and NOT_LOADED falls
   * back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      String PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_LOADED";
      String PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      String PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      String ERROR = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.broadcast.ERROR";
      if (PLAYLIST_LOADED.equals(action)) {
        boolean shouldApplyPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

        final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Podcast_1617131424_1eb07b235c_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = (newRepeatMode);
          playlist.shuffleMode = (shuffleMode);

          applyPlaylistToService(playlist);
          refreshPlaylistView();
          savePlaylistFile();
          if (shouldApplyPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if (PLAYLIST_NOT_LOADED.equals(action)) {
        expandPlaylist();
      } else if (PLAYLIST_EXPANDED.equals(action)) {
        boolean shouldApplyPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

        final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Podcast_1617131424_1eb07b235c_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = (newRepeatMode);
          playlist.shuffleMode = (shuffleMode);

          applyPlaylistToService(playlist);
          refreshPlaylistView();
          if (shouldApplyPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshAction();
      } else if (ERROR.equals(action)) {
        String STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
        String statusString = intent.getStringExtra(STATUS);
        if (statusString != null) {
          // The status extra must be the exact name of a PlaylistStatus constant, since valueOf
          // throws IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
          // effect.
          PlaylistStatus updatedStatus = PlaylistStatus.valueOf(statusString);
          switch (updatedStatus) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reconciles the cache service's records for each playlist item in the background. An unpinned
   * DOWNLOADED item is pinned if its file exists on readable storage, and reset to NONE otherwise.
   * A pinned item whose file is gone is unpinned. The task returns whether anything changed.
   */
  final class CacheRefreshTask extends AsyncTask {

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // The playlist and cache service are copied into locals once, so a playlist replaced on the
      // main thread does not change which list this loop walks.
      Playlist playlist = Podcast_1617131424_1eb07b235c.this.playlist;
      AudioCacheService audioCacheService = Podcast_1617131424_1eb07b235c.this.audioCacheService;
      if (playlist != null && audioCacheService != null) {
        boolean canReadStorage = StorageUtils.isExternalStorageAvailable();
        boolean hasDownloader = StorageUtils.isDownloadAllowed();
        changed = false;
        if (audioService != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When another playlist is playing, thisItemPlaying is compared against
          // AudioItem.empty(), and it is acted on only together with playingThisPlaylist.
          AudioItem audioItem = (playingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();
          // The loop checks isCancelled on each step, so cancelling in onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean thisItemPlaying = item.isSameAs(audioItem);
              if (audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (!cacheItem.pinned) {
                  CacheItem.CacheState state = cacheItem.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cacheFileFound = canReadStorage && isFileCached(audioCacheService, cacheItem.fileName);
                    if (cacheFileFound) {
                      audioCacheService.setPinned(uri, true);
                    } else {
                      CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                      audioCacheService.setState(uri, newState);
                    }
                    changed = true;
                  }
                } else {
                  boolean cacheFileExists = canReadStorage && isFileCached(audioCacheService, cacheItem.fileName);
                  if (!cacheFileExists) {
                    audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                }

                // With the service bound, downloads in the QUEUED state resume for remote episodes
                // that are not live streams when StorageUtils allows downloads. Items marked
                // PLAYING or STREAMING that are not the one actually playing are reset to STOPPED.
                CacheItem.CacheState state = cacheItem.state;
                if (hasDownloader && state == CacheItem.CacheState.QUEUED) {
                  // Resume queued downloads when storage is writable
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && !(playingThisPlaylist && thisItemPlaying)) {
                  CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                  audioCacheService.setState(uri, newState);
                  changed = true;
                }
              }

              // The item actually playing is set to STREAMING or PLAYING depending on the service,
              // and to PAUSED when the service is paused.
              if (playingThisPlaylist && thisItemPlaying) {
                if (audioService.isPlaying()) {
                  CacheItem.CacheState newState;
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                  audioCacheService.setState(uri, newState);
                  changed = true;
                } else if (audioService.isPaused()) {
                  CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                  audioCacheService.setState(uri, newState);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file and pin checks run; playback states are left
          // as they are.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (!cacheItem.pinned) {
                  CacheItem.CacheState state = cacheItem.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cacheFileFound = canReadStorage && isFileCached(audioCacheService, cacheItem.fileName);
                    if (cacheFileFound) {
                      audioCacheService.setPinned(uri, true);
                    } else {
                      CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                      audioCacheService.setState(uri, newState);
                    }
                    changed = true;
                  }
                } else {
                  boolean cacheFileExists = canReadStorage && isFileCached(audioCacheService, cacheItem.fileName);
                  if (!cacheFileExists) {
                    audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else {
        changed = false;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when something changed and the task was not cancelled, and runs on the main
      // thread as onPostExecute always does.
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
