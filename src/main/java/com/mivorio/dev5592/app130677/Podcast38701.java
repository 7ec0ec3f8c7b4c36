/*
 * Runs a podcast playlist screen: it gets the playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, seek, download, delete and share requests to a bound AudioService and
 * AudioCacheService, through Intents and direct calls. onCreate either builds the playlist from
 * resource arrays or asks Podcast38701_PlaylistManager to load or expand a saved JSON playlist;
 * that result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both
 * services and registers four local-broadcast receivers, and onStop unbinds and unregisters them.
 * When the playlist, the audio service or the cache service changes, CacheSyncTask brings each
 * track's cache state up to date in the background and the list is redrawn. Per-track actions come
 * from a context menu whose group id carries the action and whose item id carries the track index;
 * ringtone, notification and alarm choices go through a write-settings and storage permission
 * chain held in pendingRequestCode and pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements both the PlaylistListener and the PlaylistAdapter click and context callbacks.
 * updateRecyclerAdapter passes this activity three times as the adapter's listeners, so row clicks
 * land in onItemClick and row long-presses land in onCreateItemContextMenu.
 */
public class Podcast38701 extends MivorioActivity implements
   View.OnClickListener, PlaylistListener.ItemClickListener,
   PlaylistListener.ContextMenuListener, 
   PlaylistAdapter.AdapterClickListener,
   PlaylistAdapter.AdapterContextListener {
   
   // Replaced with the theme color in onCreate
   int themeColor = -1;
   
   /**
    * The reconciliation task now running, if any. startCacheSync cancels it before starting
    * another, so this class keeps only one in flight at a time, and onStop cancels and clears it.
    */
   private Podcast38701.CacheSyncTask cacheSyncTask;
   
   /**
    * Shared by every instance. When false, the context menu offers no Download and no Download and
    * play entries for remote tracks; the cancel and stream entries are decided separately.
    */
   private static boolean downloadOptionsEnabled = true;
   
   /**
    * One checker shared by all instances, used by isParentReachable with the "material" key.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   
   /**
    * True when the playlist comes from Podcast38701_PlaylistManager, loaded from file or expanded,
    * rather than built inline in onCreate. It is saved across recreation and decides whether
    * onStop saves the playlist, whether onRestart reloads it and whether a refresh item exists.
    */
   private boolean playlistExpandable;
   
   private boolean autoPlayPending;

   // Set while the activity is being recreated for a configuration change
   private boolean configChanging;
   
   /**
    * Track index from the launching Intent's AutoPlayTrack extra on a fresh launch, with -1
    * meaning none. updateRecyclerAdapter and the audio connection can each consume it. Whichever
    * first sees both a playlist and a service resets it to -1, so it is tried at most once.
    */
   private int autoPlayTrack = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh item. It is null before the options menu exists and when refresh was
    * removed from the menu. The spinner helpers check it for null and fall back to
    * refreshSpinning.
    */
   private MenuItem refreshMenuItem;

   // In case we're in the middle of refreshing, keep track
   // to restore properly
   private boolean refreshNeeded;
   /**
    * True when progress should show on the refresh item but the menu did not exist yet;
    * onCreateOptionsMenu starts the spinner once it finds this set.
    */
   private boolean refreshSpinning;
   
   private int normalColor = 0xDFFFFFFF;
   private int highlightColor = 0xDFFFFFFF;
   
   /**
    * Request code for the system write-settings screen; onActivityResult matches on it to resume a
    * pending ringtone action.
    */
   private static final int RC_WRITE_SETTINGS = 50;
   
   /**
    * Codes 1 to 3 do two jobs: they are context-menu group ids, and they are also the permission
    * request codes that onRequestPermissionsResult switches on.
    */
   private static final int RINGTONE_REQUEST_CODE = 1;
   private static final int NOTIFICATION_REQUEST_CODE = 2;
   private static final int ALARM_REQUEST_CODE = 3;
   /**
    * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
    * group and the track index as its item id, and onContextItemSelected switches on the group to
    * pick the action. The values must stay distinct from each other and from the codes above.
    */
   private static final int DOWNLOAD_AND_PLAY_CODE = 11;
   private static final int DOWNLOAD_CODE = 12;
   private static final int CANCEL_DOWNLOAD_CODE = 13;
   private static final int STREAM_CODE = 14;
   private static final int PLAY_CODE = 15;
   private static final int PAUSE_CODE = 16;
   private static final int STOP_CODE = 17;
   private static final int REWIND_CODE = 18;
   private static final int DELETE_CODE = 19;
   private static final int SHARE_CODE = 4;
   private static final int TRACK_INFO_CODE = 6; 
   
   /**
    * The action and track waiting on a permission; -1 in both means nothing is pending. They are
    * set before a permission request and cleared once the action runs, or when the request is
    * refused or cancelled.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   
   /**
    * Ids for the showDialog and onCreateDialog mechanism. The info dialog shows fetched tags; the
    * progress dialog shows while they are fetched, and onPrepareDialog starts the fetch when it
    * appears.
    */
   static final int TRACK_INFO_DIALOG_ID = 2;
   static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * One toast reused for shuffle and repeat messages, so rapid taps replace its text instead of
    * queueing new toasts.
    */
   private Toast toast = null;
   
   /**
    * The bound flags become true in onServiceConnected. The requested flags become true when
    * bindService is called, so onStart does not bind twice before the connection arrives, and
    * onStop unbinds in either case.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBindRequested = false;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   
   private SeekBar seekBar;
   private TextView currentTimeView;
   
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;
   
   /**
    * Gates the per-track share entry and its handler in onContextItemSelected.
    */
   private boolean shareMenuEnabled = true;
   /**
    * When true, the toolbar share action is always shown with an icon; when false, it is removed
    * from the menu.
    */
   private boolean shareActionVisible = true;
   private int toolbarColor;

   /**
    * Cached by showStatusText on first use. onStop and playTrackAt set it back to null, so the
    * next call looks it up again.
    */
   private TextView trackTitleView;

   private boolean blinkVisible = false;
   /**
    * Each time the BlinkTimer runs this, the current-time view switches between visible and
    * invisible. It starts with invisible, since blinkVisible starts false.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(
               blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /**
    * Created on the thread that constructs the activity, which is the main thread, so Runnables
    * posted to it run there; the track-info code posts its dialog swaps through it.
    */
   private final Handler handler = new Handler();
   
   private int initialRotation = -1;
   
   /**
    * Local broadcasts stay inside this app's process; all four receivers register with this one
    * instance.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Each receiver field is non-null exactly from its registration in onStart to its
    * unregistration in onStop.
    */
   private Podcast38701.AudioCacheServiceReceiver cacheReceiver;
   
   private Podcast38701.SetRingtoneReceiver ringtoneReceiver;
   
   private Podcast38701.AudioServiceReceiver audioServiceReceiver;
   /**
    * The last status or error text. It is saved across recreation and shown again by onCreate.
    */
   private String statusText;
   
   private Podcast38701.PlaylistManagerReceiver playlistReceiver;
   
   /**
    * The list shown on screen. It can be replaced by the service's own instance when the service
    * connects, or by a playlist the manager loaded or expanded, so code reads the field each time
    * rather than keeping a copy.
    */
   private Playlist playlist;
   /**
    * Filled in by the two ServiceConnections. Either may be null while a bind is pending; onStop
    * clears the cache service and onDestroy clears the audio service.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   
   private CacheStatusSource cacheSource;
   
   /**
    * The item whose tags are being fetched. It is saved in onSaveInstanceState so a recreated
    * activity knows a fetch was under way. It is cleared once results are shown, on cancel and in
    * onDestroy.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The URL whose status page last failed; onPrepareDialog skips the network query for it.
    * Declared volatile, so a value written on another thread is seen by the main thread.
    */
   volatile String lastBadHtml;
   /**
    * True while the info dialog is showing. It is saved across recreation with the trackInfo
    * strings below so the dialog can be refilled.
    */
   boolean trackInfoShowing;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The vertical scroll of the description. onSaveInstanceState captures it, onPrepareDialog
    * reapplies it, and it is reset to 0 for each newly shown result.
    */
   int trackInfoScrollY;

   // Keeps the seek bar and the elapsed time in step with the player
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // The service reports -1 when it has no position. The bar gets -1 as well, but the
               // text shows 0:00 instead of a formatted negative time.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               // Reschedules itself on the seek bar's queue only while playing, so the loop ends
               // by itself once playback pauses or stops; something must post it again to restart
               // it.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };
   
   /**
    * Build the pending intent that starts the audio service playing the selected track.
    * @param context - the application context. Must not be null.
    * @param index - the zero-based index of the track to be played.
    */
   static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String mediaTitle, int requestCode) {
      // getService with flags 0 hands back an existing PendingIntent when one exists with the same
      // request code and an equal Intent; extras are not compared. Callers therefore pass a fresh
      // code from RequestCodes.next() so this call's extras are kept.
      Intent intent = buildPlayIntent(context, playlist, index, mediaTitle);
      
      PendingIntent pendingIntent =
         PendingIntent.getService(context, requestCode, intent, 0);
      return pendingIntent;
   }
   
   /**
    * Builds the explicit PLAY Intent for AudioService. It carries the track index and player type,
    * plus the playlist id and title when present. It also carries the playlist manager's action
    * prefix and a PendingIntent that starts the manager loading Podcast38701_playlist.json, so the
    * service holds a way to reload this playlist itself.
    */
   private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String mediaTitle) {
      
      Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
      
      intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
      }
      
      String playlistManagerPrefix = Podcast38701_PlaylistManager.getActionPrefix();
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
      
      // An empty title is left out rather than sent as an empty extra.
      if (mediaTitle != null && !mediaTitle.isEmpty()) {
         intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", mediaTitle);
      }

      Intent loadIntent = Podcast38701_PlaylistManager
        .createLoadIntent(context, "Podcast38701_playlist.json");
      
      // Each call takes a new request code, so this load PendingIntent is never matched to one
      // created earlier.
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", 
         PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

      return intent;
   }
   
   // Build a message which identifies the audio item by title, artist, 
   // album and year according to which are present, leaving out those which 
   // aren't. If title is not present, fall back to the track's URI.
   private String buildTrackDescription(AudioItem item) {
      String trackName = "";
      if (item != null) {
         String itemTitle = item.title;
         if (itemTitle != null && itemTitle.length() > 0) {
            String description = itemTitle;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            
            // Only the parts present go inside the parentheses, separated by commas. Example:
            // title "Talk", artist "Ann", no album and a year give "Talk (Ann, <date>)"; with only
            // an album it would be "Talk (Album)". The year text is parsed by DateParser and shown
            // as an abbreviated date, not as the raw string.
            if (haveArtist || haveAlbum || haveYear) {
               description += " (";
               if (haveArtist) {
                  description += artist;
                  if (haveAlbum) {
                     description += ", " + album;
                  }
                  if (haveYear) {
                     Date releaseDate = DateParser.parse(year);
                     description += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (haveAlbum) {
                  description += album;
                  if (haveYear) {
                     Date releaseDate = DateParser.parse(year);
                     description += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (haveYear) {
                  Date releaseDate = DateParser.parse(year);
                  description += DateUtils.formatDateTime(this, releaseDate.getTime(),
                     DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               description += ")";
            }
            if (description.length() > 0) {
               description += " ";
            }
            // The description always starts with the non-empty title, so the URI always follows
            // after a space, as in "Talk (Ann) <uri>".
            description += item.uri;
            
            trackName = description;
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               trackName = item.uri;
            }
         }
      }
      // The name is substituted into the listening_to string resource.
      return getString(R.string.listening_to, trackName);
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes are ignored. The detail activity receives the index as TRACK_INDEX, and
      // the manager's current playlist is set just before launch.
      if (index >= 0) {
            Intent intent = new Intent(this, Podcast38701_Episode.class);
            // CLEAR_TOP closes any activities above an existing Podcast38701_Episode in the task
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Pass the index of the selected item
            intent.putExtra("TRACK_INDEX", index);
            // Previous and next buttons will scroll through the whole playlist
            Podcast38701_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch is wrapped in an ActivityLaunchAction and handed to
            // AdLoader.showInterstitial rather than started directly.
            AdLoader.showInterstitial(this, 
               new ActivityLaunchAction(this, intent));
      }
   }
   
   @Override
   public final void onCreateItemContextMenu(
      ContextMenu menu, int index) {
         // Invalid indexes get no menu at all. Each entry is added with its action code as the
         // group id and the track index as the item id, which is how onContextItemSelected gets
         // back both.
         if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               menu.setHeaderTitle(item.title);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service, no playback or download entries are built; only share can
            // appear.
            if (audioCacheService != null) {
               
               boolean canPlay;
               boolean isCurrent;
               
               // Remote tracks that are neither local files nor downloaded get download, cancel
               // and stream entries. Example: a track in state STREAMING gets Download, but not
               // Download and play, and gets no Stream entry. A track in state NONE gets Download
               // and play, Download and Stream.
               if (item != null && item.isRemote() && !item.isLocalFile() &&
                  !audioCacheService.isDownloaded(item.uri)) {
                  
                  // Remote item that isn't downloaded yet
                  if (downloadOptionsEnabled) {
                     CacheItem.CacheState state = audioCacheService.getState(item.uri);
                     boolean canDownload = 
                        state != CacheItem.CacheState.QUEUED &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING;
                     if (canDownload) {
                        boolean stillStreaming = 
                           audioCacheService.getState(item.uri) ==
                           CacheItem.CacheState.STREAMING;
                        
                        if (!stillStreaming) {
                           menu.add(DOWNLOAD_AND_PLAY_CODE, index, Menu.NONE,
                              R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DOWNLOAD_CODE, index, Menu.NONE,
                           R.string.audio_context_menu_download);
                     }
                  }
                  
                  boolean canCancel = audioCacheService.getState(item.uri) ==
                     CacheItem.CacheState.DOWNLOADING;
                  if (canCancel) {
                     menu.add(CANCEL_DOWNLOAD_CODE, index, Menu.NONE, 
                        R.string.audio_context_menu_cancel_download);
                  }
                  CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                  boolean canStream = 
                     streamState != CacheItem.CacheState.STREAMING &&
                     streamState != CacheItem.CacheState.DOWNLOADING &&
                     streamState != CacheItem.CacheState.DOWNLOADED &&
                     streamState != CacheItem.CacheState.PLAYING;
                  if (canStream) {
                     menu.add(STREAM_CODE, index, Menu.NONE,
                        R.string.audio_context_menu_stream);
                  }
                  // Playback entries apply only when the service holds this same playlist and this
                  // index is its current one.
                  isCurrent = audioService != null && 
                     playlist.isSamePlaylist(audioService.getPlaylist());
                  canPlay = isCurrent &&
                     playlist.isCurrentIndex(index);
                  if (canPlay && audioService.isPlaying()) {
                     menu.add(PAUSE_CODE, index, Menu.NONE,
                        R.string.audio_context_menu_pause);
                  }
                  // Stop, and rewind when the position is past 0, need the track to be active in
                  // the service. Otherwise a positive saved progress in the cache service still
                  // offers rewind, which clears that progress.
                  if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                     menu.add(STOP_CODE, index, Menu.NONE,
                        R.string.audio_context_menu_stop);
                     if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND_CODE, index, Menu.NONE, 
                           R.string.audio_context_menu_rewind);
                     }
                  } else if (audioCacheService.getProgress(item.uri) > 0) {
                     menu.add(REWIND_CODE, index, Menu.NONE, 
                        R.string.audio_context_menu_rewind);
                  }
                  
               } else {
                  
                  // Is this the one we're currently playing?
                  isCurrent = audioService != null && 
                     playlist.isSamePlaylist(audioService.getPlaylist()); 
                  canPlay = isCurrent &&
                     playlist.isCurrentIndex(index);
                  
                  AudioService.PlaybackState state = playlist.playbackState;
                  // Play is offered unless this exact track is already Playing, so a paused or
                  // stopped current track can be resumed from here.
                  if (!canPlay || state != AudioService.PlaybackState.Playing) {
                     menu.add(PLAY_CODE, index, Menu.NONE,
                        R.string.audio_context_menu_play);
                  }
                  if (canPlay) {
                     // Pause covers both Playing and Preparing; stop is offered in any state
                     // except Stopped.
                     if (state == AudioService.PlaybackState.Playing
                        || state == AudioService.PlaybackState.Preparing) {
                        menu.add(PAUSE_CODE, index, Menu.NONE,
                           R.string.audio_context_menu_pause);
                     }
                     if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP_CODE, index, Menu.NONE,
                           R.string.audio_context_menu_stop);
                     }
                     if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND_CODE, index, Menu.NONE, 
                           R.string.audio_context_menu_rewind);
                     }
                  } else if (audioCacheService.getProgress(item.uri) > 0) {
                     menu.add(REWIND_CODE, index, Menu.NONE, 
                        R.string.audio_context_menu_rewind);
                  }
                  // Delete is offered only for tracks with a downloaded cached copy.
                  if (item != null && audioCacheService.isDownloaded(item.uri)) {
                     // Offer to delete cached file
                     menu.add(DELETE_CODE, index, Menu.NONE, 
                        R.string.audio_context_menu_delete);
                  }
               }
            }
            
            if (shareMenuEnabled) {
               // Put share at the end
               menu.add(SHARE_CODE, index, Menu.NONE,
                  R.string.audio_context_menu_share);
            }
         }
         
      }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast38701_activity_title);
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
      // The parent activities' class names come from the activity_000_classes array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode,
      Intent data) {
      
      // The settings screen's result code is ignored, because canWriteSettings asks the system
      // directly whether access was granted. A pending action resumes only when both its code and
      // its track index were recorded.
      if (requestCode == RC_WRITE_SETTINGS) {
      
         if (canWriteSettings()) {
            // Do any waiting actions
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            // User declined permission
            pendingRequestCode = -1;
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
   public void onClick(View v) {
      if (v != null) {
         int viewId = v.getId();
         if (viewId == R.id.play) {
            if (audioService != null) {
               // Play first hands this activity's playlist to the service. It then starts the
               // service's play action at the playlist's current index, or at 0 when there is no
               // playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", 
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
               startService(intent);
               
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast38701");
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service so it
            // changes track. Otherwise only the playlist's cursor moves and the list is redrawn to
            // show the new current row.
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, 
                  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, 
                  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            String message;
            // Shuffle toggles between SHUFFLE and SEQUENTIAL. With no playlist, getShuffleMode
            // reports the service's mode or SEQUENTIAL, and the new mode is only announced, not
            // stored.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               if (playlist != null) playlist.shuffleMode = shuffleMode;
               message = getString(R.string.audio_shuffle_is_on);
            } else {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               if (playlist != null) playlist.shuffleMode = shuffleMode;
               message = getString(R.string.audio_shuffle_is_off);
            }
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
         } else if (viewId == R.id.indicator_repeat) {
            // Switch repeat modes:
            switch (getRepeatMode()) {
               case OFF: 
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                     getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK: 
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                     getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS: 
                  setRepeatMode(Playlist.RepeatMode.OFF, 
                     getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      
      // item.getItemId() gets the position of the selected item
      int position = item.getItemId();
      // The group id picks the action and the item id is the track index, as
      // onCreateItemContextMenu encoded them. An item id of -1, or an unknown group, goes to the
      // superclass; every handled group returns true, even when nothing could be done.
      if (position != -1) {
         Intent intent = null;
         int groupId = item.getGroupId();
         switch (groupId) {
            case RINGTONE_REQUEST_CODE:
               // Ringtone, notification and alarm each act only while their canSet flag is true,
               // and all follow one pattern. With write-settings access, the storage-permission
               // step runs now. Otherwise the user is first sent to grant it, and onActivityResult
               // resumes with the recorded code and index.
               if (canSetRingtone) {
                  if (canWriteSettings()) {
                     setRingtoneWhenPermitted(RINGTONE_REQUEST_CODE, position);
                  } else {
                     requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                  }
               }
               break;
            case NOTIFICATION_REQUEST_CODE:
               if (canSetNotification) {
                  if (canWriteSettings()) {
                     setRingtoneWhenPermitted(NOTIFICATION_REQUEST_CODE, position);
                  } else {
                     requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                  }
               }
               break;
            case ALARM_REQUEST_CODE:
               if (canSetAlarm) {
                  if (canWriteSettings()) {
                     setRingtoneWhenPermitted(ALARM_REQUEST_CODE, position);
                  } else {
                     requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                  }
               }
               break;
            case SHARE_CODE:
               // Sends the track's description as plain text through ACTION_SEND; a missing
               // playlist or item shows an error toast instead.
               if (shareMenuEnabled) {
                  int textId = 0;
                  
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(position);
                     if (track != null) {
                        String trackDescription = buildTrackDescription(track);
                        // Falls back to naming the app when the description comes back empty.
                        if (trackDescription.length() == 0) {
                           trackDescription = getString(R.string.listening_to, 
                              AppUtils.getAppName(this, themeColor));
                        }
                        
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        sendIntent.setType("text/plain");
                        intent = sendIntent;
                     } else {
                        textId = R.string.error_could_not_get_selected_item;
                     }
                  } else {
                     textId = R.string.error_no_playlist;
                  }
                  if (textId != 0) {
                     Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case TRACK_INFO_CODE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // The item is stored for onPrepareDialog, which starts the fetch when the
                     // progress dialog is shown.
                     pendingTrackInfoItem = audioItem;
                     showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                  }
               }
               break;
            case DOWNLOAD_AND_PLAY_CODE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  // Only remote, non-live items can be downloaded. A fresh request code keeps this
                  // play PendingIntent separate from earlier ones. It goes to the cache service
                  // with the download request: directly when bound, otherwise inside a DOWNLOAD
                  // Intent with AUTOPLAY true.
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                     int requestCode = RequestCodes.next();
                     PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                     if (pendingIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                           intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast38701");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case DOWNLOAD_CODE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  // The same checks as above, but the download has no autoplay: directly when
                  // bound, otherwise through a DOWNLOAD Intent with AUTOPLAY false.
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                     } else {
                        intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            case CANCEL_DOWNLOAD_CODE:
               // Cancelling needs a bound cache service; this case has no Intent fallback.
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case PLAY_CODE:
            case STREAM_CODE:
               // Play and stream both go through playTrackAt, which starts the service at that
               // track and its saved position.
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast38701");
               break;
            case PAUSE_CODE:
               // Pause and stop act only when this index is the service's current track of the
               // same playlist. For any other track no Intent is built and nothing happens.
               if (audioService != null && playlist != null) {
                  boolean isCurrent = 
                     playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                 if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                 }
               }
               if (intent != null) startService(intent);
               break;
            case STOP_CODE:
               if (audioService != null && playlist != null) {
                  boolean isCurrent = 
                     playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  if (isCurrent) {
                     audioService.playerType = 2;
                     audioService.setActive(true);
                     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  }
               }
               if (intent != null) startService(intent);
               break;
            case REWIND_CODE:
               if (audioService != null && playlist != null) {
                  // For the current track, the player seeks to 0 and the saved progress is
                  // cleared. For any other track only the saved progress is cleared, so the next
                  // play starts from the beginning.
                  boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  boolean dataChanged = false;
                  if (isCurrent) {
                     audioService.playerType = 2;
                     audioService.setActive(true);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                     }
                     dataChanged = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                     dataChanged = true;
                  }
                  if (dataChanged) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case DELETE_CODE:
               // Deletes the cached copy, through the bound service when available or a DELETE
               // Intent otherwise. The DELETED broadcast then raises a toast in
               // AudioCacheServiceReceiver when the URI is in this playlist.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
      } else {
         return super.onContextItemSelected(item);
      }
      return true;
   }
   
   /**
    * Second stage of the ringtone chain. It records the action, then checks
    * WRITE_EXTERNAL_STORAGE. If the permission is missing, it asks for it and
    * onRequestPermissionsResult finishes the job; if it is granted, it sets the sound now and
    * clears the pending values.
    */
   private void setRingtoneWhenPermitted(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale is due, the request is made only after the user confirms
         // the explanation. It uses pendingRequestCode so the result reaches the matching case;
         // declining or cancelling clears the pending action.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                           // Prompt the user once explanation has been shown
                           ActivityCompat.requestPermissions(Podcast38701.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        }
                        break;
                     default: {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };
            showPermissionDialog(
               getString(R.string.file_save_permission_request),
               positiveListener, cancelListener);
         } else {
            // The request code is the action code, 1 to 3, which is what
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, 
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
               requestCode);
         }
      } else {
         // Already granted
         switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                  setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case NOTIFICATION_REQUEST_CODE: {
                  setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case ALARM_REQUEST_CODE: {
                  setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   
      setToolbarTitle(R.string.Podcast38701_activity_title);
      
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize lets RecyclerView skip laying itself out again when only the adapter's
      // contents change.
      recyclerView.setHasFixedSize(true);
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      if (themeColor == -1) {
         themeColor = AppUtils.getAccentColor(this);
      }

      // Stored values that are only applicable when restoring
      boolean showingTrackInfo;
      
      // On recreation, this restores the track-info dialog state, the status text and the refresh
      // flags; a saved pending item also counts as showing track info.
      if (savedInstanceState != null) {
         showingTrackInfo = 
            savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoShowing = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = 
            savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            showingTrackInfo = true;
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
            showStatusText(statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         showingTrackInfo = false;
      }

      Intent intent = getIntent();
      // Autoplay is read from the Intent only on a fresh launch, so a recreated activity does not
      // start the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack =
            intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      
      autoPlayPending = false;
      
      // When the manager is not already loading or expanding, this decides where the playlist
      // comes from. An expandable playlist is loaded from its saved file; any other is built right
      // here from the resource arrays.
      if (!Podcast38701_PlaylistManager.isLoadingOrExpanding(this)) {
         // Decide if expansion is expected
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast38701_track_types, R.array.Podcast38701_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // Reload the saved playlist; expand it again if it is more than a day old
            long maxAgeMs = 
               (!trackInfoShowing && !showingTrackInfo) ? 86400000L : 0L;
            loadPlaylistIfStale(maxAgeMs);
         
         } else {
            // Inline playlist: files, titles, descriptions and types come from four resource
            // arrays, and repeat starts OFF. Shuffle follows getShuffleMode, which gives
            // SEQUENTIAL in a new instance, since neither a playlist nor a service exists yet.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Podcast38701/podcast_playlist_15";
            
            Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
               R.array.Podcast38701_track_files, R.array.Podcast38701_track_titles,
               R.array.Podcast38701_track_descriptions, R.array.Podcast38701_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
            tracksBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast38701_Episode";
            playlist = tracksBuilder.build();
            
            updateRecyclerAdapter();
         }

      } else {
         // While the manager is busy, a fresh launch still decides expandability so the refresh
         // item appears; on recreation the saved flags are kept.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
               R.array.Podcast38701_track_types, R.array.Podcast38701_track_files);
         }

         if (Podcast38701_PlaylistManager.isExpanding(this)) {
            // The playlist is being expanded: show progress on the refresh item.
            // It stops when the broadcast saying the expansion is complete arrives.
            updateRefreshMenuItem();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      AdLoader.loadBanner(this, 
         (LinearLayout) findViewById(R.id.contentAdLayout));
      
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display =  windowManager.getDefaultDisplay();
      if (display != null) {
         initialRotation = display.getRotation();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      
       switch (id) {
           case TRACK_INFO_DIALOG_ID: {
                  LayoutInflater inflater = LayoutInflater.from(this);
                  // The inflated view is kept so onPrepareDialog can fill it and
                  // onSaveInstanceState can read its scroll position. Both OK and cancel clear
                  // trackInfoShowing, so the dialog is not brought back after recreation.
                  trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                  dialog = new android.support.v7.app.AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           trackInfoShowing = false;
                        }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                           trackInfoShowing = false;
                        }
                     })
                  .create();
                  break;
               }
           case TRACK_INFO_PROGRESS_DIALOG_ID: {
                  ProgressDialog pd = new ProgressDialog(this);
                  dialog = pd;
                  pd.setMessage(getString(R.string.getting_track_info));
                  pd.setIndeterminate(true);
                  // Cancelling the progress dialog stops the running fetch and removes the dialog,
                  // so the next showDialog builds a fresh one. With no task running, the cancel
                  // does nothing more.
                  pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // User canceled pending dialog
                        if (trackInfoTask != null) {
                           trackInfoTask.cancel(true);
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                           removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                     }
                  });
                  break;
               }
           default:
                  dialog = super.onCreateDialog(id);
                  break;
       }
      return dialog;
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.podcast_list_options_menu, menu);

      // The share item is either forced onto the toolbar with its icon or removed.
      if (shareActionVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(
               MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         // Get rid of it
         menu.removeItem(R.id.share);
      }
      
      // The refresh item exists only when refreshNeeded is set. If a spinner was asked for before
      // the menu existed, it starts now.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            updateRefreshMenuItem();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(mi, menu, true);
   }
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, 
         (LinearLayout) findViewById(R.id.contentAdLayout));
   }
   
   @Override
   public void onDestroy() {
      // Cancels any tag fetch still running and drops the audio service reference.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      
      audioService = null;
      
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      
      Intent intent = null;

      switch (item.getItemId()) {

         case R.id.goto_current_track:
            // Opening the current track needs the service to be on this same playlist and the
            // playlist to have a current index; otherwise a toast says there is none.
            if (playlist != null && audioService != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
               int index = playlist.getCurrentIndex();
               if (isCurrent && index != -1) {
                  intent = new Intent(this, Podcast38701_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  // Pass the index of the selected item
                  intent.putExtra("TRACK_INDEX", index);
                  // Previous and next buttons will scroll through the whole playlist
                  Podcast38701_PlaylistManager.setCurrentPlaylist(playlist);
               }
            }
            if (intent != null) {
               startActivity(intent);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            
         case R.id.refresh:
            // The scroll position is saved first: expansion replaces the playlist, and
            // updateRecyclerAdapter restores the saved position afterwards.
            saveListPosition();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast38701");
            break;
   
         case R.id.share:
            String trackName = "";
            
            // While the service is active, the share text is the service's now-playing text,
            // skipped when it equals the no_track string, plus the current item's URI. Otherwise
            // it is built from the playlist's current item, and the app name is the last fallback.
            if (audioService != null && audioService.isActive()) {
               String partName = audioService.getNowPlayingText();
               if (partName != null && partName.length() > 0 && !partName.equals(getString(R.string.no_track))) {
                  trackName = getString(R.string.listening_to, partName);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null) {
                  if (trackName.length() > 0) {
                     trackName += " ";
                  }
                  trackName += audioItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               trackName = buildTrackDescription(playlist.getCurrentItem());
            }
            if (trackName.length() == 0) {
               trackName = getString(R.string.listening_to, 
                  AppUtils.getAppName(this, themeColor));
            }
                  
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            break;
            
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
            
         // Repeat choices from the menu apply with no toast, and they go to the superclass when
         // there is no playlist.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
         case R.id.shuffle_mode_off:
            if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         default:
            handled = false;
      }
      
      // Unhandled items go to the superclass.
      return handled || super.onOptionsItemSelected(item);
   }
   
   @Override
   public void onPause() {
      super.onPause();
      
      // Saving here keeps the scroll position even when the activity is not stopped afterwards.
      saveListPosition();
      
      configChanging = false;
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      if (id == TRACK_INFO_DIALOG_ID) {
         // Each optional section hides its heading, separator and text together when its value is
         // empty. setTrackInfo leaves artist, album and year empty, so only the title, server
         // status and description show.
         if (trackInfoShowing && trackInfoView != null) {
            TextView textView;
            View viewSeparator;
            View viewHeading;
            
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // An empty title shows the track_has_no_title text.
               String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
               textView.setText(text);
            }
            
            viewHeading = trackInfoView.findViewById(R.id.artist_heading);
            viewSeparator = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (viewHeading != null) viewHeading.setVisibility(View.GONE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
            
            viewHeading = trackInfoView.findViewById(R.id.album_heading);
            viewSeparator = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (viewHeading != null) viewHeading.setVisibility(View.GONE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
            
            viewHeading = trackInfoView.findViewById(R.id.year_heading);
            viewSeparator = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (viewHeading != null) viewHeading.setVisibility(View.GONE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
            
            viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            viewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (viewHeading != null) viewHeading.setVisibility(View.GONE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
            
            viewHeading = trackInfoView.findViewById(R.id.description_heading);
            viewSeparator = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the stored scroll offset is applied after the new text has been
                     // laid out, not before.
                     scrollView.post(new Runnable() {
                        
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (viewHeading != null) viewHeading.setVisibility(View.GONE);
               if (viewSeparator != null) viewSeparator.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
         }
         
      } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
         // The progress dialog starts the fetch itself. Live streams query the server's status
         // page, bundled assets are read by AssetInfoTask, and everything else goes to
         // RemoteInfoTask; each task is stored in trackInfoTask before it runs.
         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // Live stream: query the server's status page unless it failed before
               if (isDifferentFromLastHtml(item.uri)) {
                  pendingTrackInfoItem = item;
                  Downloader.DownloadListener remoteListener = new Podcast38701TrackInfoDownloadListener(this, item);
                  Downloader remoteTask = new Downloader(remoteListener);
                  // Assign this so it can be cancelled:
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
                  return;
               }
               // A stream whose status page failed last time is shown at once with an empty
               // result, without another query.
               showTrackInfo(item, DownloadResult.empty());
               return;
            }
            
            pendingTrackInfoItem = item;
            TrackInfoTask.Listener tagListener = new Podcast38701TrackInfoLoadedCallback(this, item);

            if (item.isAsset()) {
               // Bundled asset: read the tags from the asset file
               AssetInfoTask assetTask = new AssetInfoTask(tagListener);
               // Assign this so it can be cancelled:
               trackInfoTask = assetTask;
               try {
                  String filename = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // The asset path is the playlist folder plus the file name, or the bare name
                  // when there is no folder. Example: folder "pods" and file "a.mp3" open
                  // "pods/a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                           setTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           trackInfoShowing = true;
                           showDialog(TRACK_INFO_DIALOG_ID);
                        }
                     });
                  }
                  return;
               }
            }
            
            RemoteInfoTask tagTask = new RemoteInfoTask(tagListener);
            // Assign this so it can be cancelled:
            trackInfoTask = tagTask;
            tagTask.execute(new String[]{item.uri});
            return;
         }
         // With no pending item, the progress dialog is removed at once, again by a post to the
         // handler.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
               }
            });
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem gotoCurrentTrackItem = 
         menu.findItem(R.id.goto_current_track);
      if (gotoCurrentTrackItem != null) {
         boolean gotoCurrentTrackItemVisible = false;
         // This is the same test as the goto_current_track handler, so the item is visible exactly
         // when choosing it would open a track.
         if (playlist != null && audioService != null) {
            boolean isCurrent = 
               playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist.getCurrentIndex();
            if (isCurrent && index != -1) {
               gotoCurrentTrackItemVisible = true;
            }
         }
         gotoCurrentTrackItem.setVisible(gotoCurrentTrackItemVisible);
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
      
      switch (requestCode) {
         case RINGTONE_REQUEST_CODE: {
               // Only the first result is read, since each request here asks for one permission.
               // An empty array, which Android sends when the request is interrupted, counts as
               // refused.
               boolean granted = grantResults.length > 0 && 
                  grantResults[0] == PackageManager.PERMISSION_GRANTED;
               if (granted) {
                  setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;
         case NOTIFICATION_REQUEST_CODE: {
               boolean granted = grantResults.length > 0 && 
                  grantResults[0] == PackageManager.PERMISSION_GRANTED;
               if (granted) {
                  setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;
         case ALARM_REQUEST_CODE: {
               boolean granted = grantResults.length > 0 && 
                  grantResults[0] == PackageManager.PERMISSION_GRANTED;
               if (granted) {
                  setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               }
            }
            break;
         default: {
               super.onRequestPermissionsResult(
                  requestCode, permissions, grantResults);
            }
            break;
      }
      
      // Pending values are cleared whatever the outcome, including for request codes handled by
      // the superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
      
      // On return from the stopped state, an expandable playlist is refreshed. It is expanded
      // again when the manager reports EXPANDED, or reloaded from file with a one-day maximum age
      // when it reports SAVED; other statuses leave it as it is.
      if (playlistExpandable) {
         AdLoader.onActivityRestart();
         PlaylistStatus status = Podcast38701_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            // Reload it from file, expanding it again if it's more than a day old
            loadPlaylistIfStale(86400000L);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }
   
   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // The framework calls this only while recreating the activity for a configuration change,
      // after onStop.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outBundle) {
      super.onSaveInstanceState(outBundle);
      
      if (pendingTrackInfoItem != null) {
         outBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outBundle.putString("LastBad7Html", lastBadHtml);
      outBundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
      // The scroll offset is read from the live dialog view only while it is showing; otherwise
      // the key is not written, and onCreate reads it back as 0.
      if (trackInfoShowing && trackInfoView != null) {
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
      // The refresh and expandability flags are saved so a recreated activity rebuilds the same
      // options menu and spinner without deciding again while the manager is busy.
      outBundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
      outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outBundle.putString("StatusText", statusText);
   }
   
   @Override
   public void onStart() {
      super.onStart();
      
      playerType = 
         PodcastPreferences.getDefaultPlayMode(this);
      
      // Binding creates the audio service if needed. The requested flag is set first, so a second
      // onStart before onServiceConnected does not bind again.
      if (!audioServiceBound && !audioServiceBindRequested) {
         audioServiceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
            null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // The cache service is both started and bound, so unbinding alone does not destroy it. If it
      // is still bound, its cache files are reloaded here instead of in onServiceConnected.
      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START",
            null, getApplicationContext(), AudioCacheService.class);
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (cacheBound && audioCacheService != null) {
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadCacheFileIfNotMarked("Podcast38701_cache.dat");
      }
      
      // Each receiver is created and registered only while its field is null, and onStop
      // unregisters it and sets the field to null, so a receiver is never registered twice.
      if (cacheReceiver == null) {
         // Cache broadcasts: status changes, finished or already-cached downloads, deletions,
         // cache-file loads, cancellations and errors, all handled by AudioCacheServiceReceiver.
         IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new Podcast38701.AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }
      
      if (audioServiceReceiver == null) {
         // Player broadcasts: state, now-playing text, position, track change and errors.
         IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Podcast38701.AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      
      if (ringtoneReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast38701.SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      
      if (playlistReceiver == null) {
         // The playlist manager's answers to the load, save and expand requests this activity
         // sends.
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
   }
   
   @Override
   public void onStop() {
      super.onStop();
      
      // If this playlist was loaded from file, save changes to its status
      if (playlistExpandable && 
         !Podcast38701_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToFile();
      }

      // Cancelled before the services are unbound.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      if (audioServiceBound || audioServiceBindRequested) {
         unbindService(audioConnection);
         audioServiceBound = false;
         audioServiceBindRequested = false;
      }
      
      // The adapter is detached from the cache service before that service is unbound.
      // requestSaveCache receives the service while the field still holds it, before the field is
      // cleared below.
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
      
      // showStatusText finds trackTitleView again on its next use.
      trackTitleView = null;
      seekBar = null;
      
      // Don't be spinning
      stopRefreshSpinner();
   }
   
   @Override
   protected void onToolbarSwatchReady(int color, 
      int textColor) {
      // -1 means no color was produced, and the previous toolbar color is kept.
      if (color != -1) {
         toolbarColor = color;
      }
   }
   
   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   private void playTrackAt(int index) {
      if (playlist != null) {
         // The playlist's cursor moves first, whether or not playback can start.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter, so nothing plays without an adapter.
      AudioItem item =
         (adapter != null) ? adapter.getItem(index) : null;
      
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);
         
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
         
         if (audioCacheService != null) {
            // Resume from the saved position
            int resumeFrom = 
               audioCacheService.getProgress(item.uri);
            // A negative saved progress sends no SEEK_TO; 0, as left by a rewind, starts from the
            // beginning.
            if (resumeFrom >= 0) {
               intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", resumeFrom);
            }
         }
         
         startService(intent);
         // Dropping the cached title view makes showStatusText look it up again.
         trackTitleView = null;
         
         // When not yet bound, the same play Intent is reused to bind.
         if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * The checks run in order: external storage mounted, playlist present, valid index with an
    * item, not a live stream, and for the ringtone type a device with telephony. Each failure
    * shows its own toast; only then is SetRingtoneService started with the item, the playlist
    * folder and the sound type.
    */
   private void setRingtoneForItem(int index, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem =
               playlist.isValidIndex(index) ? 
               playlist.getItem(index) : null;
            if (audioItem != null) {
               
               if (audioItem.type.isLiveStream()) {
                  // Can't get live stream and convert it to ringtone
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  // On WiFi-only devices, you can't set a ringtone
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               
               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
               setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
               startService(setRingtoneIntent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to their display labels. Any other value throws, and
    * each caller here passes one of the three.
    */
   private String ringtoneTypeLabel(int type) {
      String label;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return label;
   }
   
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      
      // The mode is stored by name under REPEAT_MODE in a SoundBoardActivity preferences file;
      // commit writes it synchronously before returning.
      SharedPreferences sharedPref = getSharedPreferences(
         "com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
      if (sharedPref != null) {
         SharedPreferences.Editor editor = sharedPref.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      
      // A null or empty message, as the options menu passes, shows no toast.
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
    * This returns the playlist's repeat mode, or OFF when there is no playlist or mode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }
   
   /**
    * Returns "podcast_event".
    */
   private static String getEventName() {
      String eventName = "Podcast" + "_event";
      return eventName.toLowerCase();
   }
   
   /**
    * Compares against the value of Environment.MEDIA_MOUNTED; any other storage state, such as
    * read-only, counts as not mounted.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }
   
   /**
    * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
    * to Podcast38701_playlist.json afterwards. The manager's current playlist is first set to one
    * built from the name, source and modes only, with no tracks added here. The result comes back
    * as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING status, and both stop the spinner
    * started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Podcast38701_PlaylistManager.class);
      
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Podcast38701/podcast_playlist_15";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast38701_Episode";
      Podcast38701_PlaylistManager.setCurrentPlaylist(builder.build());
      
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38701_track_files);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38701_track_titles);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38701_track_descriptions);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38701_track_types);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast38701_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Show progress on the refresh item
      updateRefreshMenuItem();
   }
   
   /**
    * Asks the manager to load Podcast38701_playlist.json with the given maximum age.
    * PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED makes the receiver call
    * expandPlaylist.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.action.LOAD", null, this,
         Podcast38701_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast38701_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }
   
   /**
    * Precedence: the playlist's mode, then the service's mode, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      
      return shuffleMode;
   }
   
   private void updateRecyclerAdapter() {
      if (recyclerView == null) {
         return;
      }
      
      // The first call creates the adapter with this activity as its three listeners and whatever
      // cache service exists, which may be null. Later calls swap in the current playlist and
      // attach the cache service once it is bound.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38701));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setCacheStatusSource(audioCacheService);
            }
         }
      }
      
      // The saved scroll position is applied on every update, including after a refresh replaces
      // the playlist.
      restoreListPosition();
      
      // Autoplay needs both a playlist and a bound service; without a service the audio connection
      // does it instead. The track starts only when the service is stopped, or paused on a
      // different playlist, so it never interrupts a playing track or a paused track of this same
      // playlist.
      if (playlist != null && audioService != null) {
         
         boolean isCurrent;
         // Start the requested track if nothing else is playing
         if (autoPlayTrack >= 0) {
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()); 
            if (audioService.isStopped() || 
               (audioService.isPaused() && !isCurrent)) {
               playTrackAt(autoPlayTrack);
            }
            // Reset after one attempt, even when nothing started, so it never fires again.
            autoPlayTrack = -1;
         } else {
            if (!autoPlayPending) {
               return;
            }
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()); 
            if (audioService.isStopped() || 
               (audioService.isPaused() && !isCurrent)) {
               playTrackAt(0);
            }
         }
         
         autoPlayPending = false;
      }
   }
   
   private void restoreListPosition() {
      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
         // Defaults to row 0 when nothing was saved; these activity-private preferences are the
         // ones saveListPosition writes.
         int selectedIndex = 
            sharedPref.getInt("listIndex", 0);
         
         if (layoutManager != null) {
            layoutManager.scrollToPosition(selectedIndex);
         }
      }
   }
   
   private void saveListPosition() {
      if (layoutManager != null) {
         // Example: with rows 3 to 9 fully visible, 3 is saved. When no row is fully visible,
         // RecyclerView returns NO_POSITION and 0 is saved instead.
         int listIndex = 
            layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         
         SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
         if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               // The playback state name and the current index are stored alongside when a
               // playlist exists.
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   
   private void stopRefreshSpinner() {
      // Collapsing the refresh item's action view returns it to a plain icon; clearing
      // refreshSpinning keeps a later menu build from restarting it.
      if (refreshMenuItem != null) {
         // Return back to a static image
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }
   
   // Shows progress on the refresh item, or remembers to do so once the menu exists
   private void updateRefreshMenuItem() {
      // With the item present, its action view is expanded now and nothing is left pending;
      // without it, refreshSpinning tells onCreateOptionsMenu to do it later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      } else {
         refreshSpinning = true;
      }
   }
   
   private void showStatusText(String statusMessage) {
      // The text is kept so onSaveInstanceState can restore it, and shown in the track title view
      // when the layout has one.
      statusText = statusMessage;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(statusMessage);
      }
   }
   
   private void setCurrentTimeText(String text) {
      // Finds the view on first use; in a layout without time_current the text is not shown.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }
   
   /**
    * Makes the playlist the manager's current one, then asks the manager to save it to
    * Podcast38701_playlist.json.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.action.SAVE", null, this,
         Podcast38701_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast38701_playlist.json");
      Podcast38701_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Returns true if the audio service is playing this activity's playlist.
    * Always false while the audio service or the playlist is null.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && 
         playlist != null && 
         playlist.isSamePlaylist(audioService.getPlaylist());
   }
   
   // Hands a reloaded playlist to the audio service, keeping the position
   // of the track that is currently playing.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // With no service playlist, the new one is handed over directly. When the service's playlist
      // does not match, it is replaced only if it is the same playlist as the new one, and the
      // current track is carried across. A different playlist leaves the service alone through the
      // early return.
      if (audioService != null && newPlaylist != null) {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            Playlist.ensureInitialized();
            if (!audioPlaylist.matches(playlist)) {
               if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's current index is used if it still points at the item being played.
               // Otherwise that item is searched for in the new playlist, first as the same item
               // and then by URI, with -1 when nothing is playing. Example: after a reload, index
               // 4 holds another item, so the playing item is searched for and found at index 6.
               int index = audioPlaylist.getCurrentIndex();
               if (index == -1 ||
                  !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem musicTrack = audioService.getCurrentItem();
                  if (musicTrack != null) {
                     index = newPlaylist.indexOf(musicTrack);
                     if (index == -1) {
                        // The stream may have changed, so find it by URI
                        index = newPlaylist.indexOfUri(musicTrack.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index not valid for the new playlist, including -1, leaves the new playlist's
               // current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied from the service so the list shows the service's actual
            // state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }
   
   /**
    * Cancels any running reconciliation and starts a new one, so the result follows the latest
    * playlist and service state. Called after each service connection and after a cache file
    * finishes loading.
    */
   private void startCacheSync() {
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
         cacheSyncTask.execute(new Void[0]);
      }
   }
   
   private boolean isCachedFile(String path) {
      // The field is read once into a local, so the null check and the path lookup use the same
      // value even if onStop clears the field meanwhile. Returns true only for a non-empty name
      // whose file exists at the service's path.
      AudioCacheService cacheService = audioCacheService;
      return cacheService != null && path != null && path.length() > 0
         && new File(cacheService.getFilePath(path)).exists();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
   
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)) {
            // Computed before the playlist is replaced: the service counts as following this
            // screen when it has no playlist or holds the old one. Repeat and shuffle are read
            // from the old playlist for the same reason, then copied onto the loaded one.
            boolean hadAudioService =
               audioService != null && 
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            // Keep repeat and shuffle modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Podcast38701_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               updateRecyclerAdapter();
               // Saving it back right away also makes it the manager's current playlist again.
               savePlaylistToFile();
               if (hadAudioService) {
                  // Update AudioService with new playlist
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               // Rebuilds the options menu so goto_current_track's visibility matches the new
               // playlist.
               supportInvalidateOptionsMenu();
            }
            return;
         }
         if ("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
            // Couldn't reload from file, so expand again
            expandPlaylist();
            return;
         }
         if ("com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
            boolean hadAudioService =
               audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Podcast38701_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               updateRecyclerAdapter();
               if (hadAudioService) {
                  // Update AudioService with new playlist
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // No save here, because the expand request asked the manager to save after expanding.
            // The spinner stops even when the manager had no playlist to return.
            stopRefreshSpinner();
            return;
         }
         // Only ERROR broadcasts reach this branch, and PLAYLIST_SAVED needs no action. The STATUS
         // extra names a PlaylistStatus constant; valueOf throws IllegalArgumentException for a
         // name that is not one.
         if (!"com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString =
               intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = 
                  PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     // Just stop spinning
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // A status change redraws every row.
         if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE"
            .equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (playlist != null) {
                  playlist.indexOfUri(fromUri);
               }
            }
         } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               // The deletion toast appears only for URIs in this playlist, so deletions for other
               // playlists show nothing here.
               if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                  Toast.makeText(Podcast38701.this, R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = 
               intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
            // Only loads of the shared cache file or of this playlist's own cache file start a new
            // sync.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38701_cache.dat"))) {
               // Bring the cache states of this playlist's items up to date
               startCacheSync();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
            && "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
               Toast.makeText(Podcast38701.this, errorMessage, Toast.LENGTH_LONG).show();
            }
         }
      }
   }
   
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
         IBinder service) {
         // The binder exposes the service through serviceReference. From here the service is used
         // directly for state queries and playlist handover, while playback commands still go
         // through startService Intents.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) 
            binder.serviceReference.get();
         
         audioServiceBound = true;
         
         // The playlists are reconciled. When the service already holds a non-empty version of
         // this same playlist, the activity adopts the service's instance, so both share one
         // object and its current index. When the service has none, or an empty one, it gets this
         // activity's playlist; a service busy with a different playlist is left alone.
         if (playlist != null && audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null && 
               audioPlaylist.size() != 0) {
               // Inherit service's playlist
               if (playlist.isSamePlaylist(audioPlaylist)) {
                  playlist = audioPlaylist;
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  
                  PlaylistAdapter listAdapter =
                     (PlaylistAdapter) recyclerView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.setPlaylist(audioPlaylist);
                  }
               }
               
            } else {
               // pass this activity's playlist to the audio service
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            }

            // The cache states are then brought in line with what the service now plays.
            startCacheSync();

            // Idle means stopped, or paused on another playlist; only then does autoplay start a
            // track. Both autoplay markers are cleared after the attempt.
            boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
               && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
               if (serviceIdle) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
               
            } else if (autoPlayPending) {
               if (serviceIdle) {
                  playTrackAt(0);
               }
               autoPlayPending = false;
            }
         }
         // Refreshes options such as goto_current_track, which depend on the service.
         supportInvalidateOptionsMenu();
      }
     
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared. audioService keeps its reference until onDestroy, and
         // onStop still unbinds because the requested flag stays set.
         audioServiceBound = false;
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
         IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) 
            binder.serviceReference.get();
         cacheBound = true;
         // Load the main cache, then this playlist's cache
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadCacheFileIfNotMarked("Podcast38701_cache.dat");
         
         // Marks the audio service active when it is already on this playlist.
         if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setActive(true);
         }
         
         PlaylistAdapter listAdapter =
            (PlaylistAdapter) recyclerView.getAdapter();
         if (listAdapter != null) {
            // Attaches the cache service to the adapter as its status source, then brings the
            // cache states up to date.
            listAdapter.setCacheStatusSource(audioCacheService);
         }
         startCacheSync();
      }
     
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // On a disconnect the adapter stops reading from the cache service; the audioCacheService
         // field itself is cleared only in onStop.
         cacheBound = false;
         cacheSource = null;
         
         PlaylistAdapter listAdapter =
            (PlaylistAdapter) recyclerView.getAdapter();
         if (listAdapter != null) {
            listAdapter.setCacheStatusSource(null);
         }
      }
   };
   
   // Fills the track info fields from the item and, for streams, the server status
   void setTrackInfo(AudioItem item, DownloadResult result) {
      String shoutcastText;
      // A real status result puts the server's current song under the title, after two line
      // separators, and builds a block of server status lines. Status 0 counts as offline and any
      // other value as online. Without such a result, only the item's title is used.
      if (result != null && result != DownloadResult.empty()) {
         String br = System.getProperty("line.separator");
         trackInfoTitle = result.getSongTitle().length() > 0 ?
            item.title + br + br + result.getSongTitle() : item.title;

         shoutcastText = getString(
            result.status != 0 ?
               R.string.metadata_status_online :
               R.string.metadata_status_offline) +
            br +
            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
            getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
            getString(R.string.metadata_max_listeners, result.maxListeners) + br +
            getString(R.string.metadata_bitrate, result.bitrate);
      } else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }
   
   /**
    * Clears the fetch bookkeeping at once, then swaps the progress dialog for the info dialog with
    * the new values and the scroll back at the top. The swap is posted to the main-thread handler,
    * so it runs on the main thread whichever thread calls this.
    */
   private void showTrackInfo(final AudioItem item, final DownloadResult result) {

      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
               setTrackInfo(item, result);
               
               trackInfoScrollY = 0;
               
               trackInfoShowing = true;
               showDialog(TRACK_INFO_DIALOG_ID);
               
               isDifferentFromLastHtml(item.uri);
            }
         });
      }
   }
   
   // True unless the URL is the one whose status page last failed
   private boolean isDifferentFromLastHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }
   
   /**
    * Below Android 6.0 (API 23) apps need no runtime grant to write system settings, so this is
    * always true there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * First stage of the ringtone chain. It records the action and explains the need. On OK it
    * opens the system write-settings screen for this package with RC_WRITE_SETTINGS; the negative
    * button or a cancel clears the pending action.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                  startActivityForResult(intent, RC_WRITE_SETTINGS);
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };
      showPermissionDialog(
         getString(R.string.write_settings_permission_request),
         positiveListener, cancelListener);
   }
   
   /**
    * OK and Cancel share one click listener, which tells them apart by its which argument;
    * dismissing the dialog with back goes to the cancel listener.
    */
   private void showPermissionDialog(String message, 
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * A missing TelephonyManager counts as having telephony; only a device that reports
    * PHONE_TYPE_NONE is treated as unable to ring.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || 
         telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         
         String action = intent.getAction();
         
         // Broadcasts are ignored unless the service is playing this screen's own playlist.
         if (!isPlayingPlaylist()) {
            return;
         }
         
         if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED"
            .equals(action)) {
            intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
            intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED"
            .equals(action)) {
            // A position update moves the seek bar and the time text, but only when a seek bar is
            // present.
            if (seekBar != null) {
               int seekPosition =
                  intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            }
         } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
            // Nothing to update here
         } else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title text; showStatusText also keeps it so it
            // can be restored after recreation.
            String errorMessage = intent.getStringExtra(
               "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               showStatusText(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the
   // files on storage and with what the audio service is playing.
   final class CacheSyncTask extends AsyncTask {

      public CacheSyncTask() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean cacheChanged = false;
         // The service is read once into a local, so the loop keeps using the same instance even
         // if onStop clears the field while this runs on a worker thread.
         final AudioCacheService audioCacheService = Podcast38701.this.audioCacheService;
         if (playlist != null && audioCacheService != null) {
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isDownloadAllowed();
            
            // With the audio service available, all checks run: pinned flags against files on
            // storage, queued downloads restarted, and playing states set against what the service
            // actually plays.
            if (audioService != null) {
               boolean isPlaylistInProgress = playlist.isSamePlaylist(audioService.getPlaylist());
               AudioItem currentItem = isPlaylistInProgress ?
                  audioService.getCurrentItem() : AudioItem.empty();
               int size = playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null) {
                     String filename = audioItem.uri;
                     boolean isItemPlaying = audioItem.isSameAs(currentItem);
                     
                     if (audioCacheService.isTracked(filename)) {
                        CacheItem cacheItem = audioCacheService.getItem(filename);
                        // A pinned item stays pinned only while storage is available and its file
                        // exists. An unpinned DOWNLOADED item becomes pinned if its file exists,
                        // or drops back to NONE if it does not.
                        if (cacheItem.pinned) {
                           if (!(storageAvailable && isCachedFile(cacheItem.fileName))) {
                              audioCacheService.setPinned(filename, false);
                              cacheChanged = true;
                           }
                        } else if (cacheItem.state == 
                           CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && isCachedFile(cacheItem.fileName)) {
                              audioCacheService.setPinned(filename, true);
                           } else {
                              audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }
                        
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads resume only when downloading is allowed, and only for
                        // remote, non-live items. A PLAYING or STREAMING state left on a track the
                        // service is not playing becomes STOPPED.
                        if (downloadAllowed &&
                           cacheState == CacheItem.CacheState.QUEUED) {
                           // Restart queued downloads
                           if (audioItem.isRemote() &&
                              !audioItem.type.isLiveStream()) {
                              audioCacheService.download(
                                 audioItem.uri, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                           cacheState == CacheItem.CacheState.STREAMING) &&
                           (!isPlaylistInProgress || !isItemPlaying)) {
                           // No longer playing
                           audioCacheService.setState(filename, 
                              CacheItem.CacheState.STOPPED);
                           cacheChanged = true;
                        }
                     }
                     
                     // The service's current track gets STREAMING or PLAYING while it plays, and
                     // PAUSED while it is paused. When it is neither, for example stopped, the
                     // item is skipped and nothing is marked as changed.
                     if (isPlaylistInProgress && isItemPlaying) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setState(filename, 
                                 CacheItem.CacheState.STREAMING);
                           } else {
                              audioCacheService.setState(filename, 
                                 CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           audioCacheService.setState(filename, 
                              CacheItem.CacheState.PAUSED);
                        }
                        cacheChanged = true;
                     }
                  }
               }
            } else {
               // Without the service, only the pinned-file checks run; queued downloads and
               // playing states are left as they are.
               int size = playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null) {
                     String filename = audioItem.uri;
                     if (audioCacheService.isTracked(filename)) {
                        CacheItem cacheItem = audioCacheService.getItem(filename);
                        if (cacheItem.pinned) {
                           if (storageAvailable && isCachedFile(cacheItem.fileName)) {
                              continue;
                           }
                           audioCacheService.setPinned(filename, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && isCachedFile(cacheItem.fileName)) {
                              audioCacheService.setPinned(filename, true);
                           } else {
                              audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                           }
                        }
                        cacheChanged = true;
                     }
                  }
               }
            }
         }
         // True when any state was written; this decides whether onPostExecute redraws the list.
         return cacheChanged;
      }

      @Override
      protected final void onCancelled() {
      }
      
      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the main thread. A cancelled task never redraws, and an unchanged cache skips
         // the full redraw.
         Boolean cacheChanged = (Boolean) result;
         if (!isCancelled() && cacheChanged && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
