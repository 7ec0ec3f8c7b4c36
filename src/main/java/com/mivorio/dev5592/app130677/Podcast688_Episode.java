/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. The activity binds to an audio playback service and an audio
 * cache service in onStart and unbinds from both in onStop. While bound, it listens to local
 * broadcasts from the player, the file downloader and the cache, and uses them to keep the
 * buttons, seek bar, status text and menu items in step. playlist and trackIndex are the shared
 * state: showTrack sets trackIndex and redraws the episode, and every action derives the current
 * file URI from the pair. Playback commands go to the player as service start intents, while
 * seeks, progress and cache state go straight to the bound instances when they are connected.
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

import java.util.Date;

public class Podcast688_Episode extends MivorioActivity
{
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached, passing the key "material".
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and
   * onCreateContextMenu leaves out the two download entries for remote files.
   */
  private static boolean downloadsEnabled = true;
  
  /**
   * Bound service instances, taken from the binder in the ServiceConnection callbacks; both are
   * null before connection, after disconnection and after onStop, so every use checks for null
   * first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Connected is set only once onServiceConnected has a usable instance. BindRequested is set
   * before bindService, so a second onStart does not bind again while the connection is pending;
   * onStop unbinds when either flag is set and then clears both.
   */
  private boolean audioServiceConnected;
  private boolean audioServiceBindRequested;
  private boolean cacheServiceConnected;
  private boolean cacheBindRequested;

  /**
   * Set in onCreate; the three receivers below are registered with it in onStart and unregistered
   * in onStop.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver is non-null only between its registration in onStart and its unregistration in
   * onStop, so the null check in onStart prevents a double registration.
   */
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;

  /**
   * Captured in onCreateOptionsMenu and null until the options menu has been inflated, which is
   * why updateMenuItems, updateGoToMenuItem and onPrepareOptionsMenu test each one for null.
   */
  private MenuItem goToCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Flipped on every blink tick, so the current-time text alternates between visible and
   * invisible.
   */
  private boolean timeVisible;
  /**
   * Background color taken from the toolbar swatch and applied to the controls and the header.
   */
  private int toolbarColor;

  /**
   * Index of the source activity, resolved once in onCreate while it is still -1; showTrack uses
   * it only to build the analytics category name.
   */
  int sourceId = -1;
  /**
   * Position of the displayed episode in playlist, or -1 when none is shown. It is saved under
   * "Track" and compared with the player's current track index to decide whether the live position
   * applies.
   */
  private int trackIndex = -1;

  private boolean showShareOption = true;

  /**
   * Loaded from Podcast688_PlaylistManager, and replaced by the player's own instance when
   * audioConnection finds both hold the same playlist, so that the current index and the playback
   * state are shared.
   */
  private Playlist playlist;
  
  /**
   * Read again from PodcastPreferences in each onStart; used by the play button and the context
   * Play entry, while the Stream entry forces STREAM.
   */
  private PlayerType playMode = PlayerType.STREAM;
  
  /**
   * Posts the delayed status reset after a cached file is deleted.
   */
  private final Handler handler = new Handler();
  
