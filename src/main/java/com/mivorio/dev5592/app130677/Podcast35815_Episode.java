/*
 * Shows one episode from the current podcast playlist and lets the user play, pause, seek, rewind,
 * stream, download, delete and share it. In onStart the activity binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes all of this. The
 * service binder callbacks and the receivers then keep the status line, seek bar, play/pause
 * buttons and menu items in step with playback and download events, filtering each event by the
 * URI of the shown item. The playlist, trackIndex and both service references are shared by all of
 * these paths and may be null at any moment, so almost every method checks them first.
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

/**
 * A single detail screen built on MivorioActivity, which supplies the toolbar, ads and analytics;
 * the protected overrides below tune that base behaviour for this screen.
 */
public class Podcast35815_Episode extends MivorioActivity
{
    /**
     * View references are looked up lazily with findViewById the first time a helper needs them.
     * onStop clears statusText and seekBar so they are looked up again after a restart.
     */
    private TextView              currentTimeText;
    private TextView              totalTimeText;
    private TextView              statusText;
    private ImageButton           playButton;
    private ImageButton           pauseButton;
    private View                  buttonsView;
    private SeekBar               seekBar;
    private ProgressBar           downloadProgress;
    //
    private MenuItem             gotoCurrentTrackItem;
    private MenuItem             downloadItem;
    private MenuItem             cancelDownloadItem;
    private MenuItem             deleteItem;
    //
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    //
    int podcastId = -1;
    /**
     * Shared with AudioService: onServiceConnected may replace this reference with the service's
     * own instance, so that current index and playback state are read from the object the service
     * changes.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown on screen, or -1 for none. It differs from
     * playlist.getCurrentIndex() and audioService.currentTrackIndex, which track what the service
     * is playing; many checks compare the two.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    /**
     * audioConnected is set once onServiceConnected gets a live service, and audioBindPending is
     * set as soon as bindService is called. Together they stop onStart from binding twice and tell
     * onStop whether unbindService is needed.
     */
    private boolean audioConnected;
    private boolean audioBindPending;
    private AudioCacheService cacheService;
    /**
     * Same pair for the cache service; cacheConnected is set even when the binder's reference
     * yields no service.
     */
    private boolean cacheConnected;
    private boolean cacheBindPending;
    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean timeBlinkOn;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Static switch that gates the download entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private static boolean allowDownload = true;
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences in each onStart; the play button
     * and the PREVIEW_TRACK item pass it to playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used only for the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private int accentColor;
    /**
     * Tint for the control icons and labels; applyTextColor replaces it with the swatch colour or
     * the toolbar theme colour.
     */
    private int textColor = 0xDFFFFFFF;


    /**
     * Starts playback of the shown track in the preferred playMode and records a play event.
     */
    private final class PlayClickListener implements ImageButton.OnClickListener 
	{
        public void onClick(View v) 
        {
            playTrack(playMode);
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast35815");
        }

    }

