/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, stream,
 * download, cancel, delete or share it. The activity binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions. It binds both in onStart and unbinds
 * both in onStop, and in between it listens to local broadcasts from both services and from the
 * file downloader. Those broadcasts keep the seek bar, play and pause buttons, status line and
 * menu items current. trackIndex picks the shown item in playlist, and most helpers compare it
 * with the service's playlist and currentTrackIndex to tell whether the shown episode is the one
 * the service holds. loadTrack fills the views for an index, then syncWithService and
 * updateSeekBar align the controls with the service's state.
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

public class Podcast612_Episode extends MivorioActivity {

	/**
	 * Static, so the value is shared by every instance of this screen in the process; it gates the
	 * download entries in the context menu and all three download-related options items.
	 */
	private static boolean showDownloadActions = true;
	/**
	 * One shared checker serves every instance; isParentReachable asks it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * True only after onServiceConnected got a live AudioService, and cleared again on disconnect
	 * or in onStop; playback calls that need the service check audioService itself, not this flag.
	 */
	private boolean serviceConnected;
	private AudioService audioService;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives, so onStart
	 * does not bind twice and onStop still unbinds a binding that never connected.
	 */
	private boolean bindingRequested;
	/**
	 * The pair for the cache service works like serviceConnected and bindingRequested, and both
	 * are cleared together in onStop.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Flipped by the blink runnable on every tick, so the current-time text alternates between
	 * visible and invisible while blinking runs.
	 */
	private boolean blinkVisible;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getActivityIndex, and loadTrack
	 * uses it to name this screen in the analytics category.
	 */
	int themeId = -1;
	/**
	 * Index of the shown episode in playlist, -1 when none is loaded; only loadTrack changes it,
	 * and only for an index with an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	/**
	 * Starts as STREAM but onStart replaces it with the saved default play mode; the play button
	 * and context item 15 pass it to playTrack, while item 14 always streams.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity, so it posts to the main thread; it runs the delayed status
	 * refresh after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause images and the header texts; applyToolbarColor replaces it with
	 * a theme color or the swatch's matched text color.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Playlist whose items this screen shows; when the bound service holds the same playlist,
	 * onServiceConnected swaps in the service's instance so current index and state are read from
	 * one object.
	 */
	private Playlist playlist;
    /**
     * These handles come from onCreateOptionsMenu and stay null until the menu exists, which is
     * why every updater checks them before use.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields below are looked up lazily on first use; onStop clears seekBar and
     * statusText so the next lookup finds the current views.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Two listeners are kept so updatePlayButtons can swap which one the buttons container gets:
     * pause while playing, play otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The runnable handed to BlinkTimer toggles the current-time text on each call and does
     * nothing until currentTimeText has been looked up; startBlink and stopBlink drive it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() { public void run() { if (currentTimeText != null) { currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible; }}});

    /**
     * Connection to the playback service, reconciling this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
    	@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
    	{
    		// The binder carries a reference to the service; if it yields null the method returns
    		// early, leaving serviceConnected false and the screen unsynced.
    		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
    		if (audioService == null)
    		{
    			return;
    		}

    		serviceConnected = true;
    		
    		// Runs before the playlist reconciliation, so with the old playlist the bar may show
    		// saved progress; the menu refresh below then picks up the final state.
    		updateSeekBar();
    		
    		if (playlist != null)
    		{
    			Playlist servicePlaylist = audioService.getPlaylist();
    			
    			// A service with no playlist or an empty one simply takes over this screen's
    			// playlist.
    			if (servicePlaylist == null || servicePlaylist.size() == 0)
    			{
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
    			}
    			else if (playlist.isSamePlaylist(servicePlaylist))
    			{
    				// Same playlist: adopt the service's instance so later reads of current index
    				// and playback state see what the service sees.
    				playlist = servicePlaylist;
    			}
    			else
    			{
    				// A different playlist replaces the service's one only if that one is not
    				// preparing, playing or paused, so binding this screen never interrupts
    				// playback of another list.
    				if (servicePlaylist.playbackState != PlaybackState.Preparing
    						&& servicePlaylist.playbackState != PlaybackState.Playing
    						&& servicePlaylist.playbackState != PlaybackState.Paused)
    				{
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
    				}
    			}
    			
    			// The goto-current-track item depends on whether the playlists now match, so the
    			// options menu is rebuilt.
    			supportInvalidateOptionsMenu();
    			
    			// When the shown episode is the service's current one and it is paused, the
    			// blinking time is stopped, provided the playlist's current item is the same item
    			// the service reports.
    			if (audioService != null
    					&& playlist.getCurrentIndex() == trackIndex
    					&& audioService.state == PlaybackState.Paused)
    	        {
    				AudioItem item = playlist.getCurrentItem();
    				if (item != null && item.isSameAs(audioService.getCurrentItem()))
    				{
    					stopBlink();
    				}
    	        }
    		}
    		else
    		{
    			// Without its own playlist, the screen adopts the service's list only when its
    			// player type is 2 and the list names this screen as owner.
    			Playlist servicePlaylist = audioService.getPlaylist();
    			
        		if (servicePlaylist != null && servicePlaylist.size() > 0
        				&& audioService.getPlayerType() == 2)
        		{
        			String className = getClass().getName();
        			// Ownership matches either on the exact class name or on ownerName being a
        			// substring of it, so a shorter owner name that appears inside this class's
        			// full name also counts.
        			if (className.equals(servicePlaylist.activityClassName)
        					|| className.contains(servicePlaylist.ownerName))
        			{
        				playlist = servicePlaylist;
        				// Loads the episode the service is on, so reopening the screen shows what
        				// is playing.
        				loadTrack(playlist.getCurrentIndex());
        			}
        		}
    		}
    	}

		// bindingRequested stays true here, so onStart does not bind again until onStop has
		// unbound and reset the flags.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceConnected = false;
			audioService = null;
		}
    };

    /**
     * Connection to the cache service; once it is available, the cache-dependent parts of the
     * screen are filled in.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    	@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
    	{
    		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

    		cacheServiceConnected = true;

    		if (audioCacheService != null)
    		{
    			// Selects the shared cache file and then asks for this podcast's own file, the
    			// same two calls onStart makes when the service is already connected.
    			audioCacheService.setCurrentFile("audio_cache.dat");
    			audioCacheService.loadCacheFileIfNotMarked("Podcast612_cache.dat");
		
    			if (playlist != null)
    			{
    				AudioItem item = playlist.getItem(trackIndex);
    				if (item != null)
    				{
    					// The status line could not show cache state before this connection
    					// existed, so it is refreshed now for the shown item.
    					updateCacheStatus(item.uri);
    					boolean isCurrentSong = false;
    					if (audioService != null)
    					{
    						if (playlist.isSamePlaylist(audioService.getPlaylist())
    								&& audioService.currentTrackIndex == trackIndex)
    						{
    							isCurrentSong = true;
    						}
    					}
    					// The saved position is restored only when the service is not on this
    					// track; otherwise the live position from updateSeekBar stays in place.
    					if (!isCurrentSong)
    					{
    						restoreSeekPosition(item.uri);
    					}
    				}
    				// Download, cancel and delete visibility all depend on cache state, so they
    				// are recomputed once the service is bound.
    				updateMenuItems();
    			}
    		}
    	}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
    };

    /**
     * Updates the bar once a second while the bound service plays, reposting itself only while
     * isPlaying holds, so pausing or stopping ends the loop; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
    	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
		{
	    	boolean isCurrentSong = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	    			&& audioService.currentTrackIndex == trackIndex;
			
			// Position is copied only when the service is on the shown track; for any other track
			// the loop keeps running without touching the bar.
			if (isCurrentSong)
			{
		    	int seekPosition = audioService.getPosition();
		    	// A position of 0 or below shows 0:00 rather than a formatted negative time.
		    	if (seekPosition > 0)
		    	{
		    		seekBar.setProgress(seekPosition);
		    		setCurrentTime(TimeFormatter.formatMillis(seekPosition));
		    	}
		    	else
		    	{
		    		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
		    	}
			}
			if (audioService.isPlaying())
			{				
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}};

	/**
	 * Lazy lookup; returns null if the layout has no seek bar, and callers then skip progress
	 * updates.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * Returns the cache service's state for uri, or fallbackState when that state is NONE or the
	 * service is not bound. Example: unbound service with fallback PLAYING gives PLAYING; a bound
	 * service reporting DOWNLOADED gives DOWNLOADED.
	 */
	private CacheState getCacheState(String uri, CacheState fallbackState)
	{
		CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheState.NONE;
		if (state == CacheState.NONE)
		{
			state = fallbackState;
		}
		
		return state;
	}

