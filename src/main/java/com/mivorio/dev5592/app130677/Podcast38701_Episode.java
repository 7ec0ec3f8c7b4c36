/*
 * Shows one episode of a playlist and drives its playback and offline caching. On start it binds
 * to AudioService and AudioCacheService and registers three local broadcast receivers; on stop it
 * saves the cache, unbinds and unregisters, so each visible period has its own connections.
 * showTrack fills the header, description, artist and time labels from the AudioItem at
 * trackIndex, then lines the controls up with whatever the services report. Buttons, the options
 * menu and the context menu call startPlayback, pausePlayback or cache service methods, and fall
 * back to service intents while the cache service is unbound. Broadcasts change the seek bar,
 * status line, download bar and menu items only when they name the shown episode's uri.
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

/**
 * The shown episode is the pair playlist and trackIndex. Most handlers compare that pair, or its
 * uri, with the audio service's playlist and currentTrackIndex before they touch the controls,
 * because the service may be playing some other episode.
 */
public class Podcast38701_Episode extends MivorioActivity
{
    /**
     * View references found lazily with findViewById. Each helper that uses one looks it up again
     * when the field is null.
     */
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    
    /**
     * Cleared in onStop so that setStatusMessage and showCacheStatus look the view up again on the
     * next start.
     */
    private TextView statusView;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. In the shown code it
     * is used only to build the analytics label in showTrack.
     */
    int podcastId = -1;
    /**
     * Comes from Podcast38701_PlaylistManager.getCurrentPlaylist, or from the audio service when
     * the service holds the same playlist or one whose owner matches this class.
     */
    private Playlist playlist;
    /**
     * -1 means no episode is shown. Only showTrack assigns it, and only when the playlist has an
     * item at that index. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so updateMenuItems and
     * updateGotoItem check each one before use.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * When true, the share item is pinned to the action bar with a share icon; when false, it is
     * removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences in each onStart. startPlayback uses
     * it to choose between streaming and downloading a remote episode that is not cached yet.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private ProgressBar downloadProgress;
    /**
     * Flipped on every blinker tick so that the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Posts the delayed status restore after a DELETED broadcast.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Default tint for the controls; applyTextColor replaces it with the toolbar's title colour or
     * the theme's colour.
     */
    private int textColor = 0xdfffffff;
    
    /**
     * Once we're connected to the audio service we can get the AudioService
	 * object and use it to communicate with it.
     */
    private AudioService audioService;
    /**
	 * Set to <code>true</code> when the audio service is bound, set to
	 * <code>false</code> when it is disconnected.
	 */
	private boolean audioConnected, audioBindPending;
	
	/**
	 * Static and so shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	/**
	 * Last toolbar swatch colour, also painted behind the controls and the episode header.
	 */
	private int toolbarColor;
	
	/**
	 * Static switch that gates the download entries in the context menu and the download, cancel
	 * and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Lazy lookup of the seek bar. Callers test the result for null and then use the seekBar field
	 * directly, which works because this method has just set that field.
	 */
	private SeekBar getSeekBar()
	{
	    if(seekBar == null) {
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
	    }
	    return seekBar;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed category string passed to the base activity's analytics.
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38701_activity_title);	
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Lets the base class decide, through the shared checker, whether the parent screen can be
		// reached from here.
		return navHelper.isReachable(this, "material");	
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;  
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView()
	{
	    // Called by the base activity to inflate the screen layout before the views below are
	    // looked up.
	    setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is created first, so the layout and toolbar exist before the views are
		// looked up.
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38701_activity_title);
		
