/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, rewind,
 * download, cancel, delete or share it. The activity binds to AudioService and AudioCacheService
 * in onStart and releases both bindings and its three local broadcast receivers in onStop. Between
 * those calls, the service references, the playlist and trackIndex are the shared state that every
 * display update reads. Changing tracks goes through showTrack, which fills the text views and
 * then refreshes cache status, seek position, menu items and playback controls. Broadcasts from
 * playback, the cache and the file downloader are matched against the displayed track's URI or
 * index before they change the screen.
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
 * Detail screen for a single track. Most helpers look views up lazily and tolerate missing views
 * or unbound services, because broadcasts and service callbacks can arrive before or after the
 * layout and bindings exist.
 */
public class Podcast3267_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it through AppUtils. It is only used to build the analytics
	 * category in showTrack.
	 */
	int podcastId = -1;
	/**
	 * Static and set to true; no shown code changes it. It gates the download entries in
	 * onPrepareOptionsMenu and the download entries in the context menu.
	 */
	private static boolean downloadsEnabled = true; 
    /**
     * One checker shared by every instance of this activity. isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 

	/**
	 * Cached references to often-used components.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * View references are cached lazily. onStop nulls statusText and seekBar, so the helpers look
	 * them up again through findViewById when they find null.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	/**
	 * -1 means no track is shown yet. It is saved under "Track" and compared with both the
	 * service's currentTrackIndex and the playlist's current index to decide whether broadcasts
	 * concern this screen.
	 */
	private int trackIndex = -1;

	// menu item references.
	private MenuItem gotoCurrentTrackItem;

	// Bound services.
	private boolean isAudioConnected;
	/**
	 * Each pending flag is raised before bindService and cleared in onStop. This stops onStart
	 * from binding a second time while a connection callback is still outstanding.
	 */
	private boolean isAudioBindPending;
	private boolean isCacheBound;
	private boolean isCacheBindPending;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Flipped on every blinkTimer tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	private Playlist playlist;
	/**
	 * Starts as STREAM but is replaced in every onStart by the saved default play mode. Play
	 * clicks pass it to startPlayback.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar. When false,
	 * the item is removed from the menu.
	 */
	private boolean showShareAction = true;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed category label reported with analytics for this screen.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast3267_activity_title);
	}


    /**
     * Handler to use for posting to UI thread.
     */
	private final Handler handler = new Handler();
    /**
     * Default tint until applyToolbarColor resolves one from the theme or receives one from
     * onToolbarSwatchReady.
     */
    private int toolbarTint = 0xdfffffff;

    /**
	 * Insert a top-level menu item into the specified context menu.  The item
	 * is added only if it is not already in the menu.
	 * 
	 * @param menu
	 *         Context menu to modify.
	 * @param menuItemId
	 *         Unique identifier for the menu entry.
	 * @param menuItemTextResId
	 *         Resource string identifier for the menu item text.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int menuItemTextResId) {
		// Looking the id up first prevents duplicate rows when onCreateContextMenu adds the same
		// id again, for example for both pause and stop checks, or when the superclass has already
		// added it.
		MenuItem item = menu.findItem(menuItemId);
		if (item == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTextResId);
		}
	}

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the content view comes from the superclass, so the views looked up below
		// exist only after this call.
		super.onCreate(savedInstanceState);

		// Get reference to broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast3267_activity_title);

        // Inflate playback controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout is swapped into the ViewStub. NO_ID as the inflated id lets the
            // inflated root keep the id from its own layout instead of taking the stub's id.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsInflatedView = controlsStub.inflate();
            // If inflation yields nothing, the stub is hidden so that no empty space is left where
            // the controls would be.
            if (controlsInflatedView == null) {
                // Could not inflate controls.  Make sure it is invisble.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up play button.
		if (this.playButton == null) {
			// The play, pause and buttons views all come from the inflated controls. Each one is
			// registered for the context menu so a long press opens the download and playback
			// options.
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}
		
		// Set up pause button.
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		// The buttons container gets its click listener later, in updatePlayPauseButtons, which
		// switches it between play and pause.
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}
		
		// Get our app/podcast/station identifier.
		if (this.podcastId == -1) {
			// The index of this podcast among the app's activities is resolved only once; later
			// onCreate paths keep the first value.
			this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast3267");
		}

		// Restore current track.
		if (savedInstanceState != null) {
			// A saved index of -1 means no track was showing. On a new instance, playlist has not
			// been assigned yet, so the display is left to onStart.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}
		
		// If instance state was not available, check the incoming intent.
		if (this.playlist != null && this.trackIndex == -1) {
			// The track index from the launching intent is only read here when a playlist already
			// exists. Otherwise onStart handles the same extra.
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast3267_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
        // Loads a banner into the content ad area; onDelayedAdLoad reloads it into the same
        // layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        // Hardware volume keys adjust the music stream while this screen is in front, even before
        // playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 is the same bit pattern as 0xffffffff, which applyToolbarColor treats as a request to
        // read the tint from the toolbar theme.
        applyToolbarColor(-1);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Idle.  State displayed by other callbacks.
	}

	/**
	 * Save the current track.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved. The playlist itself is fetched again from
		// Podcast3267_PlaylistManager in onStart.
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Idle.  State displayed by other callbacks.
	}

	/**
	 * Called when the activity is becoming visible: show the track, bind to
	 * services and register for broadcasts.
	 */
	@Override
	public void onStart() {
		// onStart restores the display, binds both services and registers the receivers. It ends
		// with updateSeekBar, which does nothing until audioService is set, so the audio
		// connection callback calls updateSeekBar again once the bind completes.
		super.onStart();
		// Handle any new intents.
        if (this.playlist == null) {
			// The playlist is kept across stops. Only a null playlist is fetched again from the
			// manager.
			this.playlist = Podcast3267_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			// A previously shown or saved index wins over the intent's TRACK_INDEX extra. The
			// intent is only used while trackIndex is still -1.
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		//load playerType prefs
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Get and bind to audio service.
		if (!this.isAudioConnected && !this.isAudioBindPending) {
			// The audio service is bound but not explicitly started here, with the START action
			// and player type 2. With BIND_AUTO_CREATE it is created on demand and lives while
			// bound, unless startAndBindAudio has started it.
			this.isAudioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Get and bind to cache service.
		if (!this.isCacheBound && !this.isCacheBindPending)
		{
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's
			// visibility.
			this.isCacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else {
			// When the cache service is already bound, this branch selects the shared cache file
			// and loads this podcast's cache file, just as the connection callback does.
			if (this.isCacheBound && this.cacheService != null) {
				this.cacheService.setCurrentFile("audio_cache.dat");
				this.cacheService.loadCacheFileIfNotMarked("Podcast3267_cache.dat");
			}
		}
		
		// Register audio receiver.
		if (this.audioReceiver == null)
		{
			// The receivers are registered only when their field is null. onStop unregisters them
			// and sets the fields to null, so each start registers exactly one instance of each
			// receiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		
		// Register file downloader receiver.
		if (this.fileDownloaderReceiver == null)
		{
			// Download progress, cancel and error events come from the file downloader and are
			// handled by FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}
		
		// Register cache receiver.
		if (this.cacheReceiver == null)
		{
			// Cache events cover the cache life cycle from load through download to delete. They
			// drive the status text and the visibility of the download menu items.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
			}
		}
		
		// Initialize the seek bar, etc.
		updateSeekBar();
	}
	
	/**
	 * Reacts to playback broadcasts from AudioService. Most actions are ignored unless they
	 * concern the playlist and track on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {
		}

		/**
		 * Called by system when our receiver gets an event.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A state change counts as this screen's only when the player type is 2, the
			// playlist's current index equals the displayed index and the broadcast item matches
			// the playlist's current item. Any other state change is treated as this track no
			// longer playing.
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				if (playerType == 2 && Podcast3267_Episode.this.playlist != null && currentItem != null &&
					Podcast3267_Episode.this.playlist.getCurrentIndex() == Podcast3267_Episode.this.trackIndex &&
					currentItem.isSameAs(Podcast3267_Episode.this.playlist.getCurrentItem()))
				{
					// The state arrives as an enum constant name in a string extra and is mapped
					// back with valueOf.
					PlaybackState ps = PlaybackState.valueOf(state); 
					updatePlayPauseButtons(ps == PlaybackState.Playing);
					if (ps == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						// resolveCacheState lets a known cache state replace the PLAYING default.
						// For example, a cached state of DOWNLOADED is shown instead of "playing".
						updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (ps == PlaybackState.Paused) {
						stopBlinking();
						updateStatusText(CacheState.PAUSED);
					}
					else if (ps == PlaybackState.Stopped) {
						// On Stopped, the time display goes back to 0:00, and the text blinks to
						// show that playback is idle.
						resetProgress();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					}
				    else if (ps == PlaybackState.Preparing) {
				    	startBlinking();
						// Streaming content.
						if (Podcast3267_Episode.this.playlist != null) {
							// "Buffering" is shown only for remote items that are not in the
							// download cache; a downloaded file plays without that message. With
							// no cache service, any remote item counts as not downloaded.
							AudioItem item = Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex);
							if (item != null && item.isRemote() &&
								(Podcast3267_Episode.this.cacheService == null || !Podcast3267_Episode.this.cacheService.isDownloaded(item.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					
					// The goto-current-track menu item is re-evaluated only on Playing, because
					// that is when the service's track may differ from the displayed one.
					PlaybackState playbackState = PlaybackState.valueOf(state);
				    if (playbackState == PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}
				}
				else
				{
					// May have stopped.
					resetProgress();
					// Reached for other player types or other tracks: the controls fall back to a
					// stopped look with the play button visible.
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are matched by file URI rather than index. Each position is also
				// written to the cache, so the track resumes there on a later visit.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(file))
				{
					// The position is in milliseconds, the same unit as the seek bar maximum set
					// from duration * 1000 in showTrack.
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (Podcast3267_Episode.this.cacheService != null) {
						Podcast3267_Episode.this.cacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Not handled.
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to a new track only while it plays this same playlist. An
				// unchanged index or a foreign playlist leaves the display alone.
				int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != Podcast3267_Episode.this.trackIndex && isServicePlayingPlaylist()) {
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// Playback errors are shown only while the audio service is bound.
				if (Podcast3267_Episode.this.audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts. Apart from LOADED, every action is ignored unless
	 * its URI equals the displayed track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {
		}

		/**
		 * Called by system when our receiver gets an event.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED matters only for the two cache files this activity asks the service to use.
			// After loading, the menu items are recomputed from the loaded states.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast3267_cache.dat"))) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// A start of download for the shown track only changes menu visibility. Progress
				// text comes later from FileDownloaderReceiver.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If the downloading file is what is playing/shown, then notify user.
					if (fromUri.equals(getCurrentUri())) {
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
				// hidden, the state becomes DOWNLOADED and the menu changes to offer delete.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If the downloaded file is what is playing/shown, then notify user.
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						updateStatusText(CacheState.DOWNLOADED);
						AudioCacheService service = cacheService;
						if (service != null) {
							Playlist playlist = Podcast3267_Episode.this.playlist;
							if (playlist != null) {
								// -1 marks "no live position". The position is read only when the
								// service is playing this exact track, so the stored resume point
								// is not replaced by another track's position.
								int resumePosition = -1;
								// Get the current position.
								AudioService currentService = audioService;
								if (currentService != null && isPlayingThisTrack()) {
									resumePosition = currentService.getPosition();
								}
								// Update the cache entry.
								if (resumePosition != -1) {
									// Storing the position together with the state keeps a
									// download that finished mid-playback resuming where the
									// listener is now.
									service.setProgressAndState(fromUri, resumePosition, CacheState.DOWNLOADED);
								}
								else {
									service.setState(fromUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				// Handles deletion of the shown track's cached file.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If the deleted file is what is playing/shown, then notify user.
					if (fromUri.equals(getCurrentUri())) {
						// The deleted message stays up for 4500 ms before the normal status comes
						// back.
						setStatusText(context.getString(R.string.status_deleted));
						// The delayed task re-reads live state when it runs, because playback or
						// cache state may have changed during the delay.
						if (Podcast3267_Episode.this.handler != null) {
							//  post on delay so we can show this for awhile.
							Podcast3267_Episode.this.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Restore the status message.
									if (Podcast3267_Episode.this.audioService != null) {
										// Playback state wins: PLAYING or PAUSED is shown first,
										// and otherwise the cache state of the current URI is
										// shown.
										if (Podcast3267_Episode.this.audioService.isPlaying()) {
											updateStatusText(CacheState.PLAYING);
										}
										else if (Podcast3267_Episode.this.audioService.isPaused()) {
											updateStatusText(CacheState.PAUSED);
										}
										else if (Podcast3267_Episode.this.cacheService != null) {
											updateStatusText(Podcast3267_Episode.this.cacheService.getState(getCurrentUri()));
										}
									}
									else {
										// Without an audio service, only the cache state can
										// restore the status line.
										if (Podcast3267_Episode.this.cacheService != null) {
											updateStatusText(Podcast3267_Episode.this.cacheService.getState(getCurrentUri()));
										}
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						// A long toast accompanies the temporary status text, so the deletion is
						// noticed even if the status line is off screen.
						Toast.makeText(Podcast3267_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// A cancelled download shows CANCELLED and lets the download item reappear.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If the cancelled file is what is playing/shown, then notify user.
					if (fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				// A non-empty error message from the service is shown in the error_message format.
				// An absent or empty message falls back to the generic ERROR description.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If the downloading file is what is playing/shown, then notify user.
					if (fromUri.equals(getCurrentUri())) {
						// A non-empty message extra is preferred over the generic ERROR text.
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries its URI in the FILE extra instead of FROM_URI.
				String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (currentFile != null && currentFile.length() > 0)
				{
					if (currentFile.equals(getCurrentUri()))
					{
						String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (stateName != null) {
							// The status name is mapped back to a CacheState with valueOf. A
							// missing status extra leaves the display unchanged.
							CacheState status = CacheState.valueOf(stateName);
							updateStatusText(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to the file downloader's progress, cancel and error broadcasts for the shown track.
	 * Broadcasts for other URIs are dropped by the same URI test used above.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Called by system when our receiver gets an event.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Progress is applied only to the displayed URI, so a background download of
				// another episode never moves this screen's progress bar.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Both byte counts default to 0 when absent. That default sends the event down
					// the unknown-size path below.
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
					// With a known size, the text shows "x of y" and the bar uses the converted
					// units. With a size of 0, only the bytes received so far are shown and the
					// bar is left as it was.
					if (totalBytes > 0L) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					}
					else {
						// Menu items are refreshed on every progress tick, so cancel stays offered
						// for the whole transfer.
						setStatusText(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// A downloader cancel hides the progress bar, which the cache's own CANCELLED
				// handler does not do.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				// An error ends the transfer: the message is shown, the progress bar is hidden and
				// the download items are recomputed.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	
	/**
	 * Return the URL of the displayed track.
	 */
	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex. The receivers reject
		// empty URIs before comparing, so an empty string never matches a broadcast.
		String uri = "";
		if (Podcast3267_Episode.this.playlist != null) {
			AudioItem item = Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}
	
	/**
	 * Update the status message based on the track's cache state.
	 */
	private void updateCacheStatus(String file) {
		// Does nothing while the cache service is unbound, leaving whatever status text is already
		// shown.
		AudioCacheService service = Podcast3267_Episode.this.cacheService;
		if (service != null) {
			CacheState state = service.getState(file); 
			updateStatusText(state);
		}		
	}
	
	/**
	 * Update the status text based on the state.
	 */
	private void updateStatusText(CacheState state) {
		// Looked up again when null, because onStop clears this reference.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// If the state is stopped or ready, display no status.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				// STOPPED and READY are treated as idle, so the status line is blanked instead of
				// showing their descriptions.
				statusText.setText("");
			}
			else {
				// Every other state shows its own localized description from CacheState.
				statusText.setText(state.getDescription(this));
			}
		}
	}
	
	/**
	 * Set the status text.
	 */
	private void setStatusText(String text) {
		// Used for free-form text, such as buffering, deleted, error and progress messages, that
		// has no CacheState equivalent.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Return the state of the track.
	 */
	private CacheState getCacheState(String file) {
		// NONE is the answer whenever the cache service is unbound, so callers cannot tell
		// "unbound" apart from "unknown file".
		CacheState state = CacheState.NONE;
		AudioCacheService service = Podcast3267_Episode.this.cacheService;
		if (service != null) {
			state = service.getState(file);
		}
		return state;
	}	
	
	/**
	 * Hide the download progress view.
	 */
	private void hideDownloadProgress() {
		// Hides the download bar; the bar is shown again only by updateDownloadProgress.
		if (this.downloadProgress == null) {
			this.downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
		}
		if (this.downloadProgress != null) {
			// Hide the progress indicator.
			this.downloadProgress.setVisibility(View.GONE);
		}		
	}

	/**
	 * Show the download progress; the view is hidden once the download is complete.
	 */
	private void updateDownloadProgress(int progress, int max) {
		// The bar shows while progress < max and hides once the two are equal. For example, 50 of
		// 100 is visible and 100 of 100 is hidden.
		if (this.downloadProgress == null) {
			this.downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setMax(max);
			this.downloadProgress.setProgress(progress);
			this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns the cached state unless it is NONE, which includes the unbound case. For example,
	 * DOWNLOADED is returned as is, while NONE gives back defaultState.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		CacheState currentState = CacheState.NONE;
		if (Podcast3267_Episode.this.cacheService != null) {
			currentState = Podcast3267_Episode.this.cacheService.getState(uri);
		}
		if (currentState != CacheState.NONE) {
			return currentState;
		}
		else {
			return defaultState;
		}
	}	
	
	/**
	 * If the file is cached, restore the last position.
	 */
	private void restoreCachedProgress(String file) {
		// Only a stored position above zero moves the seek bar. A stored zero or negative value
		// leaves it where resetProgress put it.
		if (Podcast3267_Episode.this.cacheService != null)
		{
			AudioCacheService service = cacheService;
			if (service != null) {
				// The stored value is in milliseconds, matching the seek bar scale and
				// formatMillis.
				int resumePosition = service.getProgress(file);
				if (resumePosition > 0 && getSeekBar() != null) {
					seekBar.setProgress(resumePosition);
					setCurrentTime(TimeFormatter.formatMillis(resumePosition));
				}
			}
		}
	}
	
	/**
	 * Update the total playback time indicator based on the current track item.
	 */
	private void setTotalTime(String totalTime)
	{
 		// Looks the total-time view up lazily, because it lives in the inflated controls.
 		if (this.totalTimeText == null) {
 			this.totalTimeText = ((TextView) findViewById(R.id.time_total));
 		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(totalTime);
		}
	}
	
	/**
	 * Update the current playback time indicator.
	 */
	private void setCurrentTime(String currentTime) {
		// Refresh the view cache if necessary.
		if (this.currentTimeText == null) {
			this.currentTimeText = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(currentTime);
		}
	}
	
	/**
	 * Update the play/pause buttons based on whether we are playing.
	 * @param playing
	 *        True if playing.
	 */
 	private void updatePlayPauseButtons(boolean playing) {
 		// Exactly one of the play and pause buttons is visible. The container's click listener is
 		// switched to match, so tapping anywhere in it toggles playback.
 		if (this.playButton == null) {
 			this.playButton = ((ImageButton) findViewById(R.id.play));
 		}
 		if (this.pauseButton == null) {
	 		this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

 		if (this.buttonsView == null) {
 			this.buttonsView = findViewById(R.id.buttons);
		}
 		
		// The whole buttons area acts as one control: it pauses while playing and plays otherwise.
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Rebuilds the controls from the audio service's current state instead of from a broadcast.
	 * showTrack uses it to sync a newly shown track, and it does nothing while the service is
	 * unbound.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null) {
			// For another track, only the play button is shown and blinking stops. The shared
			// status and seek views are left as showTrack set them.
			final boolean ourTrack = isPlayingThisTrack();
			updatePlayPauseButtons(this.audioService.isPlaying() && ourTrack);
			if (!ourTrack) {
				stopBlinking();
				return;
			}
			// Same state handling as the STATE_CHANGED broadcast, except that Stopped also
			// restores the cached resume point after zeroing the display.
			PlaybackState ps = this.audioService.getPlaybackState( );
			if (ps == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			}
			else if (ps == PlaybackState.Paused) {
				stopBlinking();
				updateStatusText(CacheState.PAUSED);
			}
			else if (ps == PlaybackState.Stopped) {
				resetProgress();
				// Restoring after the reset means a stopped track with a stored position shows
				// that position instead of 0:00.
				restoreCachedProgress(getCurrentUri());
				startBlinking();
				updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			}
		    else if (ps == PlaybackState.Preparing) {
				// Buffering is shown only for remote items that are not cached, as in the
				// receiver's Preparing branch.
				startBlinking();
				// Streaming content.
				if (Podcast3267_Episode.this.playlist != null) {
					AudioItem item = Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex);
					if (item != null && item.isRemote() &&
						(Podcast3267_Episode.this.cacheService == null || !Podcast3267_Episode.this.cacheService.isDownloaded(item.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}			
		}
	}
	
    /**
     * Polls the service position once a second while playing. It reschedules itself only while
     * isPlaying is true, so pausing, stopping or onStop clearing seekBar ends the chain.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
    		// Runs only while the service is playing or paused. Stopped or unbound services leave
    		// the display alone.
    		if (seekBar != null && audioService != null &&
    			 (audioService.isPlaying() || audioService.isPaused()))
    		{
    			// Update the seek bar and playback time.
    			boolean playingThis = isServicePlayingPlaylist() && audioService.currentTrackIndex == trackIndex;
    			// Only the displayed track moves the bar. Ticks for another track in the same
    			// playlist still reschedule but change nothing.
    			if (playingThis) {
    				int position = audioService.getPosition();
    				// Positions of zero or less show as 0:00.
    				if (position > 0) {
    					seekBar.setProgress(position);
    	       			setCurrentTime(TimeFormatter.formatMillis(position));
    				}
    				else {
    					seekBar.setProgress(0);
    	       			setCurrentTime("0:00");
    				}
    			}
    			// If the audio service is playing, schedule another update in 1 second.
    			if (audioService.isPlaying()) {
    				// The runnable is posted on the seek bar view, so the updates run on the UI
    				// thread.
    				seekBar.postDelayed(this, 1000);
    			}
    		}
        }
    };
    
	/**
	 * Initialize and start update of the estimated time and seek bar.
	 */
	private void updateSeekBar() {
		// Initialize the seek bar based on the current state of the audio service.
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		// Without a bound audio service, nothing is initialized here. The audio connection
		// callback calls this method again after binding.
		if (this.seekBar != null && this.audioService != null) {
			// The requested track counts as playing only when the service holds the same playlist
			// and its current index equals trackIndex.
			boolean playingSame = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			// Check if the requested track is the current track.  The playback indicators will be greyed
			// unless the service is playing this track.
			boolean playingRequestedTrack = playingSame && this.audioService.currentTrackIndex == this.trackIndex;
			
			// If the audio service is initialized and we are playing the requested track, update the
			// playback time and seek bar to reflect the service state.
			if (audioService.isPrepared() && playingRequestedTrack) {
				// Show service progress.
				int maxPos = audioService.getDuration();
				// The maximum becomes the service duration in milliseconds, replacing the seconds
				// * 1000 value set in showTrack.
				this.seekBar.setMax(maxPos);
				
				int position = audioService.getPosition();
				// A position of zero or less shows as 0:00; positive positions are formatted from
				// milliseconds.
				if (position > 0) {
					this.seekBar.setProgress(position);
	       			setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					this.seekBar.setProgress(0);
	       			setCurrentTime("0:00");
				}
				
				// Display the duration.
				int duration = audioService.getDuration();
				// A duration of zero or less is shown as 0:00 instead of being formatted.
				setTotalTime((duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00"));
				
				// Starts the once-a-second refresh only while the service is actually playing.
				if (audioService.isPlaying()) {
		            this.seekBar.postDelayed(mUpdateTimeTask, 1000);
				}
			}
			else {
				// If we are not ready, look at the cache and display any progress value.
				AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
				// When the service is not on this track, the cache's stored position for the
				// item's URI is shown, so a partly heard episode shows where it will resume.
				if (this.cacheService != null && item != null) {
					// A stored value of zero or less gives 0:00.
					int resumePosition = this.cacheService.getProgress(item.uri);
					if (resumePosition > 0) {
						this.seekBar.setProgress(resumePosition);
		       			setCurrentTime(TimeFormatter.formatMillis(resumePosition));
					}
					else {
						this.seekBar.setProgress(0);
		       			setCurrentTime("0:00");
					}
				}
				else {
					// Set as starting at 0 seconds.
					this.seekBar.setProgress(0);
				}
			}
			// Process seek bar drags.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// The listener is set again on every call, replacing the previous one, so only one
				// listener is active at a time.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here. The programmatic setProgress calls elsewhere have
					// fromUser false and are ignored.
					if (fromUser && Podcast3267_Episode.this.audioService != null) {
						// Seeking the service is allowed only when it is on this same track;
						// otherwise the drag just moves the local resume point.
						boolean playingThis = isServicePlayingPlaylist() && audioService.currentTrackIndex == Podcast3267_Episode.this.trackIndex;
						if (playingThis) {
							// The user is draggins the slider -- tell the service.
							Podcast3267_Episode.this.audioService.seekTo(progress);
						}
						// Display the user's position.
		       			setCurrentTime(TimeFormatter.formatMillis(progress));
		       			// Update the cached position.
		       			if (cacheService != null) {
		       				// The dragged position is always saved to the cache, so startPlayback
		       				// later sends it as SEEK_TO through getSeekPosition.
		       				cacheService.setProgress(getCurrentUri(), progress);
		       			}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	  		});
			
			// The buttons show pause only when the service is playing and is on the requested
			// track.
			updatePlayPauseButtons(this.audioService.isPlaying() && playingRequestedTrack);
		}
	}

	/**
	 * Return the SeekBar.
	 */
	private SeekBar getSeekBar() {
		// Returns null when the layout has no seek bar view; callers check for that.
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		return this.seekBar;
	}
	
	/**
	 * Return the progress value from the SeekBar.
	 */
	private int getSeekPosition() {
		// The seek bar's progress is the resume point passed to the service. It is 0 when there is
		// no seek bar.
		if (getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Forces the seek bar and current time to zero, for example when a track is first shown or
	 * playback has stopped.
	 */
	private void resetProgress() {
		// The service is not running -- force the displays to 0:00
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		// The seek bar maximum is kept, so showTrack can set it beforehand and then reset only the
		// position.
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Display a new track.
	 */
	private void showTrack(int newTrackIndex) {
		// Indexes for which getItem returns null are ignored. trackIndex and the whole display
		// then stay on the previous track.
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(newTrackIndex);
			if (item != null)
			{
				// trackIndex is assigned before the views are updated, because the helpers below
				// read it through getCurrentUri.
				this.trackIndex = newTrackIndex;
				String trackTitle = item.title;
				String trackInformation = item.description;
				String trackDate = "";
				// Empty or missing dates leave trackDate empty, which hides the date view below.
				if (item.date != null && item.date.length() > 0) {
					Date podcastDate = DateParser.parse(item.date);
					Date curDate = new Date();
					if (podcastDate != null) {
						// A parsed date is shown relative to now, for example "in the last hour"
						// style text, at minute resolution with abbreviated words and month.
						trackDate = DateUtils.getRelativeTimeSpanString(podcastDate.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						// A date string that DateParser cannot parse is shown as it was received.
						trackDate = item.date;
					}
				}
				
				// show title
				TextView title = ((TextView) findViewById(R.id.title_text));
				// Missing views are skipped independently, so the layout can omit any of these
				// fields.
				if (title != null) {
					title.setText(trackTitle);
				}
				
				TextView textView = ((TextView) findViewById(R.id.track_text));
				if (this.trackIndex != -1 && this.playlist != null) {
					// Uses a 1-based position. For example, trackIndex 0 in a 12-item playlist is
					// formatted with the arguments 1 and 12.
					String trackXofY = getString(R.string.x_of_y, (this.trackIndex + 1), this.playlist.size());
					if (textView != null) {
						textView.setText(trackXofY);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				// If we have a track date, show the date area of the display.  Otherwise, hide it.
				textView = ((TextView) findViewById(R.id.date_text));
				// Empty text hides the date view entirely instead of leaving a blank line.
				if (trackDate != null && trackDate.length() > 0) {
					if (textView != null) {
						textView.setText(trackDate);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				
				
				// If there is no track information, show "no description".
				TextView trackInformationView = ((TextView) findViewById(R.id.description_text));
				// Only null switches to the "no description" text; an empty description is shown
				// as empty.
				if (trackInformationView != null) {
					trackInformationView.setText(trackInformation != null ? trackInformation : getString(R.string.no_description));
				}
				
				String trackArtist = item.artist;

				// If the track has an artist, display artist.
				TextView trackArtistHeading = ((TextView) findViewById(R.id.artist_heading));
				View trackArtistLine = ((View) findViewById(R.id.artist_line));
				TextView trackArtistName = ((TextView) findViewById(R.id.artist_text));
				// The heading, separator line and name are shown or hidden together, depending on
				// whether an artist is present.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackArtistName != null) {
						trackArtistName.setText(trackArtist);
						trackArtistName.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.GONE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.GONE);
					}
					if (trackArtistName != null) {
						trackArtistName.setVisibility(View.GONE);
					}
				}
				
				// Shows the cache status first. The progress bar stays visible only when this URI
				// is currently DOWNLOADING.
				updateCacheStatus(item.uri);
				CacheState currentState = getCacheState(item.uri);
				if (currentState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// item.duration is in seconds, while the seek bar works in milliseconds. For
				// example, 90 gives "1:30" style text and a maximum of 90000.
				if (item.duration > 0) {
					// Show total time for selected track.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						this.seekBar.setMax(item.duration * 1000);
					}
				}
				// The reset-then-restore order makes a track with no stored position show 0:00,
				// instead of the previous track's position.
				resetProgress();
				restoreCachedProgress(item.uri);
				
				// After the text fields, the menus and controls are synchronized with the services
				// for the new track.
				updateGotoCurrentTrackItem();
				updateDownloadMenuItems();
				updatePlaybackUi();
				getActivityTitleForAnalytics();
				// The analytics category includes the activity name resolved from podcastId.
				Analytics.trackEvent("Podcast ("  + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", trackTitle);
			}
		}
	}
	
	/**
	 * Update the visibility of the "go to current track" option.
	 */
	private void updateGotoCurrentTrackItem() {
		// Does nothing until onCreateOptionsMenu has stored the item.
		if (this.gotoCurrentTrackItem != null) {
			boolean visibility  = this.gotoCurrentTrackItem.isVisible();
			boolean newVisibility = false;
			// The item is shown when the service plays this playlist but its current index differs
			// from the displayed track.
			if (this.audioService != null && trackIndex != -1) {
				if (isServicePlayingPlaylist() && !isCurrentTrackIndex()) {
					newVisibility = true;
				}
			}
			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every broadcast.
			if (visibility != newVisibility) {
				this.gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * True for QUEUED or DOWNLOADING. False whenever the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean downloading = false;
		if (Podcast3267_Episode.this.cacheService != null)
		{
			AudioCacheService service = this.cacheService;
			if (service != null) {
				CacheState state = service.getState(uri);
				downloading = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
			}
		}
		return downloading;
	}
	
	/**
	 * Narrower than isQueuedOrDownloading: only an active DOWNLOADING state counts.
	 */
	private boolean isDownloading(String uri) {
		boolean cancellable = false;
		if (Podcast3267_Episode.this.cacheService != null)
		{
			AudioCacheService service = this.cacheService;
			if (service != null) {
				CacheState state = service.getState(uri);
				cancellable = state == CacheState.DOWNLOADING;
			}
		}
		return cancellable;
	}
	
	/**
	 * False while unbound. Otherwise true for every state except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so NONE, PAUSED or CANCELLED allow a new download.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (Podcast3267_Episode.this.cacheService != null)
		{
			AudioCacheService service = this.cacheService;
			if (service != null) {
				CacheState state = service.getState(uri);
				// Each state listed here blocks a new download of the same URI.
				downloadable = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
			}
		}
		return downloadable;
	}

	/* Menu items. */
	private MenuItem downloadItem;
	/**
	 * These three stay null until onCreateOptionsMenu stores them. All update code checks for null
	 * first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Recomputes the download, cancel and delete items outside the menu callbacks and invalidates
	 * the menu only if something changed.
	 */
	private void updateDownloadMenuItems() {
		boolean update = false;
		AudioCacheService service = this.cacheService;
		if (service != null && this.playlist != null)
		{
			// If the current item is downloadable and neither downloaded nor downloading,
			// allow it to be downloaded.
			String uri = getCurrentUri();
			AudioItem item = Podcast3267_Episode.this.playlist.getItem(this.trackIndex);
			// Downloads apply only to remote items that are not already cached.
			boolean downloadAble = item != null && item.isRemote() && !this.cacheService.isDownloaded(uri);
			if (this.downloadItem != null) {
				boolean visibility = this.downloadItem.isVisible();
				boolean newVisibility =  downloadAble && isDownloadable(uri);
				if (visibility != newVisibility) {
					this.downloadItem.setVisible(newVisibility);
					update = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean visibility = this.cancelDownloadItem.isVisible();
				// Cancel counts only DOWNLOADING here. onPrepareOptionsMenu also counts QUEUED,
				// and it overrides this value the next time the menu is prepared.
				boolean newVisibility =  downloadAble && isDownloading(uri);
				if (visibility != newVisibility) {
					this.cancelDownloadItem.setVisible(newVisibility);
					update = true;
				}
			}
			if (this.deleteItem != null) {
				boolean visibility = this.deleteItem.isVisible();
				// Delete depends only on whether the current URI is cached, whether the item is
				// remote or not.
				boolean newVisibility =  this.cacheService.isDownloaded(getCurrentUri());
				if (visibility != newVisibility) {
					this.deleteItem.setVisible(newVisibility);
					update = true;
				}
			}
		}
		else {
			// Make sure menu items are hidden.
			if (this.downloadItem != null) {
				if (this.downloadItem.isVisible()) {
					this.downloadItem.setVisible(false);
					update = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				if (this.cancelDownloadItem.isVisible()) {
					this.cancelDownloadItem.setVisible(false);
					update = true;
				}
			}
			if (this.deleteItem != null) {
				if (this.deleteItem.isVisible()) {
					this.deleteItem.setVisible(false);
					update = true;
				}
			}
		}
		// Invalidating makes the system call onPrepareOptionsMenu, which sets the final visibility
		// of these items.
		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Called when system is preparing to display the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared, replacing any earlier visibility from
		// updateGotoCurrentTrackItem.
		if (this.gotoCurrentTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean playlistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
				int servicePlayingIndex = this.playlist.getCurrentIndex();
				// The item is shown only when the service holds this same playlist and the
				// compared index is not -1 and differs from the displayed track.
				boolean showMenuItem = (playlistSame && currentTrackIndex != -1 && servicePlayingIndex != this.trackIndex);
				this.gotoCurrentTrackItem.setVisible(showMenuItem);
			}
			else {
					this.gotoCurrentTrackItem.setVisible(false);
			}
		}	
		
	    // All three download items are hidden when downloads are disabled, the cache service is
	    // unbound or no playlist is loaded.
	    if (Podcast3267_Episode.downloadsEnabled && this.cacheService != null && this.playlist != null) {
			// If the current item is downloadable and neither downloaded nor downloading,
			// allow it to be downloaded.
			String uri = getCurrentUri();
			AudioItem item = Podcast3267_Episode.this.playlist != null ? Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex) : null;
			// Only remote items that are not cached are candidates for downloading or cancelling.
			boolean downloadAble = item != null && item.isRemote() && !this.cacheService.isDownloaded(uri);
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(downloadAble && isDownloadable(uri));
			}
			if (this.cancelDownloadItem != null) {
				// Cancel is offered for queued as well as active downloads.
				this.cancelDownloadItem.setVisible(downloadAble && isQueuedOrDownloading(uri));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(this.cacheService.isDownloaded(getCurrentUri()));
			}
		}
	    else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
	    }
		// The superclass still prepares its own items after these visibility changes.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called to inflate menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stores the menu items used by the visibility updates. Before this runs, those fields are
		// null, and the updates skip them.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Save useful menu items.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		// findItem returns null for an id missing from the menu resource, and all later uses check
		// for null.
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

        // Customize the "share" action.
        if (this.showShareAction) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
        }
        else {
   			menu.removeItem(R.id.share);
        }

        // Hands the inflater to the superclass overload, so the superclass can add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Called by system to notify that the menu item has been selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that only prepare an intent break out to the startActivity call at the end of the
		// switch. Cases that act directly return true right away.
		int menuItemId = item.getItemId();
		Intent intent;
		switch (menuItemId)
		{
			// Stop is sent as a service command, and only while the service holds this playlist.
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// With the cache service bound, the download is requested directly without autoplay.
			// Otherwise a DOWNLOAD intent starts the service with the same URI and AUTOPLAY false.
			case R.id.download:
			{
				// The field is copied into a local first, so the null check and the call see the
				// same reference.
				AudioCacheService service = this.cacheService;
				if (service != null) {
					service.download(getCurrentUri(), false);
				}
				else {
					// The intent path lets the download start even before the cache binding has
					// completed.
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Cancelling needs a bound cache service. There is no intent fallback, so the tap is
			// ignored while unbound.
			case R.id.cancel_download:
			{
				AudioCacheService service = this.cacheService;
				if (service != null) {
					service.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Delete follows the same pattern as download: a direct call when bound, and a DELETE
			// intent otherwise.
			case R.id.delete:
			{
				AudioCacheService service = this.cacheService;
				if (service != null) {
					service.deleteCachedFile(getCurrentUri());
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}

			// Show the track that is currently playing.
			case R.id.goto_current_track:
			{
				// Shows the playlist's current index. A -1 index, or a missing playlist, gives a
				// toast instead.
				if (Podcast3267_Episode.this.playlist != null) {
					int currentTrack = Podcast3267_Episode.this.playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;

			// Builds text of the form "title (artist, album, date) uri" from the parts that are
			// present. For example, an artist "A", no album and a parsed date give "Title (A,
			// date) uri".
			case R.id.share:
			{
				// The activity title is used only when there is no playlist. With a playlist, the
				// text is rebuilt from the item, or left empty if there is none.
				String trackLink = getTitle().toString();
				if (Podcast3267_Episode.this.playlist != null) {
					String trackUrl = "";
					String trackArtist = "";
					String trackAlbum = "";
	                String trackDate = "";

					// Album and date are joined with ", " only after an earlier part. Dates that
					// DateParser cannot parse are left out.
					AudioItem audioItem = Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex);
					trackLink = "";
					if (audioItem != null) {
						trackLink = audioItem.title;
						trackArtist = audioItem.artist;
						trackAlbum = audioItem.album;
						trackDate = audioItem.date;
						trackUrl = audioItem.uri;

	                    boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
	                    boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
	                    boolean hasDate = trackDate != null && trackDate.length() > 0;

						// The brackets are added only when at least one of artist, album or date
						// is non-empty.
						if (hasArtist || hasAlbum || hasDate) {
			                trackLink += " (";
	                        if (hasArtist) {
	                            trackLink += trackArtist;
	                            if (hasAlbum) {
	                                trackLink += ", " + trackAlbum;
	                            }
	                            if (hasDate) {
	                                Date podcastDate = DateParser.parse(trackDate);
	                                if (podcastDate != null) {
	                                    trackLink += ", " + DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	                                }
	                            }
	                        }
	                        else if (hasAlbum) {
	                            trackLink += trackAlbum;
	                            if (hasDate) {
	                                Date podcastDate = DateParser.parse(trackDate);
	                                if (podcastDate != null) {
	                                    trackLink += ", " + DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	                                }
	                            }
	                        }
	                        else if (hasDate) {
	                            Date podcastDate = DateParser.parse(trackDate);
	                            if (podcastDate != null) {
	                                trackLink += DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	                            }
	                        }
			                trackLink += ")";
						}
		                // The item URI follows the title, separated by one space.
		                trackLink += " ";
		  				trackLink += trackUrl;
					}
				}
				// A plain-text ACTION_SEND intent; it is launched by the startActivity call after
				// the switch.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is placed inside the localized listening_to message.
				String subject = getString(R.string.listening_to, trackLink);
				intent.putExtra(Intent.EXTRA_TEXT, subject);
			}
			// Break, not return, so the share intent falls through to startActivity.
			break;
			// Rewind works on the service's current item of this playlist, not necessarily the
			// displayed track.
			case R.id.rewind:
			{
				// Rewind needs the service to hold this playlist. Otherwise the tap is consumed
				// without effect.
				boolean playingThis = isServicePlayingPlaylist();
				if (playingThis) {
					this.audioService.seekTo(0);
      				// Set progress to zero in cache.
      				if (cacheService != null && Podcast3267_Episode.this.playlist != null) {
          				// The stored resume point of the playlist's current item is reset to 0, so
          				// reopening that track starts at the beginning.
          				AudioItem audioItem = Podcast3267_Episode.this.playlist.getCurrentItem();
      					if (audioItem != null) {
      						cacheService.setProgress(audioItem.uri, 0);
      					}
      				}
					// The seek bar is zeroed only when the displayed track is the one being
					// played.
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							this.seekBar.setProgress(0);
	       					setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			// Opens the preferences screen through the startActivity call after the switch.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class); 
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only through break, with intent set by the share or preferences case.
		startActivity(intent);
		return true;
	}
	
	/**
	 * Created when the instance is constructed, before onCreate attaches them to the buttons.
	 */
	private PlayClickListener  playClickListener  = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Plays with the preferred player type loaded in onStart and records an analytics play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
    		// The preference chooses between streaming and download-first playback for remote
    		// items.
    		startPlayback(playerType);
    		getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast3267");
        }
    }

    /**
     * Pauses only if the service is on the displayed track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
	
	/**
	 * Begin playing the current track.  We start the service if it's not already started.
	 */
	private void startPlayback(PlayerType playerType) {
		// Nothing happens unless the playlist exists and trackIndex is valid for it.
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			// The service receives this playlist and player type 2 before any PLAY intent, so the
			// TRACK_INDEX sent below refers to this playlist.
			if (this.audioService != null) {
				// Set playlist and player mode.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
			}
			// The start depends on the item type. Local files and assets play directly. Remote
			// items that are not live streams play from the cache, stream, or download first.
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				// Local and asset items skip the cache checks but still record the start position
				// in the cache.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// The seek bar position is the resume point. It already holds any cached
					// progress that restoreCachedProgress put there.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					if (this.cacheService != null) {
						this.cacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheState.PLAYING);
					startAndBindAudio(intent);
				}
				else if (!item.isLiveStream() && item.isRemote()) {
					// Remote playback needs the cache service. Without it, a toast reports that
					// the cache is unavailable.
					if (this.cacheService != null) {
						// If downloaded, play via cache
						if (this.cacheService.isDownloaded(item.uri)) {
							// A downloaded item plays from the cache, whatever the chosen player
							// type.
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							this.cacheService.setProgress(item.uri, seekPosition);
							// Update the status text from the current state.
							boolean alreadyStreaming = (this.audioService != null &&
														isCurrentFile(this.audioService.getCurrentItem().uri) &&
														this.audioService.isStreaming());
							// STREAMING is shown only if the service is already streaming this
							// very file. Otherwise the status is PLAYING.
							CacheState state = alreadyStreaming ? CacheState.STREAMING : CacheState.PLAYING;
							updateStatusText(state);
							startAndBindAudio(intent);
							return;
						}
						else if (playerType == PlayerType.STREAM) {
							// In stream mode, the remote URI is played without downloading first.
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							this.cacheService.setProgress(item.uri, seekPosition);

							// Update the status text from the current state.
							boolean alreadyStreaming = (this.audioService != null &&
														isCurrentFile(this.audioService.getCurrentItem().uri) &&
														this.audioService.isPlayingLocalFile());
							// PLAYING is shown only if the service is already playing this file
							// from a local copy. Otherwise the status is STREAMING.
							CacheState state = alreadyStreaming ? CacheState.PLAYING : CacheState.STREAMING;
							updateStatusText(state);
							startAndBindAudio(intent);
						}
						else {
							// In download-first mode, a download with autoplay is started, and
							// only if the state allows it, the URI is non-empty and external
							// storage is available.
							String sourceUri = item.uri;
							// If the state blocks a download, for example while queued or
							// downloading, the tap does nothing.
							if (isDownloadable(item.uri)) {
								if (sourceUri != null && sourceUri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// Downloading a regular file.
										this.cacheService.setProgress(item.uri, getSeekPosition());
										// The resume point is saved before the download starts, so
										// autoplay can pick it up. A false return from download is
										// reported with a toast.
										if (this.cacheService.download(sourceUri, true) == false) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									else
									{
										// Without external storage there is nowhere to put the
										// file, so a toast is shown and nothing starts.
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						// Remote non-live playback needs the cache service; this toast covers the
						// unbound case.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * startService keeps the service running after the activity unbinds. The binding only gives
	 * this screen a direct reference.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		// A new bind is made only when not yet connected. An existing connection just refreshes
		// the seek bar from the service.
		if (!this.isAudioConnected)
		{
			this.isAudioBindPending = true;
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// The service was already connected.
			updateSeekBar();
		}
	}

	/*
	 * Check if the given file is the displayed track's file.
	 */
	private boolean isCurrentFile(String file) {
		// Null or empty names never match, so broadcasts without a file are ignored.
		if (file != null && file.length() > 0) {
		   String currentFile = getCurrentUri();
		   return file.equals(currentFile);
		}
		return false;
	}

	/**
	 * Return true if the audio service is currently playing the playlist of interest.
	 */
	private boolean isServicePlayingPlaylist() {
		// True when the service holds the same playlist, whichever track it is on and whether or
		// not it is playing.
		if (this.audioService != null && this.playlist != null) {
			return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		}
		return false;
	}
	
	/**
	 * Return true if the current track index is the current playlist index.
	 */
	private boolean isCurrentTrackIndex() {
		// Compares with the playlist's own current index; the audio service is not consulted here.
		if (this.playlist != null) {
			return this.playlist.getCurrentIndex() == this.trackIndex;
		}
		return false;
	}

	/**
	 * Check if the current track is the service's track.
	 */
	private boolean isPlayingThisTrack() {
		// Requires the same playlist and the service's currentTrackIndex equal to trackIndex. It
		// does not require the service to be playing.
		if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
			return true;
		}
		return false;
	}

	/**
	 * Pauses only when the service is on the displayed track, so the pause button cannot pause a
	 * different episode.
	 */
	private void pausePlayback() {
	    if (this.audioService != null && this.playlist != null)
	    {
	    	// Same-playlist and same-index checks as isPlayingThisTrack, written out inline.
	    	boolean playingSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	    	boolean playingThis = playingSame && this.audioService.currentTrackIndex == this.trackIndex; 
	        if (playingThis)
	        {
	        	// The cache is marked PAUSED before the PAUSE command is sent, so the stored state
	        	// matches even if the broadcast arrives later.
	        	AudioCacheService p = Podcast3267_Episode.this.cacheService;
					if (p != null) {
					p.setState(getCurrentUri(), CacheState.PAUSED);
				}
				Intent intent;
				intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
	        }
	    }
		
	}

	/**
	 * Called when the activity has detected the user's press of the back key.
	 */
	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Called when the activity is being stopped.
	 */
	@Override
	public void onStop() {
		// Releases in this order: a cache save request while cacheService is still set, then both
		// unbinds, then the receiver unregistrations, then the view references.
		super.onStop();
		
        // Request a save of the cache.
		AudioCacheService.requestSaveCache(this, this.cacheService);
		
		// Unbind from audio service.
		if (this.isAudioConnected || this.isAudioBindPending) {
			// Unbinding also covers a bind that is still pending. All flags are then cleared, so
			// the next onStart binds again.
			unbindService(this.audioConnection);
			this.isAudioConnected = false;
			this.isAudioBindPending = false;
			this.audioService = null;
		}

		// Unbind from cache service.
		if (this.isCacheBound || this.isCacheBindPending) {
			// The cache service was also started, so unbinding does not stop it.
			unbindService(this.cacheConnection);
			this.isCacheBound = false;
			this.isCacheBindPending = false;
			this.cacheService = null;
		}
		
		// De-register audio receiver.
		if (this.audioReceiver != null) {
			// Each receiver field is set to null so onStart registers a new instance, instead of
			// skipping registration.
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		// De-register file downloader receiver.
		if (this.fileDownloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		// De-register cache service receiver.
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		//Clear all references to views to avoid memory leak.
		this.statusText = null;
		// The seek bar is cleared, which also makes the next mUpdateTimeTask tick do nothing.
		this.seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		// The blink timer is stopped before destruction so it no longer toggles this activity's
		// view.
		stopBlinking();
		super.onDestroy();
	}

	/** 
	 * Manage audio service binding.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connection, the activity playlist and the service playlist are reconciled. The
		// activity's playlist wins unless the service is busy with another one.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service instance.
			ServiceBinder b = (ServiceBinder) service;
			// If the reference yields null, the method returns without marking a connection, and
			// isAudioConnected stays false.
			Podcast3267_Episode.this.audioService = (AudioService) b.serviceReference.get();
			
			// If the service is gone, don't use it.  
			if (Podcast3267_Episode.this.audioService == null) {
				return;
			}

			// Flag that we now have an audio service instance. 
			Podcast3267_Episode.this.isAudioConnected = true;
			// Now that audioService is set, the seek bar and buttons can show the service's real
			// state.
			updateSeekBar();
			
			// If we have a playlist, apply that to the service.  The UI has priority over an existing service playlist.
			if (Podcast3267_Episode.this.playlist != null) {
				// The order below: an empty service takes the UI playlist, an equal playlist is
				// adopted from the service, and a different one replaces the service's playlist
				// only when the service is idle.
				Playlist servicePlaylist = Podcast3267_Episode.this.audioService.getPlaylist();
				
				// If the service has no playlist or is empty, apply the UI playlist without regard to service state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set playlist without changing run state.
					Podcast3267_Episode.this.audioService.setPlaylist(Podcast3267_Episode.this.playlist);
					// Setting the playlist here does not start playback; only the playlist and
					// player type change.
					Podcast3267_Episode.this.audioService.playerType = 2;
				}
				else if (Podcast3267_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
					// If the service playlist is the same as the UI playlist, no need to do anything.  Adopt
					// the service playlist to preserve the current track information.
					Podcast3267_Episode.this.playlist = servicePlaylist;
				}
				else {
					// The two playlists differ.  Assume that the activity playlist has priority.  Determine if
					// the service is in the middle of something.  If the service is idle, then set the playlist.
		            PlaybackState servicePlaybackState = servicePlaylist.playbackState;
		            // Preparing, Playing and Paused count as busy, so another screen's active
		            // playback is not replaced.
		            if (servicePlaybackState != PlaybackState.Preparing &&
		            	servicePlaybackState !=  PlaybackState.Playing &&
		            	servicePlaybackState !=  PlaybackState.Paused)
		            {
		            	// Service is not doing anything -- apply the activity playlist.
		            	Podcast3267_Episode.this.audioService.setPlaylist(Podcast3267_Episode.this.playlist);
						Podcast3267_Episode.this.audioService.playerType = 2;
		            }
				}
				// Handle state changes that might have occurred in the new playlist.
				Podcast3267_Episode.this.supportInvalidateOptionsMenu();

				// If the service has this track paused, reflect that in the time display.
				if ( Podcast3267_Episode.this.audioService != null &&
					 Podcast3267_Episode.this.playlist.getCurrentIndex() == Podcast3267_Episode.this.trackIndex  &&
					 Podcast3267_Episode.this.audioService.state == PlaybackState.Paused)
				{
					// Blinking stops when the service has this very item paused, so a paused time
					// stays steadily visible.
					AudioItem item = Podcast3267_Episode.this.playlist.getCurrentItem();
					if (item != null && item.isSameAs(Podcast3267_Episode.this.audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			}
            else {
    			// Try to get the service playlist and determine ownership.
    			Playlist p = Podcast3267_Episode.this.audioService.getPlaylist();
    			// With no activity playlist, the service playlist is taken over only when it is
    			// non-empty and was set with player type 2.
    			if (p != null && p.size() > 0 && Podcast3267_Episode.this.audioService.getPlayerType() == 2) {
        			String className = Podcast3267_Episode.this.getClass().getName();
    				// Ownership is matched by exact activity class name or by the owner name
    				// appearing in this class name. Playlists of other screens are never shown
    				// here.
    				if (className.equals(p.activityClassName) || className.contains(p.ownerName)) {
    					Podcast3267_Episode.this.playlist = p;
    					// Displays whichever track the adopted playlist marks as current.
    					showTrack(Podcast3267_Episode.this.playlist.getCurrentIndex());
    				}
    			}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Set by the system when the service process goes away. The next onStart binds again.
			Podcast3267_Episode.this.isAudioConnected = false;
			Podcast3267_Episode.this.audioService = null;
		}
	};
	
	// Manage cache service binding.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// isCacheBound is set even if the reference is null, and every use below checks
			// cacheService for null.
			ServiceBinder b = (ServiceBinder) service;
			Podcast3267_Episode.this.cacheService = (AudioCacheService) b.serviceReference.get();
			Podcast3267_Episode.this.isCacheBound = true;
			if (Podcast3267_Episode.this.cacheService != null) {
				// Selects the shared cache file, then loads this podcast's cache file, as in
				// onStart.
				Podcast3267_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast3267_Episode.this.cacheService.loadCacheFileIfNotMarked("Podcast3267_cache.dat");
				if (Podcast3267_Episode.this.playlist != null) {
					// Status and resume position can only be shown after the cache is available,
					// so they are refreshed here.
					AudioItem item = Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex);
					if (item != null) {
						// Show cache state.
						updateCacheStatus(item.uri);
						// While the service plays this track, its live position is shown instead
						// of the cached one.
						boolean playingThis = Podcast3267_Episode.this.audioService != null &&
								Podcast3267_Episode.this.playlist.isSamePlaylist(Podcast3267_Episode.this.audioService.getPlaylist()) &&
								 Podcast3267_Episode.this.audioService.currentTrackIndex == Podcast3267_Episode.this.trackIndex;
    					if (!playingThis) {
    						// Restore cache position.
    						restoreCachedProgress(item.uri);
    					}
					}
					// Recomputed once states are available, because these items are hidden while
					// the cache is unbound.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the reference makes every cache helper fall back to its unbound result.
			Podcast3267_Episode.this.isCacheBound = false;
			Podcast3267_Episode.this.cacheService = null;
		}
	};

	/**
	 * Manages the blinking of the playback time indicator.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time view between visible and invisible. The tick interval
		// is set by BlinkTimer.
		@Override
		public void run() {
			// Does nothing before the current-time view has been looked up by setCurrentTime.
			if (Podcast3267_Episode.this.currentTimeText != null) {
				// Toggle the visibility of the current time.
				Podcast3267_Episode.this.currentTimeText.setVisibility(Podcast3267_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast3267_Episode.this.blinkVisible = !Podcast3267_Episode.this.blinkVisible;
			}
		}
	});

	/**
	 * Stops the toggling. The view keeps whichever visibility the last tick left it in.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
	}
	private void startBlinking() {
		// Blinking needs the cached current-time view. Starting also forces it visible, so the
		// first frame shows the time.
		if (this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.start();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Load an ad after the delay.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Loads a fresh banner into the same content ad layout used in onCreate.
		super.onDelayedAdLoad();

		// Reload the ad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);		
	}
	
	/**
	 * Called by system to notify that there is a new intent.
	 */
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
			// The new intent replaces the old one, so later reads of getIntent see the latest
			// TRACK_INDEX.
			setIntent(intent);
			// A null manager playlist keeps the existing playlist instead of clearing it.
			Playlist p = Podcast3267_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				this.playlist = p;
			}
			// Without a TRACK_INDEX extra, the current track stays on screen.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
    	}
	}
	
	@Override
	public void onPause() {
		// No extra work on pause; unbinding and unregistering happen in onStop.
		super.onPause();
	}	
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int tint) {
		// 0xffffffff means no swatch was produced. The header colors are then left alone, but the
		// tint is still applied.
		if (swatch != 0xffffffff) {
			// Set the header color.
			this.toolbarColor = swatch;
	        // The controls bar and the episode header both take the toolbar swatch color.
	        LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
			if (playerBar != null) {
				playerBar.setBackgroundColor(this.toolbarColor);
			}
	        LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.toolbarColor);
			}
		}
		// Passing the tint on updates the play and pause icons and the text colors to match.
		applyToolbarColor(tint);
	}

    /**
	 * Apply the tint to the playback controls; -1 resolves the tint from the toolbar theme.
	 */
    private void applyToolbarColor(int tint) {
		// 0xffffffff, also written as -1, asks for the toolbar theme's color. If the theme cannot
		// be resolved, the last toolbarTint is kept, which is 0xdfffffff at first.
		if (tint == 0xffffffff) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tint = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
				this.toolbarTint = tint;
			}
		}
		else {
			// Any other value is stored and used as it is.
			this.toolbarTint = tint;
		}

    	// The icons are tinted with SRC_IN, which keeps their shape and replaces their color with
    	// the tint.
    	ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
    		playButton.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
    	}

    	ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
    		pauseButton.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
    	}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarTint);
		}

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(this.toolbarTint);
		}
		
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarTint);
		}

		TextView textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarTint);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarTint);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that the superclass installs during onCreate.
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor()  {
    	return false;
    }

	/**
	* Called before building the menu.
	*/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the long-press menu with the numeric ids handled in onContextItemSelected: 11
		// download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
		// rewind and 19 delete.
		super.onCreateContextMenu(menu, v, menuInfo);
		// With no menu there is nothing to populate.
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a bound cache service and a playlist, the menu has only its header.
		if (this.cacheService != null && this.playlist != null) {
			// If the current item is downloadable and neither downloaded nor downloading,
			// allow it to be downloaded.
			AudioItem item = Podcast3267_Episode.this.playlist != null ? Podcast3267_Episode.this.playlist.getItem(Podcast3267_Episode.this.trackIndex) : null;
			// Remote, not-yet-cached items get download and stream entries. Every other item gets
			// plain play, pause and stop entries.
			boolean downloadAble = item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri());
			if (downloadAble) {
				// Download entries also respect the static downloadsEnabled switch and the
				// download-blocking states.
				if (Podcast3267_Episode.downloadsEnabled && isDownloadable(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel is offered for queued as well as active downloads.
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is withheld while the URI is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
				// or PAUSED.
				boolean streamable = true;
				String uri = getCurrentUri();
				CacheState state;
				AudioCacheService service =  this.cacheService;
				// The state is read once, inside the condition, and the assigned value is compared
				// with each listed state.
				if(service != null && ((state = service.getState(uri)) == CacheState.STREAMING || state ==  CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state ==  CacheState.PLAYING || state == CacheState.PAUSED)) {
					streamable = false;
				}
				if (streamable) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause needs the service to be playing this track. Stop also accepts this track
				// being paused.
				if (this.isPlayingThisTrack() && this.audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// Non-downloadable
				if (this.audioService == null) {
					// With no audio service, isPlayingThisTrack is false, so the condition is
					// decided before isPlaying is reached and play is always offered.
					if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					// A bound service playing this track gets pause and stop in place of play.
					if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && this.audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar is past zero.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the current URI is cached, for both the remote and the
			// other branch.
			if (cacheService.isDownloaded(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Called by system when the user selects an item from the context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The numeric ids match those added in onCreateContextMenu. Unknown ids go to the
		// superclass.
		int menuItemId = item.getItemId();
		Intent intent;
		switch (menuItemId)
		{
			// Same as tapping play: uses the preferred player type and records a play event.
			case 15:
				this.startPlayback(this.playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast3267");
				return true;

			// Same rewind as the options menu: the service seeks to 0, the playlist's current
			// item's cached progress is reset, and the bar is zeroed only for the displayed track.
			case 18:
				boolean playingThis = isServicePlayingPlaylist();
				if (playingThis) {
					this.audioService.seekTo(0);
      				// Set progress to zero in cache.
      				if (cacheService != null && Podcast3267_Episode.this.playlist != null) {
          				AudioItem serviceItem = Podcast3267_Episode.this.playlist.getCurrentItem();
      					if (serviceItem != null) {
      						cacheService.setProgress(serviceItem.uri, 0);
      					}
      				}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							this.seekBar.setProgress(0);
	       					setCurrentTime("0:00");
						}
					}
				}
				return true;

			// Pauses only when the service is on the displayed track.
			case 16:
			{
				boolean isCurrent = isPlayingThisTrack();
				if (isCurrent) {
					pausePlayback();
				}
			}
			return true;
			
			// Stop needs only the same playlist, not the same track.
			case 17:
			{
				boolean isCurrent = isServicePlayingPlaylist();
				if (isCurrent) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;
			
			// Plain download without autoplay, falling back to a DOWNLOAD intent when the cache
			// service is unbound.
			case 12:
			{
				AudioCacheService service = this.cacheService;
				if (service != null) {
					service.download(getCurrentUri(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Cancel has no intent fallback and does nothing while unbound.
			case 13:
			{
				AudioCacheService p = this.cacheService;
				if (p != null) {
					p.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Delete falls back to a DELETE intent when the cache service is unbound.
			case 19:
			{
				AudioCacheService p = this.cacheService;
				if (p != null) {
					p.deleteCachedFile(getCurrentUri());
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			// Forces streaming whatever the saved play mode, although a cached copy still plays
			// from the cache.
			case 14:
			{
				this.startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast3267");
			}
			return true;
			
			// Downloads the file and starts playback when it completes, using a PendingIntent that
			// the cache service can fire later.
			case 11:
			{
				AudioItem audioItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
				if (audioItem != null) {
					// A fresh request code for each PendingIntent keeps it distinct from earlier
					// ones with otherwise equal intents, so the system does not merge them.
					int requestCode = RequestCodes.next();
					String finalUri = this.getCurrentUri();
					String trackTitle = audioItem.title;
					// The PendingIntent carries the playlist, index and title, so playback can
					// start even if this activity is gone by then.
					PendingIntent playIntent = Podcast3267.createPlayPendingIntent(this, this.playlist, this.trackIndex, trackTitle, requestCode);
					AudioCacheService service = this.cacheService;
					// When bound, the download starts directly, with autoplay and the pending play
					// intent.
					if (service != null) {
						// Cache service exists.  Tell it to download a URL and then start playback.
						service.startDownload(getCurrentUri(), false, true, playIntent);
					}
					else {
						// Cache service doesn't exist.  Ask the service to load cache and then download.
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						// The unbound path passes the same URI, an autoplay flag and the pending
						// play intent as extras on a DOWNLOAD intent.
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", finalUri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast3267");
				}
			}
			return true;
		}
		// Ids not handled here, including those added by the superclass, go to the default
		// handling.
		return super.onContextItemSelected(item);
	}
}
