/*
 * Shows one podcast episode from a Playlist and drives its playback and offline caching through
 * two bound services: an AudioService that plays tracks and an AudioCacheService that downloads
 * files and keeps a per-URI state and saved seek position. onStart picks up the playlist and
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so the service and receiver fields
 * are null outside that window. Buttons, the seek bar and both menus send intents or direct calls
 * to the services. The receivers turn the services' state, position, download and cache broadcasts
 * back into the play/pause buttons, seek bar, status text, blinking time label and visible menu
 * items, mostly only when a broadcast concerns the URI that getCurrentUrl returns for the shown
 * track.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast3539_Episode extends MivorioActivity
{
  /**
   * Starts at -1. onCreate looks it up with AppUtils.getActivityIndex only while it is still -1,
   * and showTrack turns it into a category name with AppUtils.getActivityName for the "Show Track"
   * analytics event.
   */
  int categoryId = -1;	// For analytics
  /**
   * Index into playlist of the episode on screen, or -1 when none has been chosen. Only showTrack
   * sets it to a new track, and only after the playlist returns an item for that index. It is
   * saved under "Track" and re-shown by onStart. It is compared with
   * audioService.currentTrackIndex throughout to decide whether the service is on this episode.
   */
  private int trackIndex = -1;
  /**
   * Only written by onToolbarSwatchReady, and only when the swatch colour is not -1.
   */
  private int toolbarColor;
  private Playlist playlist;
  
  /**
   * Main-thread handler that the cache DELETED branch uses to restore the status text after a
   * delay.
   */
  private final Handler handler = new Handler();
  /**
   * The three receivers are created and registered in onStart only while null, and unregistered
   * and nulled in onStop, so each start/stop pair registers each of them once.
   */
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Static, so it is shared by every instance. The context menu's download items and
   * onPrepareOptionsMenu's download, cancel and delete items only appear while it is true.
   */
  private static boolean cacheEnabled = true;
  /**
   * cacheBinding is set as soon as bindService is called and cacheBound once the connection
   * arrives. onStart checks both so it does not bind twice while a connection is pending, and
   * onStop unbinds if either is set.
   */
  private boolean cacheBound, cacheBinding;
  /**
   * Set from the binder in cacheConnection and cleared on disconnect and in onStop. Every cache
   * query here falls back to a default (false, NONE or no change) while it is null.
   */
  private AudioCacheService cacheService;
  
  /**
   * Static, so one checker serves all instances of this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared ParentChecker with this activity and the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from the activity_000_classes string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * These three are captured from the inflated options menu in onCreateOptionsMenu and stay null
   * until then. updateMenuItems and onPrepareOptionsMenu both check for null before changing
   * visibility.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  
  /**
   * Views are looked up with findViewById on first use and then cached. statusText and the seek
   * bar are cleared in onStop so they are looked up again after a restart.
   */
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView statusText;
  
  /**
   * The two listeners are held as fields so updatePlayPauseButtons can swap the same instances on
   * buttonsView each time the playing state flips.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  
  
  /**
   * Polls the audio service once a second while it plays this track and copies the position, in
   * milliseconds, into the seek bar and the current-time label. setupSeekBar first posts it on the
   * seek bar, and it posts itself again only while the service reports playing. Pausing therefore
   * ends the loop until setupSeekBar runs again. Example: a position of 65000 sets progress 65000
   * and the label TimeFormatter.formatMillis(65000).
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if ((seekBar != null) && (audioService != null))
      {
        // Only playing or paused services have a position worth showing. In other states the bar
        // keeps its value and the loop stops.
        if (audioService.isPlaying() || audioService.isPaused())
        {
          boolean currentPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
          // Both the playlist and the index must match. Otherwise the bar of this episode would
          // show the position of whatever other track the service is on.
          boolean isThisTrack = currentPlaylist && (audioService.currentTrackIndex == trackIndex);
          if (isThisTrack)
          {
            int position = audioService.getPosition();            
            // Zero or a negative position is shown as 0 and "0:00" instead of being formatted.
            if (position > 0)
            {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }            
          }
        
          // Keep updating while playing
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Binds the cache service. The cast assumes the binder is a ServiceBinder, and
   * serviceReference.get() may give null, in which case only cacheBound is set and no cache setup
   * happens.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // called when the cache is bound
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      if (cacheService != null)
      {
        // The shared "audio_cache.dat" is made current first, and then this podcast's own cache
        // file is loaded. The same pair runs in onStart's already-bound branch, and
        // AudioCacheServiceReceiver's LOADED branch reacts to exactly these two file names.
        cacheService.setCurrentFile("audio_cache.dat");

        // Make sure that we load the podcast's local cache.    
        cacheService.loadCacheFileIfNotMarked("Podcast3539_cache.dat");

        if (playlist != null)
        {
          // With trackIndex still -1 or out of range the lookup can give null, and then only the
          // menu items are refreshed.
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null)
          {
            updateCacheStatus(audioItem.uri);

            // Only restore the saved position when the service isn't on this track
            boolean isSameTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            // When the service is on this track, setupSeekBar and progressUpdater show the live
            // position. Restoring the saved cache value here would overwrite it with an older one.
            if (!isSameTrack)
              restoreSeekProgress(audioItem.uri);
          }

          // Menu visibility depends on the cache state, which is only known now that the cache is
          // bound.
          updateMenuItems();
        }        
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Clears both fields so later null checks treat the cache as unavailable. cacheBinding is
      // left as it was, and onStop still unbinds.
      cacheBound = false;
      cacheService = null;
    }
  };
  
  /**
   * Plays with playMode, which onStart reads from PodcastPreferences, and then logs a "Play"
   * analytics event.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      playTrack(playMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast3539");
    }
  }
  
  /**
   * True whenever the bound service holds the same playlist as this screen, whatever its playback
   * state or current track.
   */
  private boolean isPlaylistPlaying()
  {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }
  
  /**
   * Seek position in milliseconds taken from the bar, or 0 when the layout has no seek bar.
   */
  private int getSeekPosition()
  {
    return (getSeekBar() != null) ? seekBar.getProgress() : 0;
  }
  
  /**
   * Moves the bar to the position saved in the cache for fromUri. A saved value of 0 or less, or
   * an unbound cache, leaves the bar untouched, so callers that need a clean start call
   * resetProgress first, as showTrack does.
   */
  private void restoreSeekProgress(String fromUri)
  {
    if (cacheService != null)
    {
      // Read the saved seek position and place the head in the correct place.
      int position = cacheService.getProgress(fromUri);

      if ((position > 0) && (getSeekBar() != null))
      {
        seekBar.setProgress(position);
        String time = TimeFormatter.formatMillis(position);
        setCurrentTime(time);
      }
    }
  }
  
  /**
   * The "go to current track" item is wanted only when the service holds this playlist and the
   * playlist's current index differs from the shown track. The menu is invalidated only when
   * visibility actually changes, which avoids rebuilding it on every broadcast.
   */
  private void updateGotoTrackItem()
  {
    if (gotoTrackItem != null)
    {
      boolean wantItem = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isOnCurrentTrack();

      if (gotoTrackItem.isVisible() != wantItem)
      {
        gotoTrackItem.setVisible(wantItem);
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  /**
   * Compares with the playlist's own current index, not the service's currentTrackIndex.
   */
  private boolean isOnCurrentTrack()
  {
    return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
  }
  
  /**
   * Adds an item to group 0 with order 0, skipping any id already in the menu so repeated calls
   * never create duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleResId)
  {
    MenuItem itemRef = menu.findItem(itemId);						
    if (itemRef == null)
      menu.add(0, itemId, 0, titleResId);
  }
      
  /**
   * Acts only when the service is on this exact track of this playlist. The cache state is set to
   * PAUSED first, and then the PAUSE action is sent with startService. The buttons change later,
   * when the service's STATE_CHANGED broadcast reaches AudioServiceReceiver.
   */
  private void pausePlayback()
  {
    boolean isCurrentlyPlaying = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);    

    if (isCurrentlyPlaying)
    {
      if (cacheService != null)
        cacheService.setState(getCurrentUrl(), CacheState.PAUSED);

      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(serviceIntent);
    }        
  }

  /**
   * False when the cache is unbound. Otherwise every state except QUEUED, DOWNLOADING, DOWNLOADED
   * and PLAYING allows a download. For example NONE, CANCELLED, ERROR and PAUSED all return true.
   */
  private boolean canDownload(String fromUri)
  {
    if (cacheService == null)
      return false;

    CacheState status = cacheService.getState(fromUri);
    boolean downloadable = ((status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED)
        && (status != CacheState.PLAYING));

    return downloadable;
  }
  
  /**
   * Drives the cancel items in the context menu and onPrepareOptionsMenu, so a queued download can
   * be cancelled as well as a running one.
   */
  private boolean isQueuedOrDownloading(String fromUri)
  {
    if (cacheService == null)
      return false;
    
    CacheState state = cacheService.getState(fromUri);
    
    return ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING));
  }
  
  
  /**
   * Narrower than isQueuedOrDownloading: only DOWNLOADING counts. updateMenuItems uses this one
   * for the cancel item.
   */
  private boolean isDownloading(String itemURL)
  {
    if (cacheService != null)
    {
      CacheState state = cacheService.getState(itemURL);
      return (state == CacheState.DOWNLOADING);
    }
    
    return false;
  }
  
  /**
   * Order matters. Local or asset items go straight to the service, and streamed or non-cacheable
   * items return. Cacheable items play from the cache when downloaded, stream in STREAM mode, and
   * are otherwise only downloaded.
   */
  private void playTrack(PlayerType mode)
  {
    // Play the item at the current position
    if ((playlist == null) || !playlist.isValidIndex(trackIndex))
      return;
            
    // The service takes this playlist and becomes active before the item checks below. Even a
    // track that returns early, such as a live stream, therefore becomes the service's playlist.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      // Player type 2 is the value the intents below carry and the value AudioServiceReceiver
      // requires before it treats a STATE_CHANGED broadcast as being about this screen.
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    
    AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem == null)
      return;
      
    if (audioItem.isLocalFile() || audioItem.isAsset())
    {
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      
      // The current bar position is sent as SEEK_TO and also stored in the cache, so playback
      // resumes where the bar is. Example: a bar at 90000 sends SEEK_TO 90000 and saves progress
      // 90000 for the item's URI.
      int seekCachePosition = getSeekPosition();
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekCachePosition);      
      
      if (cacheService != null)
        cacheService.setProgress(audioItem.uri, seekCachePosition);
      // The status shows PLAYING at once, before the service has confirmed anything. Its broadcast
      // corrects the status later.
      updateStatusText(CacheState.PLAYING);
      
      startAudioService(serviceIntent);
      return;
    }
    
    if (audioItem.isLiveStream())
      return;
    
    // Anything not local, not an asset, not live and not remote has no way to be played, and
    // nothing happens.
    if (!audioItem.isRemote())
      return; // Can't play it!
    
    // Remote items need the cache to tell whether a downloaded copy exists, so without it the user
    // only gets a toast.
    if (cacheService == null)
    {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return; // Can't play it!          
    }
    
    String fromUri = audioItem.uri;
    
    // Already in the cache?
    if (cacheService.isDownloaded(fromUri))
    {
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

      int seekCachePosition = getSeekPosition();
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekCachePosition);
      cacheService.setProgress(audioItem.uri, seekCachePosition);
      // The status shows STREAMING when the service is already streaming this URL, and PLAYING
      // otherwise.
      updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

      startAudioService(serviceIntent);
      return;
    }
    else if (mode == PlayerType.STREAM)
    {
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

      int seekCachePosition = getSeekPosition();
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekCachePosition);
      cacheService.setProgress(audioItem.uri, seekCachePosition);
      // The reverse choice: the status shows PLAYING when the service is already playing a local
      // copy of this URL, and STREAMING otherwise.
      updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);

      startAudioService(serviceIntent);
      return;
    }        
    else
    {
      // Any mode other than STREAM for an item that is not cached only queues a download here and
      // does not start playback. The checks run in order: a state that allows downloading, a
      // non-empty URI, then available external storage.
      if (!canDownload(fromUri))
        return;
    
      if ((fromUri == null) || (fromUri.length() == 0))
        return;

      if (!StorageUtils.isExternalStorageAvailable())
      {
        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        return;
      }  

      // The bar position is saved before the download, so playing the finished file later starts
      // from it.
      cacheService.setProgress(audioItem.uri, getSeekPosition());
      boolean started = cacheService.download(fromUri, true);
      
      if (!started)
        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();

      return;
    }
  }
  
  /**
   * Fills the screen for the track at index: title, "x of y", date, description and artist. It
   * then rebuilds the time and seek bar from the item and the cache, refreshes both menus, syncs
   * with the audio service and logs an analytics event. If the playlist has no item at index, it
   * returns before changing trackIndex, so the previous track stays shown.
   */
  private void showTrack(int index)
  {
    if (playlist == null)
      return;

    AudioItem audioItem = playlist.getItem(index);
    if (audioItem == null)
      return;
    
    trackIndex = index;
    
    String title = audioItem.title;
    String description = audioItem.description;
    String date = "";
    
    if ((audioItem.date != null) && (audioItem.date.length() > 0))
    {
      // A date that DateParser can read is shown as a relative span with minute resolution and
      // abbreviated units. An unreadable date is shown as the raw string.
      Date parsedPubDate = DateParser.parse(audioItem.date);
      Date now = new Date();
      
      if (parsedPubDate != null)
      {
        // Relative date & time
        date = (DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,  DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString());
      }
      else
      {
        // Unparsed date
        date = audioItem.date;
      }
    }
    
    TextView titleText = (TextView) findViewById(R.id.title_text);
    if (titleText != null)
      titleText.setText(title);
    
    TextView currentTrackText = (TextView) findViewById(R.id.track_text);
        
    if ((trackIndex != -1) && (playlist != null))
    {
      // Shown 1-based. Example: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12.
      String displayTrackIndex = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

      if (currentTrackText != null)
      {
        currentTrackText.setText(displayTrackIndex);
        currentTrackText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (currentTrackText != null)
        currentTrackText.setVisibility(View.GONE);
    }           
    
    TextView dateText = (TextView) findViewById(R.id.date_text);
    
    // Display the RSS publication date 
    if ((date != null) && (date.length() > 0))
    {
      if (dateText != null)
      {
        dateText.setText(date);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (dateText != null)
      {
        dateText.setVisibility(View.GONE);
      }
    }
    
    TextView descriptionText = (TextView) findViewById(R.id.description_text);
    if (descriptionText != null)
    {
      // Only a null description is replaced by the no_description string. An empty string is shown
      // as empty.
      if (description == null)
        description = getString(R.string.no_description);
    
      descriptionText.setText(description);
    }
    
    String itemAuthor = audioItem.artist;
    // The artist heading, divider line and text are always shown or hidden together, depending on
    // whether the item has a non-empty artist.
    if ((itemAuthor != null) && (itemAuthor.length() > 0))
    {
      TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
      if (artistHeadingText != null)
        artistHeadingText.setVisibility(View.VISIBLE);

      View artistLine = findViewById(R.id.artist_line);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      
      TextView artistText = (TextView) findViewById(R.id.artist_text);
      if (artistText != null)
      {
        artistText.setText(itemAuthor);          
        artistText.setVisibility(View.VISIBLE);        
      }
    }
    else
    {
      TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
      if (artistHeadingText != null)
        artistHeadingText.setVisibility(View.GONE);

      View artistLine = findViewById(R.id.artist_line);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      
      TextView artistText = (TextView) findViewById(R.id.artist_text);
      if (artistText != null)
        artistText.setVisibility(View.GONE);
    }
    
    updateCacheStatus(audioItem.uri);
    // The download bar is hidden unless this item is downloading. Otherwise a bar left over from
    // another track's download would stay visible.
    if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
      hideDownloadProgress();

    String toUri = audioItem.uri;
        
    // Item duration is in seconds, while the bar works in milliseconds like the service and cache
    // positions. Example: 1800 s gives a total of formatSeconds(1800) and a max of 1800000. A
    // duration of 0 leaves the previous max and total in place.
    if (audioItem.duration > 0)
    {
      String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
      setTotalTime(totalTime);
      if (getSeekBar() != null)
        seekBar.setMax(audioItem.duration * 1000);
    }    
    // Resetting first is needed because restoreSeekProgress leaves the bar alone when the cache
    // has no saved position for this URI.
    resetProgress();
    restoreSeekProgress(toUri);

    updateGotoTrackItem();
    updateMenuItems();
    
    // Runs after the cache-based values so that, when the service is on this track, its live state
    // decides the buttons, blinking and status.
    syncPlaybackState();

    getActivityTitleForAnalytics();
    String categoryName = AppUtils.getActivityName(this, categoryId);
    Analytics.trackEvent("Podcast (" + categoryName + ")", "Show Track", title);
  }

  /**
   * Returns the URI of the shown track, or "" when there is no playlist or item. Broadcast
   * handlers also require a non-empty URI, so "" never matches a broadcast.
   */
  private String getCurrentUrl()
  {
    String currentUrl = "";
    
    if (playlist != null)
    {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null)
        return audioItem.uri;
    }

    return currentUrl;
  }

  private boolean isCurrentFile(String cacheFilename)
  {
    // A null or empty name never counts as the current file.
    return ((cacheFilename != null) && (cacheFilename.length() > 0) && cacheFilename.equals(getCurrentUrl()));
  }
  
  private CacheState getCacheStatus(String fromUri)
  {
    if (cacheService != null)
      return cacheService.getState(fromUri);

    return CacheState.NONE;
  }
  
  /**
   * STOPPED and READY clear the status text, and every other state shows its own description. The
   * view is looked up on first use.
   */
  private void updateStatusText(CacheState status)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);    

    if (statusText != null)
    {
      if ((status == CacheState.STOPPED) || (status == CacheState.READY))
        statusText.setText("");
      else
        statusText.setText(status.getDescription(this));
    }
  }
  
  /**
   * Does nothing while the cache is unbound, so the previous status stays.
   */
  private void updateCacheStatus(String fromUri)
  {
    if (cacheService != null)
    {
      CacheState status = cacheService.getState(fromUri);
      updateStatusText(status);
    }   
  }
  
  /**
   * Shares the lazily found statusText with updateStatusText. It is used for free text such as
   * download progress and errors.
   */
  private void setStatusText(String statusString)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);    

    if (statusText != null)
      statusText.setText(statusString);
  }
  
  private ProgressBar downloadProgress;
  
  /**
   * The bar is looked up on first use and cached, and FileDownloaderReceiver fills in the same
   * field.
   */
  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    
    if (downloadProgress != null) 
      downloadProgress.setVisibility(View.GONE);
  }
  
  /** Returns the cache state of the item, or the default when the cache has none. */
  private CacheState resolveCacheStatus(String toUri, CacheState defaultStatus)
  {
    CacheState status;
    
    if (cacheService != null)
      status = cacheService.getState(toUri);
    else
      status = CacheState.NONE;

    // A known cache state wins over the playback default. Example: a file already DOWNLOADED shows
    // "downloaded" even while playing, and only a NONE state falls back to PLAYING or STOPPED.
    if (status != CacheState.NONE)
      return status;

    return defaultStatus;
  }
  
  /**
   * Compares only the playlist and the index, so it is also true while the service is paused or
   * stopped on this track.
   */
  private boolean isThisTrackPlaying()
  {
    boolean isThisTrackPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    return isThisTrackPlaying;
  }
  
  /**
   * Gives the same per-state handling as AudioServiceReceiver's STATE_CHANGED branch, but reads
   * the state from the service directly when a track is shown. Unlike the receiver, the Stopped
   * case also restores the saved progress. Both places need to change together.
   */
  private void syncPlaybackState()
  {    
    // Update the state of the controls based on the state in the audio service
    if (audioService != null)
    {
      // The service is on another track or playlist, so this screen shows a still, unplayed state.
      if (!isThisTrackPlaying())
      {
        updatePlayPauseButtons(false);
        stopBlinking();
        return;
      }
      updatePlayPauseButtons(audioService.isPlaying());
      
      PlaybackState serviceState = audioService.getPlaybackState();
      
      if (serviceState == PlaybackState.Playing)
      {
        setupSeekBar();
        
        // The time label blinks while playing, stopped or preparing, and only a pause stops it.
        startBlinking();
        
        CacheState status = resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING);
        updateStatusText(status);  
      }
      else if (serviceState == PlaybackState.Paused)
      {
        stopBlinking();
        updateStatusText(CacheState.PAUSED);
      }
      else if (serviceState == PlaybackState.Stopped)
      {
        resetProgress();
        restoreSeekProgress(getCurrentUrl());
        
        startBlinking();

        CacheState status = resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED);
        updateStatusText(status);
      }
      else if (serviceState == PlaybackState.Preparing)
      {
        startBlinking();
        
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            // "Buffering" is shown only for remote items without a cached copy. Cached and local
            // items keep their earlier status while preparing.
            if (item.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(item.uri)))
            {
              setStatusText(getString(R.string.buffering));
            }
          }
        }
      }
    }    
  }

  private SeekBar seekBar;
  
  private boolean audioServiceBound;				// Whether the audio service is bound - i.e. active
  

  private AudioService audioService;				// Reference to the audio player service
  private AudioServiceReceiver audioReceiver;		// Broadcast receiver for state changes made by the service
  
  private MenuItem gotoTrackItem;
  
  /**
   * blinkOn is never read here. timeVisible is the flag the blink runnable flips.
   */
  private boolean blinkOn;
  
  /**
   * On each tick the runnable shows the current-time label when timeVisible is true and hides it
   * otherwise, then flips the flag. BlinkTimer decides the tick rate.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
  {
    @Override
    public void run() 
    {
      // Toggles the visibility of the current time text.
      if (timeCurrentText != null)
      {
        timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
    
  /**
   * Handles the audio service's broadcasts received through the LocalBroadcastManager and updates
   * the controls. Only STATE_CHANGED and TRACK_CHANGED look at the playlist. POSITION_CHANGED
   * matches on the file URL instead.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction(); 
     
      if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
      {
        // The audio service has changed states.
        // Update the media controller buttons accordingly
        String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
        
        // See whether the change is in relation to the current track
        if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
            && currentItem.isSameAs(playlist.getCurrentItem()))
        {
          // The STATE extra must be the exact name of a PlaybackState constant, because valueOf is
          // used to parse it.
          PlaybackState state = PlaybackState.valueOf(stateName);
          boolean isPlaying = state == PlaybackState.Playing; 
          updatePlayPauseButtons(isPlaying);
          if (state == PlaybackState.Playing)
          {
            setupSeekBar();

            startBlinking();
            
            CacheState status = resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING);
            updateStatusText(status);
          }
          else if (state == PlaybackState.Paused)
          {
            stopBlinking();
            updateStatusText(CacheState.PAUSED);
          }
          else if (state == PlaybackState.Stopped)
          {
            resetProgress();
            
            startBlinking();
            
            CacheState status = resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED);
            updateStatusText(status);
          }
          else if (state == PlaybackState.Preparing)
          {
            startBlinking();
            
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null)
              {
                if (item.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(item.uri)))
                {
                  setStatusText(getString(R.string.buffering));
                }
              }
            }
          }

          // After a change to Playing, the service's track may differ from the shown one, so the
          // "go to current track" item is re-evaluated.
          if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
            updateGotoTrackItem();
        }
        else
        {
          // Message isn't directly for us - reset the seekbar
          resetProgress();
          // Any state change for another track returns this screen to a play button at 0:00 with
          // the time label blinking.
          updatePlayPauseButtons(false);
          startBlinking();
        }

        return;
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
      {
        // The FILE extra is compared with the shown track's URL. A match moves the bar and saves
        // the position to the cache, so leaving and returning shows the same point.
        String cacheFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

        if (isCurrentFile(cacheFilename))
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekPosition);
            String time = TimeFormatter.formatMillis(seekPosition);
            setCurrentTime(time);
          }
          
          if (cacheService != null)
            cacheService.setProgress(cacheFilename, seekPosition);
        }
      }  
      else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to update here
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
      {
        // The index of the current track in the playlist got changed
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
        
        // Follows the service to its new track only while it plays this playlist. A broadcast for
        // the index already shown changes nothing.
        if (newTrackIndex != trackIndex && isPlaylistPlaying())
          showTrack(newTrackIndex);
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
      {
        // An error is shown only while the audio service is bound. The track is not checked.
        if (audioService != null)
        {
          updateStatusText(CacheState.ERROR);
        }
      }
    }
  }    
  
  /**
   * Reports raw download progress, cancellation and errors for the shown track's URL. Every branch
   * ignores broadcasts whose FROM_URI is empty or belongs to another track.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        String toFile = getCurrentUrl();
        
        if ((fromFile != null) && (fromFile.length() > 0) && fromFile.equals(toFile))
        {
          long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

          // With a known total the status shows "x of y" and the bar moves. When the total is 0 or
          // missing, only the bytes received so far are shown.
          if (total > 0)
          {
            setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
            
            // Byte counts are converted with toProgressUnits, because ProgressBar only takes int
            // values. The bar hides itself once progress reaches the total.
            int scaledProgress = TimeFormatter.toProgressUnits(progress);
            int scaledTotal = TimeFormatter.toProgressUnits(total);

            if (downloadProgress == null)
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            
            if (downloadProgress != null)
            {
              downloadProgress.setMax(scaledTotal);
              downloadProgress.setProgress(scaledProgress);
              downloadProgress.setVisibility((scaledProgress < scaledTotal) ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));            
          }

          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        String toFile = getCurrentUrl();
        
        if ((fromFile != null) && (fromFile.length() > 0) && fromFile.equals(toFile))
        {
          updateStatusText(CacheState.CANCELLED);

          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        String toFile = getCurrentUrl();
        
        if ((fromFile != null) && (fromFile.length() > 0) && fromFile.equals(toFile))
        {
          String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0))
            setStatusText(context.getString(R.string.error_message, message));          
          else
            updateStatusText(CacheState.ERROR);
          
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Reacts to the cache service's load, download, delete, cancel, error and status broadcasts. The
   * shown track's URL filters them, except for LOADED, which is filtered by cache file name.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction(); 

      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
        
        // Only the two cache files this screen loads trigger a menu refresh.
        if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast3539_cache.dat")))
          updateMenuItems();
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String currentUrl = getCurrentUrl();
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(currentUrl))
        {
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String currentUrl = getCurrentUrl();
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(currentUrl))
        {
          hideDownloadProgress();
          updateMenuItems();

          updateStatusText(CacheState.DOWNLOADED);
          
          // Store the downloaded state, with the current playback position if there is one
          if (cacheService != null && (playlist != null))
          {
            // -1 marks that the audio service isn't playing or paused on this track. In that case
            // only the state is stored and any saved progress is kept.
            int audioPosition = (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;

            // Example: a service paused on this track at 120000 ms stores progress 120000 together
            // with DOWNLOADED. Otherwise only the state changes and any saved progress is kept.
            if (audioPosition != -1)
              cacheService.setProgressAndState(fromUri, audioPosition, CacheState.DOWNLOADED);
            else
              cacheService.setState(fromUri, CacheState.DOWNLOADED);
          }          
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        String currentUrl = getCurrentUrl();
        
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(currentUrl))
        {
          // Update the status text
          setStatusText(context.getString(R.string.status_deleted));

          if (handler != null)
          {
            // Delay in milliseconds before the status is rebuilt from the services.
            long showDeletedStatusTime = 4500;
            
            // The runnable can run after onStop has nulled the services, which is why it checks
            // both and may only refresh the menu items.
            handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                // Based on the current state of the audio player, if playing or paused then
                // show that state otherwise show the current cache state
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                    updateStatusText(CacheState.PLAYING);
                  else if (audioService.isPaused())
                    updateStatusText(CacheState.PAUSED);
                  else if (cacheService != null)
                    updateStatusText(cacheService.getState(getCurrentUrl()));
                }
                else if (cacheService != null)
                  updateStatusText(cacheService.getState(getCurrentUrl()));

                updateMenuItems();
              }
            }, showDeletedStatusTime);
          }            

          String message = context.getString(R.string.downloaded_file_deleted); 
          Toast.makeText(Podcast3539_Episode.this, message, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        String toUri = getCurrentUrl();
        
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(toUri))
        {
          updateStatusText(CacheState.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        String toUri = getCurrentUrl();
        
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(toUri))
        {
          String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0))
            setStatusText(context.getString(R.string.error_message, message));
          else
            updateStatusText(CacheState.ERROR);

          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // Only interested in the file we are showing
        String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        String currentUrl = getCurrentUrl();
        
        if ((file != null) && (file.length() > 0) && file.equals(currentUrl))
        {
          String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
          if (status != null) 
          {
            // The STATUS extra must be the exact name of a CacheState constant, because valueOf is
            // used to parse it.
            CacheState cacheStatus = CacheState.valueOf(status);
            updateStatusText(cacheStatus);
            updateMenuItems();
          }
        }                    
      }
    }
  }

    
  /**
   * A color of -1 asks for the accent to be taken from the theme named by the toolbar_theme
   * attribute. If that attribute is 0, accentColor keeps its current value. The result tints the
   * play and pause icons and sets the colour of the current-time, status, total-time, track and
   * date text.
   */
  private void applyAccentColor(int color)
  {
    if (color == -1)
    {
      int contextualThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (contextualThemeId != 0)
      {
        color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, contextualThemeId));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    
    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(accentColor);
    
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null)
      textView.setTextColor(accentColor);
    
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(accentColor);
    
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(accentColor);

    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(accentColor);
  }
  
  /**
   * The service is started before binding, so it keeps running on its own after this activity
   * unbinds. If it is not bound yet, it is bound and onServiceConnected sets up the seek bar. If
   * it is already bound, that callback will not fire again, so the seek bar is set up directly.
   */
  private void startAudioService(Intent startServiceIntent)
  {
    startService(startServiceIntent);
    
    if (!audioServiceBound)
    {
      // Marks a pending bind so onStart does not bind again and onStop still unbinds.
      audioBinding = true;
              
      // Bind to the audio service that runs in the background
      bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ("Podcast Episode");
  }  
  
  /**
   * Flipped by the blink runnable to alternate the current-time label between visible and
   * invisible.
   */
  private boolean timeVisible;
  
  /**
   * Decides in onCreateOptionsMenu whether the share item is kept and always shown or removed.
   */
  private boolean showShare = true;

  /**
   * STREAM until onStart replaces it with the preference from
   * PodcastPreferences.getDefaultPlayMode.
   */
  private PlayerType playMode = PlayerType.STREAM;
  
  /**
   * Exactly one of play or pause is visible. A tap on the surrounding buttons view goes to pause
   * while playing and to play otherwise.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    if (buttonsView != null)
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);        
    
    if (playButton != null)
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

    if (pauseButton != null)
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }
  
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Pauses only when the service is on this exact track.
      pausePlayback();
    }
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // called when the service is bound
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      // With no service object, audioServiceBound stays false, but audioBinding is still true, so
      // onStop will unbind.
      if (audioService == null)
        return;

      audioServiceBound = true;
      
      // Reset the seekbar and update the button image.
      setupSeekBar();

      if (playlist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Four cases decide which playlist wins. An empty service takes this one, a matching one
        // is adopted from the service, and a busy other playlist is left alone. An idle other
        // playlist is replaced by this one.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          // No playlist in service - so make this one the current
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // Use the playlist in the service - it could be the same
          // but include different relative positions and current index.
          playlist = servicePlaylist; 
        }          
        else if ((servicePlaylist.playbackState == PlaybackState.Preparing) || (servicePlaylist.playbackState == PlaybackState.Playing) || (servicePlaylist.playbackState == PlaybackState.Paused))
        {
          // Another playlist is in use - leave it alone
        }
        else
        {
          // The service's playlist is idle - so make this one the current
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        
        supportInvalidateOptionsMenu();

        // If the service is paused on the shown track and holds the same item, the blinking stops
        // so the time stays still, just as a Paused broadcast would do.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused))
        {
          AudioItem currentItem = playlist.getCurrentItem();
          if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
          {
            stopBlinking();
          }
        }          
      }
      else
      {
        // Check whether the audio service holds a podcast playlist and if so, get it for the detail view
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no playlist of its own yet, this screen adopts the service's playlist only for
        // player type 2, and only when the activity class name equals the playlist's
        // activityClassName or contains its ownerName. It then shows the service's current track.
        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
        {
          // Does the episode come from this podcast's playlist?
          String className = Podcast3539_Episode.this.getClass().getName();
          if (className.equals(servicePlaylist.activityClassName) || (className.contains(servicePlaylist.ownerName)))
          {
            playlist = servicePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }   
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Clear the variables that hold the state of the audio service
      audioServiceBound = false;
      audioService = null;
    }
  };
    
  /**
   * Looks up the seek bar again on every call. If the service is prepared on this track, the bar
   * takes the live duration and position and the update loop starts when playing. Otherwise the
   * bar shows the position saved in the cache, or 0. Without a bound audio service nothing beyond
   * the lookup happens.
   */
  private void setupSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if ((seekBar != null) && (audioService != null))
    {
      boolean isSameTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
      
      // Does the audio service have a seeker and is it on this track?
      if (audioService.isPrepared() && isSameTrack)
      {
        // The service's duration in milliseconds replaces the estimate showTrack made from the
        // item's duration in seconds.
        seekBar.setMax(audioService.getDuration());
        
        int position = audioService.getPosition();
        String currentTime = "";
        
        if (position > 0)
        {
          seekBar.setProgress(position);
          currentTime = TimeFormatter.formatMillis(position);
        }
        else
        {
          seekBar.setProgress(0);
          currentTime = "0:00";
        }

        setCurrentTime(currentTime);
        
        // A duration of 0 or less shows "0:00" as the total.
        int duration = audioService.getDuration();
        String totalTime = "0:00";
        
        if (duration > 0)        
          totalTime = TimeFormatter.formatMillis(duration);          
          
        setTotalTime(totalTime);
        
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
      else
      {
        AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
        
        if ((cacheService != null) && (audioItem != null))
        {
          // Read the saved seek position and place the head in the correct place.
          int position = cacheService.getProgress(audioItem.uri);
  
          if (position > 0)
          {
            seekBar.setProgress(position);
            String time = TimeFormatter.formatMillis(position);
            setCurrentTime(time);
          }
          else
          {
            seekBar.setProgress(0);
            String time = "0:00";
            setCurrentTime(time);
          }
        }
        else
          seekBar.setProgress(0);            
      }
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        /** Handle changing of the seekbar */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Calls to setProgress from this class also reach this listener with fromUser false.
          // Ignoring them keeps programmatic updates from seeking the player.
          if (fromUser)
          {
            if (audioService != null)
            {
              boolean currentPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
              boolean isThisTrack = currentPlaylist && (audioService.currentTrackIndex == trackIndex);
              
              // The player is seeked only when it is on this track. The time label and the cache
              // are updated either way, so a later playTrack starts from the dragged position
              // through getSeekPosition. The whole block needs a bound audio service.
              if (isThisTrack)
                audioService.seekTo(progress);
              
              String time = TimeFormatter.formatMillis(progress);
              setCurrentTime(time);

              if (cacheService != null)
                cacheService.setProgress(getCurrentUrl(), progress);            
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      
      // The pause button shows only when the service is playing this very track.
      updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
    }
  }
  
  /**
   * Sets the bar and the current-time label to zero. The bar is looked up first if needed.
   */
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTime("0:00");    
  }
  
  /**
   * Accent used for tinting until applyAccentColor sets a colour from the theme or the toolbar
   * swatch.
   */
  private int accentColor = -536870913;
  private void stopBlinking()
  {
    // Stopping does not reset the label's visibility. startBlinking makes it visible again when it
    // starts.
    if (blinkTimer != null)
      blinkTimer.stop();
  }

  /**
   * Set when bindService is called for the audio service, and cleared only in onStop.
   */
  private boolean audioBinding;						// True if in the process of binding to the audio service.
  private void startBlinking()
  {
    // Does nothing until timeCurrentText has been looked up by setCurrentTime.
    if ((blinkTimer != null) && (timeCurrentText != null))
    {
      blinkTimer.start();
      timeCurrentText.setVisibility(View.VISIBLE);
    }    
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // finish is called before the superclass handling, so back always closes this activity.
    finish();
    super.onBackPressed();
  }
  
  /**
   * A swatch colour of -1 leaves the backgrounds of the controls and header unchanged. The accent
   * colour is always passed on, and -1 makes applyAccentColor fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int accentColor)
  {
    // Apply the toolbar color to the controls and header backgrounds.
    if (color != -1)
    {
      toolbarColor = color;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);

      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null)
        header.setBackgroundColor(toolbarColor);
    }
    
    applyAccentColor(accentColor);
  }

  /**
   * Reuses the running activity. The playlist is replaced by the manager's current one when there
   * is one, and a TRACK_INDEX extra other than -1 shows that track.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    // Called when we're already running.
    if (intent != null)
    {
      setIntent(intent);

      Playlist newList = Podcast3539_PlaylistManager.getCurrentPlaylist();

      if (newList != null)
        playlist = newList;

      int index = intent.getIntExtra("TRACK_INDEX", -1);

      if (index != -1)
        showTrack(index);
    }
  }

  /**
   * Inflates the episode controls into the music_controls stub, wires the play, pause and buttons
   * views to their click listeners and context menus, resolves the analytics category and restores
   * the saved track. The services and receivers are left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast3539_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      
      // No id for the inflated view
      controlsStub.setInflatedId(-1);
      View inflatedView = controlsStub.inflate();
      if (inflatedView == null)
      {
        // The inflation failed - hide the media controller.
        controlsStub.setVisibility(View.GONE);  
      }
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      // Registering the views lets a long press open the menu built in onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    
    if (categoryId == -1)
    {
      String packageName = "com.mivorio.dev5592.app130677.Podcast3539";
      categoryId = AppUtils.getActivityIndex(this, packageName);
    }
    
    if (savedInstanceState != null)
    {
      // The saved index is kept in trackIndex even when there is no playlist yet, and onStart
      // shows it once it has fetched the playlist.
      trackIndex = savedInstanceState.getInt("Track");

      if ((playlist != null) && (trackIndex != -1))
        showTrack(trackIndex);
    }
    
    // Without a saved index, the track comes from the launching intent's TRACK_INDEX extra and the
    // playlist from the playlist manager.
    if ((playlist != null) && (trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast3539_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // The first tint comes from the theme, and onToolbarSwatchReady can replace it later.
    applyAccentColor(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The blink timer is stopped before the superclass tears down the activity.
    stopBlinking();
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Returns the activity title string and is also called before the analytics events.
    return getString(R.string.Podcast3539_activity_title);
  }


  /**
   * The long-press menu is rebuilt from the current state each time. For a remote item that is not
   * cached it offers download, cancel, stream, pause and stop as their conditions allow. Otherwise
   * it offers play, pause and stop. Rewind is offered while the bar is past 0, and delete while a
   * cached copy exists. The item ids 11 to 19 match the cases in onContextItemSelected.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if ((cacheService != null) && (playlist != null))
    {
      AudioItem audioItem = playlist.getItem(trackIndex);

      if ((audioItem != null) && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentUrl()))
      {
        if (cacheEnabled && canDownload(getCurrentUrl()))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentUrl()))
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

        String fromUri = getCurrentUrl();
        boolean canStream = false;
        if (cacheService != null)
        {
          CacheState state = cacheService.getState(fromUri);
          // Streaming is offered unless the item is already streaming, downloading, downloaded,
          // playing or paused. A queued download still allows it.
          canStream = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED)
              && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
        }

        if (canStream)
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);

        if (isThisTrackPlaying() && audioService.isPlaying())
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);

        if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
      else if (audioService == null)
      {
        // With no audio service, isThisTrackPlaying is false, so the condition is true without
        // calling into the service and Play is always offered.
        if (!isThisTrackPlaying() || !audioService.isPlaying())
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      else
      {
        if (!isThisTrackPlaying() || !audioService.isPlaying())
          addMenuItem(menu, 15, R.string.audio_context_menu_play);

        if (isThisTrackPlaying() && audioService.isPlaying())
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);

        if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }

      if ((seekBar != null) && (seekBar.getProgress() > 0))
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

      if (cacheService.isDownloaded(getCurrentUrl()))
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  /**
   * The download-and-play, stream and play cases break out to log a "Play" analytics event. The
   * other cases return directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case 11: // Download and play
    {
      if (playlist == null)
        return true;

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem == null)
        return true;

      // Each call takes a fresh request code, so pending intents for different episodes are not
      // merged into one.
      int requestCode = RequestCodes.next();
      PendingIntent playIntent = Podcast3539.createPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

      if (cacheService != null)
      {
        // Downloads with autoplay either through the bound cache or, when it is unbound, with a
        // DOWNLOAD intent that carries the same URI, autoplay flag and pending intent.
        cacheService.startDownload(getCurrentUrl(), false, true, playIntent);
      }
      else
      {
        Intent fileIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
        fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
        fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
        startService(fileIntent);
      }
      break;
    }
    case 12: // Download
    {
      if (cacheService != null)
      {
        cacheService.download(getCurrentUrl(), false);
        return true;
      }

      Intent fileIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
      fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
      startService(fileIntent);
      return true;
    }
    case 13: // Cancel download
    {
      if (cacheService != null)
        cacheService.cancelDownload(getCurrentUrl());

      return true;
    }
    case 14: // Stream
    {
      playTrack(PlayerType.STREAM);
      break;
    }
    case 15: // Play
    {
      playTrack(playMode);
      break;
    }
    case 16: // Pause
    {
      if (isThisTrackPlaying())
        pausePlayback();

      return true;
    }
    case 17: // Stop
    {
      // A Stop action is sent only while the service holds this playlist.
      if (isPlaylistPlaying())
      {
        Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
      }
      return true;
    }
    case 18: // Rewind
    {
      if (isPlaylistPlaying())
      {
        // Seeks the service to 0 and clears the saved progress of the playlist's current item,
        // which may not be the shown track. The shown bar is reset only when the service is on
        // this track.
        audioService.seekTo(0);

        if (cacheService != null && (playlist != null))
        {
          AudioItem audioItem = playlist.getCurrentItem();

          if (audioItem != null)
            cacheService.setProgress(audioItem.uri, 0);
        }

        if ((getSeekBar() != null) && (isThisTrackPlaying()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    }
    case 19: // Delete
    {
      // Deletes through the bound cache, or with a DELETE intent when it is unbound. Either way
      // the DELETED broadcast updates the screen.
      if (cacheService != null)
      {
        cacheService.deleteCachedFile(getCurrentUrl());
        return true;
      }

      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
      startService(serviceIntent);
      return true;
    }
    default:
      return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast3539");
    return true;
  }

  /**
   * Captures the goto, download, cancel and delete items for the visibility logic, and keeps the
   * share item always in the toolbar with its icon, or removes it when showShare is false.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    gotoTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShare)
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Process item selection
    switch (item.getItemId())
    {
    case R.id.rewind:
    {
      if (isPlaylistPlaying())
      {
        audioService.seekTo(0);

        if (cacheService != null && (playlist != null))
        {
          AudioItem audioItem = playlist.getCurrentItem();

          if (audioItem != null)
          {
            int seekCachePosition = 0;
            cacheService.setProgress(audioItem.uri, seekCachePosition);
          }
        }

        if ((getSeekBar() != null) && (isThisTrackPlaying()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }

      return true;
    }
    case R.id.stop:
    {
      if (isPlaylistPlaying())
      {
        Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
      }
      return true;
    }
    // Jumps to the playlist's current track. When there is none, or no playlist, a toast explains
    // why.
    case R.id.goto_current_track:
    {
      boolean showToast = false;
      int messageResId = 0;

      if (playlist != null)
      {
        // What's the current track?
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1)
        {
          showTrack(currentIndex);
          return true;
        }
        else
        {
          showToast = true;
          messageResId = R.string.no_current_track;
        }        
      }
      else
      {
        showToast = true;
        messageResId = R.string.error_no_playlist;
      }
      
      if (showToast)
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
      
      return true;
    }    
    case R.id.preferences:
    {
      Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
      startActivity(preferencesIntent);
      return true;
    }
    // Builds "title (author, platform, date) uri" from whatever details the item has. Example:
    // title "Ep 5", author "Ann", platform "Cast" and a readable date give "Ep 5 (Ann, Cast,
    // <formatted date>) <uri>". A date DateParser cannot read is left out.
    case R.id.share:
    { 
      String shareText = "";
      String displayTitle = getTitle().toString();
      
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          String title = audioItem.title;
          String author = audioItem.artist;
          String platform = audioItem.album;
          String pubDate = audioItem.date;
          boolean hasAuthor = (author != null) && (author.length() > 0);
          boolean hasPlatform = (platform != null) && (platform.length() > 0);
          boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
          
          if (hasAuthor || hasPlatform || hasPubDate)
          {
            String details = title + " (";
            if (hasAuthor)
            {
              details = details + author;
              
              if (hasPlatform)
                details = details + ", " + platform;
              
              if (hasPubDate)
              {
                Date parsedPubDate = DateParser.parse(pubDate);
                if (parsedPubDate != null)
                {
                  String formattedPubDate = DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  details = details + ", " + formattedPubDate;
                }
              }
            }
            else if (hasPlatform)
            {
              details = details + platform;
              
              if (hasPubDate)
              {
                Date parsedPubDate = DateParser.parse(pubDate);
                if (parsedPubDate != null)
                {
                  String formattedPubDate = DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  details = details + ", " + formattedPubDate;
                }
              }
            }
            else if (hasPubDate)
            {
              Date parsedPubDate = DateParser.parse(pubDate);
              if (parsedPubDate != null)
              {
                String formattedPubDate = DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                details = details + formattedPubDate;
              }
            }           

            title = details + ")";
          }
          
          shareText = title + " " + audioItem.uri;
        }

        // When there is a playlist, the episode text replaces the window title in the listening_to
        // message.
        displayTitle = shareText;
      }
      
      Intent shareItemIntent = new Intent(Intent.ACTION_SEND);
      shareItemIntent.setType("text/plain");
      shareItemIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, displayTitle));
      startActivity(shareItemIntent);
      return true;
    }
    case R.id.download:
    {
      if (cacheService != null)
      {
        String toUri = getCurrentUrl();        
        // Starts a download without autoplay, either directly or through a DOWNLOAD intent when
        // the cache is unbound.
        cacheService.download(toUri, false);
      }
      else
      {
        Intent fileIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
        fileIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
        startService(fileIntent);
      }

      return true;
    }
    case R.id.cancel_download:
    {
      if (cacheService != null)
      {
        String fromUri = getCurrentUrl();
        // Cancels only through a bound cache. There is no intent fallback here.
        cacheService.cancelDownload(fromUri);
      }

      return true;
    }
    case R.id.delete:
    {
      if (cacheService != null)
      {
        String fromFile = getCurrentUrl();
        cacheService.deleteCachedFile(fromFile);
      }
      else
      {
        Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
        startService(serviceIntent);
      }

      return true;
    }

    default:
      return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * Brings the download, cancel and delete items in line with the cache state between menu
   * rebuilds. An item is only set when its visibility would change, and the menu is invalidated
   * once if anything changed. Unlike onPrepareOptionsMenu, it does not check cacheEnabled and uses
   * isDownloading for the cancel item.
   */
  private void updateMenuItems()
  {
    boolean menuUpdated = false;
    
    if ((cacheService != null) && (playlist != null))
    {
      String fromUri = getCurrentUrl();
      
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Download and cancel are only relevant for a remote item with no cached copy. Delete
      // depends only on whether a cached copy exists.
      boolean canEnable = ((audioItem != null) && audioItem.isRemote() && !cacheService.isDownloaded(fromUri));
        
      if (downloadItem != null)
      {
        boolean currentlyVisible = downloadItem.isVisible();
        boolean updateIt = currentlyVisible != (canEnable && canDownload(fromUri));
        
        if (updateIt)
        {
          downloadItem.setVisible(canEnable && canDownload(fromUri));
          menuUpdated = true;
        }
      }
    
      if (cancelDownloadItem != null)
      {
        boolean currentlyVisible = cancelDownloadItem.isVisible();
        boolean updateIt = currentlyVisible != (canEnable && isDownloading(fromUri));
        
        if (updateIt)
        {
          cancelDownloadItem.setVisible(canEnable && isDownloading(fromUri));
          menuUpdated = true;      
        }              
      }
      
      if (deleteItem != null)
      { 
        boolean currentlyVisible = deleteItem.isVisible();
        boolean downloaded = cacheService.isDownloaded(getCurrentUrl());
        boolean updateIt = currentlyVisible != downloaded;

        if (updateIt)
        {
          deleteItem.setVisible(downloaded);
          menuUpdated = true;
        }
      }
    }
    else
    {
      // Hide all the menu items as we have no cache to relate to
      if ((downloadItem != null) && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        menuUpdated = true;        
      }

      if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        menuUpdated = true;        
      }

      if ((deleteItem != null) && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        menuUpdated = true;        
      }
    }

    if (menuUpdated)
      supportInvalidateOptionsMenu();
  }
  
  /**
   * Runs on every invalidation and recomputes the visibility of the goto, download, cancel and
   * delete items from scratch before the superclass prepares the menu.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoTrackItem != null)
    {
      if ((playlist != null) && (audioService != null))
      {
        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // "Go to current track" shows when the service holds this playlist and the playlist's
        // current index is set and differs from the shown track.
        boolean wantItem = currentPlaylist && (currentIndex != -1) && (currentIndex != trackIndex);

        gotoTrackItem.setVisible(wantItem);
      }
      else
      {
        // Hide the menu option
        gotoTrackItem.setVisible(false);
      }
    }

    // With caching disabled, the cache unbound or no playlist, all three cache items are hidden.
    if (!cacheEnabled || (cacheService == null) || (playlist == null))
    {
      if (downloadItem != null)
        downloadItem.setVisible(false);

      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);

      if (deleteItem != null)
        deleteItem.setVisible(false);
    }
    else
    {
      String fromUri = getCurrentUrl();
      
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean canEnable = ((audioItem != null) && audioItem.isRemote() && !cacheService.isDownloaded(fromUri));
      
      if (downloadItem != null)
        downloadItem.setVisible(canEnable && canDownload(fromUri));
      
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(canEnable && isQueuedOrDownloading(fromUri));

      if (deleteItem != null)
        deleteItem.setVisible(cacheService.isDownloaded(getCurrentUrl()));
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Sets the current minute and second display
   * @param time MM:SS as a string e.g. 04:29
   */
  private void setCurrentTime(String time)
  {
    // The label is looked up on first use. startBlinking depends on this lookup having happened.
    if (timeCurrentText == null)
      timeCurrentText = (TextView) findViewById(R.id.time_current);    
    
    if (timeCurrentText != null)
      timeCurrentText.setText(time);
  }
  
  /**
   * Sets the total minute and second display
   * @param time MM:SS as a string e.g. 04:29
   */
  private void setTotalTime(String time)
  {
    // The label is looked up on first use and cached.
    if (totalTimeText == null)
      totalTimeText = (TextView) findViewById(R.id.time_total);    
    
    if (totalTimeText != null)
      totalTimeText.setText(time);
  }
  
  /**
   * Obtained in onCreate. All three receivers register on it, so they only hear broadcasts sent
   * locally within this app.
   */
  private LocalBroadcastManager broadcastManager;   

  private TextView timeCurrentText;									// Current time e.g. 04:32
  private TextView totalTimeText;									// Total time duration e.g. 2:00:03 (2 hour program)
  
  /**
   * Looks up the seek bar if it is not cached and returns it, which may be null if the layout has
   * none.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    return seekBar;
  }
  
  /**
   * Fetches the playlist if needed and shows the saved or requested track. It then reads the play
   * mode, binds the audio and cache services if not already bound, registers the three receivers
   * and sets up the seek bar. The service connections arrive later and refine the screen.
   */
  @Override
  public void onStart()
  {
    super.onStart();
   
    if (playlist == null)
    {
      // Get back our running playlist (if any)
      playlist = Podcast3539_PlaylistManager.getCurrentPlaylist();
    }
    
    int index = -1;
    if (playlist != null)
    {
      if (trackIndex != -1)
      {
        index = trackIndex;
        showTrack(index);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
            showTrack(index);
        }
      }
    }
    
    // Read on every start, so a change made in the preferences screen applies when the user
    // returns.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioServiceBound && !audioBinding)
    {
      audioBinding = true;
      
      // The audio service is only bound here, not started. BIND_AUTO_CREATE creates it for as long
      // as it is bound, and playTrack starts it when something actually plays.
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      
      // Bind to the audio service that runs in the background
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (!cacheBound && !cacheBinding)
    {
      cacheBinding = true;
      
      Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it keeps running after onStop unbinds it.
      startService(serviceIntent);
      
      bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && (cacheService != null))
    {
      // Already bound from an earlier start, so the cache files are made current again directly,
      // because onServiceConnected will not run.
      cacheService.setCurrentFile("audio_cache.dat");
      
      // Make sure that we load the podcast's local cache.    
      cacheService.loadCacheFileIfNotMarked("Podcast3539_cache.dat");
    }
    
    if (audioReceiver == null)
    {
      // Intercept broadcasts from the audio service
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
          
      // Every filter also carries the default category.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }
    
    if (downloadReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
        broadcastManager.registerReceiver(downloadReceiver, intentFilter);
    }   

    if (cacheReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
        broadcastManager.registerReceiver(cacheReceiver, intentFilter);
    }
    
    // Usually runs before the audio service connects, and then only looks up the seek bar.
    // onServiceConnected calls it again with the service.
    setupSeekBar();
  }        
  
  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saved under "Track" and read back in onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    
    // The cache is saved before unbinding, while cacheService may still be set. It is passed as
    // null if the cache never connected.
    AudioCacheService.requestSaveCache(this, cacheService);

    // Unbinds if bound or still binding and clears the flags, so the next onStart binds again.
    if (audioServiceBound || audioBinding)
    {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBinding = false;
      audioService = null;
    }
    
    if (cacheBound || cacheBinding)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      cacheService = null;
    }
    
    // Receivers are unregistered and nulled so the null checks in onStart register them again on
    // the next start.
    if (audioReceiver != null)
    {
      // Stop monitoring for broadcasts
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    
    if (downloadReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The cached views are dropped so they are looked up again after the next start.
    statusText = null;
    seekBar = null;
  }  
}