  /**
   * Tint used for the play and pause icons and the header texts until applyToolbarColor replaces
   * it.
   */
  private int filterColor = 0xDFFFFFFF;
  
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }  
  
  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }  
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }  

  /**
   * Colors the play and pause icons and five header text views with one color. An argument of -1
   * means the color is taken from the theme named by the toolbar_theme attribute; when that
   * attribute resolves to 0, filterColor keeps its previous value and that value is reapplied.
   */
  private void applyToolbarColor(int themeColor)
  {
    // -1 means: take the color from the toolbar theme
    if (themeColor == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        // The extracted theme color becomes the tint for both icons and all text views below.
        int textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeResId));
        themeColor = textColor;
        filterColor = themeColor;
      }
    }
    else filterColor = themeColor;
    
    // Each view is optional in the layout, so a missing one is skipped rather than failing.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
      playImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);


    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
      pauseImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(filterColor);

    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setTextColor(filterColor);
    
    TextView timeText = (TextView)findViewById(R.id.time_total);
    if (timeText != null)
      timeText.setTextColor(filterColor);

    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null)
      trackText.setTextColor(filterColor);
    
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null)
      dateText.setTextColor(filterColor);
  }

  /**
   * A background color of -1 means the swatch gave none, so the controls and header keep their
   * background; the text color is still applied, and a text color of -1 makes applyToolbarColor
   * fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
        toolbarColor = backgroundColor;
        
        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
        if (musicControls != null)
          musicControls.setBackgroundColor(toolbarColor);

        LinearLayout headerBox = (LinearLayout)findViewById(R.id.episode_header);
        if (headerBox != null)
          headerBox.setBackgroundColor(toolbarColor);
    }
    
    applyToolbarColor(textColor);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast688_activity_title);
  }
  
  /**
   * Inflates the episode controls, wires the buttons, restores the track index and loads the ad
   * banner. A playlist is usually set later in onStart, which then shows the track.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Get the broadcast manager instance
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast688_activity_title);

    // See if we can load the "real" music controls now
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      // The stub is replaced with the episode_controls layout; if inflate returns null, the stub
      // is hidden so it takes no space.
      musicControlsStub.setLayoutResource(R.layout.episode_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls != null)
      {
        // Nothing to do, our custom control view inflated
      }
      else
      {
        // Didn't get it?
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached; updatePlayButtons uses the same lazy lookup, so either
    // method can run first.
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
    {
      // Registering for the context menu means a long press on play, pause or the buttons area
      // opens onCreateContextMenu.
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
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
  
    // Figure out where we came from
    if (sourceId == -1)
      sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast688");

    // Restores the index written by onSaveInstanceState under "Track"; showTrack is called only
    // when a playlist is already present.
    if (savedInstanceState != null)
    {
      trackIndex = savedInstanceState.getInt("Track");

      // Update display
      if (playlist != null && trackIndex != -1)
        showTrack(trackIndex);
    }

    // Runs only when a playlist is already set and no index was restored; the TRACK_INDEX extra
    // defaults to -1, and showTrack returns unchanged if the playlist has no item at that index.
    if (playlist != null)
    {
      if (trackIndex == -1)
      {
        // Pick track index from intent
        Intent myIntent = this.getIntent();
        if (myIntent != null)
        {
          int extraIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
          
          playlist = Podcast688_PlaylistManager.getLoadedPlaylist();
          showTrack(extraIndex);
        }
      }
    }

    // Setup mivorio ad loader
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Applies the theme-derived tint before any toolbar swatch arrives.
    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Loads the banner again once the delayed ad load fires.
    super.onDelayedAdLoad();

    // Setup mivorio ad loader
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStart()
  {
    // Reconnects everything that onStop released: it shows the track, binds both services,
    // registers the three receivers and reacquires the seek bar.
    super.onStart();

    if (playlist == null)
      playlist = Podcast688_PlaylistManager.getLoadedPlaylist();
    
    if (playlist != null)
    {
      // A stored index wins; otherwise the TRACK_INDEX extra is used, and -1 there means nothing
      // is shown until a broadcast or the service connection chooses a track.
      if (trackIndex != -1)
        showTrack(trackIndex);
      else
      {
        Intent myIntent = getIntent();
        if (myIntent != null)
        {
          int extraIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
          if (extraIndex != -1)
            showTrack(extraIndex);
        }
      }
    }

    // Read on every start, so a mode changed on the preferences screen applies when the user comes
    // back.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Connect to the audio service
    if (!audioServiceConnected && !audioServiceBindRequested)
    {
      // Set before binding so a repeated onStart while the bind is pending does not bind twice;
      // audioConnection later sets audioServiceConnected.
      audioServiceBindRequested = true;

      // The START action with player type 2 is the same player type that the STATE_CHANGED handler
      // later requires before it trusts a broadcast.
      Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
      // Indicate we want to play an episode
      startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Connect to the audio cache
    if (!cacheServiceConnected && !cacheBindRequested)
    {
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while this activity is bound.
      cacheBindRequested = true;
      Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      
      startService(i);
      bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheServiceConnected)
    {
      // When the cache service is already bound, onServiceConnected will not run again, so the
      // shared cache file is reselected and this podcast's cache file is loaded here.
      if (audioCacheService != null)
      {
        // Shared audio cache file
        audioCacheService.setCurrentFile("audio_cache.dat");

        // Cache file of this podcast
        audioCacheService.loadCacheFileIfNotMarked("Podcast688_cache.dat");
      }
    }
    
    
    // Register Broadcast receivers
    if (audioReceiver == null)
    {
      // Only local broadcasts with these actions and the default category reach the receiver;
      // unlisted actions from the same services are never delivered.
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
    }
    
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
    }

    if (audioCacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
    }

    // Reacquires the seek bar, which onStop cleared, and fills it from the player or from the
    // cached progress.
    setupSeekBar();
  }

  @Override
  public void onStop()
  {
    // Saves the cache first, while audioCacheService still holds the bound instance, because it is
    // set to null a few steps below.
    super.onStop();

    // Persist cache
    AudioCacheService.requestSaveCache(this, audioCacheService);
    
    // Unbinding when only a bind request is pending cancels it as well; clearing the flags lets
    // the next onStart bind again.
    if (audioServiceConnected || audioServiceBindRequested)
    {
      unbindService(audioConnection);

      audioServiceConnected = false;
      audioServiceBindRequested = false;
      audioService = null;
    }

    if (cacheServiceConnected || cacheBindRequested)
    {
      unbindService(cacheConnection);
      
      cacheServiceConnected = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    
    // Each receiver is unregistered and nulled so onStart registers a fresh one.
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (audioCacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Dropping the cached status view and seek bar makes the next use look them up again;
    // getSeekBar and setupSeekBar do so for the bar.
    statusView = null;
    
    // Reset seekBar so it is reacquired on next start
    seekBar = null;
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
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Stores the displayed index so onCreate can restore it after recreation.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onBackPressed()
  {
    finish();

    super.onBackPressed();
  }

  @Override
  public void onDestroy()
  {
    // Stops the blink timer so its runnable no longer toggles the time view once the activity is
    // gone.
    stopBlinking();
    super.onDestroy();
  }

  /**
   * Builds the long-press menu from the current state each time. Local, asset or already
   * downloaded items get Play, Pause and Stop; remote items that are not downloaded get Download
   * and play, Download, Cancel, Stream, Pause and Stop as their states allow. Rewind and Delete
   * are added for both.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    
    // Without the cache service or a playlist, only the header title is shown.
    if (audioCacheService == null || playlist == null) return;
    
    AudioItem item = playlist.getItem(trackIndex);
    // A null item also takes this first branch, where only play controls are offered.
    if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentFileUri()))
    {
      // When audioService is null, isPlayingCurrentTrack returns false, so the test is true and
      // Play is offered without audioService.isPlaying ever being called.
      if (audioService == null)
      {
        if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
          addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
      }
      else
      {
        if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
          addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

        if (isPlayingCurrentTrack() && audioService.isPlaying())
          addMenuItem(menu, MENU_PAUSE_PLAYBACK, R.string.audio_context_menu_pause);

        // Stop is offered while the displayed track is the player's current one and it is playing
        // or paused.
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
      }
    }

    else
    {
      if (downloadsEnabled)
      {
        // Both download entries appear only if the file is not already queued, downloading,
        // downloaded or playing.
        if (isDownloadable(getCurrentFileUri()))
        {
          addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play); 
          addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
        }
      }
      
      if (isQueuedOrDownloading(getCurrentFileUri()))
        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
      
      boolean allowPlay = true;
      String fromUri = getCurrentFileUri();
      if (audioCacheService != null)
      {
        // Offer streaming only when the file is not already streaming, downloading, downloaded or in playback
        CacheItem.CacheState status = audioCacheService.getState(fromUri);
        // Stream is withheld once the file is streaming, downloading, downloaded, playing or
        // paused; for example, a file in the QUEUED state still offers Stream.
        if (status == CacheItem.CacheState.STREAMING ||
            status == CacheItem.CacheState.DOWNLOADING ||
            status == CacheItem.CacheState.DOWNLOADED ||
            status == CacheItem.CacheState.PLAYING ||
            status == CacheItem.CacheState.PAUSED)
          allowPlay = false;
      }
      
      if (allowPlay)
        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
      
      if (isPlayingCurrentTrack() && audioService.isPlaying())
        addMenuItem(menu, MENU_PAUSE_PLAYBACK, R.string.audio_context_menu_pause);

      if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
    }

    // Rewind is offered whenever the bar shows progress beyond zero, even if that progress came
    // from the cache rather than from live playback.
    if (seekBar != null && seekBar.getProgress() > 0)
      addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
    
    // audioCacheService cannot be null here, since the method returned early when it was.
    if (audioCacheService.isDownloaded(getCurrentFileUri()))
      addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
  }
  
  /**
   * Item ids for the context menu; each value is distinct so onContextItemSelected can switch on
   * them.
   */
  private static final int MENU_REWIND = 18;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE_PLAYBACK = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_STREAM = 14;
  private static final int MENU_DELETE = 19;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD_ONLY = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;

  /**
   * Adds an item only if one with the same id is not already present, so building the menu twice
   * does not duplicate entries.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
  {
    MenuItem mi = menu.findItem(itemId);
    if (mi == null)
    {
      mi = menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Every handled id returns true; any other id goes to the superclass.
    switch (item.getItemId())
    {
      case MENU_PLAY:
        // Play follows the preferred mode from onStart, while Stream below forces STREAM, which
        // makes playEpisode stream a remote file that is not downloaded instead of downloading it.
        playEpisode(playMode);
        
        // Send analytics
        getActivityTitleForAnalytics();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast688");
        return true;
        
      case MENU_STREAM:
        playEpisode(PlayerType.STREAM);
        
        // Send analytics
        getActivityTitleForAnalytics();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast688");
        return true;

      case MENU_PAUSE_PLAYBACK:
        if (isPlayingCurrentTrack())
          pausePlayback();
        return true;

      case MENU_STOP:
        // Stop is sent only while the player holds this playlist, so it never stops another
        // source's playback.
        if (isServicePlayingPlaylist())
        {
          Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
          startService(stopIntent);
        }  
        return true;
        
      case MENU_REWIND:
        // Seeks the player to the start and stores zero progress for the player's current item.
        // The bar is corrected only when the displayed track is the one playing, so the view of
        // another track is left untouched.
        if (isServicePlayingPlaylist())
        {
          audioService.seekTo(0);
          
          // Record same in cache service
          if (audioCacheService != null && playlist != null)
          {
            AudioItem ai = playlist.getCurrentItem();
            if (ai != null)
            {
              audioCacheService.setProgress(ai.uri, 0);
            }
          }
          
          // Correct the seekbar
          if (getSeekBar() != null && isPlayingCurrentTrack())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem ai = playlist.getItem(trackIndex);
          // A fresh request code from RequestCodes.next keeps this PendingIntent distinct from
          // earlier ones, so an older pending download does not have its autoplay target replaced.
          if (ai != null)
          {
            // Add a pending intent that will play this item when downloaded   
            int requestCode = RequestCodes.next();
            
            // Create pending intent for this track
            PendingIntent pendingIntent = Podcast688.createPendingIntent(this, playlist, trackIndex, ai.title, requestCode);

            // Prefer to download it through the cache service
            if (audioCacheService != null)
            {
              // Call download directly, with autoPlay Intent as additional parameter (force download this time)
              audioCacheService.startDownload(getCurrentFileUri(), false , true, pendingIntent);
            }
            else
            {
              // Without a bound cache service, the same download is requested through a service
              // intent that carries the URI, the autoplay flag and the PendingIntent as extras.
              Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);

              startService(downloadIntent);
            }

            // Send analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast688");
          }
        }
        return true;
        
      // Download only uses the same cache download call as the options menu, with the flag false
      // and no autoplay intent.
      case MENU_DOWNLOAD_ONLY:
        // Prefer to download it through the cache service
        if (audioCacheService != null)
          audioCacheService.download(getCurrentFileUri(), false);
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
          downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);

          startService(downloadIntent);
        }
        return true;

      case MENU_CANCEL_DOWNLOAD:
        // Cancelling needs the bound instance; without it, nothing is sent.
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFileUri());
        return true;
      
      // Deletion goes through the bound instance when there is one, otherwise through a DELETE
      // intent; the result arrives as a DELETED broadcast.
      case MENU_DELETE:
        // Prefer to delete through the audio cache service
        if (audioCacheService != null)
          audioCacheService.deleteCachedFile(getCurrentFileUri());
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());

          startService(deleteIntent);
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Starts the displayed episode. Local files and assets play directly. A remote file that is not
   * a live stream plays directly if it is downloaded, streams if the mode is STREAM, and otherwise
   * is downloaded with the flag true when it is downloadable. A remote live stream matches neither
   * branch, so nothing is started here.
   */
  private void playEpisode(PlayerType playerType)
  {
    // Check and correct service's playlist
    if (playlist != null)
    {
      // Returns before touching the player, so an index outside the playlist never reaches the
      // service.
      if (!playlist.isValidIndex(trackIndex))
        return; // Out of range for playlist
      
      // Hands the playlist to the player before PLAY is sent, so the TRACK_INDEX extra refers to
      // this playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
    }
    
    if (playlist != null)
    {
      AudioItem ai = playlist.getItem(trackIndex);
      if (ai != null)
      {
        if (ai.isLocalFile() || ai.isAsset())
        {
          // Start this file playing
          Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

          // Get resume position
          int seekTo = getSeekPosition();
          // The resume position is the seek bar's progress in milliseconds, which holds either the
          // cached progress or the user's last seek; for example, a bar at 90000 resumes 90 s in.
          startIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
        
          // Also save seekTo value in cache for when service tries to resume playback
          if (audioCacheService != null)
            audioCacheService.setProgress(ai.uri, seekTo);
          
          // The status is shown right away; the player's later STATE_CHANGED broadcast corrects it
          // if needed.
          showCacheStatus(CacheItem.CacheState.PLAYING);
          startAndBindAudioService(startIntent);
        }
        
        else if (!ai.isLiveStream() && ai.isRemote())
        {
          if (audioCacheService != null)
          {
            // Check if file is already downloaded
            if (audioCacheService.isDownloaded(ai.uri))
            {
              // Start this file playing
              Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

              // Get resume position
              int seekTo = getSeekPosition();
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            
              // Also save seekTo value in cache for when service tries to resume playback
              audioCacheService.setProgress(ai.uri, seekTo);
              
              // If the player is already on this file and streaming it, STREAMING is shown instead
              // of PLAYING, even though the file is downloaded.
              CacheItem.CacheState showState = CacheItem.CacheState.PLAYING;
              if (audioService != null)
              {
                if (isCurrentFile(audioService.getCurrentItem().uri))
                {
                  if (audioService.isStreaming())
                    showState = CacheItem.CacheState.STREAMING;
                }
              }
              showCacheStatus(showState);
              startAndBindAudioService(startIntent);
            }
            else if (playerType == PlayerType.STREAM)
            {
              // Start this file playing
              Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

              // Get resume position
              int seekTo = getSeekPosition();
              startIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);

              // Also save seekTo value in cache for when service tries to resume playback
              audioCacheService.setProgress(ai.uri, seekTo);

              // The reverse case: when the player is already playing this file from local storage,
              // PLAYING is shown instead of STREAMING.
              CacheItem.CacheState showState = CacheItem.CacheState.STREAMING;
              if (audioService != null)
              {
                if (isCurrentFile(audioService.getCurrentItem().uri))
                {
                  if (audioService.isPlayingLocalFile())
                    showState = CacheItem.CacheState.PLAYING;
                }
              }
              showCacheStatus(showState);
              startAndBindAudioService(startIntent);
            }
            else if (isDownloadable(ai.uri))
            {
              // Download it through the cache service
              String url = ai.uri;
              // Stores the current position before downloading so playback can resume there later,
              // then asks for the download and shows a toast if it could not be started or if
              // external storage is unavailable.
              if (url != null && url.length() > 0)
              {
                if (StorageUtils.isExternalStorageAvailable())
                {
                  audioCacheService.setProgress(ai.uri, getSeekPosition());
                  boolean success = audioCacheService.download(url, true);
                  if (!success)
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                else
                {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          
          else
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * startService delivers the command in startIntent. Binding happens only if not yet connected,
   * and then audioConnection refreshes the seek bar; when already connected that callback will not
   * run again, so the seek bar is refreshed here.
   */
  private void startAndBindAudioService(Intent startIntent)
  {
    startService(startIntent);

    // Make sure we bind to it too
    if (!audioServiceConnected)
    {
      audioServiceBindRequested = true;
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Stores the cache service from the binder's reference and loads this podcast's cache file. It
    // then shows the episode's state and restores its saved progress, unless the player is on this
    // very track, in which case setupSeekBar shows the live position instead.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;

      // The binder holds a reference that may yield null; cacheServiceConnected is still set, but
      // all the setup below is skipped.
      audioCacheService = (AudioCacheService)binder.serviceReference.get();

      cacheServiceConnected = true;

      if (audioCacheService != null)
      {
        // Shared audio cache file
        audioCacheService.setCurrentFile("audio_cache.dat");

        // Cache file of this podcast
        audioCacheService.loadCacheFileIfNotMarked("Podcast688_cache.dat");

        // See if we can restore this episode's progress
        if (playlist != null)
        {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null)
          {
            // Shows the cache state first, so a downloading or downloaded file is labelled even
            // before playback starts.
            updateCacheStatus(ai.uri);
            
            // We only want to resume playback status if we aren't playing this item right now
            boolean resumePlayback = true;
            if (audioService != null)
            {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                resumePlayback = false;
            }

            if (resumePlayback)
              restoreCacheProgress(ai.uri);
          }
          
          // The menu can now reflect the download state, which was unknown while no cache service
          // was bound.
          updateMenuItems();
        }
      }
    }

    // cacheBindRequested stays true here, so onStart does not rebind until onStop has reset it.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceConnected = false;
      audioCacheService = null;
    }
  };

  /**
   * Stores the player from the binder and reconciles playlists. If both sides hold the same
   * playlist, this activity adopts the player's instance; if the player holds another playlist
   * that is not preparing, playing or paused, or holds none, it is given this one. Without a local
   * playlist, this activity adopts the player's playlist when it belongs here.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;

      audioService = (AudioService)binder.serviceReference.get();
      
      // A null reference leaves audioServiceConnected false, so a later startAndBindAudioService
      // binds again.
      if (audioService == null)
        return;
      
      audioServiceConnected = true;
      
      // Run before reconciliation, so it compares against the playlist as it stands now.
      setupSeekBar();
      
      if (playlist != null)
      {
        // Decide on who's side is greater... we have a playlist yet, but service might be playing ours already
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Okay then, service is playing our playlist already, use service's instance then
            playlist = servicePlaylist;
          }
          else
          {
            // Service must be playing something else... if it is done with playing now, 
            // we know to start playing ours
            if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && 
            	  servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
            	  servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
            {
              // Player type 2 is set together with the playlist, matching the value sent in every
              // PLAY intent from this screen.
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        else
        {
          // Can use our current playlist, none loaded yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        
        // Rebuilds the options menu so Go to current track reflects the playlist now held by the
        // player.
        supportInvalidateOptionsMenu();
        
        // If current service item is the same as our display item, but we are in paused state, then we might need to correct the blinking state
        if (audioService != null)
        {
          // If the player is paused on the displayed track, the blinking started elsewhere is
          // stopped.
          if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
          {
            AudioItem ai = playlist.getCurrentItem();
            if (ai != null)
            {
              // Compare audio item with the one on display, and update blinking state
              if (ai.isSameAs(audioService.getCurrentItem()))
                stopBlinking();
            }
          }
        }
      }

      else
      {
        // We've got no playlist yet, is the service playing one that we might be associated with?
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0)
        {
          // A foreign playlist is adopted only for player type 2, and only when its activity class
          // name equals this class's name or its title is part of that name; the player's current
          // track is then shown.
          if (audioService.getPlayerType() == 2)
          {
            String ourClass = Podcast688_Episode.this.getClass().getName();
            if (ourClass.equals(servicePlaylist.activityClassName) || 
                ourClass.contains(servicePlaylist.title))
            {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Clearing the flag without clearing audioServiceBindRequested means onStart will not rebind
      // until onStop resets both.
      audioServiceConnected = false;

      audioService = null;
    }
  };

  /**
   * True when the player holds this playlist, whatever track it is on and whether or not it is
   * playing.
   */
  private boolean isServicePlayingPlaylist()
  {
    if (audioService != null && 
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()))
      return true;
    
    return false;
  }
  
  /**
   * Compares only the playlist's own current index with the displayed one; the player is not
   * consulted.
   */
  private boolean isCurrentTrack()
  {
    if (playlist != null && playlist.getCurrentIndex() == trackIndex)
      return true;
    
    return false;
  }

  /**
   * True when the player holds this playlist and its current track is the displayed one; this also
   * holds while paused or stopped, so callers check isPlaying or isPaused themselves.
   */
  private boolean isPlayingCurrentTrack()
  {
    if (audioService != null && playlist != null && 
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex)
      return true;
    
    return false;
  }

  /**
   * Null or empty names never match, so a broadcast without a file cannot be taken for the
   * displayed episode.
   */
  private boolean isCurrentFile(String fileName)
  {
    if (fileName != null && fileName.length() > 0)
      if (fileName.equals(getCurrentFileUri()))
        return true;
    
    return false;
  }
  
  /**
   * Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable, so a
   * STREAMING or PAUSED file can still be downloaded; without a cache service the answer is false.
   */
  private boolean isDownloadable(String fromFile)
  {
    if (audioCacheService == null) return false;
    
    CacheItem.CacheState status = audioCacheService.getState(fromFile);
    
    return status != CacheItem.CacheState.QUEUED &&
           status != CacheItem.CacheState.DOWNLOADING &&
           status != CacheItem.CacheState.DOWNLOADED &&
           status != CacheItem.CacheState.PLAYING;
  }

  private boolean isQueuedOrDownloading(String fromFile)
  {
    if (audioCacheService == null) return false;
    
    CacheItem.CacheState status = audioCacheService.getState(fromFile);
    
    // Covers both waiting and active downloads, which is when the cancel entry is offered in the
    // context menu and in onPrepareOptionsMenu.
    return status == CacheItem.CacheState.QUEUED ||
           status == CacheItem.CacheState.DOWNLOADING;
  }

  private boolean isDownloading(String fromFile)
  {
    if (audioCacheService == null) return false;
    
    CacheItem.CacheState status = audioCacheService.getState(fromFile);
    
    // Narrower than isQueuedOrDownloading; updateMenuItems uses it, so a queued file shows the
    // cancel item only after onPrepareOptionsMenu runs.
    return status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Returns the displayed item's URI, or an empty string with no playlist or item; the receivers
   * skip empty URIs before comparing, so no broadcast matches then.
   */
  private String getCurrentFileUri()
  {
    if (playlist != null)
    {
      AudioItem ai = playlist.getItem(trackIndex);
      if (ai != null)
        return ai.uri;
    }
    
    return "";
  }


  /**
   * Views looked up lazily on first use; statusView and seekBar are cleared in onStop and fetched
   * again afterwards.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private TextView statusView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ProgressBar downloadProgress;
  
  /**
   * Kept as fields because updatePlayButtons swaps them on the buttons container depending on the
   * play state.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      // Play the episode
      playEpisode(playMode);
      
      // Send analytics
      getActivityTitleForAnalytics();
      // Logs one "Play" event per click under this activity's analytics type.
      Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast688");
    }
  }

  private PauseClickListener pauseClickListener = new PauseClickListener();
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      // Pause the current playing music
      pausePlayback();
    }
  }
  
  /**
   * Pauses only when the player is on the displayed track of this playlist. The cache state is set
   * to PAUSED before the PAUSE intent is sent, so the cache already holds it when the player
   * broadcasts its new state.
   */
  private void pausePlayback()
  {
    if (audioService != null)
    {
      // Only when this playlist is being played
      if (playlist != null && 
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          audioService.currentTrackIndex == trackIndex)
      {
        // Update current episode's state
        if (audioCacheService != null)
          audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

        Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
      }
    }
  }
  
  /**
   * Looks the bar up only when it is not cached; setupSeekBar instead always looks it up again.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    
    return seekBar;
  }
  
  /**
   * Returns the bar's progress in milliseconds, or 0 without a bar; it is used as the resume
   * position for PLAY.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null)
      return seekBar.getProgress();

    return 0;
  }
  
  /**
   * Besides setting the text, this caches currentTimeView, which startBlinking and the blink
   * runnable need; until it has run once, blinking does not start.
   */
  private void setCurrentTime(String callTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    
    if (currentTimeView != null)
      currentTimeView.setText(callTime);
  }

  private void setTotalTime(String callTime)
  {
    if (totalTimeView == null)
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    
    if (totalTimeView != null)
      totalTimeView.setText(callTime);
  }
  
  /**
   * Exactly one of play and pause is visible, and a tap on the buttons container does the opposite
   * of the current state: it pauses while playing and plays otherwise.
   */
  private void updatePlayButtons(boolean playing)
  {
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    
    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    
    if (playButton != null)
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Puts the bar at zero and the current time at "0:00"; showTrack and the stop handling then call
   * restoreCacheProgress to show any saved position.
   */
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }
  
  /**
   * Fills the seek bar from the player when it is prepared and on the displayed track, otherwise
   * from the cached progress. It also installs the user-seek listener and sets the play or pause
   * button.
   */
  private void setupSeekBar()
  {
    // Seekbar
    seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null)
    {
      // Determine if current service position should be used
      boolean usePosition = true;
      // The live position is used only when the player holds this playlist and is on the displayed
      // track; otherwise the bar would show another episode's position.
      usePosition = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      usePosition = usePosition && 
                    (audioService.currentTrackIndex == trackIndex);

      // Set progress bar maximum when appropriate
      if (audioService.isPrepared() && usePosition)
      {
        // The maximum is the player's duration in milliseconds; for example, a 125000 ms episode
        // gives a bar from 0 to 125000, with the total shown as formatted by TimeFormatter.
        seekBar.setMax(audioService.getDuration());

        // progress and duration/total time textboxes
        int currTime = audioService.getPosition();
        if (currTime > 0)
        {
          seekBar.setProgress(currTime);
          setCurrentTime(TimeFormatter.formatMillis(currTime));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int totalTime = audioService.getDuration();
        if (totalTime > 0)
          setTotalTime(TimeFormatter.formatMillis(totalTime));
        else
          setTotalTime("0:00");
        
        // Starts the one-second progressUpdater loop, which reschedules itself only while playback
        // continues.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
      else
      {
        AudioItem ai = null;
        
        if (playlist != null)
          ai = playlist.getItem(trackIndex);
        
        // Show the cached progress position
        if (audioCacheService != null && ai != null)
        {
          // Without live data the bar shows the last saved position from the cache; zero or a
          // negative value resets it to the start.
          int currTime = audioCacheService.getProgress(ai.uri);
          
          if (currTime > 0)
          {
            seekBar.setProgress(currTime);
            setCurrentTime(TimeFormatter.formatMillis(currTime));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
          seekBar.setProgress(0);
      }
      
      // Tell seekbar to report back to us when user clicks on it
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        // Only the progress callback acts; touch start and stop need no handling.
        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean changed)
        {
          // Only changes made by the user are handled, so progress set by code does not cause a
          // seek back into the player.
          if (changed)
          {
            if (audioService != null)
            {
              boolean usePosition = true;
              usePosition = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
              usePosition = usePosition && 
                            (audioService.currentTrackIndex == trackIndex);
              
              // The player seeks only when it is on this track, but the progress is stored in the
              // cache in every case, so a later Play resumes from the chosen point through
              // getSeekPosition.
              if (usePosition)
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.formatMillis(progress));

              // See if our cache service is ready to record progress
              if (audioCacheService != null)
                audioCacheService.setProgress(getCurrentFileUri(), progress);
            }
          }
        }
      });
      
      // Shows pause only when the player is playing this very track.
      updatePlayButtons(audioService.isPlaying() && usePosition);
    }
  }

  /**
   * Compares the wanted visibility of the download, cancel and delete items with their current
   * visibility, and rebuilds the menu only if at least one changed. isMarked means a remote file
   * that is not downloaded yet.
   */
  private void updateMenuItems()
  {
    boolean isDirty = false;
    
    if (audioCacheService != null && playlist != null)
    {
      String fromFile = getCurrentFileUri();
      AudioItem ai = playlist.getItem(trackIndex);
      boolean isMarked = ai != null && ai.isRemote() && !audioCacheService.isDownloaded(fromFile);
      
      // Hide download button when file is already cached
      if (downloadItem != null)
      {
        boolean shouldShow = isMarked && isDownloadable(fromFile);
        boolean isShown = downloadItem.isVisible();
        if (shouldShow != isShown)
        {
          downloadItem.setVisible(shouldShow);
          isDirty = true;
        }
      }

      boolean shouldShow;
      boolean isShown;
      
      if (cancelDownloadItem != null)
      {
        // Here the cancel item follows the DOWNLOADING state only, whereas onPrepareOptionsMenu
        // also counts QUEUED.
        shouldShow = isMarked && isDownloading(fromFile);
        isShown = cancelDownloadItem.isVisible();
        if (shouldShow != isShown)
        {
          cancelDownloadItem.setVisible(shouldShow);
          isDirty = true;
        }
      }

      // Show delete item when the file is downloaded
      if (deleteItem != null)
      {
        // Delete follows the downloaded state alone, so it can show for local items too if the
        // cache reports them as downloaded.
        shouldShow = audioCacheService.isDownloaded(getCurrentFileUri());
        isShown = deleteItem.isVisible();
        if (shouldShow != isShown)
        {
          deleteItem.setVisible(shouldShow);
          isDirty = true;
        }
      }
    }
    else
    {
      // No service or current track to work with, so just hide the download and delete menu items
      if (downloadItem != null && downloadItem.isVisible())
      {
        // With no cache service or no playlist, the three items are hidden, and each one that was
        // visible marks the menu as changed.
        downloadItem.setVisible(false);
        isDirty = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        isDirty = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        isDirty = true;
      }
    }
    
    // Trigger a dynamic update, but only if an item changed
    if (isDirty)
      supportInvalidateOptionsMenu();
  }
  
  private void updateGoToMenuItem()
  {
    // Shows Go to current track only when the player holds this playlist and its current index
    // differs from the displayed track, and rebuilds the menu only when the visibility changes.
    if (goToCurrentItem != null)
    {
      boolean shouldShow = false;
      
      if (audioService != null)
      {
        if (trackIndex != -1)
        {
          // Updated GoTo item to it is only shown when we can jump to a different track
          if (isServicePlayingPlaylist() &&             // Playlist is being played
              !isCurrentTrack()) // Different to the current showing track
            shouldShow = true;
        }
      }

      // Trigger a dynamic update, but only if an item changed
      if (goToCurrentItem.isVisible() != shouldShow)
      {
        goToCurrentItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void stopBlinking()
  {
    // The timer is created with the field, so this null check only covers calls made before field
    // initialisation.
    if (blinkTask != null)
      blinkTask.stop();
  }
  
  private void startBlinking()
  {
    // Forces the time visible when blinking starts, so the first tick begins from a visible state.
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.start();
      
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Each tick toggles the current-time text, so a playing, preparing or stopped state blinks while
   * a paused one shows a steady time.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  
  private void setStatusMessage(String msg)
  {
    if (statusView == null)
      statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null)
      statusView.setText(msg);
  }  

  /**
   * This updates the seekbar stateful position, and keeps 
   * itself updated for so long as the service says 
   * playback is active.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // The loop ends by itself once the bar has been cleared in onStop, the player is gone, or
    // playback is paused or stopped, because the runnable is reposted only while the player
    // reports playing.
    @Override
    public void run()
    {
      if (seekBar != null)
      {
        if (audioService != null)
        {
          // Only update when audio is playing/paused
          if (audioService.isPlaying() || audioService.isPaused())
          {
            // Determine if current service position should be used
            boolean usePosition = true;
            // Same check as in setupSeekBar, so the position of another track never overwrites
            // this episode's bar.
            usePosition = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            usePosition = usePosition && 
                          (audioService.currentTrackIndex == trackIndex);
            
            if (usePosition)
            {
              // progress and duration/total time textboxes
              int currTime = audioService.getPosition();
              if (currTime > 0)
              {
                seekBar.setProgress(currTime);
                setCurrentTime(TimeFormatter.formatMillis(currTime));
              }
              else
              {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
              }
            }
            
            if (audioService.isPlaying())
            {
              // reset progressUpdater for one second later
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    }
  };
  
  /**
   * Without a bound cache service, the status text is left as it was.
   */
  private void updateCacheStatus(String fileName)
  {
    if (audioCacheService != null)
    {
      CacheItem.CacheState state = audioCacheService.getState(fileName);
      showCacheStatus(state);
    }
  }
  
  private void showCacheStatus(CacheItem.CacheState status)
  {
    if (statusView == null)
      statusView = (TextView)findViewById(R.id.status_text);
    
    if (statusView != null)
    {
      // STOPPED and READY clear the text; any other state shows its own description.
      if (status == CacheItem.CacheState.STOPPED || 
          status == CacheItem.CacheState.READY)
        statusView.setText("");
      else
        statusView.setText(status.getDescription(this));
    }
  }  
  
  /**
   * Reports NONE when no cache service is bound.
   */
  private CacheItem.CacheState getCacheStatus(String fromFile)
  {
    if (audioCacheService != null)
    {
      return audioCacheService.getState(fromFile);
    }
    
    return CacheItem.CacheState.NONE;
  }

  /**
   * Replaces NONE with the given default and keeps any other state; for example, NONE with the
   * default PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
   */
  private CacheItem.CacheState resolveCacheStatus(String fromFile, CacheItem.CacheState defaultState)
  {
    CacheItem.CacheState state = getCacheStatus(fromFile);
    if (state == CacheItem.CacheState.NONE)
      state = defaultState;
    
    return state;
  }

  /**
   * Only positive saved progress is applied; zero leaves the bar where the caller put it, which is
   * zero after resetProgress.
   */
  private void restoreCacheProgress(String fileName)
  {
    if (audioCacheService != null)
    {
      int currTime = audioCacheService.getProgress(fileName);
      if (currTime > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(currTime);
        setCurrentTime(TimeFormatter.formatMillis(currTime));
      }
    }
  }
  
  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);    
  }
  
  /**
   * Does the same work as the STATE_CHANGED broadcast handling, using the player's current state;
   * showTrack calls it so a newly shown track is correct without waiting for a broadcast.
   */
  private void syncPlaybackState()
  {
    if (audioService != null)
    {
      // When the player is on another track, play is shown and blinking stops, so a foreign
      // playback does not animate this screen.
      final boolean ourTrack = isPlayingCurrentTrack();
      updatePlayButtons(audioService.isPlaying() && ourTrack);
      if (!ourTrack)
      {
        stopBlinking();
        return;
      }

      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing)
      {
        setupSeekBar();
        
        startBlinking();

        CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), defaultState));
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        stopBlinking();

        CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
        showCacheStatus(newState);
      }
      else if (state != AudioService.PlaybackState.Stopped)
      {
        AudioItem ai;
        
        // Buffering is shown only while preparing a remote file that is not in the cache, since a
        // cached file plays from local storage.
        if (state == AudioService.PlaybackState.Preparing)
        {
          startBlinking();

          if (playlist != null)
          {
            ai = playlist.getItem(trackIndex);
            if (ai != null)
            {
              // See if we should show buffering
              if (ai.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(ai.uri)))
                setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
      else
      {
        // Stopped: the bar is reset and refilled from the cache, and the time blinks.
        resetProgress();
        restoreCacheProgress(getCurrentFileUri());

        startBlinking();

        // PlaybackService is stopped, find the cache state that was not reset, and display
        CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), defaultState));
      }
    }
  }

  /**
   * Handles player broadcasts. State changes update the buttons, blinking and status; position
   * changes move the bar and store progress; a track change follows the player to its new track;
   * an error shows the error state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
        int broadcastType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
        AudioItem broadcastItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
        // A state is applied only when it comes from player type 2 for the displayed track of this
        // playlist. Any other broadcast resets the bar, shows play and starts blinking, so a
        // foreign playback leaves this screen idle.
        if (broadcastType == 2 && 
            playlist != null && 
            broadcastItem != null &&
            playlist.getCurrentIndex() == trackIndex && 
            broadcastItem.isSameAs(playlist.getCurrentItem()))
        {
          // The state extra must hold the exact name of a PlaybackState constant for valueOf.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          
          updatePlayButtons(state == AudioService.PlaybackState.Playing);
          
          if (state == AudioService.PlaybackState.Playing)
          {
            setupSeekBar();
            
            startBlinking();
            
            CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), defaultState));
            
            // While playing, Go to current track is rechecked, since the player may have moved to
            // a different track.
            updateGoToMenuItem();
          }
          else if (state == AudioService.PlaybackState.Paused)
          {
            stopBlinking();
            
            CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
            showCacheStatus(newState);
          }
          else if (state == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            
            startBlinking();
            
            CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), defaultState));
          }
          else if (state == AudioService.PlaybackState.Preparing)
          {
            startBlinking();
            
            if (playlist != null)
            {
              AudioItem ai = playlist.getItem(trackIndex);
              if (ai != null)
              {
                // See if we should show buffering
                if (ai.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(ai.uri)))
                  setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
        else
        {
          resetProgress();
          
          updatePlayButtons(false);
          
          startBlinking();
        }
      }

      else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        // Applies only to the displayed file; the position also goes into the cache so a later
        // Play resumes from it.
        if (isCurrentFile(fromFile))
        {
          int progress = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          }
          
          // Update cache with current playback position
          if (audioCacheService != null)
            audioCacheService.setProgress(fromFile, progress);
        }
      }

      else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
      {
        int newPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
        // Follows the player only when it holds this playlist, and only if the new index differs
        // from the displayed one.
        if (newPosition != trackIndex && isServicePlayingPlaylist())
          showTrack(newPosition);
      }

      else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }

      else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
      {
        // Change state to error if we can
        if (audioService != null)
          showCacheStatus(CacheItem.CacheState.ERROR);
      }
    }
  }
  
  /**
   * Handles downloader broadcasts for the displayed file only: progress updates the status text
   * and the progress bar, while cancellation and errors hide the bar and refresh the menu.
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
        
        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            long downloadedBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
            // With a known total, the status reads "x of y" and the bar is filled in TimeFormatter
            // progress units; the bar hides once the amount so far reaches the total. Without a
            // total, only the downloaded size is shown.
            if (totalBytes > 0)
            {
              // Show downloaded so far out of total
              String likeCache = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(likeCache);
              
              // Update progress bar
              int downloadProgressSoFar = TimeFormatter.toProgressUnits(downloadedBytes);
              int totalProgress = TimeFormatter.toProgressUnits(totalBytes);
              
              if (downloadProgress == null)
                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
              if (downloadProgress != null)
              {
                downloadProgress.setMax(totalProgress);
                downloadProgress.setProgress(downloadProgressSoFar);
                downloadProgress.setVisibility(downloadProgressSoFar >= totalProgress ? View.GONE : View.VISIBLE);
              }
            }
            else
            {
              // No total
              String likeCache = TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(likeCache);
            }
            
            // Keeps the cancel and download items in line with the ongoing download.
            updateMenuItems();
          }
        }
      }
      
      else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            showCacheStatus(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            
            updateMenuItems();
          }
        }
      }

      else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            // A supplied error message is shown in the error string; without one, the generic
            // error state is shown.
            if (errorMessage != null && errorMessage.length() > 0)
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            else
              showCacheStatus(CacheItem.CacheState.ERROR);

            hideDownloadProgress();
            
            updateMenuItems();
          }
        }
      }
    }
  }
  
  /**
   * Handles cache broadcasts. A load of either cache file refreshes the menu; download start,
   * completion, deletion, cancellation, errors and status changes for the displayed file update
   * the status text and the menu.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
        if (fileName != null)
        {
          // Only the shared cache file and this podcast's cache file affect this screen; other
          // loaded files are ignored.
          if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast688_cache.dat"))
            updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        
        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
            updateMenuItems();
        }
      }
      
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || 
          "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            hideDownloadProgress();
        
            updateMenuItems();
            
            showCacheStatus(CacheItem.CacheState.DOWNLOADED);
            
            // On completion the DOWNLOADED state is stored. If the player is on this track, its
            // current position is stored together with that state, so switching to the downloaded
            // file can resume from the same point.
            if (audioCacheService != null && playlist != null)
            {
              // See if our service is playing this file, and record progress
              int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
              if (progress != -1)
              {
                audioCacheService.setProgressAndState(fromFile, progress, CacheItem.CacheState.DOWNLOADED);
              }
              else
                audioCacheService.setState(fromFile, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      }

      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        
        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            setStatusMessage(context.getString(R.string.status_deleted));
            
            // Return to default status after a couple of seconds
            if (handler != null)
            {
              // After 1500 * 3 = 4500 ms the deleted message gives way to the player's playing or
              // paused state, or otherwise to the cache state, and the menu is refreshed.
              handler.postDelayed(new Runnable()
              {
                @Override
                public void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                      showCacheStatus(CacheItem.CacheState.PLAYING);
                    else if (audioService.isPaused())
                      showCacheStatus(CacheItem.CacheState.PAUSED);
                    else
                    {
                      if (audioCacheService != null)
                        showCacheStatus(audioCacheService.getState(getCurrentFileUri()));
                    }
                  }
                  else
                  {
                    if (audioCacheService != null)
                      showCacheStatus(audioCacheService.getState(getCurrentFileUri()));
                  }

                  updateMenuItems();
                }
              }, 1500 * 3);
            }

            // The toast confirms the deletion at once, while the status text changes back only
            // after the delay.
            Toast.makeText(Podcast688_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }

      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        
        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            showCacheStatus(CacheItem.CacheState.CANCELLED);
            
            updateMenuItems();
          }
        }
      }

      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        
        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            else
              showCacheStatus(CacheItem.CacheState.ERROR);
            
            updateMenuItems();
          }
        }        
      }
      
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // This broadcast names the file with the FILE extra rather than FROM_URI; the status extra
        // must be the exact name of a CacheState constant for valueOf.
        String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        
        if (fromFile != null && fromFile.length() > 0)
        {
          if (fromFile.equals(getCurrentFileUri()))
          {
            String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
            if (state != null)
            {
              CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
              showCacheStatus(cacheState);
              
              updateMenuItems();
            }
          }
        }
      }
    }
  }
    
  /**
   * Inflates the episode menu and keeps references to four items for later visibility changes. The
   * share item is always shown in the bar, or removed when sharing is off.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    goToCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // Set share menu
    if (showShareOption)
    {
      // Share menu item
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      
      // Set share icon if we can
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      // Remove the share menu item
      menu.removeItem(R.id.share);
    }

    // Passes the inflater and the value true on to the superclass's own menu setup.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Set visibility of Go To item within current playlist (provided service is playing it)
    if (goToCurrentItem != null)
    {
      // Go to current track appears only when the player holds this playlist, and its current
      // index is set and differs from the displayed track.
      if (playlist == null || audioService == null)
        goToCurrentItem.setVisible(false);
      else
      {
        boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
        int newTrackIndex = playlist.getCurrentIndex();
        boolean shouldShow = playingList &&
                             newTrackIndex != -1 &&
                             newTrackIndex != trackIndex;
        goToCurrentItem.setVisible(shouldShow);
      }
    }
    
    // Recomputed on every menu preparation, so each supportInvalidateOptionsMenu call refreshes
    // these items. Cancel here covers both queued and active downloads.
    if (downloadsEnabled && audioCacheService != null && playlist != null)
    {
      String fromFile = getCurrentFileUri();
      AudioItem ai = playlist.getItem(trackIndex);
      boolean isMarked = ai != null && ai.isRemote() && !audioCacheService.isDownloaded(fromFile);
      if (downloadItem != null)
        downloadItem.setVisible(isMarked && isDownloadable(fromFile));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(isMarked && isQueuedOrDownloading(fromFile));
      
      if (deleteItem != null)
        deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
    }
    else
    {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // Shares a plain-text line built as title, then artist, album and date in parentheses, then
      // the URI. For example, a title with only an artist gives the title, a space, the artist in
      // parentheses, a space and the URI; the result is placed into the listening_to string.
      case R.id.share:
      {
        String episodeTitle = "";
        
        String activityTitle = getTitle().toString();
        
        if (playlist != null)
        {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null)
          {
            episodeTitle = ai.title;
            
            String artistName = ai.artist;
            String albumName = ai.album;
            String songDate = ai.date;
            
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasDate = songDate != null && songDate.length() > 0;
            if (hasArtist || hasAlbum || hasDate)
            {
              episodeTitle += " (";
              if (hasArtist)
              {
                episodeTitle += artistName;
                if (hasAlbum)
                  episodeTitle += ", " + albumName;
                if (hasDate)
                {
                  // The date is appended only if DateParser can parse it, using an abbreviated
                  // date format.
                  Date date = DateParser.parse(songDate);
                  if (date != null)
                    episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              else if (hasAlbum)
              {
                episodeTitle += albumName;
                if (hasDate)
                {
                  Date date = DateParser.parse(songDate);
                  if (date != null)
                    episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              else if (hasDate)
              {
                Date date = DateParser.parse(songDate);
                if (date != null)
                  episodeTitle += DateUtils.formatDateTime(this, date.getTime(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
              
              // Close bracket
              episodeTitle += ")";
            }
            
            // Append url to episode title
            episodeTitle += " " + ai.uri;
          }
          
          // With a playlist present, the shared text always uses the episode text instead of the
          // screen title.
          activityTitle = episodeTitle;
        }
        
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
        startActivity(share);
        return true;
      }
      
      case R.id.stop:
        // Same stop and rewind rules as the context menu: both act only while the player holds
        // this playlist.
        if (isServicePlayingPlaylist())
        {
          Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
          startService(stopIntent);
        }
        return true;

      case R.id.rewind:
        if (isServicePlayingPlaylist())
        {
          audioService.seekTo(0);
          
          // Record same in cache service
          if (audioCacheService != null && playlist != null)
          {
            AudioItem ai = playlist.getCurrentItem();
            if (ai != null)
            {
              audioCacheService.setProgress(ai.uri, 0);
            }
          }
          
          // Correct the seekbar
          if (getSeekBar() != null && isPlayingCurrentTrack())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
        
      case R.id.preferences:
        // Launch settings screen for this podcast
        Intent startSettings = new Intent(this, PodcastPreferences.class);
        startActivity(startSettings);
        return true;        

      case R.id.goto_current_track:
        // Jumps the display to the player's current track of this playlist, or reports that there
        // is no current track or no playlist.
        if (playlist != null)
        {
          int newTrackIndex = playlist.getCurrentIndex();
          if (newTrackIndex != -1)
            showTrack(newTrackIndex);
          else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return true;

      case R.id.download:
        // Same download request as Download only in the context menu: the bound call when
        // connected, otherwise a service intent.
        if (audioCacheService != null)
          audioCacheService.download(getCurrentFileUri(), false);
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
          downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);

          startService(downloadIntent);
        }
        return true;
        
      case R.id.cancel_download:
        // Cancelling needs the bound cache service; otherwise the item does nothing.
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFileUri());
        return true;

      case R.id.delete:
        // Deletion follows the same path as the context menu entry, and the DELETED broadcast
        // updates the status.
        if (audioCacheService != null)
        {
          audioCacheService.deleteCachedFile(getCurrentFileUri());
        }
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());

          startService(deleteIntent);
        }
        return true;
        
      default:
        return super.onOptionsItemSelected(item);
    }
  }
    
  /**
   * Replaces the stored intent so a later onStart reads the new TRACK_INDEX. It also takes the
   * latest loaded playlist if there is one and shows the requested track; -1 leaves the display as
   * it was.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);

      // Update to use latest playlist
      Playlist newPlaylist = Podcast688_PlaylistManager.getLoadedPlaylist();
      if (newPlaylist != null)
        this.playlist = newPlaylist;
      
      // Update display
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1)
        showTrack(newTrackIndex);
    }
  }

  private void showTrack(int newIndex)
  {
    // Returns before changing trackIndex when there is no playlist or no item at the index, so an
    // invalid request keeps the current display.
    if (playlist == null)
      return;
    
    AudioItem ai = playlist.getItem(newIndex);
    if (ai == null)
      return;
    
    trackIndex = newIndex;
    
    String episodeTitle = ai.title;
    String episodeDesc = ai.description;
    String episodeDate = "";
    if (ai.date != null && ai.date.length() > 0)
    {
      Date date = DateParser.parse(ai.date);
      Date now = new Date();
      // A parseable date is shown relative to now at minute resolution; an unparseable one is
      // shown as the raw string.
      if (date != null)
        episodeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      else
        episodeDate = ai.date;
    }

    // Show title
    TextView title = (TextView)findViewById(R.id.title_text);
    if (title != null)
      title.setText(episodeTitle);
    
    // Show "x of y" track title
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null)
    {
      int trackCount = playlist.size();
      // Positions are shown starting from one; for example, index 0 in a playlist of 12 shows x as
      // 1 and y as 12.
      String trackName = getString(R.string.x_of_y, trackIndex + 1, trackCount);
      if (trackText != null)
      {
        trackText.setText(trackName);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (trackText != null)
        trackText.setVisibility(View.GONE);
    }

    // Show date
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (episodeDate != null && episodeDate.length() > 0)
    {
      if (dateText != null)
      {
        dateText.setText(episodeDate);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (dateText != null)
        dateText.setVisibility(View.GONE);
    }
    
    // Show description
    TextView descText = (TextView)findViewById(R.id.description_text);
    // A missing description is replaced by the no_description text; an empty one is shown as
    // empty.
    if (episodeDesc == null)
      episodeDesc = getString(R.string.no_description);
    if (descText != null)
      descText.setText(episodeDesc);
    
    String artist = ai.artist;
    TextView artistHdr = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView)findViewById(R.id.artist_text);
    // The artist heading, line and text are shown or hidden together, depending on whether an
    // artist is present.
    if (artist != null && artist.length() > 0)
    {
      if (artistHdr != null)
        artistHdr.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistText != null)
      {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHdr != null)
        artistHdr.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistText != null)
        artistText.setVisibility(View.GONE);
    }
    
    // Show this episode's cache status and restore its progress
    updateCacheStatus(ai.uri);
    
    // The download bar stays visible only while the file is downloading; any other state hides it.
    CacheItem.CacheState state = getCacheStatus(ai.uri);
    if (state != CacheItem.CacheState.DOWNLOADING)
    {
      // Not downloading, hide the download progress bar
      hideDownloadProgress();
    }
    
    // Set duration
    if (ai.duration > 0)
    {
      // The duration is in seconds and the bar works in milliseconds; for example, an 1800 s
      // episode gives the bar a maximum of 1800000.
      setTotalTime(TimeFormatter.formatSeconds(ai.duration));
      if (getSeekBar() != null)
        seekBar.setMax(ai.duration * 1000);
    }
    // Clears the previous episode's position and then shows this one's saved progress, if it has
    // any.
    resetProgress();
    restoreCacheProgress(ai.uri);

    updateGoToMenuItem();
    updateMenuItems();

    // Brings the buttons, blinking and status in line with the player for the newly shown track.
    syncPlaybackState();

    // Send analytics
    getActivityTitleForAnalytics();
    // The analytics category includes the name of the source activity at sourceId, and the label
    // is the episode title.
    Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", episodeTitle);
  }
}
