/*
 * Shows a podcast's episode list and drives playback through AudioService and downloads through
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Podcast40150_PlaylistManager to load or expand it, and PlaylistManagerReceiver adopts the
 * result. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes all of this in order. When a service connects, the shown playlist is reconciled with the
 * one the audio service holds, and a CacheSyncTask aligns each item's cache state with files on
 * disk and with what is playing. Context menu group ids and options menu ids select playback,
 * download, ringtone, share and track-info actions.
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

/**
 * The listener interfaces let the episode adapter report row clicks to onItemClick and ask
 * onCreateItemContextMenu for row menus, while View.OnClickListener routes the transport and mode
 * buttons to onClick.
 */
public class Podcast40150
      extends MivorioActivity
      implements View.OnClickListener,
      PlaylistListener.ItemClickListener,
      PlaylistListener.ContextMenuListener,
      PlaylistAdapter.AdapterClickListener,
      PlaylistAdapter.AdapterContextListener
{
   /**
    * Static, so one value is shared by every instance; when false, onCreateItemContextMenu leaves
    * out the download and download-and-play entries.
    */
   private static boolean cacheMenuEnabled = true;

   /**
    * Consulted only by isParentReachable.
    */
   private static ParentChecker activityHelper = new ParentChecker();

   /**
    * Last text given to setTrackTitle, kept even when the title view is missing so
    * onSaveInstanceState can store it under "StatusText" and onCreate can put it back.
    */
   private String statusText;
   /**
    * Filled by audioServiceConnection and null until then; onDestroy clears it, and nearly every
    * playback path checks it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * The cache service uses a bound/binding pair so that onStart binds only once, even if it runs
    * again before onServiceConnected arrives; onStop clears both.
    */
   private boolean audioCacheBound;
   private boolean audioCacheBinding;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Most recent sync task started by startCacheSync, kept so onStop can cancel it.
    */
   private CacheSyncTask cacheSyncTask;

   // View for the track info dialog
   private View trackInfoView;

   // Track info properties
   int trackInfoScrollY;
   /**
    * Strings that fill dialog 2; they are saved in onSaveInstanceState and restored in onCreate so
    * the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

   // Tracks what we are getting track info for
   AudioItem gettingTrackInfo;

   // Async task for getting track info
   TrackInfoTask trackInfoTask;

   // Last html that could not be used, so it is not requested again
   volatile String lastBadHtml;

   /**
    * True when the resource track lists can be expanded by the playlist manager; this decides
    * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * When true and no explicit track was requested, the first of refreshEpisodeList or the service
    * connection to see a bound service starts track 0; both clear the flag, so this happens at
    * most once.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView episodeList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action captured in onCreateOptionsMenu; null while the menu does not exist or the
    * refresh action is removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh animation was asked for before the menu existed, so
    * onCreateOptionsMenu can start it; it is also saved across recreation.
    */
   private boolean progressWhenActionReady;
   /**
    * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be visible; the dialog's OK button and cancel listener clear
    * it.
    */
   boolean showingTrackInfo;
   /**
    * Playlist the list and menus act on; it is replaced by PlaylistManagerReceiver and shared with
    * the audio service via setPlaylist.
    */
   private Playlist playlist;
   private CacheStatusSource cacheStatusSource;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * Written by onToolbarSwatchReady.
    */
   private int toolbarColor;

   /**
    * -1 means not yet read; onCreate then fills it from AppUtils.getAccentColor, and share
    * fallbacks pass it to AppUtils.getAppName.
    */
   int accentColorSource = -1;

   /**
    * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) carried through the permission
    * dialogs and system screens; -1 means no request is pending.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist index the pending ringtone request applies to; -1 when nothing is pending. Every
    * exit of the permission flow resets both pending fields.
    */
   private int pendingTrackIndex = -1;
   /**
    * Reread from PodcastPreferences on each onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * A single toast is reused, so fast repeated mode changes replace its text instead of queueing
    * several toasts.
    */
   private Toast statusToast = null;

   private int unsetColorA = 0xDFFFFFFF;
   private int unsetColorB = 0xDFFFFFFF;

   /**
    * audioServiceBinding is set before bindService so onStart and playTrack do not bind twice
    * while a connection is still pending.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;
   /**
    * The three pending flags gate the ringtone, notification and alarm groups in
    * onContextItemSelected; each action runs only while its flag is true.
    */
   private boolean ringtonePermissionPending = false;
   private boolean notificationPermissionPending = false;
   private boolean alarmPermissionPending = false;
   /**
    * shareEnabled controls the share row entry and its handling; showShareItem controls whether
    * the toolbar share item is kept.
    */
   private boolean shareEnabled = true;
   private boolean showShareItem = true;

   /**
    * Visibility to apply on the next blink tick, flipped each time blinkRunnable runs.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted through it,
    * including those from the track-info callbacks, touch views on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation read at the end of onCreate; -1 until then.
    */
   private int initialRotation = -1;
   /**
    * Track to start, read from the launching intent's "AutoPlayTrack" extra; -1 means none. It
    * takes precedence over autoPlayPending.
    */
   private int autoPlayTrackIndex = -1;

   /**
    * Reconciles the list with the audio service once bound: if the service already holds a
    * non-empty playlist that is the same as ours, that instance is adopted; if it holds nothing,
    * ours is handed over. Either way a cache sync and any pending autoplay follow.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder)
      {
         // The binder exposes the service through serviceReference; the null check below covers a
         // get() that yields null.
         audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
         audioServiceBound = true;
         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0)
            {
               // The playlist is playing.
               if (playlist.isSamePlaylist(serviceList))
               {
                  // Using the service's own instance means index and state changes the service
                  // makes show up in this list without copying.
                  playlist = serviceList;
                  // Player type 2 is the same value every intent built here passes as PLAYER_TYPE.
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               // The audio service isn't playing anything, so hand it our playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            }

            // Playback state is now known, so item states such as PLAYING or PAUSED can be synced
            // with the cache.
            startCacheSync();

            // This autoplay runs when the service connects after refreshEpisodeList has already
            // run. It clears the same flags, so a requested track starts once. Like
            // refreshEpisodeList, it starts only when the service is stopped, or paused on another
            // playlist.
            boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                  && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // Example: the service is paused on this same playlist, so serviceIdle is false;
            // nothing starts, yet the index is reset to -1 so a later refresh will not start it
            // either.
            if (autoPlayTrackIndex >= 0)
            {
               if (serviceIdle)
                  playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // Autoplay first track
               if (serviceIdle)
                  playTrack(0);
               autoPlayPending = false;
            }
         }

         // Now that we know that the audio service is bound, we can update the options
         // menu.
         supportInvalidateOptionsMenu();
      }

      // Only the bound flag is cleared; audioService keeps its old reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         audioServiceBound = false;
      }
   };

   /**
    * Once the cache service is bound, it selects the cache files, gives the adapter a status
    * source and starts a sync.
    */
   private ServiceConnection audioCacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         audioCacheBound = true;
         // Selects the shared cache file, then asks for this podcast's own cache file; onStart
         // repeats the same pair when already bound. AudioCacheServiceReceiver reacts to a LOADED
         // broadcast for either name.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadCacheFileIfNotMarked("Podcast40150_cache.dat");

         // Reactivates the audio service only when it is playing this activity's playlist.
         if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()))
         {
            audioService.setActive(true);
         }

         // The adapter reads per-row download states from the cache service to draw each row.
         PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
         if (adapter != null)
            adapter.setCacheStatusSource(audioCacheService);

         // Sync the playlist with the cache
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Detaches the adapter so rows stop reading from a disconnected service;
         // audioCacheService itself is left as is and cleared in onStop.
         audioCacheBound = false;
         cacheStatusSource = null;
         PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
         if (adapter != null)
            adapter.setCacheStatusSource(null);
      }
   };

   /**
    * Each tick flips the current-time view between shown and hidden, and does nothing before that
    * view has been looked up.
    */
   private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Copies the service's position into the seek bar and time text, then reposts itself after 1000
    * ms only while the service reports playing, so the loop ends when playback pauses or stops, or
    * when seekBar is null.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null)
         {
            return;
         }

         if (seekBar != null)
         {
            int currentTime = audioService.getPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            if (currentTime != -1)
            {
               seekBar.setProgress(currentTime);
               setCurrentTimeText(TimeFormatter.formatMillis(currentTime));
            }
            else
            {
               seekBar.setProgress(currentTime);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * A distinct requestCode matters because PendingIntent matching ignores extras: with flags 0,
    * two play intents for different tracks under one code would reuse the first one's extras.
    */
   static PendingIntent buildPlayPendingIntent(
         Context context,
         Playlist playlist,
         int trackIndex,
         String title,
         int requestCode)
   {
      Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
   {
      // Explicit PLAY intent for AudioService carrying the track index and player type 2.
      Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

      // The playlist id is added only when a playlist is given.
      if (playlist != null)
         intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);

      // Passes the playlist manager's action prefix so the receiving side can address this
      // podcast's manager.
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast40150_PlaylistManager.getActionPrefix());

      // Empty or null titles are left out rather than sent as blank.
      if (title != null && !title.isEmpty())
         intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
      // Embeds a pending service intent that sends this podcast's load request for
      // Podcast40150_playlist.json to its playlist manager; a fresh request code keeps it apart
      // from other pending intents.
      Intent loadIntent = Podcast40150_PlaylistManager.newLoadIntent(
            context, "Podcast40150_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

      return intent;
   }

   /**
    * Builds share text as title, optional details in parentheses and then the uri, all passed
    * through the listening_to format. Example: title "Ep 1", artist "Ann", album "Talks", no date
    * and uri "e1.mp3" give "Ep 1 (Ann, Talks) e1.mp3". With no title only the uri is used, and
    * with neither an empty string goes into the format.
    */
   private String describeItem(AudioItem audioItem)
   {
      String description = "";
      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Parentheses are added only when at least one of artist, album or date is present;
            // otherwise the bare title is used.
            if (hasArtist || hasAlbum || hasYear)
            {
               String details = title + " (";
               if (hasArtist)
               {
                  details += artist;
                  if (hasAlbum)
                  {
                     details += ", " + album;
                  }

                  if (hasYear)
                  {
                     // The date string is parsed by DateParser and shown as an abbreviated date in
                     // the device's locale.
                     Date d = DateParser.parse(year);
                     details += ", " +
                           DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasAlbum)
               {
                  details += album;
                  if (hasYear)
                  {
                     Date d = DateParser.parse(year);
                     details += ", " +
                           DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasYear)
               {
                  Date d = DateParser.parse(year);
                  details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }

               details += ")";
               title = details;
            }

            // A space separates the title part from the uri appended after it.
            if (title.length() > 0)
               title += " ";

            title += audioItem.uri;
            description = title;
         }
         else
         {
            String uri = audioItem.uri;
            if (uri == null || uri.length() == 0)
               description = "";
            else
               description = audioItem.uri;
         }
      }

      description = getString(R.string.listening_to, description);
      return description;
   }

   /**
    * Starts or completes a ringtone request. The kind and track are stored first, because the
    * rationale dialog and the system permission result come back later and read them. Without
    * storage permission, the rationale dialog or a direct request is shown and
    * onRequestPermissionsResult finishes the job with the same code. With permission, the ringtone
    * is set at once and the pending state is cleared.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog is shown only when the platform says one is due; otherwise the
         // system prompt comes up directly.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Passing pendingRequestCode as the request code lets
                              // onRequestPermissionsResult tell ringtone, notification and alarm
                              // requests apart.
                              ActivityCompat.requestPermissions(
                                    Podcast40150.this,
                                    new String[]
                                          {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                          },
                                    pendingRequestCode);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              // Clearing the pending state on decline keeps a later
                              // onActivityResult from resuming an abandoned request.
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code only clears the
         // pending state.
         switch (requestCode)
         {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON if it is no older than maxAge milliseconds;
    * 0 forces a reload. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the
    * playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
    */
   private void loadPlaylistIfStale(long maxAge)
   {
      Intent intent = new Intent(
            "com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast40150_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40150_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Called from the download callback with the fetch result. The task and in-flight item are
    * cleared right away, and the UI work is posted to the handler: the progress dialog 3 is
    * removed, the text fields are filled, and dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result)
   {
      trackInfoTask = null;
      gettingTrackInfo = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // removeDialog discards the progress dialog, so the next showDialog(3) creates it
               // anew and onPrepareDialog starts a new fetch.
               removeDialog(3);

               // A null result or DownloadResult.empty() shows only the item title with an empty
               // stream section.
               if (result != null && result != DownloadResult.empty())
               {
                  // Display what we got
                  String lineSep = System.getProperty("line.separator");
                  String title = result.getSongTitle();
                  // With a song title the dialog title becomes item title, a blank line, then the
                  // song title; otherwise the item title alone.
                  if (title.length() > 0)
                  {
                     trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // A non-zero status shows the online text and zero the offline text.
                  String status = getString(result.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline);
                  String info = status + lineSep;

                  String currentListeners = getString(R.string.metadata_current_listeners,
                        result.currentListeners,
                        result.uniqueListeners);
                  info += currentListeners + lineSep;

                  String peakListeners = getString(R.string.metadata_peak_listeners,
                        result.peakListeners);
                  info += peakListeners + lineSep;

                  String maxListeners = getString(R.string.metadata_max_listeners,
                        result.maxListeners);
                  info += maxListeners + lineSep;

                  String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                  info += bitrate;

                  trackInfoShoutcast = info;
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are blanked on every call, so onPrepareDialog hides those
               // three sections for this dialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // New information always opens scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies the mode to the service, if bound, and to the playlist, then stores its name under
    * "REPEAT_MODE" in the named preferences file with a synchronous commit. A non-empty statusText
    * is also shown in the shared toast; null, as the options menu passes, shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;

      // Save this for the next time we come up
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (statusText != null && statusText.length() > 0)
      {
         if (statusText != null && statusText.length() > 0)
         {
            // The toast is created on first use and then reused.
            if (statusToast == null)
               statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
               statusToast.setText(statusText);
               statusToast.show();
            }
         }
      }
   }

   /**
    * Returns false for null and otherwise true unless the value equals lastBadHtml. Example: with
    * lastBadHtml null, any non-null value counts as new.
    */
   private boolean isNewHtml(String html)
   {
      if (html == null)
         return false;
      return !html.equals(lastBadHtml);
   }

   /**
    * The same click listener serves both buttons and tells them apart by the which argument; the
    * cancel listener covers back presses and taps outside.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Asks to open the system write-settings screen for this package with request code 50.
    * onActivityResult then checks canWriteSettings and continues into requestRingtonePermission
    * with the stored kind and track.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * The view is looked up lazily and cached; playTrack and onStop drop the cache so the next call
    * looks it up again.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Same lazy lookup as setTrackTitle; blinkRunnable reads the cached view.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Moves the local playlist cursor, then, if the adapter has an item at that index and the
    * service is bound, hands the playlist to the service and sends a play intent. The intent
    * carries a saved resume position when the cache has one, and the service is bound with that
    * same intent if no binding exists yet.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
      // The item is read through the adapter, so a missing adapter or empty row stops playback
      // before anything is sent.
      AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);

         // Load the seek position if we have one for this item.
         if (audioCacheService != null)
         {
            int seekPos = audioCacheService.getProgress(audioItem.uri);
            // Only a non-negative stored position is sent; 0 is sent too and starts the track from
            // the beginning.
            if (seekPos >= 0)
               intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
         }

         startService(intent);

         // Reset the track title so it will be refetched next time
         trackTitleView = null;
         // Binding with the play intent lets audioServiceConnection run and reconcile the list
         // once the service is up.
         if (!audioServiceBound)
         {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    * and phone hardware for the ringtone type. If all pass, SetRingtoneService gets the item, the
    * playlist folder and the type. Each failure shows a toast naming the problem.
    */
   private void setRingtone(int trackIndex, int type)
   {
      if (!isExternalStorageMounted())
      {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
               Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null)
      {
         AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
            }
            else
            {
               // Without a phone radio only the ringtone type is refused; notification and alarm
               // sounds still go ahead.
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager type constants to their display names; any other value throws
    * IllegalArgumentException, so callers must pass one of those three.
    */
   private String getRingtoneTypeName(int type)
   {
      int resId;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private static String getAnalyticsEvent()
   {
      // Lower-cases "Podcast" and appends "_event", giving "podcast_event".
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
    * afterwards. A shell playlist with the name, modes and detail activity is handed to the
    * manager first, and the request then names the four arrays. PlaylistManagerReceiver receives
    * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either one stops the refresh animation
    * started here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent(
            "com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast40150_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Podcast40150/podcast_playlist_91";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      // Repeat is always OFF on a fresh expansion; shuffle carries over through getShuffleMode.
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40150_Episode";
      Podcast40150_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40150_track_files);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40150_track_titles);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40150_track_descriptions);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40150_track_types);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40150_playlist.json");
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Installs the adapter on first use or points the existing one at the current playlist and
    * cache, restores the saved scroll position, then runs pending autoplay. Autoplay starts only
    * if the service is stopped, or paused on a different playlist, so a track already playing or
    * paused from this list is left alone.
    */
   private void refreshEpisodeList()
   {
      if (episodeList == null)
         return;
      // The adapter is created with this activity as its click and context listener and with the
      // current playlist and cache service, either of which may still be null.
      if (episodeList.getAdapter() == null)
      {
         episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
               R.layout.podcast_list_row_podcast40150));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null)
               adapter.setCacheStatusSource(audioCacheService);
         }
      }

      // Restoring after the data is in place lets scrollToPosition reach rows that now exist.
      restoreListPosition();

      // Autoplay the correct track if requested
      if (playlist != null && audioService != null)
      {
         // The explicit index is checked before autoPlayPending, and both flags are cleared even
         // when playback is not started, matching audioServiceConnection.
         if (autoPlayTrackIndex >= 0)
         {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
            {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending)
         {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
            {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * execute() uses AsyncTask's default serial executor, so repeated syncs run one after another;
    * only the newest task is kept for onStop to cancel.
    */
   private void startCacheSync()
   {
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
         cacheSyncTask.execute();
   }

   /**
    * Carries the service's playback position over to a freshly loaded playlist. When the service's
    * list does not match the current one, the new playlist must be the same playlist or nothing is
    * handed over. The service's current item is then found in the new list, first by identity and
    * then by uri, and the playback state is copied. Example: the service is on item X at index 3,
    * and X sits at index 5 in the new list, so the new list's index becomes 5.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            Playlist.ensureInitialized();
            // When the service's list already matches ours, no index search is needed and only the
            // playback state is copied.
            if (!serviceList.matches(playlist))
            {
               if (!serviceList.isSamePlaylist(newPlaylist))
                  return;

               // Find the track the service is on in the new playlist
               int currentIndex = serviceList.getCurrentIndex();
               // The service's stored index is trusted only if the item at that index is the item
               // the service reports as current.
               if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(playingItem);
                     if (currentIndex == -1)
                        currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index of -1, or one outside the new list, leaves the new list's current index
               // unchanged.
               if (newPlaylist.isValidIndex(currentIndex))
                  newPlaylist.setCurrentIndex(currentIndex);
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * Reconciles each playlist item's cache entry with the files on disk and with live playback.
    * doInBackground runs on a worker thread and reports whether it changed anything;
    * onPostExecute, on the UI thread, redraws the list only if it did and the task was not
    * cancelled.
    */
   final class CacheSyncTask
         extends AsyncTask<Void, Void, Boolean>
   {
      public CacheSyncTask()
      {
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(final Boolean syncMade)
      {
         if (!isCancelled() && syncMade && episodeList != null)
         {
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected Boolean doInBackground(Void... params)
      {
         // Check the cache and playlist
         final AudioCacheService audioCacheService = Podcast40150.this.audioCacheService;
         boolean syncMade = false;
         if (playlist != null && audioCacheService != null)
         {
            // When external storage is unavailable, every pinned or downloaded entry fails the
            // file check and is unpinned or reset.
            boolean keepDownloadedFiles = StorageUtils.isExternalStorageAvailable();
            boolean keepQueuedFiles = StorageUtils.isDownloadAllowed();
            if (audioService != null)
            {
               // We've bound to the audio service.
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               // When this playlist is not the service's, AudioItem.empty() is used as the
               // comparison target instead of a playing item.
               AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               for (int i = 0; i < count; ++i)
               {
                  // The cancel flag is checked per item, so onStop's cancel ends the loop between
                  // items.
                  if (isCancelled())
                     break;

                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;

                     // Is this the item that is playing?
                     boolean itemIsPlaying = audioItem.isSameAs(playingItem);

                     boolean cacheHasItem = audioCacheService.isTracked(uri);
                     if (cacheHasItem)
                     {
                        // Read what the cache has noted for this item
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        // A pinned entry is unpinned if its file is gone. A DOWNLOADED entry that
                        // is not pinned gets pinned if its file exists and is reset to NONE
                        // otherwise, and that branch always counts as a change.
                        if (cacheItem.pinned)
                        {
                           // A file counts only with a non-empty name whose path from getFilePath
                           // exists on disk.
                           boolean cacheFileIsReal = keepDownloadedFiles &&
                                 audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                           if (!cacheFileIsReal)
                           {
                              // There isn't a usable cached file, so clear the flag
                              audioCacheService.setPinned(uri, false);
                              syncMade = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean cacheFileIsReal = keepDownloadedFiles &&
                                 audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                           if (cacheFileIsReal)
                           {
                              audioCacheService.setPinned(uri, true);
                           }
                           else
                           {
                              // There isn't a usable cached file, so let's clean up.
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           syncMade = true;
                        }

                        // Check against the cache.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads are restarted only when downloads are allowed, and only
                        // for remote items that are not live streams.
                        if (keepQueuedFiles && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           // Restart downloads that are still queued.
                           if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                           {
                              audioCacheService.download(audioItem.uri, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(playlistPlaying && itemIsPlaying))
                        {
                           // A PLAYING or STREAMING entry that is not the item playing on this
                           // playlist is reset to STOPPED.
                           audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           syncMade = true;
                        }
                     }

                     // The playing item's state comes from the service even if the cache does not
                     // track it: STREAMING or PLAYING while playing, PAUSED while paused.
                     if (playlistPlaying && itemIsPlaying)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                           syncMade = true;
                        }
                        else if (audioService.isPaused())
                        {
                           audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                           syncMade = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // No audio service
               int count = playlist.size();
               // Without a bound audio service only the file checks run; the queued restarts and
               // play-state fixes need the service.
               for (int i = 0; i < count; ++i)
               {
                  if (isCancelled())
                     break;

                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     if (audioCacheService.isTracked(uri))
                     {
                        // Read what the cache has noted for this item
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.pinned)
                        {
                           boolean cacheFileIsReal = keepDownloadedFiles &&
                                 audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                           if (!cacheFileIsReal)
                           {
                              // There isn't a usable cached file, so clear the flag
                              audioCacheService.setPinned(uri, false);
                              syncMade = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean cacheFileIsReal = keepDownloadedFiles &&
                                 audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                           if (cacheFileIsReal)
                           {
                              audioCacheService.setPinned(uri, true);
                           }
                           else
                           {
                              // There isn't a usable cached file, so let's clean up.
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           syncMade = true;
                        }
                     }
                  }
               }
            }
         }
         else if (playlist != null)
         {
            AudioCacheService service = audioCacheService;
         }

         // True tells onPostExecute to redraw the list.
         return Boolean.valueOf(syncMade);
      }
   }

   /**
    * Shuffle mode comes from the playlist first, then the service, and otherwise defaults to
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode;
      if (playlist != null)
         shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
         shuffleMode = audioService.getShuffleMode();
      else
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      return shuffleMode;
   }

   /**
    * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls there if
    * the layout manager exists.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, along with the
    * playlist's playback state name and current index, using a synchronous commit.
    */
   private void saveListPosition()
   {
      // Save position
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and holds this same playlist; AudioServiceReceiver and
    * the prev/next buttons depend on it.
    */
   private boolean isCurrentPlaylistPlaying()
   {
      return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Before API 23 the result is always true; from then on Settings.System.canWrite reports
    * whether the user has granted write-settings access.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         result = Settings.System.canWrite(this);
      return result;
   }

   /**
    * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both branches take
    * no action.
    */
   public class SetRingtoneReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   private boolean hasTelephony()
   {
      TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
      // phone radio.
      return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh item's action view when the menu exists. Otherwise it sets
    * progressWhenActionReady so onCreateOptionsMenu starts the animation once the item is there.
    */
   private void startRefreshAnimation()
   {
      boolean startWhenReady;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startWhenReady = false;
      }
      else
      {
         // The menu isn't there yet, so start once it is
         startWhenReady = true;
      }
      progressWhenActionReady = startWhenReady;
   }

   /**
    * Also clears the deferred start, so a menu built later will not start the animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      progressWhenActionReady = false;
   }

   /**
    * Handles playlist manager replies: a loaded or expanded playlist replaces the current one and
    * is synced with the service, a missing saved playlist triggers expansion, and an expansion
    * error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist is replaced, so it compares against the old list; a
            // service with no playlist also counts. In either case the new list is handed to the
            // service below.
            boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat mode is forced OFF on every load, while shuffle keeps the value
            // getShuffleMode gives before the swap.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Podcast40150_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);

               refreshEpisodeList();
               // Only the load path saves here; the expand request asked the manager to save after
               // expanding.
               savePlaylist();
               if (playing)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
         }
         else if ("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist, so it is built from the resource arrays instead.
            expandPlaylist();
         }
         else if ("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Podcast40150_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);

               refreshEpisodeList();
               if (playing)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // Stops the animation even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws IllegalArgumentException for a status name the enum does not have.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;

               }
            }
         }
      }

   }

   /**
    * Handles cache broadcasts: status changes redraw rows, deletions of this playlist's files
    * raise a toast, cache-file loads trigger a resync, and non-empty errors are toasted.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
               // Look up the item in the playlist
               if (playlist != null)
               {
                  playlist.indexOfUri(uri);
               }
            }
         }
         else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
         {
            String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
               // Only report files that belong to this playlist
               if (playlist != null)
               {
                  // Deletion broadcasts for uris outside this playlist are ignored.
                  if (playlist.indexOfUri(uri) != -1)
                  {
                     Toast.makeText(Podcast40150.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
         {
            String fromFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
            // Only loads of the two cache files this activity selected, the shared file and its
            // own, trigger a resync and redraw.
            if (fromFilename != null &&
                  (fromFilename.equals("audio_cache.dat") || fromFilename.equals("Podcast40150_cache.dat")))
            {
               // Sync the playlist with the cache
               startCacheSync();

               RecyclerView.Adapter adapter = episodeList.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
               Toast.makeText(Podcast40150.this, errorMessage, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * Reacts only while the service is playing this activity's playlist; every broadcast is ignored
    * otherwise.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isCurrentPlaylistPlaying())
         {
            return;
         }
         if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing position extra falls back to 0.
               int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
         }
         else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               // Service errors replace the track title text, which setTrackTitle also keeps for
               // saved state.
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * The menu item id carries the row position and the group id carries the action, both assigned
    * in onCreateItemContextMenu. A position of -1 or an unknown group goes to the superclass;
    * every handled group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();

      if (position != -1)
      {
         switch (item.getGroupId())
         {
            // Playlist
            case 1:
            {
               // Set ringtone
               if (ringtonePermissionPending)
               {
                  // If system settings can already be written, the flow goes to the storage
                  // permission; otherwise write-settings access is requested first, and
                  // onActivityResult(50) resumes the flow.
                  if (canWriteSettings())
                  {
                     requestRingtonePermission(1, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            }

            case 2:
            {
               // Set notification sound
               if (notificationPermissionPending)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermission(2, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            }

            case 3:
            {
               // Set alarm sound
               if (alarmPermissionPending)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermission(3, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            }

            case 4:
            {
               // Share
               if (shareEnabled)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null)
                     {
                        // The description falls back to the app name in the listening_to format
                        // when it comes back empty.
                        String description = describeItem(audioItem);
                        if (description.length() == 0)
                        {
                           description = getString(
                                 R.string.listening_to,
                                 AppUtils.getAppName(this, accentColorSource));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null)
                     startActivity(shareIntent);
               }
               break;
            }

            // Cache
            case 11:
            {
               // Download and play
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                  {
                     // Each download-and-play gets a new request code, so its play PendingIntent
                     // does not replace one created for another track.
                     int requestCode = RequestCodes.next();
                     PendingIntent playIntent = buildPlayPendingIntent(
                           this, playlist, position, audioItem.title, requestCode);
                     if (playIntent != null)
                     {
                        // When bound, the PendingIntent goes straight to the cache service;
                        // otherwise a DOWNLOAD intent with the AUTOPLAY flags starts the cache
                        // service with the same PendingIntent.
                        if (audioCacheService != null)
                        {
                           audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        }
                        else
                        {
                           Intent intent = new Intent(
                                 "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                           startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast40150");
                     }
                     else
                     {
                        Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }

            case 12:
            {
               // Download
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  // Only remote items that are not live streams are downloaded; other rows do
                  // nothing.
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false);
                     }
                     else
                     {
                        Intent intent = new Intent(
                              "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }

            case 13: // Cancel download
            {
               // Cancelling needs a bound cache service; there is no intent fallback as for
               // download and delete.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }

            // Stream and play both go through playTrack, which also resumes from any saved
            // position.
            case 14:
            case 15:
            {
               // Stream or Play
               playTrack(position);
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast40150");
               break;
            }

            // Pause and stop act only on the row that is the current item of the playlist the
            // service holds.
            case 16:
            {
               // Pause
               if (audioService != null &&
                     playlist != null &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);

                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case 17:
            {
               // Stop
               if (audioService != null &&
                     playlist != null &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            // For the item playing on this playlist, the service seeks to 0 and the saved progress
            // is zeroed. For any other row only the saved progress is zeroed, so playTrack later
            // sends a SEEK_TO of 0 and starts from the beginning.
            case 18:
            {
               // Rewind
               if (audioService != null &&
                     playlist != null)
               {
                  boolean playlistPlaying = false;
                  boolean playlistItemPlaying = false;

                  playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (playlistPlaying)
                  {
                     playlistItemPlaying = playlist.isCurrentIndex(position);
                     if (playlistItemPlaying)
                     {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                           audioCacheService.setProgress(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                           adapter.notifyDataSetChanged();
                     }
                  }
                  if (!(playlistPlaying && playlistItemPlaying))
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                           adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            case 19:
            {
               // Delete
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        // When unbound, a DELETE intent starts the cache service to remove the
                        // file instead.
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent(
                              "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            }

            // Track info
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // The item is stored for onPrepareDialog(3), which starts the fetch while the
                     // progress dialog shows.
                     gettingTrackInfo = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }

            default:
               return super.onContextItemSelected(item);
         }
      }
      else
      {
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Sets up the list, restores the track-info and refresh state from the bundle, reads the
    * autoplay track on a fresh start, then either requests the playlist from the manager or builds
    * it directly from the resource arrays.
    */
   @Override
   public void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast40150_activity_title);

      episodeList = (RecyclerView)findViewById(R.id.recycler);
      // Rows do not change the list's size, so the RecyclerView can skip full relayouts when items
      // change.
      episodeList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      episodeList.setLayoutManager(layoutManager);

      if (accentColorSource == -1)
      {
         accentColorSource = AppUtils.getAccentColor(this);
      }

      // The local flag is also true when a fetch was running at save time, which the field does
      // not record; both feed the max-age choice below.
      boolean showingTrackInfo = false;
      if (bundle != null)
      {
         showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         lastBadHtml = bundle.getString("LastBad7Html");
         gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
         if (gettingTrackInfo != null)
            showingTrackInfo = true;
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

         statusText = bundle.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // The autoplay index is read only on a fresh start, so recreation after rotation does not
      // start playback again.
      if (intent != null && bundle == null)
      {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      // If the manager is already loading, no new request is sent and only the flags are settled;
      // the outcome arrives through PlaylistManagerReceiver.
      if (!Podcast40150_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Podcast40150_track_types,
               R.array.Podcast40150_track_files);

         if (playlistExpandable)
         {
            // Showing refresh action
            needRefreshAction = true;

            // 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
            long maxOfflineAge = 24 * 60 * 60 * 1000;
            // A saved playlist younger than a day is reused, unless track info was showing or
            // being fetched, in which case 0 forces a reload.
            loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo
                  ? maxOfflineAge        // Default to what we've got for the moment
                  : 0l);                 // Force a reload if we were showing track info
         }
         else
         {
            // Create the playlist
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Podcast40150/podcast_playlist_91";
            // A non-expandable list is built synchronously from the four resource arrays and shown
            // without a manager round trip.
            expander = expander.addTracks(
                  this,
                  R.array.Podcast40150_track_files,
                  R.array.Podcast40150_track_titles,
                  R.array.Podcast40150_track_descriptions,
                  R.array.Podcast40150_track_types);
            expander.source = Playlist.PlaylistSource.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40150_Episode";

            playlist = expander.build();
            refreshEpisodeList();
         }
      }
      else
      {
         if (bundle == null)
         {
            // No saved instance state, so work out whether the playlist can be refreshed.
            playlistExpandable = Playlist.isExpandable(
                  this,
                  R.array.Podcast40150_track_types,
                  R.array.Podcast40150_track_files);
            // With no saved state these flags are computed here; otherwise the values restored
            // from the bundle are kept.
            needRefreshAction = playlistExpandable;
         }

         // An expansion already in progress gets its animation back.
         if (Podcast40150_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         initialRotation = display.getRotation();
      }
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast40150_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
    * access was granted, the stored ringtone request continues, and if not, it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Resumes only when both the kind and the track are still recorded.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
               requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the progress dialog shown while fetching. Dialog
    * 2's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
    * fields.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 2:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(
                  R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;
         }

         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog aborts a running fetch, clears the in-flight item and
            // removes the dialog, so a later request creates a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(3);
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

   /**
    * Keeps or removes the share and refresh items according to the flags, and starts a refresh
    * animation that was requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (showShareItem)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         // The captured item lets start and stop of the refresh animation reach the action view.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenActionReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);
   }

   /**
    * Cancels any running fetch and drops the service reference; the service was already unbound in
    * onStop.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Items not handled here, and shuffle changes on purpose, fall through to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         // Opens the episode screen for the current track only when the service is playing this
         // playlist and an index is known; the manager is handed this playlist first, as
         // onItemClick does.
         case R.id.goto_current_track:
         {
            boolean playlistPlaying = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null)
            {
               playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               currentIndex = playlist.getCurrentIndex();
               if (playlistPlaying && currentIndex != -1)
               {
                  Intent intent = new Intent(this, Podcast40150_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", currentIndex);
                  Podcast40150_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(intent);
               }
               else
               {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
         }

         case R.id.preferences:
         {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
         }

         case R.id.refresh:
         {
            // The position is saved before expansion replaces the list; refreshEpisodeList
            // restores it.
            saveListPosition();
            expandPlaylist();

            // Analytics
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast40150");
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               // Repeat changes from the menu are saved but not toasted, because statusText is
               // null.
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null)
               playlist.shuffleMode = mode;
            // The shuffle mode is set on the playlist only, and handled stays false so the
            // superclass also receives the item.
            handled = false;
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
               playlist.shuffleMode = mode;
            handled = false;
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }
            break;
         }

         case R.id.share:
         {
            String description = "";
            // An active service's now-playing text is used, unless it equals the no_track string,
            // followed by its current item's uri. Otherwise the playlist's current item is
            // described, and an empty result falls back to the app name.
            if (audioService != null && audioService.isActive())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  description = getString(R.string.listening_to, title);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null)
               {
                  String trackUri = audioItem.uri;
                  if (description.length() > 0)
                     description += " ";
                  description += trackUri;
               }
            }
            else if (playlist != null)
            {
               int currentTrack = playlist.getCurrentIndex();
               if (currentTrack != -1)
               {
                  AudioItem audioItem = playlist.getCurrentItem();
                  description = describeItem(audioItem);
               }
            }

            if (description.length() == 0)
            {
               description = getString(
                     R.string.listening_to,
                     AppUtils.getAppName(this, accentColorSource));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            break;
         }

         default:
            handled = false;
            break;
      }

      if (!handled)
         handled = super.onOptionsItemSelected(item);

      return handled;
   }

   /**
    * Dialog 2: each of artist, album, year, stream info and description shows its heading, line
    * and text only when its string is non-empty. Dialog 3: starts the fetch suited to the item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
         {
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  // An empty or missing title shows the track_has_no_title text instead.
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.VISIBLE);
                  if (artistText != null)
                  {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.GONE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.GONE);
                  if (artistText != null)
                     artistText.setVisibility(View.GONE);
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.VISIBLE);
                  if (albumText != null)
                  {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.GONE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.GONE);
                  if (albumText != null)
                     albumText.setVisibility(View.GONE);
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.VISIBLE);
                  if (yearText != null)
                  {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.GONE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.GONE);
                  if (yearText != null)
                     yearText.setVisibility(View.GONE);
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.VISIBLE);
                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.GONE);
                  if (shoutcastText != null)
                     shoutcastText.setVisibility(View.GONE);
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.VISIBLE);
                  if (descriptionText != null)
                  {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posting lets the restore run after the dialog has laid out its content;
                        // scrolling earlier has no content height to scroll within.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.GONE);
                  if (descriptionText != null)
                     descriptionText.setVisibility(View.GONE);
               }
            }
            break;
         }

         case 3:
         {
            // Live streams are fetched with Downloader unless the uri was recorded as bad, in
            // which case the dialog shows an empty result at once. Other items use AssetInfoTask
            // for bundled assets and RemoteInfoTask otherwise. Each started task is kept in
            // trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  if (isNewHtml(item.uri))
                  {
                     gettingTrackInfo = item;
                     Downloader.DownloadListener callback = new Podcast40150TrackInfoDownloadListener(this, item);
                     Downloader task = new Downloader(callback);
                     trackInfoTask = task;
                     task.execute(new String[]{item.uri});
                  }
                  else
                  {
                     // This html was bad before, so don't request it again
                     showTrackInfo(item, DownloadResult.empty());
                  }
               }
               else
               {
                  gettingTrackInfo = item;
                  TrackInfoTask.Listener callback = new Podcast40150TrackInfoLoadedCallback(this, item);
                  if (item.isAsset())
                  {
                     AssetInfoTask task = new AssetInfoTask(callback);
                     trackInfoTask = task;

                     try
                     {
                        String fullUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "pod" and uri "a.mp3" the asset path is "pod/a.mp3". A null
                        // or empty folder leaves the uri as is.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + fullUri : fullUri;

                        // Example: folder "pod" and uri "a.mp3" open the asset "pod/a.mp3".
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                     }
                     catch (IOException ex)
                     {
                        ex.printStackTrace();
                        // A failed asset open clears the fetch state and posts an error toast
                        // naming the title and uri.
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                           handler.post(new LoadErrorRunnable(this, item));
                     }
                  }
                  else
                  {
                     RemoteInfoTask task = new RemoteInfoTask(callback);
                     trackInfoTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            }
            else
            {
               if (handler != null)
               {
                  // No stored item means there is nothing to fetch, so a toast is posted instead.
                  handler.post(new NoItemRunnable(this));
               }
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * The go-to-current-track item is shown only while the service is playing this playlist with a
    * known index; the service connection and playlist loads call supportInvalidateOptionsMenu so
    * this reruns.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null)
      {
         boolean playlistPlaying = false;
         int currentIndex = -1;
         boolean itemVisible = false;
         if (playlist != null && audioService != null)
         {
            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            currentIndex = playlist.getCurrentIndex();
            itemVisible = playlistPlaying && currentIndex != -1;
         }
         item.setVisible(itemVisible);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 set the matching sound type for the stored track when the first result is
    * granted. The pending state is cleared afterwards for every code, including those passed to
    * the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Saving on pause keeps the list position even if the activity is later destroyed without
      // onStop's work.
      saveListPosition();

      // Set again by onRetainCustomNonConfigurationInstance() when the instance is retained
      retainingInstance = false;
   }

   /**
    * Applies only to expandable playlists: a last status of EXPANDED expands again, and SAVED
    * reloads the saved file if it is older than 24 hours (86,400,000 ms).
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdLoader.onActivityRestart();
         PlaylistStatus status = Podcast40150_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxOfflineAge = 24 * 60 * 60 * 1000;
            loadPlaylistIfStale(maxOfflineAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The dialog's scroll offset is read live, so recreation reopens it at the same place; the
    * in-flight item is saved only if present.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (gettingTrackInfo != null)
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service with a START intent and starts and binds the cache service, each at
    * most once thanks to the bound and binding flags, then registers the four receivers whose
    * fields are null. Starting the cache service, not just binding it, keeps it running after
    * onStop unbinds.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playbackMode = PodcastPreferences.getDefaultPlayMode(this);

      if (!(audioServiceBound || audioServiceBinding))
      {
         audioServiceBinding = true;
         Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }

      if (!(audioCacheBound || audioCacheBinding))
      {
         audioCacheBinding = true;
         Intent intent = new Intent(
               "com.mivorio.dev5592.app130677.AudioCache.action.START",
               null, getApplicationContext(), AudioCacheService.class);
         startService(intent);
         bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
      }
      else if (audioCacheBound && audioCacheService != null)
      {
         // Already bound from before: only the cache files are selected again.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadCacheFileIfNotMarked("Podcast40150_cache.dat");
      }

      if (audioCacheReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
         // The default category is added to every filter the same way as the filters below.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null)
            localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
   }

   /**
    * Reverses onStart: saves an expandable playlist unless a save is in progress, cancels the
    * sync, unbinds the audio service, detaches the adapter from the cache, asks the cache to save
    * while the reference is still set, then unbinds it, unregisters the receivers, drops cached
    * views and stops the animation.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      if (playlistExpandable && !Podcast40150_PlaylistManager.isSaving(this))
         savePlaylist();
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (audioServiceBound || audioServiceBinding)
      {
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         audioServiceBinding = false;
      }
      PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
      if (adapter != null)
         adapter.setCacheStatusSource(null);

      // Must run before audioCacheService is set to null below.
      AudioCacheService.requestSaveCache(this, audioCacheService);
      if (audioCacheBound || audioCacheBinding)
      {
         unbindService(audioCacheConnection);
         audioCacheBound = false;
         audioCacheBinding = false;
         audioCacheService = null;
      }

      if (audioCacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Dropped so the next lookups find the views again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Do nothing
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared ParentChecker with the "material" argument.
      return activityHelper.isReachable(this, "material");
   }

   /**
    * Play, pause and stop go to the bound service. Prev and next go to the service only when it
    * holds this playlist and otherwise move the local cursor. Shuffle and repeat change modes with
    * a toast.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      switch (view.getId())
      {
         case R.id.play:
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Plays the playlist's current index, or 0 when there is no playlist.
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
               startService(intent);

               // Analytics
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast40150");
            }
            break;
         }

         case R.id.pause:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }

         case R.id.prev:
         {
            // With another playlist in the service, only the list's highlighted item moves and
            // nothing plays.
            if (isCurrentPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = episodeList.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         }

         case R.id.next:
         {
            if (isCurrentPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = episodeList.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         }

         case R.id.indicator_shuffle:
         {
            String statusText;
            // Toggles between SEQUENTIAL and SHUFFLE on the playlist only; the toast is created on
            // first use and reused.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               statusText = getString(R.string.audio_shuffle_is_on);
               if (playlist != null)
                  playlist.shuffleMode = shuffleMode;
            }
            else
            {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               statusText = getString(R.string.audio_shuffle_is_off);
               if (playlist != null)
                  playlist.shuffleMode = shuffleMode;
            }
            if (statusToast == null)
               statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            statusToast.setText(statusText);
            statusToast.show();
            break;
         }

         case R.id.indicator_repeat:
         {
            // A missing playlist or repeat mode counts as OFF, and each tap advances OFF to
            // ONE_TRACK to ALL_TRACKS and back to OFF, saving and toasting the new mode through
            // setRepeatMode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                  ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String statusText;
            switch (repeatMode)
            {
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  statusText = getString(R.string.repeating_all_songs);
                  setRepeatMode(repeatMode, statusText);
                  break;

               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  statusText = getString(R.string.repeat_is_off);
                  setRepeatMode(repeatMode, statusText);
                  break;

               default:
                  break;
            }
            break;
         }
      }
   }

   /**
    * Builds the row's menu; each group id matches an action in onContextItemSelected. Playback and
    * cache entries appear only when the cache service is bound, and a remote item not yet
    * downloaded gets a different set from a local or downloaded one. Share is added last when
    * enabled.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         boolean playlistPlaying = false;
         boolean playlistItemPlaying = false;
         if (audioCacheService != null)
         {
            // Remote, not a local file, and not yet downloaded: download, cancel and stream
            // entries are possible.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri))
            {
               if (cacheMenuEnabled)
               {
                  String uri = audioItem.uri;
                  boolean canCache = false;
                  if (audioCacheService != null)
                  {
                     CacheItem.CacheState cacheState = audioCacheService.getState(uri);
                     // Caching is offered unless the item is queued, downloading, downloaded or
                     // playing. Example: a STREAMING item can still be downloaded, but the
                     // download-and-play entry is left out below.
                     if (cacheState != CacheItem.CacheState.QUEUED &&
                           cacheState != CacheItem.CacheState.DOWNLOADING &&
                           cacheState != CacheItem.CacheState.DOWNLOADED &&
                           cacheState != CacheItem.CacheState.PLAYING)
                        canCache = true;
                  }
                  if (canCache)
                  {
                     if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING)
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                     menu.add(12, position, 0, R.string.audio_context_menu_download);
                  }
               }
               {
                  String uri = audioItem.uri;
                  boolean isDownloading = false;
                  if (audioCacheService != null)
                  {
                     isDownloading = audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                  }
                  if (isDownloading)
                     menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
               }
               {
                  String uri = audioItem.uri;
                  boolean canStream = false;
                  if (audioCacheService != null)
                  {
                     CacheItem.CacheState cacheState = audioCacheService.getState(uri);
                     if (cacheState != CacheItem.CacheState.STREAMING &&
                           cacheState != CacheItem.CacheState.DOWNLOADING &&
                           cacheState != CacheItem.CacheState.DOWNLOADED &&
                           cacheState != CacheItem.CacheState.PLAYING)
                        canStream = true;
                  }
                  if (canStream)
                     menu.add(14, position, 0, R.string.audio_context_menu_stream);
               }

               // Pause appears only while the service is playing this row; stop and rewind appear
               // while it is playing or paused, and rewind only past position 0.
               playlistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
               playlistItemPlaying = playlistPlaying && playlist.isCurrentIndex(position);
               if (playlistItemPlaying && audioService.isPlaying())
                  menu.add(16, position, 0, R.string.audio_context_menu_pause);
               if (playlistItemPlaying && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  if (audioService != null && audioService.getPosition() > 0)
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }
               else if (audioCacheService.getProgress(audioItem.uri) > 0)
               {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               playlistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
               playlistItemPlaying = playlistPlaying && playlist.isCurrentIndex(position);

               // This branch reads the playlist's own playbackState rather than asking the
               // service.
               AudioService.PlaybackState status = playlist.playbackState;
               if (!playlistItemPlaying || status != AudioService.PlaybackState.Playing)
               {
                  menu.add(15, position, 0, R.string.audio_context_menu_play);
               }
               if (playlistItemPlaying)
               {
                  if (status == AudioService.PlaybackState.Playing ||
                        status == AudioService.PlaybackState.Preparing)
                  {
                     menu.add(16, position, 0, R.string.audio_context_menu_pause);
                  }

                  if (status != AudioService.PlaybackState.Stopped)
                  {
                     menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  }

                  if (audioService != null && audioService.getPosition() > 0)
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }
               else if (audioCacheService.getProgress(audioItem.uri) > 0)
               {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }

               // Cache menu handling
               if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
               {
                  menu.add(19, position, 0, R.string.audio_context_menu_delete);
               }
            }

         }

         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * An accent colour of -1 is ignored; any other value is stored in toolbarColor.
    */
   @Override
   protected void onToolbarSwatchReady(int accentColor, int toolbarColor)
   {
      if (accentColor != -1)
      {
         this.toolbarColor = accentColor;
      }
   }

   /**
    * Hands the playlist to the manager, then opens the episode screen for the row after an
    * interstitial ad through ActivityLaunchAction; negative positions are ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position >= 0)
      {
         Intent intent = new Intent(this, Podcast40150_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", position);
         Podcast40150_PlaylistManager.setCurrentPlaylist(playlist);

         AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
      }
   }

   /**
    * The manager is given the playlist before the SAVE request is sent, together with the file
    * name it writes to.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent(
            "com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast40150_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40150_playlist.json");
      Podcast40150_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Posted on the handler when an asset cannot be opened; it shows a toast naming the item's
    * title and uri.
    */
   static class LoadErrorRunnable
         implements Runnable
   {

      final Podcast40150 activity;
      final AudioItem item;

      @Override
      public void run()
      {
         if (activity != null)
         {
            String message = activity.getString(R.string.error_loading_audio_file, item.title, item.uri);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
         }
      }

      LoadErrorRunnable(Podcast40150 activity, AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }
   }

   /**
    * Posted when track info is asked for with no stored item.
    */
   static class NoItemRunnable
         implements Runnable
   {

      final Podcast40150 activity;

      @Override
      public void run()
      {
         if (activity != null)
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }


      NoItemRunnable(Podcast40150 activity)
      {
         this.activity = activity;
      }
   }

   /**
    * Results arrive off the UI thread and are posted to the activity's handler. The
    * gettingTrackInfo == item check there drops results for a fetch that was cancelled or replaced
    * by a newer one.
    */
   static class TrackInfoCallback
         implements TrackInfoTask.Listener
   {

      public void onGotAssetFileDescriptor(AssetFileDescriptor afd)
      {
         if (activity != null && item != null)
            activity.gettingTrackInfo = item;
      }

      @Override
      public void onTrackInfo(final String info, final String album, final String artist, final String year)
      {
         // A null info string shows nothing and leaves the fetch state as it is.
         if (info != null)
         {
            if (activity.handler != null)
            {
               activity.handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     if (activity.gettingTrackInfo == item)
                     {
                        activity.trackInfoTask = null;
                        activity.gettingTrackInfo = null;
                        Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
                     }
                  }
               });
            }
         }
      }

      final Podcast40150 activity;
      final AudioItem item;

      TrackInfoCallback(Podcast40150 activity, AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }
   }

   /**
    * Listener for live-stream fetches. It posts results to the UI thread and acts only if the item
    * is still the one being fetched: completion goes to showTrackInfo, and an error with a
    * non-zero code removes the progress dialog and shows a toast.
    */
   public static class DownloadCallback
         implements Downloader.DownloadListener
   {

      public void onGotAssetFileDescriptor(AssetFileDescriptor afd)
      {
         if (activity != null && item != null)
            activity.gettingTrackInfo = item;
      }

      @Override
      public void onDownloadError(final String url, final int code)
      {
         // A code of 0 is ignored and leaves the progress dialog up.
         if (code != 0)
         {
            if (activity.handler != null)
            {
               activity.handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     if (activity.gettingTrackInfo == item)
                     {
                        activity.trackInfoTask = null;
                        activity.gettingTrackInfo = null;
                        activity.removeDialog(3);
                        // Both format arguments are empty strings, so the message leaves out the
                        // url and code.
                        String message = activity.getString(R.string.error_getting_track_info, "", "");
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                     }
                  }

               });
            }
         }
      }

      public void onDownloadComplete(final DownloadResult result)
      {
         if (activity.handler != null)
         {
            activity.handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  if (activity.gettingTrackInfo == item)
                  {
                     // showTrackInfo clears the fetch state and swaps the progress dialog for
                     // dialog 2.
                     activity.showTrackInfo(item, result);
                  }
               }
            });
         }
      }

      final Podcast40150 activity;
      final AudioItem item;

      DownloadCallback(Podcast40150 activity, AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }
   }

}