		// The controls stub is optional. When it is present, it is filled with episode_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
		    // With NO_ID passed to setInflatedId, the inflated root keeps its own id, so later
		    // lookups by R.id.music_controls still find the container.
		    stub.setLayoutResource(R.layout.episode_controls);
		    // The inflated root keeps the id from episode_controls.
		    stub.setInflatedId(View.NO_ID); // Don't allow ViewStub to replace our container element
	        // If we fail to inflate it, make sure it's really removed. Otherwise there would be a big empty space.
	        if(stub.inflate() == null)
	            stub.setVisibility(View.GONE);
		}

        // Tapping a button plays or pauses. Registering for a context menu means a long press
        // opens onCreateContextMenu with the playback and download actions.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        // The container around both buttons also gets a context menu; updatePlayPauseButtons later
        // gives it a click listener too.
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // Resolved once per instance, because the field keeps its value after the first
        // assignment.
        if(podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast38701");
        }
        
        // Restore state
        if(savedInstanceState != null) {
            // Restores the shown index after recreation. On a new instance the playlist is still
            // null here, so onStart is what actually shows the track.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
      
        // Show the track passed in the intent
        if(playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if(i != null) {
                // This local hides the field; showTrack sets the field itself if the index is
                // valid.
                int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38701_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        
        // Loads the banner ad into the content ad container.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		// 0xffffffff makes applyTextColor take the tint from the toolbar theme instead of using
		// white directly.
		applyTextColor(0xffffffff);
	}

    @Override
	public void onStart()
	{
		// onStart reloads the playlist, shows the episode, binds both services and registers the
		// receivers. onStop undoes each of these.
		super.onStart();
		
		// Takes the manager's current playlist only when none is held, so a playlist adopted from
		// the audio service survives a restart.
		if(playlist == null)
		    playlist = Podcast38701_PlaylistManager.getCurrentPlaylist();
	    if(playlist != null) {
	        // A remembered index wins over the intent's TRACK_INDEX extra; the extra is read only
	        // while no track has been shown yet.
	        if(trackIndex != -1) {
	            showTrack(trackIndex);
	        } else {
    		    Intent i = getIntent();
    		    if(i != null) {
    				int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
    				if(trackIndex != -1) {
    					showTrack(trackIndex);
    				}
    		    }
	        }
		}
	    // Re-read on every start so that a change made in the preferences screen applies when the
	    // user returns.
	    playerType = PodcastPreferences.getDefaultPlayMode(this);
	    // The pending flag stops a second bindService while the first is still in flight.
	    // onServiceConnected sets audioConnected, and onStop clears both flags.
	    if(!audioConnected && !audioBindPending) {
	        audioBindPending = true;
	        Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the value this screen sends in every audio service intent and
            // checks in the broadcasts it receives.
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
	        bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
	    }
	    // startService keeps the cache service alive past unbinding. BIND_IMPORTANT raises its
	    // priority while this screen is bound to it.
	    if(!cacheConnected && !cacheBindPending) {
	        cacheBindPending = true;
	        Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(i);
	        bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    } else if(cacheConnected && cacheService != null) {
	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.loadCacheFileIfNotMarked("Podcast38701_cache.dat");
	    }
	    // Each receiver is created only while its field is null, and onStop unregisters it and
	    // nulls the field, so each start registers it exactly once.
	    if(audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
	    }
	    // Progress, completion, cancel and error broadcasts from the file downloader;
	    // FileDownloaderReceiver acts on PROGRESS, CANCELLED and ERROR.
	    if(downloadReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, filter);
	    }
	    // Cache service broadcasts. AudioCacheServiceReceiver matches each of these actions
	    // against the shown episode's uri.
	    if(cacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
	    }
	    // Has no effect until the audio service is bound; onServiceConnected calls it again.
	    updateSeekBar();
	}
    
	@Override
	public void onStop()
	{
		// onStop saves the cache, then unbinds both services, then unregisters the receivers.
		super.onStop();
		
		// Let the cache service store its cache if needed
        AudioCacheService.requestSaveCache(this, cacheService);
        
		// Unbinds when a bind is only pending as well, because bindService was already called.
		// Clearing both flags lets the next onStart bind again.
		if(audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if(cacheConnected || cacheBindPending) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }
		if(audioReceiver != null) {
		    broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}
		if(downloadReceiver != null) {
		    broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
		}
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		// Nulled so the next start looks these views up again instead of keeping old references.
		statusView = null;
		seekBar = null;
	}
		
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
	{
	    // -1 means no swatch colour; the backgrounds are then left alone, but the text colour is
	    // still applied.
	    if(rgb != -1) {
	        toolbarColor = rgb;
	        
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
	    }
        // If the title colour is 0xFFFFFFFF, applyTextColor takes the theme's colour instead of
        // using it directly.
        applyTextColor(titleTextColor);	        
	}
	
	@Override
    public void onNewIntent(Intent intent)
    {
        // A new intent replaces the stored one, so a later onStart that reads TRACK_INDEX sees the
        // new value.
        if(intent != null) {
            setIntent(intent);
            // Switches to the manager's current playlist only when it is non-null, so a null
            // result keeps the old playlist.
            Playlist newPlaylist = Podcast38701_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
                playlist = newPlaylist;
            // -1 or a missing extra leaves the current episode on screen.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        // The activity is finished before the base back handling runs.
        super.onBackPressed();
    }
	
	/**
     * If there is no cache service available, returns <code>false</code>. If
     * the track specified by the fileName is queued, downloading, downloaded
     * or playing, returns false. Otherwise returns true.
     */
    private boolean canDownload(String fileName)
    {
        if(cacheService == null) {
            return false;
        }
        // Every other state, including NONE for a file the cache has never seen, counts as
        // downloadable.
        CacheItem.CacheState status = cacheService.getState(fileName);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }
    
    private boolean isCurrentFile(String fileName)
    {
        // An empty name never matches. This matters because getCurrentFile returns an empty string
        // when no episode is shown.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }
    
    private CacheItem.CacheState getCacheStatus(String fileName)
    {
        // With no cache service bound, every file reports NONE.
        if(cacheService != null) {
            return cacheService.getState(fileName);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }
    
    private int getSeekPosition()
    {
        // The value is in milliseconds, because showTrack and updateSeekBar set the bar's maximum
        // to the duration in milliseconds.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    /**
     * Returns <code>true</code> if a playlist is loaded, the audio service is
     * connected and the loaded playlist is the same as the audio service's
     * current playlist.
     */
    private boolean isPlaylistActive()
    {
        // Only compares playlists. The service may be on a different track of the same playlist.
        return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isDownloading(String fileName)
    {
        return cacheService != null && cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isAtCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if(cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = cacheService.getState(fileName);
            return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
    }

    private boolean isCurrentTrackPlaying()
    {
        // True only when the service holds this playlist and its current track is the shown one.
        // It does not check whether audio is actually playing.
        return audioService != null && playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private String getCurrentFile()
    {
        // The shown item's uri is the key used for every cache lookup and every broadcast match.
        // It is empty when no playlist is held or the index has no item.
        if(playlist != null) { 
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Use this method to show the current cache status.
     */
    private void showCacheStatus(CacheItem.CacheState status)
    {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            // STOPPED and READY blank the line. Every other state shows its own description text.
            if(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(status.getDescription(this));
        }
    }
    
    /**
     * Sets the status message to the specified text.
     */
    private void setStatusMessage(String message)
    {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            statusView.setText(message);
        }
    }
    
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState state)
    {
        // Example: the audio service reports Playing and the cache has DOWNLOADED for the file, so
        // DOWNLOADED is shown; for a file the cache has never seen, NONE yields the given PLAYING.
        CacheItem.CacheState status = cacheService != null ? cacheService.getState(fileName) : CacheItem.CacheState.NONE;
        // Fall back to the given status if the cache has none for this track.
        if(status == CacheItem.CacheState.NONE)
            status = state;
        return status;
    }
    
    private void showTrack(int index)
    {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                // trackIndex is set first because every helper called further down uses it to find
                // the current file.
                trackIndex = index;
                String title = item.title, description = item.description;
                String date = "";
    			// A date that can be parsed is shown relative to now, rounded to minutes with
    			// abbreviated units; a date that cannot be parsed is shown as the raw string.
    			if(item.date != null && item.date.length() > 0) {
    				Date d = DateParser.parse(item.date);
    				Date now = new Date();
    				if(d != null) {
    					date = DateUtils.getRelativeTimeSpanString(
    							d.getTime(), now.getTime(),
    							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
    					date = item.date;
    				}
    			}
                
    			TextView textView = (TextView)findViewById(R.id.title_text);
    			if(textView != null) {
    			    textView.setText(title);
    			}
    			textView = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null) {
                    // One-based position. Example: index 2 in a playlist of 10 items passes 3 and
                    // 10 to the x_of_y format.
                    String trackInfo = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if(textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.date_text);
                // The date row is hidden when the date is empty.
                if(date != null && date.length() > 0) {
                    if(textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
    			textView = (TextView)findViewById(R.id.description_text);
    			if(textView != null) {
    				// A null description is shown as the no_description text.
    				if(description == null) {
    					description = getString(R.string.no_description);
    				}
    				textView.setText(description);
    			}
    			
    			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    			View artistLine = findViewById(R.id.artist_line);
    			TextView artist = (TextView) findViewById(R.id.artist_text);

    			String artistName = item.artist;
    			// An empty artist hides the heading, divider and text together, so no empty
    			// labelled row is left.
    			if (artistName.length() > 0) {
    			    if(artistHeading != null)
    			        artistHeading.setVisibility(View.VISIBLE);
    			    if(artistLine != null)
    			        artistLine.setVisibility(View.VISIBLE);
    			    if(artist != null) {
    			        artist.setText(artistName);
    			        artist.setVisibility(View.VISIBLE);
    			    }
    			} else {
    			    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
    			    }
    			    if(artistLine != null) {
    			        // This is a View, not TextView - no way to use setText()
    			        artistLine.setVisibility(View.GONE);
    			    }
    			    if(artist != null) {
    			        artist.setVisibility(View.GONE);
    			    }
    			}
                
                // The status line is refreshed first. The download bar is hidden unless this file
                // is downloading, so a bar left from the previous episode disappears.
                updateCacheStatus(item.uri);
                if(getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
    			
    			// Duration is in seconds, and the bar works in milliseconds. Example: 90 seconds
    			// gives a maximum of 90000. When the duration is 0, the old maximum stays until
    			// updateSeekBar reads the service's duration.
    			if(item.duration > 0) {
    			    setTotalTime(TimeFormatter.formatSeconds(item.duration));
    				if(getSeekBar() != null)
    				    seekBar.setMax(item.duration * 1000);
    			}
                // The bar is reset before the saved position is restored, so an episode with no
                // saved progress starts at 0:00 instead of keeping the last episode's position.
                resetProgress();
                restoreSeekProgress(item.uri);
    			
    			// Menu visibility and the play/pause controls depend on the new trackIndex, so
    			// they are refreshed only after it is set.
    			updateGotoItem();
    			updateMenuItems();
    			syncWithService();
    			
    			getActivityTitleForAnalytics();
    			// Logs the shown title under a label built from the podcast's activity name.
    			com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }
    
    /**
     * Updates the visibility of the download, cancel download and delete
     * options menu items to match the cache state of the displayed track.
     */
    private void updateMenuItems()
    {
        // Only changes visibility. The menu is invalidated only when at least one item actually
        // changed, so repeated progress broadcasts do not rebuild it each time.
        boolean needInvalidate = false;
        if(cacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Streaming means a remote episode that is not in the cache. Download and cancel are
            // offered only in that case, while delete depends only on whether the file is cached.
            boolean streaming = item != null && item.isRemote() &&
                !cacheService.isDownloaded(fileName);
            if(downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean on = streaming && canDownload(fileName);
                if(visible != on) {
                    downloadItem.setVisible(on);
                    needInvalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean on = streaming && isDownloading(fileName);
                if(visible != on) {
                    cancelDownloadItem.setVisible(on);
                    needInvalidate = true;
                }
            }
            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean on = cacheService.isDownloaded(getCurrentFile());
                if(visible != on) {
                    deleteItem.setVisible(on);
                    needInvalidate = true;
                }
            }
        } else {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }
        if(needInvalidate) {
            // Forces onPrepareOptionsMenu() to be invoked.
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTime(String time)
    {
        // Lazily finds the current-time label. The blinker acts only once this field is set.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void resetProgress()
    {
        // Moves the bar back to 0 but leaves its maximum unchanged.
        if(getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Updates the seek bar once a second while the current track plays.
     */
    private Runnable progressUpdater = new Runnable () {
        public void run()
        {
            if(seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
            	// Progress is only updated when the service is on the shown episode; the loop
            	// keeps rescheduling even when another episode is playing.
            	boolean myTrack = playlist != null &&
            			playlist.isSamePlaylist(audioService.getPlaylist()) &&
            			audioService.currentTrackIndex == trackIndex;
            	if(myTrack) {
					// The position is in milliseconds. A position of 0 or less shows 0:00.
					int pos = audioService.getPosition();
					if(pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
            	}
                // Posting through the seek bar means the loop stops once the bar is gone, since
                // the null check above fails.
                if(audioService.isPlaying()) // Don't perform timing loop while paused
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        } 
    };
    
    private void updateSeekBar()
    {
    	// Looks the bar up every time, because onStop nulls the field.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Everything here, including the listener and the play/pause state, is skipped until the
		// audio service is bound.
		if(seekBar != null && audioService != null) {
			boolean myTrack = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
			// When the service has prepared the shown episode, its duration and position are the
			// values used.
			if(audioService.isPrepared() && myTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if(pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// A duration of 0 or less shows the total time as 0:00.
				int dur = audioService.getDuration();
				setTotalTime(dur > 0 ? TimeFormatter.formatMillis(dur) : "0:00");
				// The once-a-second updater is started only while the service is playing.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the bar shows the position saved in the cache for this uri. Without a
				// cache service or an item, it goes to 0.
				AudioItem item = playlist != null
				? playlist.getItem(trackIndex) : null;
				if(cacheService != null && item != null) {
					int pos = cacheService.getProgress(item.uri);
					if(pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
				    seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Nothing to do
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Nothing to do
				}
				// Only user drags act. The service seeks only when it is on this episode, and the
				// position is always saved in the cache, so the next play resumes there through
				// SEEK_TO.
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
					if(fromUser && audioService != null) {
						boolean myTrack = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if(myTrack) {
							audioService.seekTo(value);
						}
						setCurrentTime(TimeFormatter.formatMillis(value));
						if(cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), value);
						}
					}
				}
			});
			// The pause button shows only when the service is playing this episode.
			updatePlayPauseButtons(audioService.isPlaying() && myTrack);
		}
    }
    
    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The binder gives the service through serviceReference. cacheConnected is set even if
        // that reference is empty, which leaves cacheService null while marked connected.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheConnected = true;
            if(cacheService != null) {
                // Selects the shared cache file and then loads the podcast's own file. onStart
                // does the same when the service is already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast38701_cache.dat");
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        updateCacheStatus(item.uri);
                        boolean isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                        // The saved progress is restored only when the audio service is not on
                        // this episode; otherwise updateSeekBar takes the live position.
                        if(!isThisTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }
        
        // Only the fields are cleared. The binding stays in place, and onStop still unbinds it
        // because it checks the flags.
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            cacheConnected = false;
            cacheService = null;
        }
    };
    
    /**
     * Available cache service.
     */
    private AudioCacheService cacheService;
    
    /**
     * Set to true when the cache service is bound, false when it is disconnected. 
     */
    private boolean cacheConnected, cacheBindPending;
    
    /**
     * Once we're connected to the audio service we can get the AudioService
     * object and use it to communicate with it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // If the service reference is empty, the method returns early and audioConnected stays
            // false.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if(audioService == null)
                return;
            
            audioConnected = true;
            
            // Refreshes the bar now that the service's position and duration can be read.
            updateSeekBar();
            
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist and
                // player type 2.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    // A different playlist is replaced only while it is not Preparing, Playing or
                    // Paused, so this screen does not interrupt other audio that is in progress.
                    PlaybackState state = servicePlaylist.playbackState;
                    if(state != PlaybackState.Preparing &&
                            state != PlaybackState.Playing &&
                            state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Whether the playlists now match affects the go-to-current item, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                
    			if(audioService != null) {
    				// When paused on the shown index, the blink is stopped only if the service's
    				// item really is the same episode.
    				boolean myTrack = playlist.getCurrentIndex() == trackIndex;
    				if(myTrack && audioService.state == PlaybackState.Paused) {
    					AudioItem item = playlist.getCurrentItem();
    					if(item != null) {
    						myTrack = item.isSameAs(audioService.getCurrentItem());

    						if(myTrack) {
    							stopBlink();
    						}
    					}
    				}
    			}
            } else {
                // With no playlist here, the screen adopts the service's playlist if it uses
                // player type 2 and this class either equals its activityClassName or contains its
                // ownerName. It then shows that playlist's current episode.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Load current playlist if this is a Podcast
                    String podcastToken = Podcast38701_Episode.this.getClass().getName();
                    if(podcastToken.equals(servicePlaylist.activityClassName) ||
                            podcastToken.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        // Only the fields are cleared; the binding remains for onStop to release.
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            audioConnected = false;
            audioService = null;
        }
    };
    
    /**
     * Toggles the visibility of the current time label on each tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
        public void run() {
    		if(currentTimeView != null) {
    		    if(blinkVisible)
    		        currentTimeView.setVisibility(View.VISIBLE);
    		    else
    		        currentTimeView.setVisibility(View.INVISIBLE);
    		    blinkVisible = !blinkVisible;
    		}
    	}
    });

	private void startBlink()
	{
		// Needs the label to exist, since setCurrentTime looks it up. The label is shown at once
		// so each blink cycle begins from visible.
		if(blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if(blinker != null) {
			blinker.stop();
		}
	}
	
    /**
     * Lazily finds the total-time label and sets its text.
     */
    private void setTotalTime(String time)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Updates the controls to match the audio service's playback state.
     */
    private void syncWithService()
    {
    	// Does the same state handling as the STATE_CHANGED broadcast, but reads the state from
    	// the service directly. showTrack uses it to line up the controls for a newly shown
    	// episode.
    	if(audioService != null) {
    		final boolean ourTrack = isCurrentTrackPlaying();
    		updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
    		// Another episode, or another playlist, is in the service, so the play button shows
    		// and blinking stops.
    		if(!ourTrack) {
    		    stopBlink();
    		    return;
    		}
    		PlaybackState state = audioService.getPlaybackState();
    		if(state == PlaybackState.Playing) {
    			updateSeekBar();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
    		} else if(state == PlaybackState.Paused) {
                stopBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if(state == PlaybackState.Stopped) {
    			// On Stopped, the saved cache progress is shown again after the reset, so the bar
    			// keeps the resume point.
    			resetProgress();
    			restoreSeekProgress(getCurrentFile());
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
    		} else if(state == PlaybackState.Preparing) {
				startBlink();
    			if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null && item.isRemote()) {
					    if(cacheService == null || !cacheService.isDownloaded(item.uri)) {
					        setStatusMessage(getString(R.string.buffering));
					    }
					}
				}
				return;
    		}
    	}
    }
    
    /**
     * Sets the cache status label to the text for the specified status.
     */
    private void updateCacheStatus(String fileName)
    {
        // Shows the cache's state for the file. Without a cache service the label is left
        // unchanged.
        if(cacheService != null) {
            CacheItem.CacheState status = cacheService.getState(fileName);
            showCacheStatus(status);
        }
    }
    
    /**
     * Sets the seek bar position to the progress previously saved for the
     * specified track. 
     */
    private void restoreSeekProgress(String fileName)
    {
        if(cacheService != null) {
            // A saved value of 0 leaves the bar as it is. Callers that need 0:00 call
            // resetProgress first.
            int progress = cacheService.getProgress(fileName);
            if(progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    private void hideDownloadProgress()
    {
        // Hides the download bar; used whenever a download ends or the episode changes.
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }
    
    private void applyTextColor(int color)
    {
		// 0xFFFFFFFF means take the colour from the toolbar theme. If that attribute does not
		// resolve to a resource, the earlier textColor is kept.
		if(color == 0xFFFFFFFF) {
			int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(ref != 0) {
				android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, ref);
				textColor = ThemeUtils.extractColor(theme);
			}
		} else {
			textColor = color;
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if(button != null) {
			// SRC_IN tints the icon's shape with the colour and keeps its transparency.
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if(button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if(textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if(textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null) {
			textView.setTextColor(textColor);
		}
    }
    
    /**
     * Exactly one of the two buttons is visible. The container's click is set to the opposite
     * action, so tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
		    buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
		    if(playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
		}
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
    }
    
    private void startPlayback(PlayerType playerType)
    {
    	// Needs a playlist and a valid index. Before anything plays, the bound service is given
    	// this playlist, player type 2 and set active.
    	if(playlist != null && playlist.isValidIndex(trackIndex)) {
    	    if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
    		}
            
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
			    // Local files and assets always play straight away through a PLAY intent.
			    if(item.isLocalFile() || item.isAsset()) {
                    Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // The bar position is saved in the cache and sent as SEEK_TO, so playback
                    // starts where the bar shows. Example: a bar at 30000 resumes 30 seconds in.
                    int seekPosition = getSeekPosition();
                    i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if(cacheService != null)
                        cacheService.setProgress(item.uri, seekPosition);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(i);
                } else if(!item.isLiveStream() && item.isRemote()) {
        	        if(cacheService != null) {
        	            // A cached copy is played first, whatever the play mode. The status shows
        	            // STREAMING only when the service is already streaming this same file.
        	            if(cacheService.isDownloaded(item.uri)) { // Play from cache as first priority
        	                Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(),
        	                        AudioService.class);
        	                i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        	                i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        	                int seekPosition = getSeekPosition();
        	                i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
        	                cacheService.setProgress(item.uri, seekPosition);
        	                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
        	                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        	                startAndBind(i);
        	            } else if(playerType == PlayerType.STREAM) { // Stream
                            Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(),
                                    AudioService.class);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBind(i);
        	            } else { // Download
        	                // In download mode the file is queued with the cache service only if
        	                // it is not already queued, downloading, downloaded or playing.
        	                // External storage must be available, and a failure is shown in a
        	                // toast.
        	                if(canDownload(item.uri)) {
        	                    String fileName = item.uri;
        	                    if(fileName != null && fileName.length() > 0) {
        	                        if(StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        if(!cacheService.download(fileName, true)) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }        	                        
        	                    }
        	                }
        	            }
        	        } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        	        }   
        	    } 
			}
    	}
    }
    
    private void startAndBind(Intent serviceIntent)
    {
        // Start the audio service
        startService(serviceIntent);
        // When already bound, onServiceConnected will not fire again, so the seek bar is refreshed
        // here instead.
        if(!audioConnected) {
            audioBindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);    
        } else {
            updateSeekBar();
        }
    }
    
    private void pausePlayback()
    {
    	// Pauses only when the service is on the shown episode, so pause from this screen never
    	// stops another episode.
    	if(audioService != null && playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist()) &&
    			audioService.currentTrackIndex == trackIndex) {
    	    // The cache state is set to PAUSED before the PAUSE intent is sent.
    	    if(cacheService != null)
    	        cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
    		Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
    			getApplicationContext(), AudioService.class);
    		startService(i);
    	}
    }
    
    private void updateGotoItem() {
        // Visible only when this playlist is active in the service and its current index differs
        // from the shown one. The menu is invalidated only when the visibility changes.
        if(gotoCurrentItem != null) {
            boolean needInvalidateOptionsMenu = false;
            boolean visible = gotoCurrentItem.isVisible();
            boolean currentPlaylist = audioService != null &&
                trackIndex != -1 && isPlaylistActive();
            boolean showIt = currentPlaylist && !isAtCurrentTrack();
            if(visible != showIt) {
                gotoCurrentItem.setVisible(showIt);
                needInvalidateOptionsMenu = true;
            }
            if(needInvalidateOptionsMenu) {
                // Forces onPrepareOptionsMenu() to be invoked.
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. onStart then shows this index once a playlist is available.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        public void onClick(View view)
        {
            // Used by the pause button and by the button container while playing.
            pausePlayback();
        }
    };
    
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View view)
		{
		    // Plays in the mode taken from preferences, then logs a Play event.
		    startPlayback(playerType);
			Podcast38701_Episode.this.getActivityTitleForAnalytics();
			com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast Episode", "Play", "Podcast38701");
		}
	};  
	
	/**
	 * Adds an item only if its id is not already in the menu, so an id is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
        if(menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// The menu depends on the cache service and playlist being present. The ids 11 to 19 added
		// here are handled in onContextItemSelected.
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu == null)
			return;
        
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(cacheService != null && playlist != null) {
		    AudioItem item = playlist.getItem(trackIndex);
		    boolean streaming = item != null && item.isRemote() && 
		        !cacheService.isDownloaded(getCurrentFile());
		    // For a remote, uncached episode the menu offers download, cancel, stream, pause and
		    // stop as the states allow. Cached or local episodes get play, pause and stop instead.
		    if(streaming) {
		        if(downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, // Download and play
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, // Download
                            R.string.audio_context_menu_download);
		        }
                if(isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, // Cancel download
                            R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if(cacheService != null) {
                    CacheItem.CacheState status = cacheService.getState(getCurrentFile());
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = false == (status == CacheItem.CacheState.STREAMING ||
                            status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED ||
                            status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED);
                }
                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream); // Stream
                }
                if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, // Pause
                            R.string.audio_context_menu_pause);
                }
                if(isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, // Stop
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service, isCurrentTrackPlaying is false, so Play is always added
                // and the service call is never reached.
                if(audioService == null) {
                    if(!isCurrentTrackPlaying() || audioService.isPlaying() == false) {
                        addMenuItem(menu, 15, // Play
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if(!isCurrentTrackPlaying() || audioService.isPlaying() == false) {
                        addMenuItem(menu, 15, // Play
                                R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, // Pause
                                R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, // Stop
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar is past the start.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind); // Rewind
        
            // Delete appears whenever the file is in the cache, whether it is streaming or not.
            if(cacheService.isDownloaded(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete); // Delete
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
	    Intent i;
        // Actions that break (stream, download-and-play, play) go on to the Play analytics event
        // below; the others return at once without logging.
        switch(item.getItemId()) {
            case 14: // Stream
                startPlayback(PlayerType.STREAM);
                break;
            case 11: // Download and play
                if(playlist != null) {
                    AudioItem playing = playlist.getItem(trackIndex);
                    if(playing != null) {
                        // A fresh request code keeps this PendingIntent from replacing an earlier
                        // one. The cache service can fire it to play the episode once the download
                        // finishes.
                        int callerId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast38701.buildPlayPendingIntent(this, playlist, trackIndex, playing.title, callerId);
                        if(cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            // While unbound, the same request goes to the cache service as a
                            // DOWNLOAD intent, with the uri, the autoplay flag and the
                            // PendingIntent as extras.
                            i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(i);
                        }
                        break;
                    }
                }
                // With no playlist or no item at trackIndex, nothing is downloaded and the method
                // returns without logging.
                return true;
            case 12: // Download
                if(cacheService != null) {
                    // A plain download with no autoplay, sent either directly or as an intent.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13: // Cancel download
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 15: // Play
                startPlayback(playerType);
                break;
            case 16: // Pause
                if(isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop needs only this playlist to be active in the service, even if it is playing
                // another track of it.
                if(isPlaylistActive()) {
                    i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18: // Rewind
                if(isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved progress of the playlist's
                    // current item. The bar resets only when that item is also the shown episode.
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null)
                            cacheService.setProgress(current.uri, 0);
                    }
                    if(getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // With no bound cache service, the delete is sent as a DELETE intent and the
                    // result comes back as a DELETED broadcast.
                    i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast Episode", "Play", "Podcast38701");
        return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated, then the items whose visibility changes later are kept in fields.
        // onPrepareOptionsMenu sets their real visibility.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if(showShareItem) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection
        Intent intent = null;
        // Cases that break go on to startActivity with the prepared intent. That covers
        // preferences and share; every other case returns first.
        switch(menuItem.getItemId()) { 
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                String msg = null;
                // Shows the playlist's current episode, or a toast when there is no current index
                // or no playlist.
                if(playlist != null) {
        			int currentTrack = playlist.getCurrentIndex();
        			if(currentTrack != -1) {
        				showTrack(currentTrack);
        			} else {
    					msg = getString(R.string.no_current_track);
    				}
                } else {
                    msg = getString(R.string.error_no_playlist);
                }
                if(msg != null) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                // Same as the context menu's Stop: the service is stopped only when it holds this
                // playlist.
                if(isPlaylistActive()) {
                    Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.rewind:
                // Same as the context menu's Rewind: the playlist's current item is reset, and the
                // bar only when that item is shown.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null)
                            cacheService.setProgress(current.uri, 0);
                    }
                    if(getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if(cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.share:
                // Builds the share text "title (artist, album, date) uri". Example: artist A with
                // no album and no date gives "Ep (A) uri". With no artist, the album and then the
                // date fill the brackets.
                StringBuffer episodeInfo = new StringBuffer();
                // If there is no playlist, the activity title is shared instead of episode
                // details.
                String title = getTitle().toString();
                
                if(playlist != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	if(item != null) {
						String shareTitle = item.title;
						String artistName = item.artist;
						String albumName = item.album;
						String pubDate = item.date;
						
						boolean artistNameSet = artistName != null && artistName.length() > 0;
						boolean albumNameSet = albumName != null && albumName.length() > 0;
						boolean pubDateSet = pubDate != null && pubDate.length() > 0;
                		
                		// 1. Add episode title
                		episodeInfo.append(shareTitle);
                		
						if(artistNameSet || albumNameSet || pubDateSet) {
							// 2. Add artist, album and date
							episodeInfo.append(" (");
							if(artistNameSet) {
								episodeInfo.append(artistName);
								if(albumNameSet) {
									episodeInfo.append(", ").append(albumName);
								}
								if(pubDateSet) {
									// A date that cannot be parsed is left out of the share text,
									// though its separator is not added either.
									Date date = DateParser.parse(pubDate);
									if(date != null) {
										episodeInfo.append(", ").append(
												DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if(albumNameSet) {
								// Only album set
								episodeInfo.append(albumName);
								if(pubDateSet) {
									Date date = DateParser.parse(pubDate);
									if(date != null) {
										episodeInfo.append(", ").append(
												DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if(pubDateSet) {
								Date date = DateParser.parse(pubDate);
								if(date != null) {
									episodeInfo.append(DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							episodeInfo.append(")");
						}
						// The episode uri always follows the description, so the recipient gets a
						// link to the audio.
						episodeInfo.append(" ").append(item.uri);
                    }
                    title = episodeInfo.toString();
                }
                // Create the text message with a string
                intent = new Intent(Intent.ACTION_SEND); 
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format and offered to any app that
                // accepts plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
   }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputes every dynamic item each time the menu is shown. The go-to item shows when
        // this playlist is in the service and its current index is set and differs from the shown
        // one.
        if(gotoCurrentItem != null) {
            if(playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentTrack = playlist.getCurrentIndex();
    			gotoCurrentItem.setVisible(currentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, this also honours downloadsEnabled. The cancel item shows for
        // queued files as well as those downloading.
        if(downloadsEnabled && cacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem playing = playlist.getItem(trackIndex);
            boolean streaming = playing != null && playing.isRemote() && !cacheService.isDownloaded(fileName);
            if(downloadItem != null)
                downloadItem.setVisible(streaming && canDownload(fileName));
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(streaming && isQueuedOrDownloading(fileName));
            if(deleteItem != null)
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
        } else {
            if(downloadItem != null)
                downloadItem.setVisible(false);
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
	public void onPause()
	{
		super.onPause();
	}
    
	@Override
	public void onDestroy()
	{
		// Stops the blink timer so that its ticks do not keep running after the activity is
		// destroyed.
		stopBlink();
		super.onDestroy();
	}

    /**
     * Receives the audio service's local broadcasts: state, position, track and error changes.
     * Only events about this screen's player type and shown episode change the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			// Called on the main thread when we get an intent.
			String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String phase = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// When the event is for another player type, or the shown episode is not the
				// playlist's current one, the controls are reset to a stopped, blinking view.
				if(playerType != 2 ||
						playlist == null || current == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!current.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				} else {
					// valueOf throws IllegalArgumentException for a name the enum does not have,
					// and NullPointerException for a missing extra.
					PlaybackState state = PlaybackState.valueOf(phase);
					updatePlayPauseButtons(state == PlaybackState.Playing);
                    if(state == PlaybackState.Playing) {
						updateSeekBar();
                        startBlink();
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if(state == PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if(state == PlaybackState.Stopped) {
						// Unlike syncWithService, a Stopped broadcast does not restore the saved
						// progress after the reset, so the bar shows 0:00.
						resetProgress();
                        startBlink();
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if(state == PlaybackState.Preparing) {
                        startBlink();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null && item.isRemote()) {
                                if(cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playback starts, the go-to-current item may need to show or hide.
                    if(state == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and save the position in the cache, but only for
                // the shown file.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if(isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if(cacheService != null) {
                        cacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Ignored on this screen
            } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track when the service holds this
                // playlist with player type 2.
                int trackIdx = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if(trackIdx != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2)
                    showTrack(trackIdx);
            } else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if(audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Handler for file downloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called on the main thread when we get an intent.
            String action = intent.getAction();
            if("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    long totalBytes = 0, downloadedBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known size, the status shows downloaded of total bytes. Both counts
                    // go through toProgressUnits, and the bar hides once progress reaches the
                    // maximum.
                    if(totalBytes > 0) {
                        setStatusMessage(TimeFormatter
                                .formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(downloadedBytes);
                        int maximum = TimeFormatter.toProgressUnits(totalBytes);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setMax(maximum);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
                        }
                    } else { // unknown length
                        setStatusMessage(TimeFormatter
                                .formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }           
            } else if("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    // A non-empty error message is shown inside the error_message text; otherwise
                    // the generic ERROR status is shown.
                    String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    
    /**
     * Handler for audio cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called on the main thread when we get an intent.
            String action = intent.getAction();
            if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if(fileName != null) {
                    // Either cache file finishing its load can change what is cached, so the menu
                    // items are recomputed.
                    if(fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast38701_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    // A completed or already-cached download hides the bar, refreshes the menu and
                    // shows DOWNLOADED. The state is then written back to the cache.
                    if(fileName.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        // With the audio service bound and on this track, its current position
                        // is saved together with DOWNLOADED. -1 marks any other case, and then
                        // only the status is saved.
                        if(fileName != null && cacheService != null && playlist != null) {
                            // The live position is saved with the state only when the audio
                            // service is on this episode; otherwise only the state is set.
                            int currentPosition = isCurrentTrackPlaying() ?
                                audioService.getPosition() : -1;
                            if(currentPosition != -1) {
                                cacheService.setProgressAndState(fileName, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fileName, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        // The deleted message stays for 4.5 seconds, and then the line shows the
                        // playing, paused or cache state again.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Playing and paused states come from the audio service first.
                                    // Otherwise the cache's state for the file is shown.
                                    if(audioService != null) {
                                        if(audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if(audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if(cacheService != null)
                                            showCacheStatus(cacheService.getState(getCurrentFile()));
                                    } else if(cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // A toast confirms the deletion immediately, alongside the status text.
                        Toast.makeText(Podcast38701_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        // A cancel reported by the cache service shows CANCELLED and recomputes
                        // the menu items.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if(error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra rather than FROM_URI. valueOf
                // throws if the status name is not a CacheState constant.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if(statusName != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the banner ad into the content container when the base class signals a delayed
        // ad load.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } 
}
