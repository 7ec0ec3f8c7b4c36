/*
 * Shows a fixed list of audio episodes in a RecyclerView. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built from
 * resource arrays in onCreate, or loaded or expanded by the Podcast12450_PlaylistManager service;
 * that result arrives through PlaylistManagerReceiver and is read from the manager's static
 * loaded-playlist slot. onStart binds both services and registers four local receivers, and onStop
 * releases them all. Each service connection, and each matching cache LOADED broadcast, starts a
 * CacheSyncTask that reconciles per-track cache states with the files on disk and with playback.
 */
package com.mivorio.dev5592.app130677;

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

import java.io.File;
import java.io.IOException;

public class Podcast12450 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
   /**
    * Static, so it is shared by every instance of this activity. In this class only
    * isParentReachable consults it.
    */
   private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
   /**
    * Static and private, and never reassigned in this class. While true, onCreateItemContextMenu
    * offers the download entries (groups 11 and 12) for remote tracks that are not yet cached.
    */
   private static boolean cacheMenuEnabled = true;
   /**
    * -1 means not yet resolved. onCreate fills it from AppUtils.getAccentColor. The share paths
    * pass it to AppUtils.getAppName to build the fallback "listening to" text.
    */
   int themeIndex;
   /**
    * Last message put in the title view by showStatusText. It is saved and restored under the
    * StatusText key, so an error message survives recreation of the activity.
    */
   private String statusText;
   /**
    * Holds only the most recently started sync task. Starting another overwrites the reference,
    * and onStop cancels whichever task it holds at that moment.
    */
   private Podcast12450.CacheSyncTask cacheSyncTask;
   /**
    * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
    * reads the scroll position of its scrollview.
    */
   private View trackInfoView;
   /**
    * True when the playlist must come from the manager service rather than straight from
    * resources. It decides whether onRestart reloads and whether onStop saves the playlist.
    */
   private boolean playlistExpandable;
   /**
    * When set, the first track (index 0) is played once the audio service and the list are both
    * ready. It is cleared after one attempt, whether or not playback started.
    */
   private boolean autoPlayPending;
   private boolean retaining;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to start the refresh animation made while refreshMenuItem did not exist
    * yet. onCreateOptionsMenu replays it, and it is saved across recreation under
    * StartProgressWhenActionReady.
    */
   private boolean refreshSpinning;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
    * is expandable.
    */
   private boolean needsRefresh;
   /**
    * True while the track info dialog (id 2) is meant to be visible. Its OK and cancel handlers
    * clear it, and it is saved so a recreated activity knows the dialog was open.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   /**
    * Track whose info is being fetched behind progress dialog 3. It is saved as a parcelable under
    * GettingTrackInfo, so a recreated activity can restart the fetch in onPrepareDialog.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch. It is cancelled when progress dialog 3 is cancelled and in onDestroy,
    * and it is cleared by showTrackInfo once a result is shown.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewBadHtml compares track URIs against this value. It is restored from and saved to the
    * instance-state key LastBad7Html. Being volatile, a write made on one thread is seen by reads
    * on others.
    */
   volatile String lastBadHtml;
   private CacheStatusSource loadTask;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView titleView;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * -1 means no ringtone request is pending. Otherwise it holds 1, 2 or 3 (ringtone, notification
    * or alarm), and that value is also used as the permission request code. Each ending path of
    * the permission flow resets it to -1.
    */
   private int pendingPermissionRequest;
   /**
    * Index of the track a pending ringtone request applies to, with -1 for none. It is kept
    * together with pendingPermissionRequest, so both survive the permission or settings round
    * trip.
    */
   private int pendingPermissionTrack;
   private int statusMaskA;
   private int statusMaskB;
   private AudioService audioService;
   private boolean audioBound;
   /**
    * Set before bindService is called, so a second onStart cannot bind again while the connection
    * callback is still outstanding. onStop unbinds when either this or audioBound is set.
    */
   private boolean bindRequested;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
    */
   private PlayerType playerType;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheServiceReceiver cacheServiceReceiver;
   /**
    * One Toast reused for shuffle and repeat messages, so quick taps replace the shown text
    * instead of queuing several toasts.
    */
   private Toast toast;
   /**
    * The ringtone, notification and alarm flags all start false. They gate context groups 1, 2 and
    * 3 in onContextItemSelected.
    */
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   /**
    * Gates both adding the share entry (group 4) to the item context menu and handling it.
    */
   private boolean shareContextEnabled;
   /**
    * When false, onCreateOptionsMenu removes the share item. When true, it shows the item as an
    * always-visible action.
    */
   private boolean shareOptionEnabled;
   /**
    * Flipped on every blinker tick, so the current-time view alternates between visible and
    * invisible.
    */
   private boolean timeBlinkOn;
   private BlinkTimer blinker;
   /**
    * Created in the constructor. Activities are instantiated on the main thread, so this Handler
    * posts to the UI thread; showTrackInfo and onPrepareDialog rely on that to touch dialogs.
    */
   private final Handler mainHandler;
   /**
    * Polls the audio service position and pushes it into the seek bar and time label. It reposts
    * itself on the seek bar every 1000 ms, but only while the service reports playing.
    */
   private Runnable seekUpdater;
   /**
    * Display rotation captured in onCreate, with -1 when no display was available.
    */
   private int rotation;
   /**
    * Track index taken from the launch intent extra AutoPlayTrack, with -1 for none. Whichever
    * runs first, onServiceConnected or refreshList, consumes it and resets it to -1.
    */
   private int autoPlayTrack;
   private int toolbarSwatch;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   private LocalBroadcastManager broadcastManager;
   /**
    * Vertical scroll of the track info dialog's scrollview. onSaveInstanceState captures it and
    * onPrepareDialog reapplies it, so the description keeps its place across rotation.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the contents of dialog 2. A null or empty value makes
    * onPrepareDialog hide that section's heading, separator line and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Sets defaults that onCreate and the lifecycle methods rely on, with -1 as the "none" marker
    * for indices and permission state. It also builds the long-lived callbacks: the blink
    * runnable, the seek updater and both service connections.
    */
   public Podcast12450() {
      this.themeIndex = -1;
      this.pendingPermissionRequest = -1;
      this.pendingPermissionTrack = -1;
      // Only the default; onStart overwrites it from preferences before any use.
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.statusMaskA = -536870913;
      this.statusMaskB = -536870913;
      this.audioBound = false;
      this.bindRequested = false;
      this.ringtoneMenuEnabled = false;
      this.notificationMenuEnabled = false;
      this.alarmMenuEnabled = false;
      this.shareContextEnabled = true;
      this.shareOptionEnabled = true;
      this.timeBlinkOn = false;
      // Each tick shows the view if timeBlinkOn was true and hides it otherwise, then inverts the
      // flag. Starting from false, the ticks hide, show, hide, and so on. When the view is null
      // nothing happens and the flag is left as it is.
      this.blinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Podcast12450.this.timeCurrentView != null) {
               if(Podcast12450.this.timeBlinkOn) {
                  Podcast12450.this.timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  Podcast12450.this.timeCurrentView.setVisibility(View.INVISIBLE);
               }

               Podcast12450.this.timeBlinkOn = !Podcast12450.this.timeBlinkOn;
            }

         }
      });
      this.mainHandler = new Handler();
      // A position of -1 means the service has no position to report, so the label shows 0:00.
      // setProgress(-1) is clamped by the SeekBar to its minimum.
      this.seekUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Podcast12450.this.audioService != null && Podcast12450.this.seekBar != null) {
               int progress = Podcast12450.this.audioService.getPosition();
               if(progress != -1) {
                  Podcast12450.this.seekBar.setProgress(progress);
                  // The time view is looked up lazily, because the updater can run before anything
                  // else has cached the view.
                  if(Podcast12450.this.timeCurrentView == null) {
                     Podcast12450.this.timeCurrentView = (TextView)Podcast12450.this.findViewById(R.id.time_current);
                  }

                  if(Podcast12450.this.timeCurrentView != null) {
                     Podcast12450.this.timeCurrentView.setText(TimeFormatter.formatMillis(progress));
                  }
               } else {
                  Podcast12450.this.seekBar.setProgress(progress);
                  if(Podcast12450.this.timeCurrentView == null) {
                     Podcast12450.this.timeCurrentView = (TextView)Podcast12450.this.findViewById(R.id.time_current);
                  }

                  if(Podcast12450.this.timeCurrentView != null) {
                     Podcast12450.this.timeCurrentView.setText("0:00");
                  }
               }

               // Rescheduling only while playing makes the loop end by itself on pause or stop.
               // Starting it again is then up to the caller.
               if(Podcast12450.this.audioService.isPlaying()) {
                  Podcast12450.this.seekBar.postDelayed(Podcast12450.this.seekUpdater, 1000L);
               }

            }
         }
      };
      this.rotation = -1;
      this.autoPlayTrack = -1;
      // Runs once the bind from onStart or playEpisode completes. It stores the service,
      // reconciles its playlist with this screen's one, starts a cache sync and handles any
      // pending auto-play.
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is obtained through ServiceBinder.serviceReference.get(). The null check
            // below covers the case where that call yields null.
            Podcast12450.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Podcast12450.this.audioBound = true;
            if(Podcast12450.this.playlist != null && Podcast12450.this.audioService != null) {
               Playlist playedList = Podcast12450.this.audioService.getPlaylist();
               // If the service already holds a non-empty playlist, this screen adopts the
               // service's instance when it is the same playlist, so the list reflects its current
               // index and state. A different playlist the service is playing is left alone. An
               // empty or missing one is replaced by this screen's playlist.
               if(playedList != null && playedList.size() != 0) {
                  if(Podcast12450.this.playlist.isSamePlaylist(playedList)) {
                     Podcast12450.this.playlist = playedList;
                     Podcast12450.this.audioService.playerType = 2;
                     Podcast12450.this.audioService.setActive(true);
                     PlaylistAdapter adapter = (PlaylistAdapter)Podcast12450.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(playedList);
                     }
                  }
               } else {
                  Podcast12450.this.audioService.setPlaylist(Podcast12450.this.playlist);
                  Podcast12450.this.audioService.playerType = 2;
                  Podcast12450.this.audioService.setActive(true);
               }

               // Started here because the service's playback state can now be read. If the cache
               // service is not bound yet, the task finds audioCacheService null and returns
               // without changes.
               Podcast12450.this.cacheSyncTask = Podcast12450.this.new CacheSyncTask();
               if(Podcast12450.this.cacheSyncTask != null) {
                  Podcast12450.this.cacheSyncTask.execute(new Void[0]);
               }

               // Auto-play may start only when the service is stopped, or paused on some other
               // playlist. For example, paused on another playlist gives true and playback starts;
               // playing anything gives false and nothing interrupts it.
               boolean serviceIdle = Podcast12450.this.audioService.isStopped() || (Podcast12450.this.audioService.isPaused() && !Podcast12450.this.playlist.isSamePlaylist(Podcast12450.this.audioService.getPlaylist()));
               // An explicit autoPlayTrack takes precedence over autoPlayPending. Both are cleared
               // whether or not playback started, so a launch request fires at most once.
               if(Podcast12450.this.autoPlayTrack >= 0) {
                  if(serviceIdle) {
                     Podcast12450.this.playEpisode(Podcast12450.this.autoPlayTrack);
                  }

                  Podcast12450.this.autoPlayTrack = -1;
                  Podcast12450.this.autoPlayPending = false;
               } else if(Podcast12450.this.autoPlayPending) {
                  if(serviceIdle) {
                     Podcast12450.this.playEpisode(0);
                  }

                  Podcast12450.this.autoPlayPending = false;
               }
            }

            // The options menu is rebuilt so that goto_current_track's visibility, computed in
            // onPrepareOptionsMenu, reflects the newly bound service.
            Podcast12450.this.supportInvalidateOptionsMenu();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference. That is why playEpisode
            // checks audioBound before rebinding.
            Podcast12450.this.audioBound = false;
         }
      };
      // Runs when the cache service binding from onStart completes. It points the service at its
      // cache files, hands it to the adapter and starts a sync.
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast12450.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Podcast12450.this.cacheBound = true;
            // The same setCurrentFile and loadCacheFileIfNotMarked pair runs in onStart when the
            // service is already bound, so both paths end up with identical cache files.
            Podcast12450.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast12450.this.audioCacheService.loadCacheFileIfNotMarked("Podcast12450_cache.dat");
            // Reactivates the audio service when it is already playing this screen's playlist.
            if(Podcast12450.this.audioService != null && Podcast12450.this.playlist != null && Podcast12450.this.playlist.isSamePlaylist(Podcast12450.this.audioService.getPlaylist())) {
               Podcast12450.this.audioService.setActive(true);
            }

            // recyclerView is assigned in onCreate, which always runs before onStart triggers this
            // bind, so it is not null here.
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast12450.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setCacheStatusSource(Podcast12450.this.audioCacheService);
            }

            Podcast12450.this.cacheSyncTask = Podcast12450.this.new CacheSyncTask();
            if(Podcast12450.this.cacheSyncTask != null) {
               Podcast12450.this.cacheSyncTask.execute(new Void[0]);
            }

         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // The adapter's cache source is detached so rows stop querying a service that has gone
            // away. audioCacheService itself is only cleared in onStop.
            Podcast12450.this.cacheBound = false;
            Podcast12450.this.loadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast12450.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setCacheStatusSource(null);
            }

         }
      };
   }

   /**
    * Wraps playIntent in a PendingIntent aimed at the service. Callers pass a fresh requestCode
    * from RequestCodes.next(), because PendingIntents whose intents differ only in extras are
    * matched, and with flags 0 an existing match keeps its old extras.
    */
   static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
      return PendingIntent.getService(context, requestCode, playIntent(context, playlist, trackIndex, title), 0);
   }

   /**
    * Builds the PLAY intent for the audio service, carrying track index, player type 2, playlist
    * id, the manager's action prefix and an optional title. It also nests a PendingIntent that
    * asks the playlist manager to load Podcast12450_playlist.json.
    */
   private static Intent playIntent(Context context, Playlist playlist, int trackIndex, String title) {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      // The playlist id extra is simply omitted when there is no playlist, and the title extra
      // when the title is null or empty.
      if(playlist != null) {
         intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
      }

      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast12450_PlaylistManager.getActionPrefix());
      if(title != null && !title.isEmpty()) {
         intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
      }

      Intent loadIntent = Podcast12450_PlaylistManager.createLoadIntent(context, "Podcast12450_playlist.json");
      // Each call draws a new request code, so every play intent carries its own load
      // PendingIntent rather than a shared one.
      PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPending);
      return intent;
   }

   /**
    * Builds the share text. A non-empty title gets an optional parenthesised list of album, artist
    * and formatted date, followed by a space and the URI. With no title, only the URI is used, or
    * empty text. The result is always wrapped in R.string.listening_to.
    */
   private String describeTrack(AudioItem trackItem) {
      String description = "";
      if(trackItem != null) {
         description = trackItem.title;
         if(description != null && description.length() > 0) {
            String album = trackItem.album;
            String artist = trackItem.artist;
            String date = trackItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            // Example: title "Ep 1", album "A", no artist, date set gives "Ep 1 (A, <date>)". With
            // only an artist it gives "Ep 1 (B)". Commas are placed only between parts that are
            // present.
            if(hasAlbum || hasArtist || hasDate) {
               description = description + " (";
               if(hasAlbum) {
                  description = description + album;
                  if(hasArtist) {
                     description = description + ", " + artist;
                  }

                  if(hasDate) {
                     // The date string goes through DateParser.parse, then DateUtils shows it as
                     // an abbreviated date with no time of day.
                     description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if(hasArtist) {
                  description = description + artist;
                  if(hasDate) {
                     description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if(hasDate) {
                  description = description + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }

               description = description + ")";
            }

            // Here description always begins with the non-empty title, so a single space separates
            // it from the appended URI.
            if(description.length() > 0) {
               description = description + " ";
            }

            description = description + trackItem.uri;
         } else {
            String uri = trackItem.uri;
            if(uri != null && uri.length() > 0) {
               description = trackItem.uri;
            } else {
               description = "";
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{description});
   }

   /**
    * Records the request so it survives the permission round trip. If storage write permission is
    * already granted, the ringtone is set at once and the pending state cleared. Otherwise a
    * rationale dialog is shown or the permission is requested, and onRequestPermissionsResult
    * finishes the job. requestType 1, 2 and 3 map to ringtone, notification and alarm.
    */
   private void setRingtoneWithPermission(final int requestType, final int trackIndex) {
      this.pendingPermissionRequest = requestType;
      this.pendingPermissionTrack = trackIndex;
      boolean granted;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         granted = false;
      } else {
         granted = true;
      }

      if(!granted) {
         // A rationale is shown when the platform says one is warranted. OK requests the
         // permission using the stored request type as the code; cancel, negative or back clears
         // the pending state.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String permissionDescription = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(permissionDescription, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Podcast12450.this.pendingPermissionRequest = -1;
                     Podcast12450.this.pendingPermissionTrack = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Podcast12450.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast12450.this.pendingPermissionRequest);
                     return;
                  default:
                     Podcast12450.this.pendingPermissionRequest = -1;
                     Podcast12450.this.pendingPermissionTrack = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Podcast12450.this.pendingPermissionRequest = -1;
                  Podcast12450.this.pendingPermissionTrack = -1;
               }
            });
            // Returning here keeps the pending fields set while the dialog is open, because the OK
            // handler reads pendingPermissionRequest.
            return;
         }

         // The request code equals requestType, which is why onRequestPermissionsResult switches
         // on 1, 2 and 3.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      } else {
         // These are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. A
         // requestType outside 1 to 3 sets nothing but still clears the pending fields.
         switch(requestType) {
         case 1:
            this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingPermissionRequest = -1;
         this.pendingPermissionTrack = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
    * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.LOAD", null, this, Podcast12450_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12450_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Ends an info fetch. The task and pending item are cleared at once on the calling thread. The
    * dialog work is posted to mainHandler, so it runs on the UI thread even when this is reached
    * from a worker callback: progress dialog 3 is dismissed, the trackInfo fields are filled and
    * dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem trackItem, final DownloadResult metadata) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Podcast12450.this.removeDialog(3);
               String lineSeparator;
               String shoutcastInfoDescription;
               // The comparison with DownloadResult.empty() is by identity. Only a real result
               // adds the song title and the status, listener and bitrate lines.
               if(metadata != null && metadata != DownloadResult.empty()) {
                  lineSeparator = System.getProperty("line.separator");
                  // Example: title "Show" and song "Tune" give "Show", a blank line, then "Tune".
                  // An empty song title leaves just "Show".
                  if(metadata.getSongTitle().length() > 0) {
                     Podcast12450.this.trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                  } else {
                     Podcast12450.this.trackInfoTitle = trackItem.title;
                  }

                  // A non-zero status selects the online string and zero selects offline. Current
                  // and unique listeners share one line, followed by peak, max and bitrate, each
                  // separated by the platform line separator.
                  shoutcastInfoDescription = Podcast12450.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Podcast12450.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSeparator + Podcast12450.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator + Podcast12450.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator + Podcast12450.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
               } else {
                  Podcast12450.this.trackInfoTitle = trackItem.title;
                  shoutcastInfoDescription = "";
               }

               Podcast12450.this.trackInfoShoutcast = shoutcastInfoDescription;
               // Artist, album and year are blanked on every path here, so onPrepareDialog hides
               // those three sections for these results.
               Podcast12450.this.trackInfoArtist = "";
               Podcast12450.this.trackInfoAlbum = "";
               Podcast12450.this.trackInfoYear = "";
               Podcast12450.this.trackInfoDescription = trackItem.description;
               // Resetting the scroll makes a newly shown dialog start at the top of the
               // description.
               Podcast12450.this.trackInfoScrollY = 0;
               Podcast12450.this.showingTrackInfo = true;
               Podcast12450.this.showDialog(2);
               Podcast12450.this.isNewBadHtml(trackItem.uri);
            }
         });
      }

   }

   /**
    * Applies the mode to the bound service and the in-memory playlist, then persists its enum name
    * under REPEAT_MODE with a synchronous commit. A toast is shown only for a non-empty message;
    * the options-menu callers pass null and stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
         }
      }

      if(message != null && message.length() > 0 && message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Both buttons use the same click handler, which is why callers switch on which. Back or
    * tapping outside goes to the cancel handler instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
   }

   /**
    * True only for a non-null value that differs from lastBadHtml. For example, with lastBadHtml
    * "a", "b" gives true and "a" gives false; null always gives false.
    */
   private boolean isNewBadHtml(String html) {
      boolean isNew = false;
      if(html != null && !html.equals(this.lastBadHtml)) {
         isNew = true;
      }

      return isNew;
   }

   /**
    * The text is stored as well as shown, so onSaveInstanceState can persist it. titleView is
    * looked up again when null, because onStop and playEpisode clear it.
    */
   private void showStatusText(String message) {
      this.statusText = message;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(message);
      }

   }

   /**
    * Changing system ringtones needs the write-settings grant, which only the system screen can
    * give. OK opens that screen for this package with request code 50; onActivityResult then
    * re-enters setRingtoneWithPermission with the stored request.
    */
   private void requestSettingsPermission(final int requestType, final int trackIndex) {
      this.pendingPermissionRequest = requestType;
      this.pendingPermissionTrack = trackIndex;
      String permissionDescription = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(permissionDescription, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Podcast12450.this.pendingPermissionRequest = -1;
               Podcast12450.this.pendingPermissionTrack = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
               Podcast12450.this.startActivityForResult(intent, 50);
               return;
            default:
               Podcast12450.this.pendingPermissionRequest = -1;
               Podcast12450.this.pendingPermissionTrack = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Podcast12450.this.pendingPermissionRequest = -1;
            Podcast12450.this.pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * Moves the playlist cursor, then, when both the adapter row and the audio service exist, hands
    * the playlist to the service and sends PLAY. The PLAY intent carries the index and any saved
    * resume position. Without a service, only the cursor changes.
    */
   private void playEpisode(int itemIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(itemIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem episode = null;
      if(adapter != null) {
         // The episode is taken from the adapter rather than the playlist, so this does nothing
         // until refreshList has created the adapter.
         episode = adapter.getItem(itemIndex);
      }

      if(episode != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 2;
         this.audioService.setActive(true);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", itemIndex);
         if(this.audioCacheService != null) {
            // A negative progress means no saved position, so SEEK_TO is left out and playback
            // starts from the beginning.
            int position = this.audioCacheService.getProgress(episode.uri);
            if(position >= 0) {
               intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
            }
         }

         this.startService(intent);
         // Clearing titleView makes the next showStatusText look up the view again.
         this.titleView = null;
         // audioService is non-null here, so this rebinds only when audioBound has been cleared
         // while the reference stayed, as onServiceDisconnected and onStop do.
         if(!this.audioBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }

   }

   /**
    * Checks run in order: external storage mounted, playlist present, index valid, track not a
    * live stream, and a phone radio when the type is ringtone. Each failure shows its own toast.
    * On success SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if(isStorageMounted()) {
         if(this.playlist != null) {
            AudioItem episode = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               episode = this.playlist.getItem(trackIndex);
            }

            if(episode != null) {
               if(episode.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only TYPE_RINGTONE needs telephony; notification and alarm sounds can still be
               // set on devices without a phone.
               if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", episode);
               intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps a RingtoneManager type to its display string. Any other value throws
    * IllegalArgumentException, including 3, which lies between TYPE_NOTIFICATION (2) and
    * TYPE_ALARM (4).
    */
   private String ringtoneTypeName(int ringtoneType) {
      int resId = 0;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         resId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         resId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_ALARM:
         resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   private static String getAnalyticsEventName() {
      // Always yields "podcast_event".
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Builds a shell playlist with name, modes and detail class but no tracks, and places it in the
    * manager's static slot. It then sends EXPAND with the four track resource arrays and
    * SAVE_AFTER_EXPANDING set. The PLAYLIST_EXPANDED broadcast delivers the result.
    */
   private void refreshPlaylist() {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12450_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Podcast12450/podcast_playlist_74";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast12450_Episode";
      Playlist playlist = expander.build();
      Podcast12450_PlaylistManager.setLoadedPlaylist(playlist);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12450_track_files);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12450_track_titles);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12450_track_descriptions);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12450_track_types);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12450_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner is stopped by the EXPANDED broadcast, by an ERROR broadcast with status
      // ERROR_EXPANDING, or by onStop.
      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use, with this activity as click and context listener, and later
    * only swaps in the current playlist and cache source. It then restores the saved scroll and
    * consumes any pending auto-play, with the same one-shot rule as onServiceConnected.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12450);
            this.recyclerView.setAdapter(adapter);
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
               if(this.audioCacheService != null) {
                  adapter.setCacheStatusSource(this.audioCacheService);
               }
            }
         }

         this.restoreScrollPosition();
         if(this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if(this.autoPlayTrack >= 0) {
               samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Because && binds tighter than ||, this reads: preparing, or paused on a different
               // playlist. A service that is playing, or paused on this playlist, is left
               // untouched.
               if(this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                  this.playEpisode(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With neither an explicit track nor a pending request there is nothing to start,
               // so the method returns without touching autoPlayPending.
               if(!this.autoPlayPending) {
                  return;
               }

               samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                  this.playEpisode(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Picks the shuffle mode in priority order: the screen's playlist, then the bound service, then
    * SEQUENTIAL. Callers in the playlist receiver read it before replacing the playlist, so the
    * old mode carries over.
    */
   private Playlist.ShuffleMode getShuffleMode() {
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
    * Reads listIndex from this activity's private preferences, defaulting to 0. savePlaybackState
    * writes that value.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

   }

   /**
    * Saves the first fully visible row so the list reopens at the same place. -1, meaning no row
    * is fully visible or the list is empty, is stored as 0. When a playlist exists its playback
    * state name and current index are saved as well.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
               prefsEditor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  prefsEditor.putString("playerState", this.playlist.playbackState.name());
                  prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               prefsEditor.commit();
            }
         }
      }

   }

   /**
    * True only when the bound service holds a playlist that isSamePlaylist considers equal to this
    * screen's playlist.
    */
   private boolean isPlayingThisPlaylist() {
      boolean isPlaying = false;
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         isPlaying = true;
      }

      return isPlaying;
   }

   private boolean canWriteSettings() {
      boolean canWrite;
      // From Android M the write-settings grant is checked at runtime; on older releases it was
      // granted at install, so true is returned.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   private boolean hasPhoneService() {
      TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasPhone = false;
      // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
      // returns false.
      if(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = true;
      }

      return hasPhone;
   }

   private static boolean isStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * If the refresh item exists its action view is expanded now. Otherwise refreshSpinning records
    * the request so onCreateOptionsMenu can start it once the item is created.
    */
   private void startRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   /**
    * Clearing refreshSpinning also drops any replay still pending for a menu not yet built.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * Puts the current playlist in the manager's static slot before sending SAVE, so the slot holds
    * the playlist this screen shows at the moment the intent is sent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.SAVE", null, this, Podcast12450_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12450_playlist.json");
      Podcast12450_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Opens the episode detail screen for the tapped row, with CLEAR_TOP reusing an existing
    * instance. The playlist is passed through the manager's static slot, and the launch waits on
    * AdLoader.showInterstitial. Negative indices are ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if(index >= 0) {
         Intent intent = new Intent(this, Podcast12450_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", index);
         Podcast12450_PlaylistManager.setLoadedPlaylist(this.playlist);
         AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
      }

   }

   /**
    * Each entry uses the track index as its item id and an action code as its group id, and
    * onContextItemSelected switches on that group. Without a bound cache service only the share
    * entry can appear. Remote tracks not yet downloaded get download and stream actions; the rest
    * get play, pause, stop, rewind and delete.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem menuItem = this.playlist.getItem(index);
         if(menuItem != null) {
            menu.setHeaderTitle(menuItem.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.audioCacheService != null) {
            boolean isCurrentPlaylist;
            boolean isPlayingThis;
            // This branch covers tracks that are remote, not a local file, and not yet in the
            // cache.
            if(menuItem != null && menuItem.isRemote() && !menuItem.isLocalFile() && !this.audioCacheService.isDownloaded(menuItem.uri)) {
               if(cacheMenuEnabled) {
                  isCurrentPlaylist = true;
                  if(this.audioCacheService != null) {
                     CacheItem.CacheState state = this.audioCacheService.getState(menuItem.uri);
                     // Download entries are offered unless the track is already QUEUED,
                     // DOWNLOADING, DOWNLOADED or PLAYING. "Download and play" is further left out
                     // while it is STREAMING.
                     isCurrentPlaylist = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                  }

                  if(isCurrentPlaylist) {
                     if(this.audioCacheService.getState(menuItem.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                     }

                     menu.add(12, index, 0, R.string.audio_context_menu_download);
                  }
               }

               isPlayingThis = false;
               // Cancel is offered only while a download is actually running.
               if(this.audioCacheService != null && this.audioCacheService.getState(menuItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                  isPlayingThis = true;
               }

               if(isPlayingThis) {
                  menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
               }

               isCurrentPlaylist = true;
               if(this.audioCacheService != null) {
                  CacheItem.CacheState state = this.audioCacheService.getState(menuItem.uri);
                  // Streaming is offered unless the track is already STREAMING, DOWNLOADING,
                  // DOWNLOADED or PLAYING.
                  isCurrentPlaylist = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
               }

               if(isCurrentPlaylist) {
                  menu.add(14, index, 0, R.string.audio_context_menu_stream);
               }

               isCurrentPlaylist = false;
               // Here "current" means the service plays this playlist and the row is the
               // playlist's current index.
               if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  isCurrentPlaylist = true;
               }

               isPlayingThis = false;
               if(isCurrentPlaylist && this.audioService.isPlaying()) {
                  isPlayingThis = true;
               }

               if(isPlayingThis) {
                  menu.add(16, index, 0, R.string.audio_context_menu_pause);
               }

               // The current track gets stop while playing or paused, and rewind once its position
               // is past 0. Other tracks get rewind only when the cache holds a saved progress
               // above 0.
               if(isCurrentPlaylist && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  menu.add(17, index, 0, R.string.audio_context_menu_stop);
                  if(this.audioService != null && this.audioService.getPosition() > 0) {
                     menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                  }
               } else if(this.audioCacheService.getProgress(menuItem.uri) > 0) {
                  menu.add(18, index, 0, R.string.audio_context_menu_rewind);
               }
            } else {
               isCurrentPlaylist = false;
               if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  isCurrentPlaylist = true;
               }

               // This branch reads the state from the playlist object rather than querying the
               // service.
               AudioService.PlaybackState playbackState = this.playlist.playbackState;
               // Play is offered unless the row is the current track and Playing. Both operands
               // are plain booleans, so & gives the same result as &&.
               if(!(isCurrentPlaylist & playbackState == AudioService.PlaybackState.Playing)) {
                  menu.add(15, index, 0, R.string.audio_context_menu_play);
               }

               if(isCurrentPlaylist) {
                  if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                     menu.add(16, index, 0, R.string.audio_context_menu_pause);
                  }

                  if(playbackState != AudioService.PlaybackState.Stopped) {
                     menu.add(17, index, 0, R.string.audio_context_menu_stop);
                  }

                  if(this.audioService != null && this.audioService.getPosition() > 0) {
                     menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                  }
               } else if(this.audioCacheService.getProgress(menuItem.uri) > 0) {
                  menu.add(18, index, 0, R.string.audio_context_menu_rewind);
               }

               // Delete appears only for tracks whose file the cache service reports as
               // downloaded.
               if(menuItem != null && this.audioCacheService.isDownloaded(menuItem.uri)) {
                  menu.add(19, index, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         if(this.shareContextEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast12450_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static helper with the key "material".
      return Podcast12450.navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 is the return from the write-settings screen opened by requestSettingsPermission. If
    * the grant was given and a request is pending, the flow continues with the storage check;
    * otherwise the pending state is cleared. super is called for every code.
    */
   @Override
   public void onActivityResult(int requestCode, int result, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
               this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
         }
      }

      super.onActivityResult(requestCode, result, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the player buttons. Play, pause and stop go to the audio service as intents. Prev
    * and next go to the service only while it plays this playlist; otherwise they just move the
    * local cursor. Shuffle and repeat change the playlist's modes.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 2;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Without a playlist, play starts at index 0.
               int trackIndex = 0;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }

               intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
               this.startService(intent);
               Podcast12450.getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast12450");
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // When the service is on another playlist, only this screen's cursor moves and the
            // list is redrawn. Nothing starts playing.
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            String message;
            if(id == R.id.indicator_shuffle) {
               // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, but stores the
               // result only on the playlist. The service and preferences are not updated here,
               // unlike the repeat path.
               if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  if(this.playlist != null) {
                     this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  }
                  message = this.getString(R.string.audio_shuffle_is_on);
               } else {
                  if(this.playlist != null) {
                     this.playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  }
                  message = this.getString(R.string.audio_shuffle_is_off);
               }

               if(this.toast == null) {
                  this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }

               this.toast.setText(message);
               this.toast.show();
            } else if(id == R.id.indicator_repeat) {
               // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or null mode
               // counts as OFF, so the first tap selects ONE_TRACK and reports it with a toast.
               Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch(repeatMode) {
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  message = this.getString(R.string.repeating_current_song);
                  this.setRepeatMode(repeatMode, message);
                  break;
               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  message = this.getString(R.string.repeating_all_songs);
                  this.setRepeatMode(repeatMode, message);
                  break;
               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  message = this.getString(R.string.repeat_is_off);
                  this.setRepeatMode(repeatMode, message);
               }
            }
         }
      }

   }

   /**
    * The item id carries the track index set in onCreateItemContextMenu, and the group id selects
    * the action. An id of -1 goes to super. Every handled group returns true, even when its checks
    * stop it from doing anything.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if(index != -1) {
         boolean handled;
         AudioItem menuItem = null;
         Intent intent = null;
         int groupId = item.getGroupId();
         String shareText;
         switch(groupId) {
         case 1:
            // Groups 1 to 3 act only when their enabled flag is set. They go straight to the
            // storage permission step when write-settings is already granted, and to the settings
            // screen otherwise.
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.setRingtoneWithPermission(1, index);
               } else {
                  this.requestSettingsPermission(1, index);
               }
            }
            break;
         case 2:
            if(this.notificationMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.setRingtoneWithPermission(2, index);
               } else {
                  this.requestSettingsPermission(2, index);
               }
            }
            break;
         case 3:
            if(this.alarmMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.setRingtoneWithPermission(3, index);
               } else {
                  this.requestSettingsPermission(3, index);
               }
            }
            break;
         case 4:
            if(this.shareContextEnabled) {
               if(this.playlist != null) {
                  menuItem = this.playlist.getItem(index);
                  if(menuItem != null) {
                     shareText = this.describeTrack(menuItem);
                     if(shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeIndex)});
                     }

                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               // intent is set only when share text was built, so the toasted error paths start no
               // activity.
               if(intent != null) {
                  this.startActivity(intent);
                  break;
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               menuItem = this.playlist.getItem(index);
               if(menuItem != null) {
                  this.pendingTrackItem = menuItem;
                  // The item is stored first because onPrepareDialog for dialog 3 reads
                  // pendingTrackItem to decide which fetch to start.
                  this.showDialog(3);
               }
            }
            break;
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         // Groups 5 and 7 to 10, and any unknown group, are left to the superclass.
         default:
            return super.onContextItemSelected(item);
         case 11:
            if(this.playlist != null) {
               menuItem = this.playlist.getItem(index);
               if(menuItem != null && menuItem.isRemote() && !menuItem.type.isLiveStream()) {
                  // Each pending play intent gets a fresh request code. It goes to startDownload
                  // when the cache service is bound; otherwise it is sent as the AUTOPLAY_INTENT
                  // extra of a DOWNLOAD intent started with the application context.
                  int requestCode = RequestCodes.next();
                  PendingIntent pendingPlayIntent = Podcast12450.pendingPlayIntent(this, this.playlist, index, menuItem.title, requestCode);
                  if(pendingPlayIntent != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.startDownload(menuItem.uri, false, true, pendingPlayIntent);
                     } else {
                        intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", menuItem.uri);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        this.startService(intent);
                     }

                     Podcast12450.getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                     Analytics.trackEvent("Podcast", "Play", "Podcast12450");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               menuItem = this.playlist.getItem(index);
               if(menuItem != null && menuItem.isRemote() && !menuItem.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     // Plain download: the bound service is called directly, or a DOWNLOAD intent
                     // with AUTOPLAY false is used when it is not bound.
                     this.audioCacheService.download(menuItem.uri, false);
                  } else {
                     intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", menuItem.uri);
                     intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               menuItem = this.playlist.getItem(index);
               if(menuItem != null) {
                  this.audioCacheService.cancelDownload(menuItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Stream (14) and play (15) share playEpisode, which itself adds any cached resume
            // position.
            this.playEpisode(index);
            Podcast12450.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast12450");
            break;
         case 16:
            if(this.audioService != null && this.playlist != null) {
               handled = false;
               // Pause and stop act only on the track the service currently holds in this
               // playlist; other rows are ignored.
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  handled = true;
               }

               if(handled) {
                  this.audioService.playerType = 2;
                  this.audioService.setActive(true);
                  intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               handled = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  handled = true;
               }

               if(handled) {
                  this.audioService.playerType = 2;
                  this.audioService.setActive(true);
                  intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               }
            }
            break;
         case 18:
            // For the current track, rewind seeks the service to 0 and clears the cached progress.
            // For other tracks only the cached progress is cleared, which needs a bound cache
            // service. The list is redrawn only when something changed.
            if(this.audioService != null && this.playlist != null) {
               handled = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  handled = true;
                  this.audioService.playerType = 2;
                  this.audioService.setActive(true);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                  }
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                  handled = true;
               }

               if(handled) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               menuItem = this.playlist.getItem(index);
               if(menuItem != null) {
                  if(this.audioCacheService != null) {
                     // Without a bound service, a DELETE intent starts the cache service; its
                     // DELETED broadcast then triggers the toast in AudioCacheServiceReceiver.
                     this.audioCacheService.deleteCachedFile(menuItem.uri);
                  } else {
                     intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", menuItem.uri);
                     this.startService(intent);
                  }
               }
            }
         }

         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Order matters: the list views must exist before refreshList, and saved state must be restored
    * before the playlist source is chosen, because showingTrackInfo affects the load age. A
    * non-expandable playlist is built synchronously from resources. An expandable one is loaded by
    * the manager service unless that service is already busy.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast12450_activity_title);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // The RecyclerView's own size does not depend on its contents.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      boolean showTrackInfo = false;
      if(this.themeIndex == -1) {
         this.themeIndex = AppUtils.getAccentColor(this);
      }

      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         if(this.showingTrackInfo) {
            showTrackInfo = true;
         }

         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A restored pendingTrackItem means an info fetch was in flight, so it counts like an
         // open dialog when choosing the load age below.
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            showTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.showStatusText(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start the
      // track again.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // If the manager is already loading or expanding, no second request is sent; its result will
      // still reach PlaylistManagerReceiver once onStart registers it.
      if(!Podcast12450_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12450_track_types, R.array.Podcast12450_track_files);
         if(this.playlistExpandable) {
            this.needsRefresh = true;
            long maxAge;
            // With no info dialog involved, a saved playlist up to 86400000 ms (24 hours) old is
            // requested. When the dialog is showing or its fetch is pending, 0 is passed instead.
            if(!this.showingTrackInfo && !showTrackInfo) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.loadPlaylist(maxAge);
         } else {
            // Non-expandable path: tracks come straight from the four resource arrays, and the
            // list is shown at once without the manager service.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Podcast12450/podcast_playlist_74";
            expander = expander.addTracks(this, R.array.Podcast12450_track_files, R.array.Podcast12450_track_titles, R.array.Podcast12450_track_descriptions, R.array.Podcast12450_track_types);
            expander.source = Playlist.PlaylistSource.MANUAL;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast12450_Episode";
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         if(savedInstanceState == null) {
            // Only on a fresh launch; otherwise the restored flags from savedInstanceState are
            // kept.
            this.playlistExpandable = this.needsRefresh = Playlist.isExpandable(this, R.array.Podcast12450_track_types, R.array.Podcast12450_track_files);
         }

         // Restarts the spinner for an expansion still running from before. If the menu is not
         // built yet the request is remembered.
         if(Podcast12450_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Volume keys on this screen adjust the music stream.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

   }

   /**
    * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView, and both
    * dismissal paths clear showingTrackInfo so the dialog is not restored later. Dialog 3 is an
    * indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog, so the
    * next showDialog(3) creates it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Podcast12450.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Podcast12450.this.showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Cancel only acts while a fetch task exists; without one the dialog is dismissed
               // by the platform alone.
               if(Podcast12450.this.trackInfoTask != null) {
                  Podcast12450.this.trackInfoTask.cancel(true);
                  Podcast12450.this.trackInfoTask = null;
                  Podcast12450.this.pendingTrackItem = null;
                  Podcast12450.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Share is shown as an always-visible action, or removed when sharing is disabled. The refresh
    * item is kept only when the playlist needs refreshing, and a spinner requested earlier is
    * started once the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if(this.shareOptionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needsRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any info fetch and drops the audio service reference. The service was already unbound
    * in onStop.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Cases build an intent or act directly. An intent set by any case is started at the end and
    * marks the item handled. The shuffle cases leave handled false, so super.onOptionsItemSelected
    * still runs for them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Intent intent = null;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         handled = true;
         if(this.playlist == null || this.audioService == null) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }

         boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
         int currentIndex = this.playlist.getCurrentIndex();
         // A playlist that is not playing, or has no current index, gets the no_current_track
         // toast, matching the visibility rule in onPrepareOptionsMenu.
         if(!isPlayingThis || currentIndex == -1) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }

         intent = new Intent(this, Podcast12450_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", currentIndex);
         Podcast12450_PlaylistManager.setLoadedPlaylist(this.playlist);
         break;
      case R.id.preferences:
         intent = new Intent(this, PodcastPreferences.class);
         handled = true;
         break;
      case R.id.refresh:
         // The scroll position is saved first, so refreshList can restore it when the expanded
         // playlist arrives.
         this.savePlaybackState();
         this.refreshPlaylist();
         Podcast12450.getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Podcast", "Refresh", "Podcast12450");
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.share:
         handled = true;
         String description = "";
         // With an active service, the share text uses its now-playing text, skipped when empty or
         // equal to the no_track string, plus the current item's URI. Otherwise it falls back to
         // the playlist's current item, then to the app name.
         if(this.audioService != null && this.audioService.isActive()) {
            String trackTitle = this.audioService.getNowPlayingText();
            if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               description = this.getString(R.string.listening_to, new Object[]{trackTitle});
            }

            AudioItem trackItem = this.audioService.getCurrentItem();
            if(trackItem != null) {
               if(description.length() > 0) {
                  description = description + " ";
               }

               description = description + trackItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            description = this.describeTrack(this.playlist.getCurrentItem());
         }

         if(description.length() == 0) {
            description = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeIndex)});
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", description);
         this.startActivity(shareIntent);
         break;
      case R.id.shuffle_mode_off:
         if(this.playlist != null) {
            this.playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
         break;
      case R.id.shuffle_mode_on:
         if(this.playlist != null) {
            this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         }
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      }

      if(intent != null) {
         this.startActivity(intent);
         handled = true;
      }

      boolean isHandled;
      if(!handled) {
         isHandled = super.onOptionsItemSelected(item);
      } else {
         isHandled = true;
      }

      return isHandled;
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saving here means the scroll position and playback cursor are stored each time the
      // activity leaves the foreground.
      this.savePlaybackState();
      this.retaining = false;
   }

   /**
    * Runs on each showDialog. For dialog 2 it fills each section's heading, separator line and
    * text, showing the section only when its string is non-empty. For dialog 3 it starts the fetch
    * that suits the pending track.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               String dialogText;
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  dialogText = this.trackInfoTitle;
               } else {
                  // A null or empty title shows the track_has_no_title string instead.
                  dialogText = this.getString(R.string.track_has_no_title);
               }

               textView.setText(dialogText);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted so it runs after the new text has been laid out;
                     // scrolling at once would be limited by the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Podcast12450.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Non-live assets are read through an AssetInfoTask on an AssetFileDescriptor, and other
         // non-live tracks through a RemoteInfoTask on the URI. Live streams are downloaded only
         // when isNewBadHtml accepts the URI; otherwise the dialog opens at once with empty
         // metadata.
         final AudioItem trackItem = this.pendingTrackItem;
         if(trackItem != null) {
            if(!trackItem.type.isLiveStream()) {
               this.pendingTrackItem = trackItem;
               TrackInfoTask.Listener listener = new Podcast12450TrackInfoLoadedCallback(this, trackItem);
               if(trackItem.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  this.trackInfoTask = task;

                  try {
                     String filePath = trackItem.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Example: folder "pod" and URI "a.mp3" open the asset "pod/a.mp3". A null or
                     // empty folder uses the URI as it is.
                     if(folder != null && !"".equals(folder)) {
                        filePath = folder + "/" + filePath;
                     }

                     AssetFileDescriptor assetFile = this.getAssets().openFd(filePath);
                     task.execute(new AssetFileDescriptor[]{assetFile});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Podcast12450.this.removeDialog(3);
                              Podcast12450.this.trackInfoTitle = trackItem.title;
                              Podcast12450.this.trackInfoShoutcast = "";
                              Podcast12450.this.trackInfoArtist = "";
                              Podcast12450.this.trackInfoAlbum = "";
                              Podcast12450.this.trackInfoYear = "";
                              Podcast12450.this.trackInfoDescription = trackItem.description;
                              Podcast12450.this.pendingTrackItem = null;
                              Podcast12450.this.trackInfoTask = null;
                              Podcast12450.this.showingTrackInfo = true;
                              Podcast12450.this.showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask task = new RemoteInfoTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{trackItem.uri});
               }
            } else if(this.isNewBadHtml(trackItem.uri)) {
               this.pendingTrackItem = trackItem;
               Downloader.DownloadListener listener = new Podcast12450TrackInfoDownloadListener(this, trackItem);
               Downloader task = new Downloader(listener);
               this.trackInfoTask = task;
               task.execute(new String[]{trackItem.uri});
            } else {
               this.showTrackInfo(trackItem, DownloadResult.empty());
            }
         } else if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Podcast12450.this.removeDialog(3);
               }
            });
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // goto_current_track is visible only when the service plays this playlist and it has a
      // current index, the same test onOptionsItemSelected applies.
      MenuItem select = menu.findItem(R.id.goto_current_track);
      if(select != null) {
         boolean isVisible = false;
         if(this.playlist != null && this.audioService != null) {
            boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            if(isPlayingThis && currentIndex != -1) {
               isVisible = true;
            }
         }

         select.setVisible(isVisible);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 come from setRingtoneWithPermission. A grant continues with the stored track
    * index; a denial, or an empty result array from an interrupted request, does nothing. The
    * pending fields are cleared after every result, including codes handled by super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      boolean grantResult;
      switch(requestCode) {
      case 1:
         grantResult = false;
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grantResult = true;
         }

         if(grantResult) {
            this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         grantResult = false;
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grantResult = true;
         }

         if(grantResult) {
            this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         grantResult = false;
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grantResult = true;
         }

         if(grantResult) {
            this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingPermissionTrack = -1;
   }

   /**
    * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
    * expansion and SAVED a load with a 24-hour max age; any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdLoader.onActivityRestart();
         PlaylistStatus status = Podcast12450_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.refreshPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      // Set when the activity is being recreated for a configuration change; onPause resets it to
      // false.
      this.retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys mirror those read in onCreate. The dialog scroll is read from the live view only
    * while the info dialog is showing; otherwise the last stored trackInfoScrollY is not saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service and starts and binds the cache service. The bind flags stop repeated
    * starts from binding twice. It also registers the four local receivers, each only when its
    * field is null; onStop unregisters each one and nulls it, so each start registers exactly one
    * of each.
    */
   @Override
   public void onStart() {
      super.onStart();
      // Refreshed on every start, so a change made in the preferences screen applies when the user
      // comes back.
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if(!this.audioBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound && !this.cacheBindRequested) {
         this.cacheBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         // The cache service is started as well as bound, so under Android service rules it keeps
         // running after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
         this.startService(intent);
         this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if(this.cacheBound && this.audioCacheService != null) {
         this.audioCacheService.setCurrentFile("audio_cache.dat");
         this.audioCacheService.loadCacheFileIfNotMarked("Podcast12450_cache.dat");
      }

      IntentFilter filter;
      if(this.cacheServiceReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.cacheServiceReceiver = new AudioCacheServiceReceiver();
         if(this.cacheServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
         }
      }

      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

   }

   /**
    * Teardown in dependency order: the playlist is saved unless the manager is already saving or
    * expanding, the sync task is cancelled and the audio service unbound. Then the adapter is
    * detached from the cache, the cache save is requested while the cache service reference still
    * exists, and that service is unbound. Last come the receivers, the cached views and the
    * spinner.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Podcast12450_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.audioBound || this.bindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.audioBound = false;
         this.bindRequested = false;
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
         adapter.setCacheStatusSource(null);
      }

      // This must come before audioCacheService is set to null below, since it receives that
      // reference.
      AudioCacheService.requestSaveCache(this, this.audioCacheService);
      if(this.cacheBound || this.cacheBindRequested) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
         this.cacheBindRequested = false;
         this.audioCacheService = null;
      }

      if(this.cacheServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
         this.cacheServiceReceiver = null;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int lightColor) {
      // -1 is ignored, so the last valid swatch is kept.
      if(color != -1) {
         this.toolbarSwatch = color;
      }

   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * LOADED and EXPANDED both adopt the manager's playlist, reset repeat to OFF, keep the previous
    * shuffle mode, sync the audio service and redraw; only LOADED also calls savePlaylist.
    * NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops the spinner.
    * SAVED is ignored.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String status;
         if("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean shouldAutoStart = true;
            // Decided before the playlist is replaced: true when the service has no playlist or
            // holds the one about to be superseded. A missing service gives false, which is why
            // the service is used below only when this is true.
            if(Podcast12450.this.audioService != null && (Podcast12450.this.audioService.getPlaylist() == null || Podcast12450.this.audioService.getPlaylist().isSamePlaylist(Podcast12450.this.playlist))) {
               shouldAutoStart = true;
            } else {
               shouldAutoStart = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Read before this.playlist is reassigned, so the old playlist's shuffle mode carries
            // over to the new one.
            Playlist.ShuffleMode shuffleMode = Podcast12450.this.getShuffleMode();
            Playlist loadedPlaylist = Podcast12450_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               Podcast12450.this.playlist = loadedPlaylist;
               Podcast12450.this.playlist.repeatMode = repeatMode;
               Podcast12450.this.playlist.shuffleMode = shuffleMode;
               this.updatePlaylistInService(Podcast12450.this.playlist);
               Podcast12450.this.refreshList();
               Podcast12450.this.savePlaylist();
               if(shouldAutoStart) {
                  Podcast12450.this.audioService.setPlaylist(Podcast12450.this.playlist);
                  Podcast12450.this.audioService.playerType = 2;
               }

               Podcast12450.this.supportInvalidateOptionsMenu();
            }

         } else if("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Podcast12450.this.refreshPlaylist();
         } else if("com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean shouldAutoStart = true;
            if(Podcast12450.this.audioService != null && (Podcast12450.this.audioService.getPlaylist() == null || Podcast12450.this.audioService.getPlaylist().isSamePlaylist(Podcast12450.this.playlist))) {
               shouldAutoStart = true;
            } else {
               shouldAutoStart = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Podcast12450.this.getShuffleMode();
            Playlist loadedPlaylist = Podcast12450_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               Podcast12450.this.playlist = loadedPlaylist;
               Podcast12450.this.playlist.repeatMode = repeatMode;
               Podcast12450.this.playlist.shuffleMode = shuffleMode;
               this.updatePlaylistInService(Podcast12450.this.playlist);
               Podcast12450.this.refreshList();
               if(shouldAutoStart) {
                  Podcast12450.this.audioService.setPlaylist(Podcast12450.this.playlist);
                  Podcast12450.this.audioService.playerType = 2;
               }

               Podcast12450.this.supportInvalidateOptionsMenu();
            }

            Podcast12450.this.stopRefreshAnimation();
         } else if(!"com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.ERROR".equals(action)) {
            status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
            if(status != null) {
               // PlaylistStatus.valueOf throws IllegalArgumentException for a status string that
               // names no constant.
               PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
               switch(enumStatus) {
               case ERROR_EXPANDING:
                  Podcast12450.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }

      // Carries the current track position over to the reloaded playlist and hands it to the audio service.
      private void updatePlaylistInService(Playlist playlist) {
         // If the service playlist matches this screen's playlist, only its playback state is
         // copied. If the service holds a different playlist altogether, nothing is handed over.
         // For the same playlist reloaded, the current index is kept when it still points at the
         // service's current item; otherwise that item is searched by identity, then by URI.
         if(Podcast12450.this.audioService != null && playlist != null) {
            Playlist currentPlaylist = Podcast12450.this.audioService.getPlaylist();
            if(currentPlaylist != null) {
               Playlist.ensureInitialized();
               if(!currentPlaylist.matches(Podcast12450.this.playlist)) {
                  if(!currentPlaylist.isSamePlaylist(playlist)) {
                     return;
                  }

                  int currentIndex = currentPlaylist.getCurrentIndex();
                  if(currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), Podcast12450.this.audioService.getCurrentItem())) {
                     AudioItem currentItem = Podcast12450.this.audioService.getCurrentItem();
                     if(currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if(currentIndex == -1) {
                           currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                     } else {
                        currentIndex = -1;
                     }
                  }

                  if(playlist.isValidIndex(currentIndex)) {
                     playlist.setCurrentIndex(currentIndex);
                  }
               }

               playlist.playbackState = Podcast12450.this.audioService.getPlaybackState();
            }

            Podcast12450.this.audioService.setPlaylist(playlist);
            Podcast12450.this.audioService.playerType = 2;
         }

      }
   }

   /**
    * STATUS_CHANGE redraws the list, DELETED toasts when the URI belongs to this playlist, and
    * ERROR toasts the error message. LOADED for either of the two cache files this screen uses
    * starts a new sync and redraws. CANCELLED does nothing.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fromUri;
         if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = Podcast12450.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if(!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
               fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
               if(fromUri != null && fromUri.length() > 0) {
                  if(Podcast12450.this.playlist != null && Podcast12450.this.playlist.indexOfUri(fromUri) != -1) {
                     Toast.makeText(Podcast12450.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }

               }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
               fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
               if(fromUri != null) {
                  // Only the two cache file names set up in the cache connection and onStart
                  // count; loads of any other cache file are ignored.
                  if(fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast12450_cache.dat")) {
                     Podcast12450.this.cacheSyncTask = Podcast12450.this.new CacheSyncTask();
                     if(Podcast12450.this.cacheSyncTask != null) {
                        Podcast12450.this.cacheSyncTask.execute(new Void[0]);
                     }

                     RecyclerView.Adapter adapter = Podcast12450.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }

               }
            } else if(!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
               fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
               if(fromUri != null && fromUri.length() > 0) {
                  Toast.makeText(Podcast12450.this, fromUri, Toast.LENGTH_LONG).show();
               }
            }
         } else {
            fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && Podcast12450.this.playlist != null) {
               Podcast12450.this.playlist.indexOfUri(fromUri);
            }
         }

      }
   }

   /**
    * Every broadcast is ignored unless the service is playing this screen's playlist.
    * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR
    * shows the message in the title view.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Podcast12450.this.isPlayingThisPlaylist()) {
            if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
               int ordinal = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
               RecyclerView.Adapter adapter = Podcast12450.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
               if(Podcast12450.this.seekBar != null) {
                  // Missing SEEK_POSITION extras read as 0, which shows as the start of the track.
                  int progress = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                  Podcast12450.this.seekBar.setProgress(progress);
                  if(Podcast12450.this.timeCurrentView == null) {
                     Podcast12450.this.timeCurrentView = (TextView)Podcast12450.this.findViewById(R.id.time_current);
                  }

                  if(Podcast12450.this.timeCurrentView != null) {
                     Podcast12450.this.timeCurrentView.setText(TimeFormatter.formatMillis(progress));
                  }
               }

            } else if(!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) && !"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
               if(message != null) {
                  Podcast12450.this.showStatusText(message);
               }
            }
         }
      }
   }

   /**
    * Runs on an AsyncTask worker and reads the activity's playlist and service fields directly. It
    * reconciles each tracked item's pinned flag and state with the files on disk and with live
    * playback. It returns true when anything changed, so onPostExecute redraws the list. The loop
    * checks isCancelled on every pass, so cancelling in onStop ends it early.
    */
   final class CacheSyncTask extends AsyncTask {
      public CacheSyncTask() {
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Boolean success = false;
         AudioCacheService cacheService = Podcast12450.this.audioCacheService;
         if(Podcast12450.this.playlist != null && cacheService != null) {
            // Storage and download availability are read once per run, not once per track.
            boolean isCacheEnabled = StorageUtils.isExternalStorageAvailable();
            boolean autoDownload = StorageUtils.isDownloadAllowed();
            AudioItem comparisonItem;
            int count;
            CacheItem.CacheState state;
            boolean isCurrentItem;
            if(Podcast12450.this.audioService != null) {
               boolean isPlayingThisPlaylist = Podcast12450.this.playlist.isSamePlaylist(Podcast12450.this.audioService.getPlaylist());
               if(isPlayingThisPlaylist) {
                  comparisonItem = Podcast12450.this.audioService.getCurrentItem();
               } else {
                  // An empty item is used for comparison when the service is on another playlist,
                  // so no row counts as the current item.
                  comparisonItem = AudioItem.empty();
               }

               count = Podcast12450.this.playlist.size();

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem trackItem = Podcast12450.this.playlist.getItem(i);
                  if(trackItem != null) {
                     String uri = trackItem.uri;
                     isCurrentItem = trackItem.isSameAs(comparisonItem);
                     if(cacheService.isTracked(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        // A pinned item loses its pin when storage is unavailable, its file name
                        // is missing or empty, or the file is gone.
                        if(cacheItem.pinned) {
                           if(!isCacheEnabled || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                              cacheService.setPinned(uri, false);
                              success = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(isCacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                              cacheService.setPinned(uri, true);
                           } else {
                              cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }

                           success = true;
                        }

                        state = cacheItem.state;
                        // With downloads allowed, a QUEUED remote, non-live track is submitted for
                        // download again.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                              cacheService.download(trackItem.uri, false);
                           }
                        } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           if(!isPlayingThisPlaylist || !isCurrentItem) {
                              cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                              success = true;
                           }
                        }
                     }

                     // The current item's state is set from the live service whether or not the
                     // cache tracked it: STREAMING or PLAYING while playing, PAUSED while paused.
                     if(isPlayingThisPlaylist && isCurrentItem) {
                        if(Podcast12450.this.audioService.isPlaying()) {
                           if(Podcast12450.this.audioService.isStreaming()) {
                              cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }

                           success = true;
                        } else if(Podcast12450.this.audioService.isPaused()) {
                           cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                           success = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the pin and file checks run; playback-related
               // states are not touched.
               count = Podcast12450.this.playlist.size();

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  comparisonItem = Podcast12450.this.playlist.getItem(i);
                  if(comparisonItem != null) {
                     String uri = comparisonItem.uri;
                     if(cacheService.isTracked(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if(cacheItem.pinned) {
                           if(!isCacheEnabled || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                              cacheService.setPinned(uri, false);
                              success = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(isCacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                              cacheService.setPinned(uri, true);
                           } else {
                              cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }

                           success = true;
                        }
                     }
                  }
               }
            }
         } else if(Podcast12450.this.playlist != null) {
            AudioCacheService service = Podcast12450.this.audioCacheService;
         }

         return success;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean success = (Boolean)result;
         if(!this.isCancelled() && success.booleanValue() && Podcast12450.this.recyclerView != null) {
            RecyclerView.Adapter adapter = Podcast12450.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
