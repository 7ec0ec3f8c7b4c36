/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, delete, rewind or share it. The screen keeps the shown episode as the pair playlist
 * plus trackIndex. showTrack fills the views and sets that index, and most helpers reach the
 * episode's address through getCurrentFileUrl. onStart binds an audio playback service and an
 * audio cache service and registers three local broadcast receivers. onStop undoes all of that.
 * While bound, the service connection callbacks and receivers push playback and download changes
 * into the status text, seek bar, play/pause buttons and menu items. Commands go out as intents to
 * the playback service; download commands go straight to the bound cache service, or, when it is
 * not bound, as intents that start it.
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

public class Podcast683_Episode extends MivorioActivity {

	/**
	 * Holds -1 until onCreate resolves it through AppUtils. showTrack uses it to build the
	 * analytics event category from the activity name.
	 */
	int podcastId = -1;
	/**
	 * The episode list shown here. onServiceConnected may swap it for the service's own instance
	 * when both describe the same playlist, so that both sides then read current index and state
	 * from one object.
	 */
	private Playlist playlist;
	/**
	 * Holds -1 while no episode is shown. Only showTrack changes it, and only for an index whose
	 * item exists. onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Becomes true only once the connection callback arrives with a non-null service, and becomes
	 * false again on disconnect or in onStop.
	 */
	private boolean audioBound;
    /**
     * Set as soon as bindService is called, before the callback. This lets onStart skip a second
     * bind and lets onStop unbind a connection that is still pending.
     */
    private boolean audioBindRequested;
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache service as audioBindRequested does for the playback
	 * service: it guards against double binding and makes sure onStop unbinds.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Phase flag for progressBlinker; each tick shows or hides the current-time label according to
	 * this value and then flips it.
	 */
	private boolean timeBlinkVisible;
	private MenuItem gotoMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is replaced in every onStart by the user's default from
	 * PodcastPreferences. The play button and the Play context item both pass it to play().
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Looks the seek bar up lazily. onStop clears the field, so the first call after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {

		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's own state for the file and falls back to defaultState. For
	 * example, a cache state of DOWNLOADED returns DOWNLOADED. NONE, or an unbound cache, returns
	 * the default, such as PLAYING in the Playing branches.
	 */
	private CacheState resolveCacheStatus(String audioFileUri, CacheState defaultState) {
		
		CacheState status = (audioCacheService != null ? audioCacheService.getState(audioFileUri) : CacheState.NONE);
		
		return (status != CacheState.NONE ? status : defaultState);
	}
	
	private SeekBar seekBar;
	/**
	 * Tint used for controls and labels until applyColors replaces it with a theme color or a
	 * toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * A swatch of -1 means "use the toolbar theme's color". If the theme attribute does not
	 * resolve (id 0), the previous accentColor is kept. The color is then applied to each control
	 * or label that exists in the layout. Icons use SRC_IN, so only their shape keeps the new
	 * color.
	 */
	private void applyColors(int swatch) {
		if (swatch == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				accentColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeResId));
		} else
			accentColor = swatch;

		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			
	
		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null)
			curTime.setTextColor(accentColor);
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(accentColor);
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(accentColor);
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(accentColor);
	}
	
	/**
	 * Always starts the service, so it keeps running after this screen unbinds. It binds only when
	 * not already bound. When already bound, the connection callback will not fire again, so the
	 * seek bar is refreshed here directly.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) { 
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 
	
	/**
	 * Skips an id the menu already has, so repeated calls never add the same entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, title);	
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Call the default implementation
		super.onCreate(savedInstanceState);
		
		// Kept for the whole activity life; onStart registers the three receivers through it and
		// onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set activity title
		setToolbarTitle(R.string.Podcast683_activity_title);

		// Reference the music controls layout, hook click listeners
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub is inflated with the episode controls layout. If inflation yields
		// nothing, the stub is hidden so it takes no space.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID leaves the inflated view with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}
		
		// The buttons are looked up only if not already cached; updateControls repeats these
		// lookups, so either path can run first.
		if (playButton == null)
			playButton = ((ImageButton)findViewById(R.id.play));
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons area all open the same context menu built in
			// onCreateContextMenu.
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
			registerForContextMenu(buttonsView);

		// Only resolved once per instance; -1 marks "not yet looked up".
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast683");
		
		// The restored index is kept in trackIndex even when no playlist is loaded yet. onStart
		// shows that index once it has loaded the playlist.
		if (savedInstanceState != null) {
		
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
	
		// Falls back to the TRACK_INDEX extra of the launch intent when no index was restored.
		if (playlist != null && trackIndex == -1) {
			
			Intent intent = getIntent();
			
			if (intent != null) {
				
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast683_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		// A banner is requested here and again in onDelayedAdLoad, when the base activity signals
		// a delayed load.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the theme accent at once; onToolbarSwatchReady later repaints with swatch colors
		// if they arrive.
		applyColors(-1);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	
	@Override
	protected boolean isParentReachable() {
		
		// Delegates to the shared ParentChecker with the "material" key to decide if the up/parent
		// navigation target exists.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {

		// The activity is finished explicitly before the default back handling runs.
		finish();
		
		super.onBackPressed();
	}

	/**
	 * Builds entries with ids 11 to 19, which onContextItemSelected handles case by case. For a
	 * remote episode that is not downloaded, it offers download, cancel, stream, pause and stop.
	 * Otherwise it offers play, pause and stop. In every case it may add rewind and delete. Each
	 * entry appears only when its state check passes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Call the default implementation
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		
		// The header is set before the service checks, so even an early return leaves a titled,
		// empty menu.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, none of the state checks below can run, so
		// nothing is added.
		if (audioCacheService == null || playlist == null)
			return;
		
		AudioItem currentItem = playlist.getItem(trackIndex);
		
		// Remote and not yet in the cache selects the download-oriented branch; local, asset or
		// already downloaded items use the plain playback branches below.
		if (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
			
			if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileUrl()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

			CacheState audioFileStatus =  getCacheStatus(getCurrentFileUrl());
			
			// Stream is offered only when the file is in none of these five states. For example,
			// NONE or QUEUED shows it, while STREAMING or DOWNLOADED hides it.
			if (audioFileStatus != CacheState.STREAMING
					&& audioFileStatus != CacheState.DOWNLOADING
					&& audioFileStatus != CacheState.DOWNLOADED
					&& audioFileStatus != CacheState.PLAYING
					&& audioFileStatus != CacheState.PAUSED)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);

			if (isPlayingCurrent() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);				
		}
		else
		if (audioService == null) {
			
			if (!isPlayingCurrent() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
		} else {
			
			if (!isPlayingCurrent() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			if (isPlayingCurrent() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		
		// Reads the seekBar field directly, so rewind is offered only when the bar is currently
		// cached and has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		
		// Reached only with audioCacheService non-null, because the null case returned earlier.
		if (audioCacheService.isDownloaded(getCurrentFileUrl()))
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	/**
	 * Handles the ids added in onCreateContextMenu. Any other id goes to the base class, and a
	 * handled id returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case                      11: // Download and Play
				
				if (playlist != null) { 
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A request code is part of a PendingIntent's identity, so a code from
						// RequestCodes.next keeps this play intent apart from others made with
						// other codes.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast683.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						
						// A bound cache service receives the download with the pending intent.
						// Otherwise the service is started with a DOWNLOAD intent that carries the
						// same address, autoplay flag and pending intent as extras.
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
						else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						
						// The returned title is not used; only the fixed analytics event below is
						// recorded.
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast683");
					}
				}
				
				break;
			// A plain download without autoplay, sent either directly or through a DOWNLOAD intent
			// with AUTOPLAY false.
			case                      12: // Download
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUrl(), false);
				else {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case                      13: // Cancel Download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());
				break;
			// Forces streaming regardless of the user's default play mode.
			case                      14: // Stream
				
				play(PlayerType.STREAM);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast683");
				break;
			case                      15: // Play
				
				play(playMode);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast683");
				break;
			// Ignored unless the playback service is on this very episode.
			case                      16: // Pause
				
				if (isPlayingCurrent())
					pausePlayback();
				
				break;
				
			// STOP is sent only when the service holds this playlist, whether or not the shown
			// episode is the one playing.
			case                      17: // Stop
				if (isPlaylistPlaying()) {
					
					Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP");
					serviceIntent.setClass(this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
				
			// Seeks the service to 0 and clears the stored position of the playlist's current
			// item. The seek bar here is reset only when the service is on the shown episode.
			case                      18: // Rewind
				if (isPlaylistPlaying()) {
					
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem resumeItem = playlist.getCurrentItem();
							if (resumeItem != null)
								audioCacheService.setProgress(resumeItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
				
			// Deletes the cached copy, directly or through a DELETE intent that starts the cache
			// service.
			case                      19: // Delete Download
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				else {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Caches references to the goto, download, cancel and delete items, so updateMenuItems and
	 * updateGotoMenuItem can change their visibility later without a new menu pass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoMenuItem = menu.findItem(R.id.goto_current_track);
		
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		// The item is pinned to the toolbar and given the share icon when sharing is enabled.
		// Otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		// Hands the inflater and menu to the base activity's three-argument variant, which
		// produces the returned value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Goto is visible only when the service holds this playlist and its current index is set and
	 * differs from the shown one. For example, with the service at index 3 and this screen showing
	 * 5, it shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else
				gotoMenuItem.setVisible(false);
		}
		
		// Download items depend on the cache service and playlist. Without them, all three are
		// hidden in the else branch.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			
			String currentUrl = getCurrentFileUrl();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			// Downloading is allowed only for a remote episode that is not yet cached. Download
			// also needs isDownloadable, and cancel needs the file queued or downloading.
			boolean allowDownloads = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentUrl));
			
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(allowDownloads && isDownloadable(currentUrl));
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(allowDownloads && isQueuedOrDownloading(currentUrl));
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
		}
		else {
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Replacing the stored intent lets later getIntent calls see the new extras. The playlist is
	 * replaced only if the manager has one, and the track only changes when TRACK_INDEX is
	 * present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		
		if (intent != null) {
			this.setIntent(intent);
			
			Playlist playlist = Podcast683_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
				this.playlist = playlist;
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent intent;
		
		switch (item.getItemId()) { 
			// Jumps to the playlist's current item. A toast explains when there is no current
			// index (-1) or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
						showTrack(trackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
				break;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());
				break;
			case                      R.id.download:
				
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUrl(), false);
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case                      R.id.delete:
				
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(serviceIntent);
				}
				
				break;
			// Same steps as the Rewind context entry; returns true directly instead of breaking to
			// the common return.
			case                      R.id.rewind:
				
				if (isPlaylistPlaying()) {
					
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem resumeItem = playlist.getCurrentItem();
							if (resumeItem != null)
								audioCacheService.setProgress(resumeItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case                      R.id.preferences:
				
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
				
			// Builds "Title (Artist, Album, date) address". For example, title "Ep 1" with artist
			// "Host" and a parsable date gives "Ep 1 (Host, <formatted date>) " followed by the
			// address. With no playlist, the activity title is shared instead.
			case                      R.id.share:
				
				String shareText = "";
				
				String title = getTitle().toString();
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						
						// Details
						String audioTitle = audioItem.title;
						String audioArtist = audioItem.artist;
						String audioAlbum = audioItem.album;
						String audioDate = audioItem.date;
						
						boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
						boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
						boolean hasDate = audioDate != null && audioDate.length() > 0;
						
						// The bracket is opened whenever any of the three fields has text. A date
						// that fails to parse adds nothing, so a date-only item whose date does
						// not parse yields "Ep 1 ()".
						if (hasArtist || hasAlbum || hasDate) {
							
							audioTitle = audioTitle + " (";
							Date d;
							if (hasArtist) {
								audioTitle = audioTitle + audioArtist;
						
								if (hasAlbum)
							        audioTitle = audioTitle + ", " + audioAlbum;
							
								if (hasDate) {
									d = DateParser.parse(audioDate);
									if (d != null)
								        audioTitle = audioTitle + ", " + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else
							if (hasAlbum) {
								audioTitle = audioTitle + audioAlbum;
								
								if (hasDate) {
									d = DateParser.parse(audioDate);
									if (d != null)
								        audioTitle = audioTitle + ", " + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else
							if (hasDate) {
								d = DateParser.parse(audioDate);
								if (d != null)
							        audioTitle = audioTitle + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							audioTitle = audioTitle + ")";
						}
						
						shareText = audioTitle + " ";
						shareText = shareText + audioItem.uri;
					}
					
					// With a playlist but no item at trackIndex, shareText is still empty and
					// replaces the activity title.
					title = shareText;
				}
					
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				
				// The chosen text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND intent.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				
				break;
				
			// Sends STOP only when the service holds this playlist, matching the context-menu
			// Stop.
			case                      R.id.stop:
				if (isPlaylistPlaying()) {
					
					Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save our local variables into the outgoing bundle
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // Only the track index is saved; the playlist is reloaded from the playlist manager in
	    // onStart.
	    savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and shows a track, preferring the index already held over the intent
	 * extra. It then reads the play mode, binds both services, registers the receivers and
	 * refreshes the seek bar. Each bind and registration is guarded, so running onStart again
	 * without onStop does not duplicate them.
	 */
	@Override
	public void onStart() {

		super.onStart();
		
		if (playlist == null) {
			
			playlist = Podcast683_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			
			// A local copy is used so the intent extra is read only when no index is held;
			// showTrack itself stores the result.
			int trackIndex = -1;
			
			if (this.trackIndex != -1)
				trackIndex = this.trackIndex;
			else {
				
				Intent intent = getIntent();
				if (intent != null) {
						
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}
			if (trackIndex != -1) 
				showTrack(trackIndex);
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The playback service is only bound here, not started; it is started when the user plays,
		// through startAudioService.
		if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, with BIND_IMPORTANT. If it is somehow still
		// bound, it is instead told to load this podcast's cache file, in the same order the
		// connection callback uses.
		if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);	 
		}	
		else
		if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
		}
			
		// Each receiver is created and registered only while its field is null; onStop clears the
		// fields, so each start and stop cycle registers every receiver once.
		if (audioReceiver == null)
		{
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
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
		}
		
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
		}
		
		// Before the playback connection arrives, audioService is null, so this call only looks up
		// the seek bar. The connection callback repeats it once bound.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Asks the cache service to save before unbinding, while the reference is still set. Then it
	 * unbinds both services, unregisters the receivers and drops the cached status and seek bar
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbinds when a bind was only requested as well, so a connection still pending at stop is
		// released.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
	        audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheConnection);
			cacheBound = false;
	        cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// These two views are looked up again on next use; the other cached views are kept.
		statusView = null;
		
        seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep toggling the label after the activity is
		// destroyed.
		if (progressBlinker != null)
			progressBlinker.stop();
		super.onDestroy();
	}
	
	/**
	 * Works only when the service is on this episode. It records PAUSED in the cache first and
	 * then sends a PAUSE intent to the playback service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && isPlayingCurrent()) {
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentFileUrl(), CacheState.PAUSED);
			
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
		
	/**
	 * Play button: plays in the user's default mode and records a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			play(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast683");
		}
	}

	/**
	 * Pause button: delegates to pausePlayback, which ignores taps when another episode is
	 * playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * STOPPED and READY clear the label; every other state shows its own description.
	 */
	private void setStatusText(CacheState status) {
	
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getDescription(this));
			}
		}
	}
	
	/**
	 * Needs a valid index in a loaded playlist. A downloaded remote file, or stream mode, sends
	 * PLAY with the seek bar position. Download mode queues a download with autoplay. Local files
	 * and assets always send PLAY. A live stream, or a non-remote item that is neither local nor
	 * an asset, falls through both inner branches and sends nothing.
	 */
	private void play(PlayerType playerType) {
		
		AudioItem audioItem = null;

		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		// The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
		// refers to the same list.
		if (audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
	 	}
		
		CacheState audioFileStatus;

		Intent intent;
		int seekTo;
		
		audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {

			if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
					
				if (!audioItem.isLiveStream() && audioItem.isRemote()) { // Remote file
					if (audioCacheService != null) {
						
						if (audioCacheService.isDownloaded(audioItem.uri)) {
			                
			                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			                
			                // Need to tell it what song to start on.
			                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		                	
			                // The bar's unit is milliseconds, since showTrack sets its max to
			                // duration times 1000. A bar at 90000 resumes at 1:30, and the same
			                // value is stored as the file's progress.
			                seekTo = getSeekPosition();
			                
		                	intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
		                	
		                	audioCacheService.setProgress(audioItem.uri, seekTo);
		                	
		                	// Shows STREAMING only if the service is already on this file and
		                	// streaming it; otherwise the label reads PLAYING.
		                	audioFileStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
		                	
		   					setStatusText(audioFileStatus);
		                	
		                	startAudioService(intent);
						}
						else
						if (playerType == PlayerType.STREAM) {
			                
			                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			                
			                // Need to tell it what song to start on.
			                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		                	
			                seekTo = getSeekPosition();
			                
		                	intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
		                	audioCacheService.setProgress(audioItem.uri, seekTo);
		                	
		                	// Mirror of the downloaded case: PLAYING only when the service already
		                	// plays this file locally, else STREAMING.
		                	audioFileStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
		                	
		   					setStatusText(audioFileStatus);
		                	
		                	startAudioService(intent);
						}
						else {
							// Download mode applies only to a file not already queued,
							// downloading, downloaded or playing.
							if (isDownloadable(audioItem.uri)) {	
								String url = audioItem.uri;
								// An empty or missing address ends play() without a message.
								if (url == null || url.length() <= 0)
									return;
								
								if (!StorageUtils.isExternalStorageAvailable())
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								else {
									// The current bar position is saved first, so playback started
									// after the download can resume from it.
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!audioCacheService.download(url, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
				} else { // Local file
                
                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                
                // Need to tell it what song to start on.
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            	
            	seekTo = getSeekPosition();
                
            	intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            	
            	if (audioCacheService != null)
            		audioCacheService.setProgress(audioItem.uri, seekTo);
	
            	audioFileStatus = CacheState.PLAYING;
            	
				setStatusText(audioFileStatus);
            	
            	startAudioService(intent);
			}
		}
	}
	
	/**
	 * Returns the bar position in milliseconds, or 0 when no seek bar is found.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0); 
	}

	private void startBlinking() {
		
		if (progressBlinker != null)
			progressBlinker.start();
	}

	/**
	 * Does nothing unless the time label was already looked up. When it acts, it forces the label
	 * visible so a stop mid-blink cannot leave it hidden.
	 */
	private void stopBlinking() {
		
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * While playing, the pause button shows and a tap on the buttons area pauses. Otherwise the
	 * play button shows and a tap plays. Views are looked up lazily, as in onCreate.
	 */
	private void updateControls(boolean playing) {
		
		if (playButton == null)
			playButton = ((ImageButton)findViewById(R.id.play));
		if (pauseButton == null)
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Reports NONE when the cache service is not bound.
	 */
	private CacheState getCacheStatus(String audioFileUri) {
		
		return (audioCacheService != null ? audioCacheService.getState(audioFileUri) : CacheState.NONE);
	}
	
	/**
	 * QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String audioFileUri) {
		if (audioCacheService == null)
			return false;

		CacheState state = audioCacheService.getState(audioFileUri);
		
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}
	
	/**
	 * Narrower than isQueuedOrDownloading: QUEUED alone returns false.
	 */
	private boolean isDownloading(String audioFileUri) {
		if (audioCacheService == null)
			return false;
		
		return (audioCacheService.getState(audioFileUri) == CacheState.DOWNLOADING);
	}
	
	/**
	 * Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts. For example, NONE,
	 * PAUSED or STREAMING can still be downloaded.
	 */
	private boolean isDownloadable(String audioFileUri) {
		if (audioCacheService == null)
			return false;
		
		CacheState state = audioCacheService.getState(audioFileUri);
		
		return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
	}
	
	/**
	 * Sets the bar to 0 and the label to "0:00". The label is set even when no bar exists.
	 */
	private void resetProgress() { // Becomes default state
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * True whenever the bound service holds this same playlist, whether audio is playing, paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The menu is invalidated only when visibility actually changes, so repeated calls from
	 * receivers do not rebuild it each time.
	 */
	private void updateGotoMenuItem() {
		
		if (gotoMenuItem == null)
			return;

		boolean newVisibility = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
		
		if (gotoMenuItem.isVisible() != newVisibility) {
			gotoMenuItem.setVisible(newVisibility);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and collects the result in changed. The
	 * menu is invalidated once at the end, and only if something differed.
	 */
	private void updateMenuItems() {

		boolean changed = false;
		
		if (audioCacheService != null && playlist != null) {

			String currentUrl = getCurrentFileUrl();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			boolean allowDownloads = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentUrl));
			
			if (downloadMenuItem != null) {
				boolean currentDownloadMenuItemVisible = downloadMenuItem.isVisible();
				boolean newVisibility = (allowDownloads && isDownloadable(currentUrl));
				if (currentDownloadMenuItemVisible != newVisibility) {
					downloadMenuItem.setVisible(newVisibility);
					changed = true;
	
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean currentCancelDownloadMenuItemVisible = cancelDownloadMenuItem.isVisible();
				// Cancel here follows isDownloading, whereas onPrepareOptionsMenu uses
				// isQueuedOrDownloading.
				boolean newVisibility = (allowDownloads && isDownloading(currentUrl));
				if (currentCancelDownloadMenuItemVisible != newVisibility) {
					cancelDownloadMenuItem.setVisible(newVisibility);
					changed = true;
	
				}
			}
			if (deleteMenuItem != null) {
				boolean currentDeleteMenuItemVisible = deleteMenuItem.isVisible();
				boolean newVisibility = (audioCacheService.isDownloaded(getCurrentFileUrl()));
				if (currentDeleteMenuItemVisible != newVisibility) {
					deleteMenuItem.setVisible(newVisibility);
					changed = true;
	
				}
			}
		}
		else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				changed = true;
			}
		}
		if (changed)
			supportInvalidateOptionsMenu();
	}
	
	private void hideDownloadProgress() {
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}
	
	private void setCurrentTime(String timeString) {
		
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects empty
	 * strings, so receivers never match on it.
	 */
	private String getCurrentFileUrl() {
		String currentUrl = "";
		if (playlist != null) {
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null)
				currentUrl = current.uri;
		}
		
		return currentUrl;
	}
	
	private boolean isCurrentFile(String audioFileUri) {
		return (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl()));
	}
	
	/**
	 * Compares the playlist's own current index, as the service advances it, with the shown one.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Requires a bound service, the same playlist, and the service's track index equal to the
	 * shown one.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}
	
	private void updateCacheStatus(String audioFileUri) {
		
		if (audioCacheService == null)
			return;
		
		CacheState status = audioCacheService.getState(audioFileUri);
		
		setStatusText(status);
	}
	
	/**
	 * Only a positive saved position is applied. A saved 0 leaves the bar as it is, for example
	 * after resetProgress.
	 */
	private void restoreProgress(String audioFileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(audioFileUri);
			
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}
	
	/**
	 * An index with no item changes nothing, including trackIndex. Otherwise it fills title,
	 * position, date, description and artist, sets status and seek state from the cache, refreshes
	 * menus and syncs with playback.
	 */
	private void showTrack(int trackIndex) {

		if (playlist != null) {
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;

				// Details
				String audioTitle = audioItem.title;
				String audioDescription = audioItem.description;
				String audioDate = audioItem.date;

				String displayDate = "";
				
				// A parsable date becomes a relative span measured at minute resolution. An
				// unparsable one is shown as the raw string.
				if (audioDate != null && audioDate.length() > 0) {
					
					Date d = DateParser.parse(audioDate);
					Date now = new Date();
					
					if (d != null)
						displayDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						displayDate = audioDate;
				}
				
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(audioTitle);

				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				String trackString;
				if (this.trackIndex != -1 && playlist != null) {
					// The index is 0-based, so index 0 in a list of 12 gives the arguments 1 and
					// 12.
					trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackString);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}
				
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (displayDate != null && displayDate.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(displayDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				
				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description shows the no_description text; an empty one is shown as
					// it is.
					if (audioDescription != null)
						descriptionTextView.setText(audioDescription);
					else
						descriptionTextView.setText(getString(R.string.no_description));
				}

				TextView artistHeader = (TextView)this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				String artists = audioItem.artist;
				if (artists != null && artists.length() > 0)
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(artists);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} 
				else {
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				
				updateCacheStatus(audioItem.uri);

				// The download bar stays only while this file is downloading;
				// FileDownloaderReceiver shows it again on progress.
				if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Duration is in seconds and the bar works in milliseconds, so 1800 gives a max of
				// 1800000. A duration of 0 leaves the previous max and total label.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				// restoreProgress leaves the bar alone for a saved 0, so a fresh episode starts at zero.
				resetProgress();
				restoreProgress(audioItem.uri);
				
			
				// These run after trackIndex has changed, so they evaluate menus and service state
				// for the new episode.
				updateGotoMenuItem();
				
				updateMenuItems();
				
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", audioTitle);
			}
		}
	}

	/**
	 * Looks the bar up anew each time and acts only while the service is bound. If the service is
	 * prepared and on this track, it takes duration and position from the service and starts the
	 * one-second updater when playing. Otherwise it shows the position saved in the cache. The
	 * drag listener is installed again on each call.
	 */
	private void updateSeekBar() {
		
		boolean updateControls = false;
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			
        	boolean newPlaylist = (!(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
        	boolean rightItem = (audioService.currentTrackIndex == trackIndex);
        	
        	// The service's state applies only when it holds this playlist and is on this track.
        	updateControls = (!newPlaylist && rightItem);
        	
        	if (audioService.isPrepared() && updateControls) {

    			seekBar.setMax(audioService.getDuration());
            
    			String currentTime;
            
    			int seekPos = audioService.getPosition();
            
    			if (seekPos > 0) {
    				seekBar.setProgress(seekPos);
    				currentTime = TimeFormatter.formatMillis(seekPos);
    			}
    			else 
    			{
    				seekBar.setProgress(0);
    				currentTime = "0:00";				
    			}
            
    			setCurrentTime(currentTime);
            
    			// A non-positive duration shows "0:00" as the total.
    			int totalTime = audioService.getDuration();
    			String totalString = "0:00";
            
    			if (totalTime > 0)
    				totalString = TimeFormatter.formatMillis(totalTime);
            
    			setTotalTime(totalString);
            
				if (audioService.isPlaying()) {
	    			// Starts the self-rescheduling progressUpdater after one second.
	    			seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
    		else {
    			// Uses the position saved in the cache, or 0; with no cache service only the bar
    			// is reset, not the label.
    			AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
    			if (audioCacheService != null && audioItem != null) {
    		
    				int progress = audioCacheService.getProgress(audioItem.uri);
    		
    				if (progress > 0) {
    					seekBar.setProgress(progress);
    					setCurrentTime(TimeFormatter.formatMillis(progress));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    			}
    			else
    				seekBar.setProgress(0);
    		}
				
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                	@Override
					public void onProgressChanged(SeekBar seekBar, int seekProgress, boolean fromUser) {
                		// Reacts only to user drags. The position is stored in the cache even when
                		// another track plays, so a later play starts from it.
                		if (fromUser == true && audioService != null) {
                    	
                    		// Only seek the player when it is playing the track shown here.
                    		boolean newPlaylist = (!(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
                        	boolean rightItem = (audioService.currentTrackIndex == trackIndex);
                        	
                        	if (!newPlaylist && rightItem)
                        		audioService.seekTo(seekProgress);

                        	setCurrentTime(TimeFormatter.formatMillis(seekProgress));
                    	
                        	if (audioCacheService != null)
                        		audioCacheService.setProgress(getCurrentFileUrl(), seekProgress);
                    	}
                	}
	            	@Override
	            	public void onStartTrackingTouch(SeekBar seekBar) {
	            	}
	            	@Override
	            	public void onStopTrackingTouch(SeekBar seekBar) {
	            	}
        	});
        	
        	// Play/pause only shows "playing" when the service is playing this exact track.
        	updateControls(audioService.isPlaying() && updateControls);
		}
	}

	/**
	 * Mirrors the service's state for the shown episode. For another episode it shows play and
	 * stops blinking. Otherwise Playing refreshes the bar, Paused blinks, Stopped restores the
	 * saved position, and Preparing shows buffering for an uncached remote file.
	 */
	private void syncWithService() {
		
		if (audioService != null) {
			
			// Update music controls
			boolean ourTrack = isPlayingCurrent();
			updateControls(audioService.isPlaying() && ourTrack);
			if (!ourTrack) {
				stopBlinking();
				return;
			}
			
			PlaybackState serviceState = audioService.getPlaybackState();
	
			if (serviceState == PlaybackState.Playing) {
				
				updateSeekBar();
				
				stopBlinking();
				
				CacheState audioFileStatus = (resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
					
				setStatusText(audioFileStatus);
			}
			else
			if (serviceState == PlaybackState.Paused) {
				startBlinking();
				
				CacheState audioFileStatus = CacheState.PAUSED;
				
				setStatusText(audioFileStatus);
			}
			else
			if (serviceState == PlaybackState.Stopped) {
				// Reset first, then restore: a saved 0 leaves "0:00", and a positive value such as
				// 61000 shows 1:01.
				resetProgress();
				restoreProgress(getCurrentFileUrl());
				stopBlinking();
				
				CacheState audioFileStatus = (resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
				
				setStatusText(audioFileStatus);
			}
			else
			if (serviceState == PlaybackState.Preparing) {
				stopBlinking();
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Buffering is shown only for remote files that are not served from the cache.
					if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	private void setTotalTime(String timeString) {
		
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}
	
	private void setStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Podcast683_activity_title); 
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Podcast Episode"; 
	}
			
	/**
	 * On connect it loads this podcast's cache file and refreshes status, saved position and menus
	 * for the shown episode. On disconnect it only clears the reference.
	 */
	private class OnAudioCacheConnectionListener implements ServiceConnection 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = ((ServiceBinder) service);
			audioCacheService = ((AudioCacheService) binder.serviceReference.get());
			
			// Set even when the reference yields null, in which case nothing else runs.
			cacheBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
				
				if (playlist != null) {
						
					AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
	
						// The saved position is used only when the playback service is not on this
						// track; otherwise updateSeekBar shows the live position.
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) 
							restoreProgress(audioItem.uri);
					}
					
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	}
	
	private OnAudioCacheConnectionListener audioCacheConnection = new OnAudioCacheConnectionListener();
	
	/**
	 * On connect it reconciles this screen's playlist with the service's.
	 */
	private class OnAudioConnectionListener implements ServiceConnection 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = ((ServiceBinder) service);
			audioService = ((AudioService) binder.serviceReference.get());
			
			// A null reference leaves audioBound false, so onStart would bind again only after
			// onStop clears audioBindRequested.
			if (audioService == null)
				return;
			
			audioBound = true;
			
			updateSeekBar();
			
			if (playlist != null) {
				
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty or missing service playlist is replaced by ours. The same playlist is
				// adopted from the service. A different one is replaced only when the service is
				// not preparing, playing or paused.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else { // This means there's a different playlist being played on the service.

						if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
				 		}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();
					
				// If the service is paused on this episode, the time label starts blinking at once
				// instead of waiting for a state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) { 
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						startBlinking();
				}
			}
			else {
				// With no playlist of its own, the screen adopts the service's playlist when the
				// player type is 2 and the playlist names this activity class or owner. It then
				// shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
		
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
	
					String ourClass = getClass().getName();
					// Make sure its a playlist for this activity
					if (ourClass.equals(servicePlaylist.activityClassName)
							|| ourClass.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	}
	
	private OnAudioConnectionListener audioConnection = new OnAudioConnectionListener();

	/**
	 * Handles playback broadcasts: state changes, position updates, track changes and errors.
	 * Now-playing text is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {		
				
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");

				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				
				// Important! We must ensure that the current playing item is being displayed, we may be showing a different item within the same playlist.
				if (playerType == 2 && playlist != null && (currentItem != null) && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
						
					// Enum.valueOf throws for a null or unknown name, so the STATE extra must hold
					// a PlaybackState constant name.
					PlaybackState newState = PlaybackState.valueOf(state);
					updateControls(newState == PlaybackState.Playing);
						
					// Update seekbar and status
					if (newState == PlaybackState.Playing) {
						
						updateSeekBar();
						
						stopBlinking();
				
						CacheState audioFileStatus = (resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));

						setStatusText(audioFileStatus);
					}
					else
					if (newState == PlaybackState.Paused) {
						startBlinking();
				
						CacheState audioFileStatus = CacheState.PAUSED;
				
						setStatusText(audioFileStatus);
					}
					else
					if (newState == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
				
						CacheState audioFileStatus = (resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));

						setStatusText(audioFileStatus);
					}
					else
					if (newState == PlaybackState.Preparing) {
						stopBlinking();
			
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
						
					// The goto item may need hiding once this episode starts playing.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {

					resetProgress();
						
					updateControls(false);
							
					stopBlinking();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				
				String mediaUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

				// Only positions for the shown file move the bar. Each accepted position is also
				// saved in the cache as the resume point.
				if (isCurrentFile(mediaUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
	
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(mediaUri, seekPosition);
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Now-playing text is not shown on this screen.
			}
			else
			if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
					
				// Follows the service to its new track only when it plays this playlist. An extra
				// of -1 matches no item, so showTrack ignores it.
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
					showTrack(newTrackIndex);
			}
			else
			if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Error status is shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Download progress, cancel and error broadcasts, applied only to the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {		
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown, so only the bytes received are shown
					// and the progress bar is left unchanged.
					if (totalBytes > 0) {
						
						String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusMessage(statusMessage);
						
						// Both values pass through the same conversion, so the bar's max and
						// progress share one scale. The bar hides once progress reaches max.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
					
						if (downloadProgressBar == null)
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(max);
							downloadProgressBar.setProgress(progress);
							downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else  {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					CacheState audioFileStatus = CacheState.CANCELLED;
				
					setStatusText(audioFileStatus);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A supplied message is shown inside error_message; otherwise the generic
					// ERROR description is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						CacheState audioFileStatus = CacheState.ERROR;
						
						setStatusText(audioFileStatus);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Cache broadcasts: load, downloading, downloaded or already cached, deleted, cancelled, error
	 * and status changes. Each is matched to the shown file where an address is given.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Accepts loads of both the shared cache file and this podcast's file, the two
				// names passed in on connect.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILENAME))) {
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					CacheState audioFileStatus = CacheState.DOWNLOADED;
					
					setStatusText(audioFileStatus);
					
					// When the service plays this episode, its position is stored together with
					// DOWNLOADED. Otherwise seekTo stays -1 and only the state is set.
					if (audioFileUri != null && audioCacheService != null && playlist != null) {
						
						// Stays -1 when the audio service is not on this track. Otherwise the current
						// playback position is stored together with DOWNLOADED.
						int seekTo = -1;
		                
						if (isPlayingCurrent())
		                	seekTo = audioService.getPosition();
	                
						if (seekTo != -1)
		                	audioCacheService.setProgressAndState(audioFileUri, seekTo, CacheState.DOWNLOADED);
		                else
		                	audioCacheService.setState(audioFileUri, CacheState.DOWNLOADED);
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// The "deleted" text shows for 4500 ms. The handler then restores a status
					// taken from playback if bound and playing or paused, or from the cache
					// otherwise, and refreshes the menus.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else {
										if (audioCacheService != null)
											setStatusText(audioCacheService.getState(getCurrentFileUrl()));
									}
								}
								else if (audioCacheService != null)
									setStatusText(audioCacheService.getState(getCurrentFileUrl()));
								
								updateMenuItems();
							}
						}, 
						4500);
					}
					
					Toast.makeText(Podcast683_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					CacheState audioFileStatus = CacheState.CANCELLED;
						
					setStatusText(audioFileStatus);
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
						
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else {
						CacheState audioFileStatus = CacheState.ERROR;
					
						setStatusText(audioFileStatus);
					}

					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				
				String audioFileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				
				if (audioFileUri != null && audioFileUri.length() > 0 && audioFileUri.equals(getCurrentFileUrl())) {
					String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must be a CacheState constant name, or Enum.valueOf
						// throws.
						CacheState status = CacheState.valueOf(statusString);
					
						setStatusText(status);
						
						updateMenuItems();
					}
				}
			}
		}
	}
	
	// Toggles the current time label on and off while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick sets the label to the current phase and flips it, so it alternates visible
			// and invisible until stopBlinking forces it visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}	
	});
	/**
	 * This podcast's own cache file; it is loaded on connect and accepted in LOADED broadcasts.
	 */
	private static final String CACHE_FILENAME = "Podcast683_cache.dat";
	
	/**
	 * A background swatch of -1 leaves the control and header backgrounds alone. The accent swatch
	 * goes to applyColors, where -1 falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundSwatch, int accentSwatch) {
		
		if (backgroundSwatch != -1) { 
			toolbarColor = backgroundSwatch;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		
		applyColors(accentSwatch);
	}
	
	/**
	 * Created with the activity, so its delayed tasks run on the main thread that builds it.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void setContentView() {
		// Supplies the episode layout that onCreate's lookups expect.
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Moves the bar to the service position while the service is on this track. It posts itself
	 * again one second later only while still playing, so a pause or a null seekBar after onStop
	 * ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				
				boolean newPlaylist = (!(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
            	boolean rightItem = (audioService.currentTrackIndex == trackIndex);
				
				if (!newPlaylist && rightItem) {
					int seekPos = audioService.getPosition();
			
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatMillis(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");				
					}
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
}