	/**
	 * -1 means resolve the text color from the toolbar_theme attribute; if that attribute does not
	 * resolve (id 0), the previous toolbarTextColor is kept. Any other value is used as given.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				toolbarTextColor = textColor;
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			// SRC_IN replaces the icon's colors with the tint while keeping its shape.
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarTextColor);
		}

		// A local lookup is used here, so the statusText field is left as it was.
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(toolbarTextColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarTextColor);
		}

		TextView trackPositionText = (TextView) findViewById(R.id.track_text);
		if (trackPositionText != null)
		{
			trackPositionText.setTextColor(toolbarTextColor);
		}

		TextView trackDateText = (TextView) findViewById(R.id.date_text);
		if (trackDateText != null)
		{
			trackDateText.setTextColor(toolbarTextColor);
		}
	}
	
	/**
	 * Starts the service so it keeps running on its own, then binds only if not yet connected;
	 * when already connected no onServiceConnected will follow, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		
		if (!serviceConnected)
		{
			bindingRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Adds the item only if the menu has no item with that id, so no id is added twice when one
	 * menu is built from several checks.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own description text.
	 */
	private void showCacheState(CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// Keep this list in step with CacheState: any state not named here shows its
			// description.
			if (state == CacheState.STOPPED || state == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getDescription(this));
			}
		}
	}
	
	/**
	 * Only one of the play and pause buttons is left visible, and a tap on the buttons container
	 * does the opposite of the current state.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * False without the cache service; otherwise true unless the file is queued, downloading,
	 * downloaded or playing. Example: CANCELLED, ERROR or NONE all allow a new download.
	 */
	private boolean canStartDownload(String currentUri)
	{
		if (audioCacheService == null) return false;
		
		CacheState state = audioCacheService.getState(currentUri);
		return state != CacheState.QUEUED
				&& state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast612_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Plays with the preferred player type and records a play event; the pause listener pauses
	 * only when the shown track is the service's current one.
	 */
	final class PlayClickListener implements View.OnClickListener { @Override public void onClick(View view) { Podcast612_Episode.this.playTrack(playerType); getActivityTitleForAnalytics(); Analytics.trackEvent("Podcast Episode", "Play", "Podcast612"); }}
	final class PauseClickListener implements View.OnClickListener { @Override public void onClick(View view) { Podcast612_Episode.this.pausePlayback(); }}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the activities this screen may treat as its parent, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Finishes explicitly before the default back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// A fresh request code per download keeps this PendingIntent from being merged
					// with an earlier one for another episode, since PendingIntents that differ
					// only in extras are otherwise treated as the same.
					int requestCode = RequestCodes.next();
					PendingIntent intent = Podcast612.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					// When bound, the cache service starts the download directly; otherwise the
					// same request travels as a DOWNLOAD intent with AUTOPLAY true and the play
					// PendingIntent, which also starts the service.
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentFileUri(), false, true, intent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
				        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
				        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
				        startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast612");
				}
			}
			return true;
		// Plain download: the same two paths as item 11 but with AUTOPLAY false and no play
		// intent.
		case 12:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFileUri(), false);
			}
			else
			{
		        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
		        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
		        startService(downloadIntent);
			}
			return true;
		// Cancel acts only through a bound cache service; with none bound the item does nothing.
		case 13:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 15:
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast612");
			return true;
		// Pause is sent only if the service is on the shown track, so another track's playback is
		// left alone.
		case 16:
			if (isTrackPlaying())
			{
				pausePlayback();
			}
			return true;
		// Rewind seeks the service to 0 when it holds this playlist, clears the saved progress of
		// the playlist's current item, and resets the bar only when that item is the shown track.
		case 18:
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null)
				{
					if (isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		// Streams regardless of the preferred play mode.
		case 14:
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast612");
			return true;
		// Stop goes through a STOP intent to the audio service, and only when the service holds
		// this playlist.
		case 17:
			if (isPlaylistPlaying())
			{
				Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(stopIntent);
			}
			return true;
		// Delete uses the bound cache service, or a DELETE intent when it is not bound.
		case 19:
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
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls from the stub, wires the buttons, and picks the track from saved state
	 * or the launch intent; binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast612_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared by the inflated layout's root instead of replacing it
			// with another id.
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons makes a long press open the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (themeId == -1)
		{
			themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast612");
		}

		if (savedInstanceState != null)
		{
			// A bundle without "Track" yields 0; onStart loads the restored index once it has
			// fetched the playlist.
			trackIndex = savedInstanceState.getInt("Track");
	        if (playlist != null && trackIndex != -1)
	        {
	        	loadTrack(trackIndex);
	        }
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// TRACK_INDEX defaults to -1, which loadTrack ignores when the playlist has no
				// item there.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast612_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		
		// Banner ads go into contentAdLayout here and again in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the text color from the theme before a swatch color is
		// known.
		applyToolbarColor(-1);
	}

	/**
	 * Without a bound cache service or a playlist only the header title is set; otherwise the
	 * entries depend on whether the episode is remote and not yet downloaded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// Remote, not-downloaded episodes get the download, cancel, stream, pause and stop
			// entries that fit their cache state.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
			{
		        // Download entries need showDownloadActions and a state that allows a new
		        // download.
		        if (showDownloadActions && canStartDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
			
		        if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String uri = getCurrentFileUri();
				
				boolean showStream = false;
				CacheState state;
				if (audioCacheService != null)
				{
					 state = audioCacheService.getState(uri);
					 // Streaming is offered unless the file is already streaming, downloading,
					 // downloaded, playing or paused.
					 if (state != CacheState.STREAMING
							 && state != CacheState.DOWNLOADING
							 && state != CacheState.DOWNLOADED
							 && state != CacheState.PLAYING
							 && state != CacheState.PAUSED)
					 {
						 showStream = true;
					 }
				}
				
				if (showStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// Pause and stop appear only when the service is on the shown track; stop also
				// covers the paused case.
				if (isTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
	
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no audio service, isTrackPlaying is false, so the first operand is true and
				// audioService is never dereferenced: play is always offered.
				if (audioService == null)
				{
					if (!isTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// With a service: play unless this track is playing now, pause if it is, stop
					// if it is playing or paused.
					if (!isTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
	
					if (isTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
	
					if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
	
	        // Rewind is offered once the bar has moved past 0.
	        if (seekBar != null && seekBar.getProgress() > 0)
	        {
	        	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	        }
	        
	        // Delete appears for any downloaded file, remote or not.
	        if (audioCacheService.isDownloaded(getCurrentFileUri()))
	        {
	        	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	        }
		}
	}

	/**
	 * Keeps handles to the download, cancel, delete and goto items so later updaters can toggle
	 * them without a menu reference.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

		if (!showShareOption)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			// The share item is forced into the action bar and given its icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The base class takes the inflater, the menu and true to finish the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink timer so it no longer toggles the time text of a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
	    stopBlink();
	    super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls, as in onStart, see the new extras; a TRACK_INDEX of
	 * -1 keeps the shown episode.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			// The playlist is replaced only when the manager has one; otherwise the old list is
			// kept.
			Playlist currentPlaylist = Podcast612_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * The options actions mirror the context menu, plus goto current track, preferences and share.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFileUri(), false);
			}
			else
			{
		        Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
		        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
		        startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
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
		// Jumps to the playlist's current index; a toast explains when there is no playlist or no
		// current track.
		case R.id.goto_current_track:
			int message = 0;
			if (playlist != null)
			{
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1)
				{
					loadTrack(currentTrack);
					return true;
				}
				else
				{
					message = R.string.no_current_track;
				}
			}
			else
			{
				message = R.string.error_no_playlist;
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			Intent prefs = new Intent(this, PodcastPreferences.class);
			startActivity(prefs);
			return true;
		// Same steps as context item 18.
		case R.id.rewind:
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null)
				{
					if (isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		// Builds "title (artist, album, date) uri", leaving out empty parts. Example: artist "A",
		// no album, and a date that parses gives "Title (A, <short date>) <uri>"; with no artist,
		// album or date it is just "Title <uri>".
		case R.id.share:
		{
			String trackInfo = "";
			String title = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String trackTitle = audioItem.title;
					String trackArtist = audioItem.artist;
					String trackAlbum = audioItem.album;
					String trackDate = audioItem.date;
					
					boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
					boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
					boolean hasDate = trackDate != null && trackDate.length() > 0;
					
					if (hasArtist || hasAlbum || hasDate)
					{
						trackInfo = trackTitle + " (";
						if (hasArtist)
						{
							trackInfo += trackArtist;
							if (hasAlbum)
							{
								trackInfo += ", " + trackAlbum;
							}
							if (hasDate)
							{
								// A date that DateParser cannot parse is dropped from the text
								// rather than shown raw.
								Date date = DateParser.parse(trackDate);
								if (date != null)
								{
									trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							trackInfo += trackAlbum;
							if (hasDate)
							{
								Date date = DateParser.parse(trackDate);
								if (date != null)
								{
									trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(trackDate);
							if (date != null)
							{
								trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackInfo += ")";
					}
					else
					{
						trackInfo = trackTitle;
					}
					
					trackInfo += " ";
		
					trackInfo += audioItem.uri;
				}
				
				// With a playlist, the screen title is replaced by the built text.
				title = trackInfo;
			}

			// A text/plain ACTION_SEND goes to whichever app the system resolves; the text is the
			// listening_to string filled with the built title.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 

			emailIntent.setType("text/plain");

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

			startActivity(emailIntent);
			return true;
		}
		// Same as context item 17.
		case R.id.stop:
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Goto is shown only when the service holds this playlist, it has a current track, and that
	 * track is not the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
		        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

		        int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download entries need showDownloadActions, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (showDownloadActions && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean playAndDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);

			if (downloadItem != null)
			{
				downloadItem.setVisible(playAndDownload && canStartDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				// Unlike updateMenuItems, cancel is also shown here for a download that is only
				// queued.
				cancelDownloadItem.setVisible(playAndDownload && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the shown episode after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist, loads the restored or requested episode, reads the play mode, binds
	 * both services, registers the three receivers, and refreshes the bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast612_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int trackIndex;
			// A restored or previously loaded index wins over the intent's TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
		        loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1)
					{
				        loadTrack(trackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here; startAndBind starts it when playback begins, and
		// bindingRequested keeps a second bind from being made while one is pending.
		if (!serviceConnected && !bindingRequested)
		{
			bindingRequested = true;
	        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
        
		// The cache service is started before binding so it keeps running after onStop unbinds;
		// BIND_IMPORTANT is passed with BIND_AUTO_CREATE.
		if (!cacheServiceConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
	        bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && audioCacheService != null)
        {
			// Already connected: reselect the cache files, as onServiceConnected does on a fresh
			// connection.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast612_cache.dat");
		}

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null so the next onStart registers a new one.
        if (audioServiceReceiver == null)
        {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    		{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
        }
        
        if (fileDownloaderReceiver == null)
        {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null)
    		{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    		}
        }
        
        if (audioCacheServiceReceiver == null)
        {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    		if (audioCacheServiceReceiver != null)
    		{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    		}
        }

		// Does nothing until the audio service is bound; onServiceConnected calls it again then.
		updateSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Runs before unbinding so the cache service reference is still set when the save is
		// requested.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbinding also resets both flags, so the next onStart binds again.
		if (serviceConnected || bindingRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindingRequested = false;
	        audioService = null;
		}
		
		if (cacheServiceConnected || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Dropping these cached views forces fresh lookups after the activity comes back.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Loads the item at trackIndex into the views; an index with no item leaves everything,
	 * including this.trackIndex, unchanged.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
	        AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
		
			    String title = item.title;
			    String description = item.description;
			    String pubDate = "";
				String dateText = item.date;
			    if (dateText != null && dateText.length() > 0)
			    {
			    	Date date = DateParser.parse(dateText);
			    	Date currentDate = new Date();
			    	if (date != null)
			    	{
				    	// Shows the date relative to now with minute resolution and abbreviated
				    	// units and month, so a date a few hours old reads as a short relative
				    	// span; an unparseable date is shown as its raw text.
				    	pubDate = DateUtils.getRelativeTimeSpanString(
			    			    date.getTime(), 
			    			    currentDate.getTime(), 
			    			    DateUtils.MINUTE_IN_MILLIS, 
			    			    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
			    			    .toString();
			    	}
			    	else
			    	{
			    		pubDate = dateText;
			    	}
			    }
			    TextView titleText = (TextView) findViewById(R.id.title_text);
			    if (titleText != null)
			    {
			    	titleText.setText(title);
			    }
			    TextView trackPositionText = (TextView) findViewById(R.id.track_text);
			    String trackPositionString;
			    if (this.trackIndex != -1 && playlist != null)
			    {
			    	// Position is 1-based: index 0 in a 12-item list shows "1" of "12".
			    	trackPositionString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			    	if (trackPositionText != null)
			    	{
			    		trackPositionText.setText(trackPositionString);
			    		trackPositionText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (trackPositionText != null)
			    	{
			    		trackPositionText.setVisibility(View.GONE);
			    	}
			    }
			    
			    TextView trackDateText = (TextView) findViewById(R.id.date_text);
			    if (pubDate != null && pubDate.length() > 0)
			    {
			    	if (trackDateText != null)
			    	{
			    		trackDateText.setText(pubDate);
			    		trackDateText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (trackDateText != null)
			    	{
			    		trackDateText.setVisibility(View.GONE);
			    	}
			    }
			    
			    TextView descriptionText = (TextView) findViewById(R.id.description_text);
			    if (descriptionText != null)
			    {
			    	if (description == null)
			    	{
			    		description = getString(R.string.no_description);
			    	}
			    	descriptionText.setText(description);
			    }
			    
			    TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
			    View artistLine = findViewById(R.id.artist_line);
			    TextView artistText = (TextView) findViewById(R.id.artist_text);
			    String artist = item.artist;
			    // The artist heading, line and text are shown or hidden together.
			    if (artist.length() > 0)
			    {
			    	if (artistHeadingText != null)
			    	{
			    		artistHeadingText.setVisibility(View.VISIBLE);
			    	}
			    	if (artistLine != null)
			    	{
			    		artistLine.setVisibility(View.VISIBLE);
			    	}
			    	if (artistText != null)
			    	{
				    	artistText.setText(artist);
					    artistText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (artistHeadingText != null)
			    	{
			    		artistHeadingText.setVisibility(View.GONE);
			    	}
			    	if (artistLine != null)
			    	{
			    		artistLine.setVisibility(View.GONE);
			    	}
			    	if (artistText != null)
			    	{
			    		artistText.setVisibility(View.GONE);
			    	}
			    }
				updateCacheStatus(item.uri);
				
				// The download bar stays only while the cache reports DOWNLOADING; with no cache
				// service the state is NONE, so it is hidden.
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
				// duration is in seconds and the bar runs in milliseconds: 90 gives a max of
				// 90000. A duration of 0 leaves the previous max.
				int duration = item.duration;
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(1000 * duration);
					}
				}
				// Reset first because restoreSeekPosition leaves the bar alone when nothing is
				// saved, so such a track shows 0:00.
				resetProgress();
				restoreSeekPosition(item.uri);
				
				updateGotoMenu();
				updateMenuItems();
				
				// Aligns buttons, blinking and status with the service after the views are filled.
				syncWithService();
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever track it is on and whether or not it
	 * is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null) return false;
		
		CacheState state = audioCacheService.getState(uri);
		return state == CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the shown one, without asking the service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String currentUri)
	{
		if (audioCacheService == null) return false;
		
		CacheState state = audioCacheService.getState(currentUri);
		return state == CacheState.QUEUED
				|| state == CacheState.DOWNLOADING;
	}

	/**
	 * Same playlist and the service's current index equals the shown one; playback state is not
	 * checked, so a paused or stopped service still counts.
	 */
	private boolean isTrackPlaying()
	{
		return this.audioService != null && playlist != null 
		        && playlist.isSamePlaylist(this.audioService.getPlaylist())
		        && this.audioService.currentTrackIndex == this.trackIndex;
	}

	/**
	 * null or empty never matches, and getCurrentFileUri returns "" when no item is loaded.
	 */
	private boolean isCurrentFile(String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}
	
	private CacheState getCacheStatus(String currentUri)
	{
		return audioCacheService != null ? audioCacheService.getState(currentUri) : CacheState.NONE;
	}

	/**
	 * Chooses how to play the shown item. Local files and assets play directly. A remote item
	 * plays from the cache if downloaded, streams when asked to, or else is downloaded first with
	 * autoplay.
	 */
	private void playTrack(PlayerType type)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hands the playlist to the service before any PLAY intent, so the TRACK_INDEX extra
			// refers to this list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isLocalFile() && !item.isAsset())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.isDownloaded(item.uri))
							{
								// Already in the cache: play the downloaded file
								Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								// Playback resumes where the bar shows, and the same position is
								// saved for the file.
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// STREAMING is shown only if the service is already on this file
								// and streaming; otherwise PLAYING.
								showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAndBind(intent);
								return;
							}

							if (type == PlayerType.STREAM)
							{
								Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// The reverse of the branch above: PLAYING only if the service is
								// on this file and playing it from a local file.
								showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBind(intent);
								return;
							}

							// Download first; playback starts once the file is cached
							if (canStartDownload(item.uri))
							{
								// The position is saved before the download so playback can resume
								// there once the file is cached; the download call is made with
								// autoplay true.
								String uri = item.uri;
								if (uri != null && uri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.download(uri, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									// A failed download start and missing external storage each
									// get their own toast.
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets need no cache, so they play directly; the cache
					// service only records the position when bound.
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					showCacheState(CacheState.PLAYING);
					startAndBind(intent);
				}
			}
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, and does nothing when the service
	 * is on another track or list.
	 */
	private void pausePlayback()
	{
		boolean isCurrentSong = audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		
		if (isCurrentSong)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
			}
	    	
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Bar progress in milliseconds, or 0 when there is no bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers compare it with
	 * broadcast uris, and an empty uri never matches.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			showCacheState(audioCacheService.getState(uri));
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the bar only when the saved progress is above 0; callers that want a clean start call
	 * resetProgress first.
	 */
	private void restoreSeekPosition(String uri)
	{
		int progress = 0;
		if (audioCacheService != null)
		{
			progress = audioCacheService.getProgress(uri);
	
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Goto is shown when this playlist plays in the service and its current track differs from the
	 * shown one; the menu is rebuilt only on a change.
	 */
	private void updateGotoMenu()
	{
        if (gotoCurrentItem != null)
        {
        	boolean menuVisible = gotoCurrentItem.isVisible();
        	
        	boolean show = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
        	
        	if (menuVisible != show)
        	{
        		gotoCurrentItem.setVisible(show);
        		supportInvalidateOptionsMenu();
        	}
        }
	}

	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Unlike onPrepareOptionsMenu, this does not check showDownloadActions, and it rebuilds the
	 * menu only when a visibility changed.
	 */
	private void updateMenuItems()
	{
		if (audioCacheService != null && playlist != null)
		{
			boolean showOptionsMenu = false;

			String uri = getCurrentFileUri();
			
			boolean playAndDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				playAndDownload = item.isRemote() && !audioCacheService.isDownloaded(uri);
			}

			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean enabled = false;
				if (playAndDownload && canStartDownload(uri))
				{
					enabled = true;
				}
				if (currentVisible != enabled)
        		{
					downloadItem.setVisible(enabled);
					showOptionsMenu = true;
        		}
			}
			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean enabled = false;
				// Cancel appears here only for DOWNLOADING, not for QUEUED.
				if (playAndDownload && isDownloading(uri))
				{
					enabled = true;
				}
				if (currentVisible != enabled)
        		{
					cancelDownloadItem.setVisible(enabled);
					showOptionsMenu = true;
        		}
			}
			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				boolean enabled = false;
				if (audioCacheService.isDownloaded(getCurrentFileUri()))
				{
					enabled = true;
				}
				if (currentVisible != enabled)
        		{
					deleteItem.setVisible(enabled);
					showOptionsMenu = true;
        		}
			}
			
			if (showOptionsMenu)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Without the cache service or a playlist, every download item is hidden, and the menu
			// is rebuilt only if one was visible.
			boolean showOptionsMenu = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				showOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				showOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				showOptionsMenu = true;
			}
			if (showOptionsMenu)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * For another track it shows the play button and stops blinking; for the shown track it maps
	 * the service state onto bar, blinking and status.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			final boolean ourTrack = isTrackPlaying();
			boolean isPlaying = audioService.isPlaying() && ourTrack;
			updatePlayButtons(isPlaying);
			if (!ourTrack)
			{
				stopBlink();
				return;
			}
	        PlaybackState serviceState = audioService.getPlaybackState();
	        if (serviceState == PlaybackState.Playing)
	        {
				updateSeekBar();
				startBlink();
				// While playing, the cache's state is shown, falling back to PLAYING when the
				// cache reports NONE.
				showCacheState(getCacheState(getCurrentFileUri(), CacheState.PLAYING));
	        }
	        else if (serviceState == PlaybackState.Paused)
	        {
				stopBlink();
				showCacheState(CacheState.PAUSED);
	        }
	        else if (serviceState == PlaybackState.Stopped)
     		{
				// A stopped service resets the bar to the saved position and shows the cache state,
				// or STOPPED if there is none.
				resetProgress();
				restoreSeekPosition(getCurrentFileUri());
	        	startBlink();
	        	
				showCacheState(getCacheState(getCurrentFileUri(), CacheState.STOPPED));
	        }
	        else if (serviceState == PlaybackState.Preparing)
	        {
				// Preparing shows buffering only for remote items that are not downloaded, since a
				// cached file needs no network buffering.
				startBlink();
	        	if (playlist != null)
	        	{
	        		AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.isRemote())
						{
							if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
	        	}
   	        }
		}
	}
	
	/**
	 * Clears the bar and time text without touching saved progress.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again. With a prepared service on this track, the bar takes the
	 * service's duration and live position and starts the per-second updater; otherwise it shows
	 * the cached progress.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isCurrentSong = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	        		&& audioService.currentTrackIndex == trackIndex;
			boolean isReady = audioService.isPrepared();
			if (isReady && isCurrentSong)
			{
				// getDuration serves as the max here and, formatted as milliseconds, as the total
				// time, replacing the item's seconds-based duration.
				seekBar.setMax(audioService.getDuration());
		    	int seekPosition = audioService.getPosition();
		    	if (seekPosition > 0)
		    	{
		    		seekBar.setProgress(seekPosition);
		    		setCurrentTime(TimeFormatter.formatMillis(seekPosition));
		    	}
		    	else
		    	{
		    		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
		    	}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
		    	AudioItem item = null;
		    	if (playlist != null)
		    	{
		    		item = playlist.getItem(trackIndex);
		    	}
		    	if (audioCacheService != null && item != null)
				{
		        	int seekPosition = audioCacheService.getProgress(item.uri);
			    	if (seekPosition > 0)
			    	{
			    		seekBar.setProgress(seekPosition);
			    		setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			    	}
			    	else
			    	{
			    		seekBar.setProgress(0);
			    		setCurrentTime("0:00");
			    	}
				}
				else
				{
    	    		// Without cache progress only the bar resets; the time text is left as it was.
    	    		seekBar.setProgress(0);
				}
			}
			
            // A new listener is set on each call. Only fromUser changes act, so the programmatic
            // setProgress calls from the updater do not send seeks back to the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isCurrentSong = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				        		&& audioService.currentTrackIndex == trackIndex;
						if (isCurrentSong)
						{
							// Only the service's current track is seeked; for any other episode
							// the drag just saves a start position for the next play.
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUri(), progress);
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
					
				}});
			boolean isPlaying = audioService.isPlaying();

			// The pause button shows only when the service is playing this very track.
			isPlaying &= isCurrentSong;
			updatePlayButtons(isPlaying);
		}
	}
	
	private void stopBlink()
	{
		if (blinkController != null)
		{
			blinkController.stop();
		}
	}

	/**
	 * Blinking starts only when the time text exists, and the text is made visible first so the
	 * cycle starts from a shown state.
	 */
	private void startBlink()
	{
		if (blinkController != null)
		{
			if (currentTimeText != null)
			{
				blinkController.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A swatch of -1 keeps the current backgrounds; the text color is applied either way, with -1
	 * resolving it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int matchedTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
	
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
			
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(matchedTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Every branch except LOADED ignores broadcasts about uris other than the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
	    		String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
	    		if (file != null)
	    		{
	    			// Either the shared cache file or this podcast's file finishing loading can
	    			// change download state.
	    			if (file.equals("audio_cache.dat")
	    					|| file.equals("Podcast612_cache.dat"))
	    			{
	    				updateMenuItems();
	    			}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
						updateMenuItems();
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
	    		// ALREADY_IN_CACHE is handled like a finished download.
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			hideDownloadProgress();

	        			updateMenuItems();
	        			showCacheState(CacheState.DOWNLOADED);
	        			
	            		if (uri != null)
	            		{
	            			if (audioCacheService != null && playlist != null)
	            			{
		            			// -1 marks an audio service that is not on this track. Then only the
		            			// DOWNLOADED state is recorded. Otherwise the service's position is
		            			// stored together with it.
		            			int seekPosition = -1;
		            			// isTrackPlaying does not check playback state, so a paused
		            			// service on this track also gets its position stored.
		            			if (isTrackPlaying())
		            			{
		    	    				seekPosition = audioService.getPosition();
		            			}
		            			if (seekPosition != -1)
		            			{
		            				audioCacheService.setProgressAndState(uri, seekPosition, CacheState.DOWNLOADED);
		            			}
		            			else
		            			{
		    	            		audioCacheService.setState(uri, CacheState.DOWNLOADED);
		            			}
	            			}
	            		}
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			// The "deleted" text stays for the delay below before the real status
	        			// replaces it.
	        			setStatusMessage(context.getString(R.string.status_deleted));
	        			
	        			if (handler != null)
	        			{
	        				// After 3 * 1500 = 4500 ms the status is recomputed: PLAYING or PAUSED
	        				// from the service, otherwise the cache's state, then the menu items.
	        				handler.postDelayed(new Runnable() { public void run() {
	    	        			if (audioService != null)
	    	        			{
	    	        				if (audioService.isPlaying())
	    	        				{
	    	            				showCacheState(CacheState.PLAYING);
	    	        				}
	    	        				else if (audioService.isPaused())
	    	        				{
	            	    	            showCacheState(CacheState.PAUSED);
	    	        				}
	    	        				else if (audioCacheService != null)
	    	        				{
	    	            				showCacheState(audioCacheService.getState(getCurrentFileUri()));
	    	        				}
	    	        			}
	    	        			else if (audioCacheService != null)
	    	        			{
	        	    	    		showCacheState(audioCacheService.getState(getCurrentFileUri()));
	    	        			}
	        					updateMenuItems();
	    	        		}}, 3 * 1500);
	        			}

	        			Toast.makeText(Podcast612_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			showCacheState(CacheState.CANCELLED);

        				updateMenuItems();
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
	        			if (errorMessage != null && errorMessage.length() > 0)
	        			{
	            			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	        			}
	        			else
	        			{
		        			showCacheState(CacheState.ERROR);
	        			}

        				updateMenuItems();
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
	        			if (stateName != null)
	        			{
	        				// valueOf needs the exact name of a CacheState constant; the uri here
	        				// comes from the FILE extra, not FROM_URI.
	        				CacheState state = CacheState.valueOf(stateName);
	                		showCacheState(state);

	                		updateMenuItems();
	        			}
	        		}
				}
	    	}
		}
    }

    /**
     * Reacts to progress, cancel and error broadcasts from the downloader for the shown episode;
     * DOWNLOADED is registered but not handled here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
	        			long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
	        			// With a known total, status shows x of y and the bar uses TimeFormatter's
	        			// progress units; the bar hides once progress reaches max. With an unknown
	        			// total only the byte count is shown.
	        			if (totalBytes > 0)
	        			{
		        			setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		        			int progress = TimeFormatter.toProgressUnits(progressBytes);
		        			int max = TimeFormatter.toProgressUnits(totalBytes);
		        			if (downloadProgress == null)
		        			{
		        				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		        			}
		        			if (downloadProgress != null)
		        			{
		        				downloadProgress.setMax(max);
	    	        			downloadProgress.setProgress(progress);
		        				downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		        			}
	        			}
	        			else
	        			{
		        			setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
	        			}
	        			
	        			updateMenuItems();
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			showCacheState(CacheState.CANCELLED);
	        			
    					hideDownloadProgress();

	                	updateMenuItems();
	        		}
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0)
	    		{
	        		if (uri.equals(getCurrentFileUri()))
	        		{
	        			String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
	        			if (errorMessage != null && errorMessage.length() > 0)
	        			{
	            			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	        			}
	        			else
	        			{
		        			showCacheState(CacheState.ERROR);
	        			}

    					hideDownloadProgress();

	                	updateMenuItems();
	        		}
	    		}
			}
		}
    }
    
	/**
	 * Mirrors the service's playback events onto this screen when they concern the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
	    		String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
	    		int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
	        	AudioItem currentItem  = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
	        	boolean isCurrentSong = false;
	        	// A state change counts for this screen only with player type 2, when the
	        	// playlist's current index is the shown one, and when the broadcast item matches
	        	// that current item.
	        	if (playerType == 2)
	        	{
	        		isCurrentSong = playlist != null && currentItem != null 
	        				&& playlist.getCurrentIndex() == trackIndex
	        				&& currentItem.isSameAs(playlist.getCurrentItem());
	        	}
	        	if (isCurrentSong)
	        	{
	        		// valueOf needs the STATE extra to name a PlaybackState constant exactly.
	        		PlaybackState state = PlaybackState.valueOf(stateName);
		        	boolean serviceIsPlaying = state == PlaybackState.Playing;
	        		updatePlayButtons(serviceIsPlaying);
	        		if (state == PlaybackState.Playing)
		        	{
		        		updateSeekBar();
		    			startBlink();
		    			showCacheState(getCacheState(getCurrentFileUri(), CacheState.PLAYING));
		        	}
		        	else if (state == PlaybackState.Paused)
		        	{
		    			stopBlink();
		    			showCacheState(CacheState.PAUSED);
		        	}
		        	else if (state == PlaybackState.Stopped)
		     		{
		            	// Unlike syncWithService, a Stopped broadcast clears the bar without
		            	// restoring the saved position.
		            	resetProgress();

		    			startBlink();
		    			showCacheState(getCacheState(getCurrentFileUri(), CacheState.STOPPED));
		     		}
		        	else if (state == PlaybackState.Preparing)
		        	{
		        		startBlink();
		        		if (playlist != null)
		        		{
		        			AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isRemote())
								{
									if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
		        		}
		        	}
		        	// Goto visibility is rechecked only on Playing.
		        	if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
		        	{
						updateGotoMenu();
		        	}
	        	}
	        	else
	        	{
	        		// Any state change about another track resets the bar, shows the play button
	        		// and restarts blinking.
	        		resetProgress();

	        		updatePlayButtons(false);
	    			startBlink();
	        	}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
	    		String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
	    		// Moves the bar and saves the position only when the broadcast names the shown
	    		// file.
	    		if (isCurrentFile(uri))
	    		{
	    			int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
        			if (getSeekBar() != null)
        			{
		        		seekBar.setProgress(seekPosition);
    					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
        			}
	            	
	            	if (audioCacheService != null)
	            	{
	            		audioCacheService.setProgress(uri, seekPosition);
                    }
	    		}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen.
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
	        	int newTrackIndex  = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
	        	// A track change loads the new episode only when the service is playing this
	        	// playlist.
	        	if (newTrackIndex != trackIndex && isPlaylistPlaying())
	        	{
	        		loadTrack(newTrackIndex);
	        	}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// A playback error shows ERROR only while the service is bound.
				if (audioService != null)
				{
        			showCacheState(CacheState.ERROR);
				}
	    	}
		}
    }
}