    /**
     * Pauses only if the service is on the shown track; see pausePlayback.
     */
    private final class PauseClickListener implements ImageButton.OnClickListener 
	{
        public void onClick(View v) 
        {
            pausePlayback();
        }

    }

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap which one the
     * buttons container uses without allocating.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    //
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        //
        return seekBar;
    }

    /**
     * Reconciles this screen's playlist with the service's when the audio binding completes, then
     * refreshes the seek bar and menus.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void                 onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only holds a reference to the service. If that reference yields null the
            // method returns early: audioConnected stays false and audioBindPending stays true.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            //
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if (audioService == null)
                return;
            //
            audioConnected = true;
            // Runs before the playlist reconciliation, so on a first connect it uses the service's
            // old playlist; the later broadcasts and showTrack bring it up to date.
            initSeekBar();
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it takes ours, tagged with player type 2, the
                // same value this activity puts in its intents and compares in its checks.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                    playlist = servicePlaylist;
                else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                //
                supportInvalidateOptionsMenu();
                if (audioService != null)
                {
                    // If the service is paused on exactly the item shown here, blinking stops so
                    // the paused time stays steadily visible.
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            if ((item != null) && item.isSameAs(audioService.getCurrentItem()))
                            {
                                stopBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // With no local playlist yet, the service's playlist is adopted only if it is of
                // player type 2. It must also belong to this activity: either its stored class
                // name matches exactly, or our class name contains its owner name. The screen then
                // shows the track the service is on.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String className = Podcast35815_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        // Called when the service process goes away unexpectedly; audioBindPending is left as is,
        // so onStop still unbinds.
        public void             onServiceDisconnected(ComponentName name)
        {
            audioConnected = false;
            audioService = null;
        }
    };
    
    /**
     * When the cache service is bound, selects this podcast's cache data, shows the cached state
     * of the shown item and restores its saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void                 onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            //
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheConnected = true;
            if (cacheService != null)
            {
                // setCurrentFile and loadCacheFileIfNotMarked are always called as a pair, here
                // and in onStart when the service is already bound; the LOADED broadcast later
                // answers for either of these file names.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast35815_cache.dat");
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        // The cached status is shown first. The saved position is restored only
                        // when the service is not on this track, because then initSeekBar and
                        // progressUpdater supply the live position instead.
                        refreshCacheStatus(playlistItem.uri);
                        boolean playingCurrentItem = false;
                        if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))
                        {
                            playingCurrentItem = true;
                        }
                        //
                        if (!playingCurrentItem)
                            restoreProgressFromCache(playlistItem.uri);
                    }
                    //
                    updateDownloadMenuItems();
                }
            }
        }
        
        public void             onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            cacheService = null;
        }
    };
    
    /**
     * Handles playback broadcasts from AudioService: state changes, position ticks, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
          String action = intent.getAction();
          //
          if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
          {
             String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
             int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
             AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
             // Any state change that is not for this screen's player type, or not for the shown
             // track and item, puts the controls in the idle look: seek bar at zero, play button
             // visible, time blinking. Example: viewing track 3 while the service plays track 1 of
             // the same playlist takes this path.
             if ((playerType != 2) || (playlist == null) || (audioItem == null) || (playlist.getCurrentIndex() != trackIndex) || !audioItem.isSameAs(playlist.getCurrentItem()))
             {
                resetSeekBar();
                updatePlayPauseButtons(false);
                startBlink();
                return; 
            }
             // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
             AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
             updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
             if (state == AudioService.PlaybackState.Playing)
             {
                initSeekBar();
                startBlink();
                // The cache state wins when it exists (for example DOWNLOADED); PLAYING is shown
                // only when the cache reports NONE.
                updateStatusText(getCacheStateOrDefault(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
             }
             else if (state == AudioService.PlaybackState.Paused)
             {
                stopBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
             }
             else if (state == AudioService.PlaybackState.Stopped)
             {
                resetSeekBar();
                startBlink();
                updateStatusText(getCacheStateOrDefault(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
             }
             else if (state == AudioService.PlaybackState.Preparing)
             {
                // Preparing shows "buffering" only for a remote item that is not downloaded, and
                // returns before the goto-track update below.
                startBlink();
                if (playlist != null)
                {
                   AudioItem item = playlist.getItem(trackIndex);
                   if ((item != null) && item.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(item.uri)))
                   {
                      showStatusMessage(getString(R.string.buffering));
                   }
                }
                return;
             }
             //
             if (state == AudioService.PlaybackState.Playing)
            {
               updateGotoCurrentTrackItem();
            }
          }
          else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
          {
             // Position ticks are applied only for the shown file. Each one is also written to the
             // cache, so reopening the episode resumes there.
             String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
             if (isCurrentFile(file))
             {
                int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null)
                {
                   getSeekBar().setProgress(seekPosition);
                   setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                //
                if (cacheService != null)
                   cacheService.setProgress(file, seekPosition);
             }
          }
          else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
          {
             // The local trackIndex shadows the field; the screen follows the service to a new
             // track only when the service is playing this playlist.
             int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
             if (trackIndex != Podcast35815_Episode.this.trackIndex && isServicePlayingPlaylist())
             {
                showTrack(trackIndex);
             }
          }
          else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
          {
             // The error is shown only while bound.
             if (audioService != null)
                updateStatusText(CacheItem.CacheState.ERROR);
          }
       }

    }

    /**
     * Reacts to cache-service events for the shown item: load, download start and finish, delete,
     * cancel, error and state changes. Each event except LOADED is matched against
     * getCurrentItemUrl.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
          String action = intent.getAction();
          //
          if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
          {
             String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
             // LOADED is filtered by the two cache file names selected in cacheConnection and
             // onStart rather than by item URI.
             if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast35815_cache.dat")))
                updateDownloadMenuItems();
          }
          else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
          {
             String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentItemUrl()))
             {
                updateDownloadMenuItems();
             }
          }
          else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
          {
             // A finished download and a file already in the cache are handled alike: hide the
             // progress bar and mark the item DOWNLOADED.
             final String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentItemUrl()))
             {
                hideDownloadProgress();
                updateDownloadMenuItems();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                if ((cacheService != null) && (playlist != null))
                {
                   // -1 marks that the audio service is not on this track. In that case only the
                   // DOWNLOADED state is stored and the saved position is left alone.
                   int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                   if (seekPosition != -1)
                      cacheService.setProgressAndState(fileUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                   else
                      cacheService.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
                }
             }
          }
          else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
          {
             // The "deleted" message stays for 4.5 s. After that, the status returns to whatever
             // the service or cache then reports, and the menu items are refreshed.
             final String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentItemUrl()))
             {
                showStatusMessage(context.getString(R.string.status_deleted));
                if (handler != null)
                {
                   // The runnable reads the service fields when it runs, not when it is posted.
                   // Whatever is bound 4.5 s later decides the text; if neither service is bound,
                   // only the menus are updated.
                   handler.postDelayed(new Runnable() {
                       public void run() {
                      if (audioService != null)
                      {
                         if (audioService.isPlaying())
                            updateStatusText(CacheItem.CacheState.PLAYING);
                         else if (audioService.isPaused())
                            updateStatusText(CacheItem.CacheState.PAUSED);
                         else if (cacheService != null)
                            updateStatusText(cacheService.getState(getCurrentItemUrl()));
                      }
                      else if (cacheService != null)
                         updateStatusText(cacheService.getState(getCurrentItemUrl()));
                      //
                      updateDownloadMenuItems();
                       }
                    }, 4500);
                }
                //
                Toast.makeText(Podcast35815_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
             }
          }
          else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
          {
             String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentItemUrl()))
             {
                updateStatusText(CacheItem.CacheState.CANCELLED);
                updateDownloadMenuItems();
             }
          }
          else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
          {
             String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentItemUrl()))
             {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // A non-empty message from the service is shown verbatim through the error_message
                // format; otherwise the generic ERROR description is used.
                if ((errorMessage != null) && (errorMessage.length() > 0))
                   showStatusMessage(context.getString(R.string.error_message, errorMessage));
                else
                   updateStatusText(CacheItem.CacheState.ERROR);
                //
                updateDownloadMenuItems();
             }
          }
          else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
          {
             String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
             if ((file != null) && (file.length() > 0) && file.equals(getCurrentItemUrl()))
             {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                if (statusString != null)
                {
                   // valueOf throws if STATUS holds a name that is not a CacheState constant; a
                   // missing STATUS is skipped by the null check above.
                   CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                   updateStatusText(status);
                   updateDownloadMenuItems();
                }
             }
          }
       }

    }

    /**
     * Shows byte-level download progress for the shown item and tidies up the progress bar when a
     * download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
          String action = intent.getAction();
          //
          if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
          {
             String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentItemUrl()))
             {
                long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                // With a known total the status shows "x of y" and the progress bar is filled.
                // With an unknown total (0) only the byte count is shown and the bar is left
                // untouched.
                if (totalBytes > 0)
                {
                   showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                   // Both byte counts go through the same TimeFormatter.toProgressUnits conversion
                   // before reaching the int-based ProgressBar; the bar hides itself once progress
                   // reaches the total.
                   int progressPos = TimeFormatter.toProgressUnits(progressBytes);
                   int totalDuration = TimeFormatter.toProgressUnits(totalBytes);
                   if (downloadProgress == null)
                      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                   if (downloadProgress != null)
                   {
                      downloadProgress.setMax(totalDuration);
                      downloadProgress.setProgress(progressPos);
                      downloadProgress.setVisibility(progressPos < totalDuration ? View.VISIBLE : View.GONE);
                   }
                }
                else
                   showStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                //
                updateDownloadMenuItems();
             }
          }
          else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
          {
             String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentItemUrl()))
             {
                updateStatusText(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateDownloadMenuItems();
             }
          }
          else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
          {
             String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentItemUrl()))
             {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                   showStatusMessage(context.getString(R.string.error_message, errorMessage));
                else
                   updateStatusText(CacheItem.CacheState.ERROR);
                //
                hideDownloadProgress();
                updateDownloadMenuItems();
             }
          }
       }

    }

    /**
     * Each tick toggles the current-time label, giving a blinking clock. It runs after Playing,
     * Stopped and Preparing states and is stopped on Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
       public void run()
       {
          if (currentTimeText != null)
          {
             currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
             timeBlinkOn = !timeBlinkOn;
          }
       }
    });
    /**
     * Polls the service once a second while it plays and mirrors its position on the seek bar, but
     * only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playingCurrentItem = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                if (playingCurrentItem)
               {
               int currentPosition = audioService.getPosition();
               // A position of 0 or less is shown as 0:00.
               if (currentPosition > 0)
               {
                   seekBar.setProgress(currentPosition);
                   setCurrentTime(TimeFormatter.formatMillis(currentPosition));
               }
               else
               {
                   seekBar.setProgress(0);
                   setCurrentTime("0:00");
               }
                }
                // Rescheduling only while playing ends the loop on pause or stop; initSeekBar
                // starts it again when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
   /**
    * Only user drags matter, so the programmatic setProgress calls elsewhere never seek. A drag
    * moves the service only when it is on this track; the label and the cached position always
    * follow. Example: dragging to 90000 ms while another track plays leaves the service alone,
    * stores 90000 for this file, and the next play sends SEEK_TO 90000 through getSeekPosition.
    */
   private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() 
	{
      public void onStartTrackingTouch(SeekBar bar)
      {
      }
      public void onStopTrackingTouch(SeekBar bar)
      {
      }
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
          if (fromUser && (audioService != null))
          {
              boolean playingCurrentItem = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
              if (playingCurrentItem)
                  audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.formatMillis(progress));
              if (cacheService != null)
                  cacheService.setProgress(getCurrentItemUrl(), progress);
          }
      }
    };

	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}
    
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	protected boolean isDetailActivity() 
	{
		return true;
	}
	
	protected String getActivityTitleForAnalytics() 
	{
      return getString(R.string.Podcast35815_activity_title);
	}

    protected String getActivityTypeForAnalytics() 
    {
    	return "Podcast Episode";
    }

    protected void setContentView() 
    {
    	setContentView(R.layout.audio_episode_main);
    }

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	protected boolean isParentReachable() 
	{
		return parentHelper.isReachable(this, "material");
	}
	
    public String[] getParentClassNamesArray() 
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Adds an item only if the menu has no item with that id yet, so nothing appears twice if the
     * base class already added one.
     */
    private static void    addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes)
    {
        MenuItem item = menu.findItem(itemId);
        if (item == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
    }
    
    /**
     * The service is always started, so playback can continue after this activity unbinds. It is
     * bound only when not already connected. When it is already connected, onServiceConnected will
     * not run again, so the seek bar is refreshed here instead.
     */
    private void           startAndBindAudio(Intent intent)
    {
        startService(intent);
        if (!audioConnected)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            initSeekBar();
    }
    
    /**
     * Falls back to defaultState when the cache reports NONE or no cache service is bound.
     * Example: DOWNLOADED stays DOWNLOADED, NONE with default PLAYING becomes PLAYING.
     */
    private CacheItem.CacheState     getCacheStateOrDefault(String fileUri, CacheItem.CacheState defaultState)
    {
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
    if (cacheService != null)
       cacheState = cacheService.getState(fileUri);
    return (cacheState != CacheItem.CacheState.NONE) ? cacheState : defaultState;
    }
    
   /**
    * STOPPED and READY clear the status line; every other state shows its own description.
    */
   private void           updateStatusText(CacheItem.CacheState cacheState)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        //
        if (statusText != null)
        {
         if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
            statusText.setText("");
         else
               statusText.setText(cacheState.getDescription(this));
        }
    }

    
    /**
     * Plays the shown track. Local files and assets play at once; other non-remote items are
     * ignored. Remote items need the cache service: downloaded files and STREAM mode play through
     * AudioService, any other mode queues a download. The seek bar position goes to the service as
     * SEEK_TO and is saved to the cache.
     */
    private void           playTrack(PlayerType playerType)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        //
        if (audioService != null)
        {
            // The service gets our playlist before the play intent, so the TRACK_INDEX extra
            // indexes into it. When not yet bound, the intent still starts the service and
            // startAndBindAudio binds it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem playlistItem = playlist.getItem(trackIndex);
        if (playlistItem != null)
        {
            // Local files and assets need no cache lookup.
            if (playlistItem.isLocalFile() || playlistItem.isAsset())
            {
               Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
               int seekPosition = getSeekPosition();
               intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
               if (cacheService != null)
                  cacheService.setProgress(playlistItem.uri, seekPosition);
               updateStatusText(CacheItem.CacheState.PLAYING);
               startAndBindAudio(intent);
            }
            else if (playlistItem.isLocalFile() || !playlistItem.isRemote())
            {
                return;
            }
            else
            {
                if (cacheService != null)
                {
                    if (cacheService.isDownloaded(playlistItem.uri))
                    {
                       Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                       intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                       intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                       int seekPosition = getSeekPosition();
                       intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                       cacheService.setProgress(playlistItem.uri, seekPosition);
                       // The label reads STREAMING only if the service is already on this file and
                       // streaming; otherwise PLAYING.
                       updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                       startAndBindAudio(intent);
                    }
                    else if (playerType == PlayerType.STREAM)
                    {
                       Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                       intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                       intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                       int seekPosition = getSeekPosition();
                       intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                       cacheService.setProgress(playlistItem.uri, seekPosition);
                       // For streaming, the label reads PLAYING only if the service is already
                       // playing a local copy of this file.
                       updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                       startAndBindAudio(intent);
                    }
                    else
                    {
                       // In download mode a download starts only when the item is not already
                       // queued, downloading, downloaded or playing, and external storage is
                       // available. A false return from download(...) means it could not start and
                       // is reported with a toast.
                       if (canDownloadFile(playlistItem.uri))
                       {
                          String fileUri = playlistItem.uri;
                          if ((fileUri != null) && (fileUri.length() > 0))
                          {
                               if (StorageUtils.isExternalStorageAvailable())
                               {
                                  cacheService.setProgress(playlistItem.uri, getSeekPosition()); 
                                  if (!cacheService.download(fileUri, true))
                                     Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                               }
                               else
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
    
    /**
     * Exactly one of play and pause is visible. A tap on the buttons container does the action of
     * the visible button.
     */
    private void           updatePlayPauseButtons(boolean isPlaying)
    {
           if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
           if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
           if (buttonsView == null)
               buttonsView = findViewById(R.id.buttons);
        //
           if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Ids for the items this activity adds to the long-press context menu through
     * addMenuItemIfAbsent and handles in onContextItemSelected.
     */
    private static final int PLAY_DOWNLOADED_FILE = 11;
    private static final int DOWNLOAD_FILE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_FILE = 14;
    private static final int PREVIEW_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REWIND_TO_START = 18;
    private static final int DELETE_TRACK = 19;

    /**
     * Shows the episode at trackIndex. The field is set only once the item exists, and title,
     * position, date, description and artist are filled in. The seek bar, status and menus are
     * then refreshed from the cache, and updateFromServiceState runs last so live playback state
     * overrides the cached values.
     */
    private void           showTrack(int trackIndex)
    {
        if (playlist == null)
            return;
        //
        AudioItem playlistItem = playlist.getItem(trackIndex);
        if (playlistItem == null)
            return;
       this.trackIndex = trackIndex;
        String trackTitle = playlistItem.title;
        String trackDescription = playlistItem.description;
        String trackDate = "";
        if ((playlistItem.date != null) && (playlistItem.date.length() > 0))
        {
            // A parsable date is shown relative to now, abbreviated; an unparsable date is shown
            // as the raw string.
            Date pubDate = DateParser.parse(playlistItem.date);
            Date now = new Date();
            if (pubDate != null)
                trackDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                trackDate = playlistItem.date;
        }
        //
        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(trackTitle);
        //
        textView = (TextView)findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null))
        {
           // The position label is 1-based: trackIndex 0 in a 12-item playlist reads as item 1 of
           // 12.
           String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
           if (textView != null)
           {
              textView.setText(trackInfo);
              textView.setVisibility(View.VISIBLE);
           }
        }
        else if (textView != null)
            textView.setVisibility(View.GONE);
        //
        textView = (TextView)findViewById(R.id.date_text);
        if ((trackDate != null) && (trackDate.length() > 0))
        {
            if (textView != null)
            {
                textView.setText(trackDate);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
            textView.setVisibility(View.GONE);
        //
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null)
            textView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));

        textView = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String trackArtists = playlistItem.artist;
        // The artist is read without a null check; an empty artist hides the heading, the divider
        // line and the text together.
        if (trackArtists.length() > 0)
        {
            if (textView != null)
                textView.setVisibility(View.VISIBLE);
            if (artistLine != null)
            	artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
            	artistText.setText(trackArtists);
            	artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
            	textView.setVisibility(View.GONE);
            if (artistLine != null)
            	artistLine.setVisibility(View.GONE);
            if (artistText != null)
            	artistText.setVisibility(View.GONE);
        }
        refreshCacheStatus(playlistItem.uri);
        // The progress bar is hidden unless this item is downloading, so a bar left from another
        // track disappears.
        if (getCacheState(playlistItem.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        //
        if (playlistItem.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(playlistItem.duration*1000);
     }
        // The seek bar is zeroed first, then the cached position is restored; positions of 0 or
        // less leave it at zero.
        resetSeekBar();
        restoreProgressFromCache(playlistItem.uri);
        //
        updateGotoCurrentTrackItem();
        updateDownloadMenuItems();
        updateFromServiceState();
        //
        String activityTitle = getActivityTitleForAnalytics();
        // The analytics category includes the activity name found through podcastId.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", trackTitle);
    }
    
    private CacheItem.CacheState getCacheState(String fileUrl)
    {
        if (cacheService != null)
            return cacheService.getState(fileUrl);
        //
        return CacheItem.CacheState.NONE;
    }
    
    /**
     * Shows free text, unlike updateStatusText, which shows a CacheState description.
     */
    private void           showStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        //
        if (statusText != null)
            statusText.setText(message);
    }
    
    private void           refreshCacheStatus(String fileUrl)
    {
        if (cacheService != null)
        {
            CacheItem.CacheState cacheState = cacheService.getState(fileUrl);
            updateStatusText(cacheState);
        }
    }

    private void           hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        //
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Moves the seek bar and label to the saved position; positions of 0 or less and a missing
     * cache service leave them unchanged.
     */
    private void           restoreProgressFromCache(String fileUrl)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(fileUrl);
            if ((position > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers reject empty
     * URIs before comparing, so "" never matches an event.
     */
    private String          getCurrentItemUrl()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        //
        return "";
    }
    
    /**
     * Null and empty names are never treated as the current file.
     */
    private boolean        isCurrentFile(String fileUrl)
    {
        return ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentItemUrl()));
    }

    /**
     * "Go to current track" is offered only while the service plays this playlist and the
     * playlist's current track is not the one shown. The menu is rebuilt only when the visibility
     * actually changes.
     */
    private void           updateGotoCurrentTrackItem()
    {
       if (gotoCurrentTrackItem != null)
       {
          boolean isVisible = gotoCurrentTrackItem.isVisible();
          boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isServicePlayingPlaylist() && !isOnCurrentTrack();
          if (isVisible != shouldBeVisible)
          {
             gotoCurrentTrackItem.setVisible(shouldBeVisible);
             supportInvalidateOptionsMenu();
          }
       }
    }

    /**
     * Download is visible for a remote item that is not downloaded and not already queued,
     * downloading or playing. Cancel is visible while it is downloading, and delete once it is
     * downloaded. Without the cache service or a playlist all three are hidden. The menu is
     * rebuilt only if one of them changed.
     */
    private void           updateDownloadMenuItems()
    {
        if ((cacheService != null) && (playlist != null))
        {
            String fileUrl = getCurrentItemUrl();
            boolean downloadableFile = false;
            boolean menuAltered = false;
        AudioItem playlistItem = playlist.getItem(trackIndex);
               if ((playlistItem != null) && playlistItem.isRemote())
           {
                   if (!cacheService.isDownloaded(fileUrl))
                  downloadableFile = true;
           }
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadableFile && canDownloadFile(fileUrl);
                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    menuAltered = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadableFile && isDownloading(fileUrl);
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuAltered = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = cacheService.isDownloaded(getCurrentItemUrl());
                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    menuAltered = true;
                }
            }
            if (menuAltered)
                supportInvalidateOptionsMenu();
        }
        else
        {
            boolean menuAltered = false;
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuAltered = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuAltered = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuAltered = true;
            }
            if (menuAltered)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Brings the controls in line with the service's current state when the service is on this
     * track. This does the same per-state work as the STATE_CHANGED receiver.
     */
    private void           updateFromServiceState()
    {
        if (audioService != null)
        {
            // When the service is elsewhere the play button shows and blinking stops, so the
            // cached position stays readable.
            final boolean ourTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack)
            {
               stopBlink();
               return;
            }
            AudioService.PlaybackState audioState = audioService.getPlaybackState();
            if (audioState == AudioService.PlaybackState.Playing)
            {
               initSeekBar();
               startBlink();
               updateStatusText(getCacheStateOrDefault(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
            }
            else if (audioState == AudioService.PlaybackState.Paused)
            {
               stopBlink();
               updateStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (audioState == AudioService.PlaybackState.Stopped)
            {
               // Unlike the receiver's Stopped branch, the cached position is restored after the
               // reset.
               resetSeekBar();
               restoreProgressFromCache(getCurrentItemUrl());
               startBlink();
               updateStatusText(getCacheStateOrDefault(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
            }
            else if (audioState == AudioService.PlaybackState.Preparing)
            {
               startBlink();
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(trackIndex);
                  if ((item != null) && item.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(item.uri)))
                  {
                      showStatusMessage(getString(R.string.buffering));
                  }
               }
            }
        }
    }

    private void           setTotalTime(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        //
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void           setCurrentTime(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        //
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * The seek bar position in milliseconds, or 0 without a seek bar; playTrack sends it as
     * SEEK_TO.
     */
    private int            getSeekPosition()
    {
        if (getSeekBar() != null)
            return getSeekBar().getProgress();
        else
            return 0;
    }

    private void           resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, so a restarted activity uses the current view. Nothing
     * happens while audioService is null. If the service is prepared on this track, max, position
     * and total come from it and the once-a-second updater starts. Otherwise the cached position
     * is shown. The change listener is attached after the values are set, and the buttons show
     * pause only while this track plays.
     */
    private void           initSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            boolean playingCurrentItem = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && playingCurrentItem)
            {
               // Service durations and positions are in milliseconds, matching the scale showTrack
               // uses.
               seekBar.setMax(audioService.getDuration());
        
                // Display the current progress of the playing audio
                String currentTime = "0:00";
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.formatMillis(currentPosition);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTime(currentTime);
                // For the total play time of the currently playing audio
                int totalDuration = audioService.getDuration();
                String totalDurationTime = "0:00";
                if (totalDuration > 0)
                    totalDurationTime = TimeFormatter.formatMillis(totalDuration);
                setTotalTime(totalDurationTime);
                // Update the progress updater
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Set seekbar from cache
                int progressValue = 0;
                AudioItem playlistItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((cacheService != null) && (playlistItem != null))
                {
                    progressValue = cacheService.getProgress(playlistItem.uri);
                    String currentTime = "0:00";
                    if (progressValue > 0)
                    {
                        seekBar.setProgress(progressValue);
                        currentTime = TimeFormatter.formatMillis(progressValue);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTime(currentTime);
                }
                else
                    seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            updatePlayPauseButtons(!audioService.isPlaying() || !playingCurrentItem ? false : true);
        }
    }
    
    private void           stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }
    
    private void           startBlink()
    {
        // Blinking needs the label to have been looked up already; the label is made visible as
        // the timer starts.
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A download may start only when the state is none of QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, for example NONE, CANCELLED or ERROR. It is always false without the cache service.
     */
    private boolean        canDownloadFile(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getState(fileUrl);
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Used for the cancel entries; QUEUED counts here, unlike in isDownloading.
     */
    private boolean        isQueuedOrDownloading(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getState(fileUrl);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean        isDownloading(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getState(fileUrl);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

   /**
    * Pauses only when the service is on the shown track. The cache is marked PAUSED first, then
    * the PAUSE intent goes to the service; the resulting STATE_CHANGED broadcast updates the
    * buttons.
    */
   private void pausePlayback()
    {
        if ((audioService != null) && (playlist != null))
        {
            boolean playingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (playingCurrentItem)
            {
                if (cacheService != null)
                   cacheService.setState(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
                //
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()); 
    }

    /**
     * Compares the playlist's own current index with the shown track; no service is needed.
     */
    private boolean isOnCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex); 
    }

    /**
     * The strictest check: the service holds this playlist and its current track index is the
     * shown one.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex); 
    }

    /**
     * Picks the playlist and track to show, reloads the play mode, and binds both services and
     * registers the receivers once each. showTrack runs before the bindings complete, so it shows
     * only local data; the connection callbacks fill in cache and playback state later.
     */
    public void onStart()
    {
       super.onStart();
       //
       if (playlist == null)
       {
          playlist = Podcast35815_PlaylistManager.getCurrentPlaylist();
       }
       if (playlist != null)
       {
          int trackIndex = -1;
          // A track already chosen, including one restored in onCreate, takes priority over the
          // intent's TRACK_INDEX extra.
          if (this.trackIndex != -1)
             trackIndex = this.trackIndex;
          else
          {
             Intent intent = getIntent();
             if (intent != null)
             {
                trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
             }
          }
          if (trackIndex != -1)
             showTrack(trackIndex);
       }
       playMode = PodcastPreferences.getDefaultPlayMode(this);
       if (!audioConnected && !audioBindPending)
       {
          audioBindPending = true;
          // The audio service is only bound here, not started; startAndBindAudio starts it when
          // playback is requested.
          Intent svc = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
          svc.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
          bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
       }
       if (!cacheConnected && !cacheBindPending)
       {
          cacheBindPending = true;
          Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
          // The cache service is started as well as bound, so it keeps running once onStop unbinds
          // it.
          startService(intent);
          bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
       }
       else if (cacheConnected && (cacheService != null))
       {
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadCacheFileIfNotMarked("Podcast35815_cache.dat");
       }
       if (audioReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
          filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
          filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
          filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          //
          audioReceiver = new AudioServiceReceiver();
          if (audioReceiver != null)
          {
             // broadcastManager is set in onCreate, which always runs before onStart.
             broadcastManager.registerReceiver(audioReceiver, filter);
          }
       }
       if (downloadReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
          filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
          filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
          filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          //
          downloadReceiver = new FileDownloaderReceiver();
          if (downloadReceiver != null)
          {
             broadcastManager.registerReceiver(downloadReceiver, filter);
          }
       }
       if (cacheReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
          filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          //
          cacheReceiver = new AudioCacheServiceReceiver();
          if (cacheReceiver != null)
          {
             broadcastManager.registerReceiver(cacheReceiver, filter);
          }
       }
       // Does nothing while audioService is null; onServiceConnected calls it again once bound.
       initSeekBar();
    }

	/**
	 * A swatch colour of -1 keeps the default backgrounds. The text colour is still applied, and a
	 * -1 text colour falls back to the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) 
	{
		if (swatchColor != -1)
		{
			accentColor = swatchColor;
        	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (musicControls != null)
    			musicControls.setBackgroundColor(accentColor);
        	LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
    		if (headerLayout != null)
    			headerLayout.setBackgroundColor(accentColor);
		}
		//
		applyTextColor(swatchTextColor);
	}
    
	/**
	 * With -1 the colour comes from the theme named by the toolbar_theme attribute. If that
	 * attribute resolves to 0 the current textColor is kept. The icons are tinted with SRC_IN so
	 * only their shape takes the colour.
	 */
	private void applyTextColor(int swatchTextColor)
	{
        if (swatchTextColor == -1)
        {
        	int toolbarTextColourId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (toolbarTextColourId != 0)
        	{
                textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTextColourId));
        	}
        }
        else
        	textColor = swatchTextColor;
        //
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(textColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(textColor);
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(textColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(textColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(textColor);
	}
	
	public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * The cache is saved before unbinding, while cacheService is still set. Each connection is
     * unbound only if it was connected or pending, so an unbind never runs without a bind. The
     * receivers are unregistered and the cached views forgotten for the next onStart.
     */
    public void onStop()
    {
        super.onStop();
        AudioCacheService.requestSaveCache(this, cacheService);
        if (audioConnected || audioBindPending)
        {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheConnected || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }
        //
        if (audioReceiver != null)
        {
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
        statusText = null;
        seekBar = null;
    }

    /**
     * finish() runs before the default back handling.
     */
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
    
    /**
     * Inflates the controls into the ViewStub, wires the buttons and context menus, resolves
     * podcastId and loads the ad banner. Playback and cache setup wait for onStart.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
                
       broadcastManager = LocalBroadcastManager.getInstance(this);
       setToolbarTitle(R.string.Podcast35815_activity_title);
       ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
       if (musicControls != null)
       {
           musicControls.setLayoutResource(R.layout.episode_controls);
           // -1 is View.NO_ID, so the inflated layout keeps the id it has in its own layout.
           musicControls.setInflatedId(-1);
           View inflatedView = musicControls.inflate();
           if (inflatedView == null)
               musicControls.setVisibility(View.GONE);
       }
        //
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            // A long press on play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        //
        if (podcastId == -1)
           podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast35815");
        if (savedInstanceState != null)
        {
            // A restored track index is later picked up by onStart, which prefers the field over
            // the intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            //
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                //
                playlist = Podcast35815_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //
        applyTextColor(-1);
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras, takes the manager's
     * current playlist when it has one, and shows the requested track if one is given.
     */
    public void    onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist currentPlaylist = Podcast35815_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    public void             onDestroy()
    {
        // Stops the blink timer so it no longer touches the label after the activity is gone.
        stopBlink();
        super.onDestroy();
    }
    
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Builds the long-press menu from the current state; apart from the header nothing is added
     * without both the cache service and a playlist. A remote, not yet downloaded item offers
     * download-and-play, download, cancel and stream as its state allows. Other items offer play.
     * Pause and stop appear only when the service is on this track, rewind when the seek bar is
     * past zero, and delete when the file is cached.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        //
        if ((cacheService != null) && (playlist != null))
        {
            boolean downloadableFile = false;
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if ((playlistItem != null) && playlistItem.isRemote() && !cacheService.isDownloaded(getCurrentItemUrl()))
                downloadableFile = true;
            if (downloadableFile)
            {
                if (allowDownload && canDownloadFile(getCurrentItemUrl()))
                {
                    addMenuItemIfAbsent(menu, PLAY_DOWNLOADED_FILE, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, DOWNLOAD_FILE, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentItemUrl()))
                    addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                //
                boolean canShowPlayMenu = false;
                String fileUri = getCurrentItemUrl();
                if (cacheService != null)
                {
                    CacheItem.CacheState cacheState = cacheService.getState(fileUri);
                    // Stream is offered only while the item is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED)
                        canShowPlayMenu = true;
                }
                if (canShowPlayMenu)
                    addMenuItemIfAbsent(menu, PLAY_FILE, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, PAUSE_TRACK, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, STOP_TRACK, R.string.audio_context_menu_stop);
            }
            else
            {
                if (audioService == null)
                {
                    // With no service, isPlayingCurrentTrack() is false, so the condition
                    // short-circuits before audioService is used and the play item is always
                    // added.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, PREVIEW_TRACK, R.string.audio_context_menu_play);
                }
                else
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, PREVIEW_TRACK, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, PAUSE_TRACK, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(menu, STOP_TRACK, R.string.audio_context_menu_stop);
                }
            }
            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItemIfAbsent(menu, REWIND_TO_START, R.string.audio_context_menu_rewind);
            if (cacheService.isDownloaded(getCurrentItemUrl()))
                addMenuItemIfAbsent(menu, DELETE_TRACK, R.string.audio_context_menu_delete);
        }
    }
    
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean consumed = true;
      switch (item.getItemId())
      {
         case PLAY_DOWNLOADED_FILE:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  // A fresh request code keeps this PendingIntent distinct from earlier ones. The
                  // intent travels with the download request flagged for autoplay, either through
                  // the bound service or through a DOWNLOAD intent when not bound.
                  int requestCode = RequestCodes.next();
                  PendingIntent pendingIntent = Podcast35815.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                  if (cacheService != null)
                  {
                     cacheService.startDownload(getCurrentItemUrl(), false, true, pendingIntent);
                  }
                  else
                  {
                      Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                      downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                      startService(downloadIntent);
                  }
                  String activityTitle;
                  activityTitle = getActivityTitleForAnalytics();
                  Analytics.trackEvent("Podcast Episode", "Play", "Podcast35815");
               }
            }
            // Returns directly, bypassing the consumed flag used by the other cases.
            return true;
         }
         //
         case DOWNLOAD_FILE:
         {
            if (cacheService != null)
            {
               cacheService.download(getCurrentItemUrl(), false);
            }
            else
            {
                Intent svc = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                svc.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                svc.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(svc);
            }
         }
         break;
         //
         case CANCEL_DOWNLOAD:
         {
            if (cacheService != null)
            {
               cacheService.cancelDownload(getCurrentItemUrl());
            }
         }
         break;
         //
         case DELETE_TRACK:
         {
            if (cacheService != null)
            {
               cacheService.deleteCachedFile(getCurrentItemUrl());
            }
            else
            {
                Intent svc = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                svc.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                startService(svc);
            }
         }
         break;
         //
         case PLAY_FILE:
         {
            // Stream always plays in STREAM mode; PREVIEW_TRACK below uses the preferred playMode.
            playTrack(PlayerType.STREAM);
            String activityTitle;
            activityTitle = getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast35815");
         }
         break;
         //
         case PREVIEW_TRACK:
          {
              playTrack(playMode);
              String activityTitle;
              activityTitle = getActivityTitleForAnalytics();
              Analytics.trackEvent("Podcast Episode", "Play", "Podcast35815");
          }
          break;
         //
         case PAUSE_TRACK:
          {
              if (isPlayingCurrentTrack())
                  pausePlayback();
          }
          break;
         //
         case STOP_TRACK:
         {
            if (isServicePlayingPlaylist())
            { 
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
         }
         break;
         //
         case REWIND_TO_START:
         {
            // Rewind seeks the service to 0 and zeroes the cached position of the playlist's
            // current item. The seek bar is reset only if that item is the one shown.
            if (isServicePlayingPlaylist())
            {
               audioService.seekTo(0);
               if (cacheService != null)
               {
                  if (playlist != null)
                  {
                     AudioItem currentItem = playlist.getCurrentItem();
                     if (currentItem != null)
                        cacheService.setProgress(currentItem.uri, 0);
                  }
               }
               if ((getSeekBar() != null) && isPlayingCurrentTrack())
               {
                   seekBar.setProgress(0);
                   setCurrentTime("0:00");
                   return true;
               }
            }
         }
         break;
         //
         default:
            consumed = super.onContextItemSelected(item);
         break;
      }
      return consumed;
   }
    
    /**
     * Inflates the options menu and keeps references to the items whose visibility the activity
     * toggles; the share item is forced onto the toolbar or removed when sharing is off.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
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
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case R.id.stop:
            {
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;
            //
            case R.id.rewind:
            {
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null)
                                cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
            //
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentItemUrl(), false);
                }
                else
                {
                    Intent svc = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                    svc.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(svc);
                }
            }
            return true;
            //
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
            }
            return true;
            //
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // -1 means the playlist has no current track, which is reported with a toast.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
            //
            case R.id.delete:
            {
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentItemUrl());
                else
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
            }
            return true;
            //
            case R.id.share:
            {
                // Builds the shared text as the title, an optional parenthesised part with artist
                // and formatted date, then the item URI, all wrapped in the listening_to string.
                // Example: title "Ep 4" with only a parsable date gives "Ep 4 (<formatted date>)
                // <uri>". Without a playlist the window title is shared instead.
                String currentTrackTitle = "";
                String activityTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        String trackTitle = playlistItem.title;
                        String trackAuthor = playlistItem.artist;
                        String trackArtist = playlistItem.artist;
                        String trackDate = playlistItem.date;
                        boolean hasAuthor = (trackAuthor != null) && (trackAuthor.length() > 0);
                        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                        boolean hasDate = (trackDate != null) && (trackDate.length() > 0);
                        if (hasAuthor || hasArtist || hasDate)
                        {
                            trackTitle += " (";
                            if (hasAuthor)
                            {
                                trackTitle += trackAuthor;
                                if (hasArtist)
                                    trackTitle += ", " + trackArtist;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(trackDate);
                                    if (pubDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else
                           {
                                if (hasArtist)
                                {
                                    trackTitle += trackArtist;
                                    if (hasDate)
                                    {
                                        Date pubDate = DateParser.parse(trackDate);
                                        if (pubDate != null)
                                            trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            // Date alone, without author or artist
                            if (hasDate && !hasAuthor && !hasArtist)
                            {
                                Date pubDate = DateParser.parse(trackDate);
                                if (pubDate != null)
                                    trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += playlistItem.uri;
                        currentTrackTitle = trackTitle;
                    }
                    activityTitle = currentTrackTitle;
                }
                Intent actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                actionIntent.setType("text/plain");			
                actionIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(actionIntent);
            }
            return true;

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            return true;
        } 
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes all item visibilities from scratch each time the menu is prepared. Unlike
     * updateDownloadMenuItems, cancel here also covers QUEUED and every download item depends on
     * allowDownload.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Hidden when the service plays another playlist, when there is no current track,
                // or when the current track is already shown.
                gotoCurrentTrackItem.setVisible(servicePlaylistMatches && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }
        //
        if (allowDownload && (cacheService != null) && (playlist != null))
        {
            String fileUrl = getCurrentItemUrl();
            boolean downloadableFile = false;
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if ((playlistItem != null) && playlistItem.isRemote() && !cacheService.isDownloaded(fileUrl))
                downloadableFile = true;
            if (downloadItem != null)
                downloadItem.setVisible(downloadableFile && canDownloadFile(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadableFile && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentItemUrl()));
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

    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

	/**
	 * Reloads the banner when the base class asks for a delayed ad load.
	 */
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
