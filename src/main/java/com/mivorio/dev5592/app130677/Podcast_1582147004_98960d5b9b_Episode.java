/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete and share it. The activity binds to AudioService for playback and to
 * AudioCacheService for cache states and saved positions. It also listens to local broadcasts from
 * both services and from the file downloader, which keeps the seek bar, play/pause buttons, status
 * text and menus current. Bindings and receivers are set up in onStart and torn down in onStop, so
 * service references are null outside that window and most methods check for that. trackIndex
 * names the displayed episode, which may differ from the service's current track, so most service
 * actions first compare the two.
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
import android.support.annotation.ColorInt;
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
 * Most fields are filled lazily. View references come from findViewById on first use and some are
 * dropped in onStop. Service references are set by the connection callbacks and nulled on
 * disconnect or stop. Receivers exist only between onStart and onStop. Each bind-requested flag is
 * set before its bindService call, so onStart and startAndBindService don't bind twice while a
 * connection is pending; onStop unbinds whenever either flag of a pair is set.
 */
public class Podcast_1582147004_98960d5b9b_Episode extends MivorioActivity {
	/** Index of the podcast activity, looked up by its class name */
	int sourceId = -1;
	/** Episode item currently being displayed (not necessarily playing) */
	private int trackIndex = -1;
	/** True if a Share action should be shown in the toolbar */
	private boolean showShareAction = true;
	/** Media service binder */
	private AudioService audioService;
	/** Indicates whether media service is bound */
	private boolean audioBound;
	/** Indicates whether media service binding is requested */
	private boolean audioBindRequested;
	/** File cache service binder */
	private AudioCacheService cacheService;
	/** Indicates whether file cache service is bound */
	private boolean cacheBound;
	/** Indicates whether file cache service binding is requested */
	private boolean cacheBindRequested;
	/** Type of player/cache to use (stream, or download and play) */
	private PlayerType playbackMode = PlayerType.STREAM;
	/** Current playlist */
	private Playlist playlist;
	/** Media player receiver */
	private AudioServiceReceiver audioReceiver;
	/** Cache service receiver */
	private AudioCacheServiceReceiver cacheReceiver;
	/** File downloader receiver */
	private FileDownloaderReceiver downloaderReceiver;
	/** Broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** User interface update handler */
	private final Handler uiHandler = new Handler();
	/** Color value of the accent color to use */
	@ColorInt
	private int accentColor = 0xdfffffff;
	/**
	 * Swatch color last received in onToolbarSwatchReady and painted behind the controls and
	 * header; it keeps its default 0 until a swatch other than -1 arrives.
	 */
	@ColorInt
	private int toolbarColor;
	/** UI: Time total fixed text */
	private TextView timeTotalText;
	/** UI: Playback seek bar */
	private SeekBar seekBar;
	/** UI: The custom text using the second line */
	private TextView statusText;
	/** UI: touch area (ie. the buttons base, outside the buttons) */
	private View buttonsView;
	/** UI: Play button */
	private ImageButton playButton;
	/** UI: Pause button */
	private ImageButton pauseButton;
	/** UI: Current playback time */
	private TextView timeCurrentText;
	/** Download progress */
	private ProgressBar downloadProgress;
	/** Listens to clicks on the play button */
	private PlayClickListener playClickListener = new PlayClickListener();
	/** Listens to clicks on the pause button */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/** Current time text blink state */
	private boolean statusBlinkOn;
	/** Options menu */
	private MenuItem gotoTrackItem;
	/**
	 * Options menu items cached by onCreateOptionsMenu; they stay null until the menu is first
	 * created, so every updater checks them before changing visibility.
	 */
	private MenuItem downloadItem;
	/**
	 * Tied to the displayed remote file not yet being downloaded, plus an active download
	 * (updateMenuItems) or a queued or active one (onPrepareOptionsMenu).
	 */
	private MenuItem cancelDownloadItem;
	/**
	 * Visible exactly when the cache service reports the displayed file as downloaded.
	 */
	private MenuItem deleteItem;
	
	/** Service connection to bind activity to service for media playback */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs when the bind completes, possibly after loadTrack already drew the episode with no
		// service. It reconciles the playlists: it adopts the service's playlist when this screen
		// has none, or hands this playlist to a service that is empty or idle. It then refreshes
		// the seek bar, the menu and the blink state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder carries a reference to the service; if get returns null, audioBound stays
			// false and nothing else runs.
			audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
			if (audioService == null) return;

			audioBound = true;
			// Called first so the seek bar shows the service's position, or the stored one, before
			// the playlist checks below.
			setupSeekBar();
			
			if (playlist == null) {
				// No playlist in this activity; take over the service's playlist if it belongs here
				Playlist svcPlaylist = audioService.getPlaylist();
				// Only a non-empty service playlist loaded with player type 2 is a candidate for
				// takeover; 2 is the same value this activity sends in its START and PLAY intents.
				if (svcPlaylist != null && svcPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String thisClass = Podcast_1582147004_98960d5b9b_Episode.this.getClass().getName();
					// Adopted when its recorded activity class name equals this class's name
					// exactly, or when this class's name merely contains its owner name as a
					// substring.
					if (thisClass.equals(svcPlaylist.activityClassName)
							|| thisClass.contains(svcPlaylist.ownerName)) {
						// Resume the saved playlist
						playlist = svcPlaylist;
						// Shows the service's current track, so the screen opens on what the
						// service holds rather than on an empty layout.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			} else {
				// This activity has a playlist; the service may not be playing it
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means nothing else is loaded, so this
				// playlist is handed over with the same player type a PLAY intent uses.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// On a match the local field switches to the service's own object, so both
					// refer to one playlist, with one current index and playback state, from then
					// on.
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// Selected playlist matches service playlist
						playlist = svcPlaylist;
					} else {
						PlaybackState playbackState = svcPlaylist.playbackState;
						// Preparing, Playing and Paused all count as busy, so opening this screen
						// does not replace another playlist that is merely paused; any other state
						// lets this playlist take over.
						if (playbackState == PlaybackState.Preparing
							|| playbackState == PlaybackState.Playing
							|| playbackState == PlaybackState.Paused) {
							// Selected playlist does not match service playlist and service is busy:
							// Don't change what's playing
						} else {
							// Service is idle: set it to the selected playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Invalidate options menu since the playlist may have changed
				supportInvalidateOptionsMenu();

				// Update blinking if this track is paused
				if (audioService != null) {
					// The index check alone is not enough, so the items are also compared with
					// isSameAs; when the service is paused on this very episode the current-time
					// text stops blinking.
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.state == PlaybackState.Paused) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null && track.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			}
		}

		// Called only when the service goes away unexpectedly. The bind-requested flag stays set,
		// so onStart does not bind again but onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
	
	/** Service connection to bind activity to service for cache management */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Runs when the cache binding completes. It selects the cache files and shows the
		// displayed episode's cache state. Unless the audio service is already on this exact
		// track, it also restores the stored playback position onto the seek bar.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
			// Marked bound even if the reference below turns out null, so onStart will not try to
			// bind again while this binding exists.
			cacheBound = true;
			if (cacheService == null) return;

			// The same two names are applied again in onStart while the service stays bound, and
			// the LOADED broadcast handler reacts to exactly these names.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast_1582147004_98960d5b9b_cache.dat");

			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					updateCacheStatus(track.uri);

					// If audio service is loaded with the playlist being shown and it's the same
					// track, don't restore the cached progress
					if (audioService == null
					|| !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
						// Restore playback progress
						restoreCachedProgress(track.uri);
					}
				}
				// Runs even when the track is missing, so the download, cancel and delete items
				// reflect the now-available cache service.
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/** Blink timer that toggles the current time text */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick sets visibility from the flag and then flips the flag, so ticks alternate.
		// With the flag false the text goes invisible and the flag becomes true; the next tick
		// shows it again. Nothing happens until the current-time view has been looked up.
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1582147004_98960d5b9b_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to one static ParentChecker with the fixed key "material", shared by every
	 * instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Seek bar, looked up on first use */
	private SeekBar getSeekBar() {
		// Looks the view up only when the field is empty; setupSeekBar and resetSeekBar also
		// assign the field, and onStop clears it so it is found again after a restart.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Loads the banner again after the base class's delayed load; onCreate also loads one into the
	 * same container.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before any receiver is registered; onStart and onStop use it for every
		// registration and removal.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the activity title (to be displayed in the toolbar if enabled)
		setToolbarTitle(R.string.Podcast_1582147004_98960d5b9b_activity_title);
		
		// The controls come from a ViewStub filled with the episode controls layout; View.NO_ID
		// keeps whatever id the inflated root declares.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		// Play, pause and the surrounding buttons area all get the context menu, so a long press
		// on any of them opens the playback menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}
		// Looked up by the base podcast activity's class name; used only to name the analytics
		// category in loadTrack.
		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b");
		}

		// Restore state
		if (savedInstanceState != null) {
			// A recreated activity gets back the index saved under "Track". The track is drawn
			// here only when a playlist is already present; otherwise onStart draws it after
			// fetching the shared playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// No saved track: show the track passed in the intent
		if (playlist != null && trackIndex == -1) {
			// Reached only when a playlist exists but no index was restored. The shared playlist
			// replaces it, and the index comes from the TRACK_INDEX extra, defaulting to -1. The
			// local variable shadows the field; loadTrack sets the field itself only when the
			// playlist yields an item.
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1582147004_98960d5b9b_PlaylistManager.getSharedPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume controls to be associated with music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the accent color to the controls
		applyToolbarColor(-1);
	}
	
	/** Configures the context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Rebuilt on each long press. Without a cache service or playlist only the header title is
		// shown. Remote files that are not downloaded get download, cancel, stream, pause and stop
		// choices by cache and playback state; other files get play, pause and stop. Rewind and
		// delete are added last for both kinds.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		// getCurrentFile returns the displayed item's uri, so the downloaded check is on the same
		// file as item.
		if (item != null
				&& item.isRemote()
				&& !cacheService.isDownloaded(getCurrentFile())) {

			// Download and play (file downloadable only)
			if (downloadEnabled
				&& isDownloadable(getCurrentFile())) {
				// Download-and-play and plain download appear together, only when downloading is
				// enabled and the state is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
				addMenuItem(menu, MENU_ITEM_ID_DOWNLOAD_AND_PLAY,
					R.string.audio_context_menu_download_and_play);
			
				// Download (file downloadable only)
				addMenuItem(menu, MENU_ITEM_ID_DOWNLOAD,
					R.string.audio_context_menu_download);
			}

			// Cancel download (file queued or downloading only)
			if (isQueuedOrDownloading(getCurrentFile())) {
				// Cancel is offered for queued as well as active downloads.
				addMenuItem(menu, MENU_ITEM_ID_CANCEL_DOWNLOAD,
					R.string.audio_context_menu_cancel_download);
			}
			
			// Stream
			// Do not show Stream if file is streaming, downloading, in the cache or playing
			CacheState cacheState = getCacheStatus(getCurrentFile());
			// Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED; a file
			// in QUEUED state, for example, still offers it.
			if (cacheState != CacheState.STREAMING
				&& cacheState != CacheState.DOWNLOADING
				&& cacheState != CacheState.DOWNLOADED
				&& cacheState != CacheState.PLAYING
				&& cacheState != CacheState.PAUSED) {
				addMenuItem(menu, MENU_ITEM_ID_STREAM,
					R.string.audio_context_menu_stream);
			}

			// Pause (if playing)
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				// isCurrentTrackPlaying returns false when audioService is null, so the &&
				// short-circuits before audioService is dereferenced.
				addMenuItem(menu, MENU_ITEM_ID_PAUSE,
					R.string.audio_context_menu_pause);
			}
			
			// Stop (if playing or paused)
			if (isCurrentTrackPlaying()
			&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ITEM_ID_STOP,
					R.string.audio_context_menu_stop);
			}
		} else {
			// Item is not a remote file, or is already downloaded
			if (audioService == null) {
				// With no service, isCurrentTrackPlaying is false, so the first operand is true
				// and the second, which would dereference the null service, is never evaluated;
				// Play is always offered here.
				if (!isCurrentTrackPlaying()
				|| !audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_ID_PLAY,
						R.string.audio_context_menu_play);
				}
			} else {
				// Play (if not playing)
				if (!isCurrentTrackPlaying()
				|| !audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_ID_PLAY,
						R.string.audio_context_menu_play);
				}
				
				// Pause (if playing)
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_ID_PAUSE,
						R.string.audio_context_menu_pause);
				}
				
				// Stop (if playing or paused)
				if (isCurrentTrackPlaying()
				&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ITEM_ID_STOP,
						R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind (if seeked beyond 0)
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Reads the seekBar field without looking it up, so Rewind appears only after
			// something has found the bar and its progress is above zero.
			addMenuItem(menu, MENU_ITEM_ID_RESTART,
				R.string.audio_context_menu_rewind);
		}

		// Delete (if downloaded)
		if (cacheService.isDownloaded(getCurrentFile())) {
			// Delete depends only on the cache state, not on whether the item is remote.
			addMenuItem(menu, MENU_ITEM_ID_DELETE,
				R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Context menu item ids; each must stay distinct, because onContextItemSelected switches on
	 * them and addMenuItem skips an id that is already present.
	 */
	private static final int MENU_ITEM_ID_PLAY = 15;
	private static final int MENU_ITEM_ID_STREAM =	14;
	private static final int MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_ID_DOWNLOAD = 12;
	private static final int MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_ID_RESTART = 18;
	private static final int MENU_ITEM_ID_PAUSE = 16;
	private static final int MENU_ITEM_ID_STOP = 17;
	private static final int MENU_ITEM_ID_DELETE = 19;
	
	/** Adds the specified item to the given context menu */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		// Guards against adding the same id twice when several branches ask for it.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}
	
	/** Sets the color of the accent color elements */
	private void applyToolbarColor(@ColorInt int hardcodedTextColor) {
		// If a hardcoded text color value was not explicitly specified, derive the text color from
		// the toolbar theme specified, if any
		if (hardcodedTextColor == -1) {
			// With -1, toolbar_theme is resolved to a style resource and its color is extracted;
			// when the attribute resolves to 0, accentColor keeps its previous value.
			int toolbarTextColorResourceId =
					ThemeUtils.resolveResourceId(
							this,
							R.attr.toolbar_theme);
			if (toolbarTextColorResourceId != 0) {
				// The toolbar theme determines the text color
				accentColor = ThemeUtils.extractColor(
						ThemeUtils.resolveTheme(this, toolbarTextColorResourceId));
			}
		} else {
			accentColor = hardcodedTextColor;
		}
		
		// Recolor the accent color elements
		ImageView image = (ImageView) findViewById(R.id.play);
		// The same accentColor tints the play and pause icons with SRC_IN, which keeps each icon's
		// shape but replaces its color, and it also colors five text views; views missing from the
		// layout are skipped.
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	@SuppressWarnings("TypeMayBeWeakened")
	private class PlayClickListener implements View.OnClickListener {
		/**
		 * Uses playbackMode, read from preferences in onStart, so a tap streams or downloads by
		 * the user's default; the context menu's Stream item forces streaming instead.
		 */
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
			
			// Send analytics event
			getActivityTitleForAnalytics();
			Analytics.trackEvent(
				"Podcast Episode",
				"Play",
				"Podcast_1582147004_98960d5b9b");
		}
	}
	
	@SuppressWarnings("TypeMayBeWeakened")
	private class PauseClickListener implements View.OnClickListener {
		/**
		 * Ignored unless the service is on this playlist and this track; see pausePlayback.
		 */
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/** Play or stream the current track */
	private void startPlayback(PlayerType playMode) {
		// Does nothing without a playlist or with an index outside it. A bound service is given
		// this playlist and marked active, so the TRACK_INDEX sent below refers to this playlist.
		// Unlike the connection callback, this replaces the service's playlist even while another
		// one is playing.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// Play or download and play the file
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Assets and local files go straight to the PLAY intent. SEEK_TO is the seek bar value in
		// milliseconds, also stored as the file's progress; a bar at 65000 resumes at 65000.
		if (item.isAsset()
		|| item.isLocalFile()) {
			// Play the asset file
			Intent intent =
				new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekPosition);
			}
			// The status is shown before the service starts; later STATE_CHANGED broadcasts
			// overwrite it with the service's own state.
			showCacheStatus(CacheState.PLAYING);
			// Starts the service, then binds only if no bind is pending or done; when already
			// bound it refreshes the seek bar right away.
			startAndBindService(intent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			// Remote playback needs the cache service to know whether the file is local, so
			// without it the user gets a toast and nothing starts.
			if (cacheService == null) {
				Toast.makeText(this,
						R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// A downloaded remote file plays through the same PLAY intent; the status reads
			// STREAMING only if the service is already streaming this exact file, otherwise
			// PLAYING.
			if (cacheService.isDownloaded(item.uri)) {
				// Play the downloaded file
				Intent intent =
						new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);
				showCacheStatus(audioService != null
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming() ?
							CacheState.STREAMING : CacheState.PLAYING);
				startAndBindService(intent);
			} else {
				// Not downloaded: STREAM mode plays through the same intent, showing PLAYING only
				// if the service already plays a local copy of this file. Any other mode downloads
				// instead, and only when isDownloadable allows the current cache state.
				if (playMode == PlayerType.STREAM) {
					// Stream the file
					Intent intent =
							new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(item.uri, seekPosition);
					showCacheStatus(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingLocalFile() ?
									CacheState.PLAYING : CacheState.STREAMING);
					startAndBindService(intent);
				} else if (isDownloadable(item.uri)) {
					// Download the file
					String fileUrl = item.uri;
					// An empty or missing uri has nothing to fetch.
					if (fileUrl == null || fileUrl.length() <= 0) return;

					// Downloads need external storage; without it the user is told and nothing is
					// requested.
					if (!StorageUtils.isExternalStorageAvailable()) {
						Toast.makeText(this,
								R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
						return;
					}

					// Save the current playback position, then start the download
					cacheService.setProgress(item.uri, getSeekPosition());
					// The bar position is stored just before the download is requested; a false
					// return means the download did not start, which is reported with a toast.
					if (!cacheService.download(fileUrl, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/** Pause the current track */
	private void pausePlayback() {
		// PAUSE carries no track index, so it is sent only when the service is on this playlist
		// and the displayed index; otherwise it would pause a different track. The cache state is
		// set to PAUSED before the intent goes out.
		if (audioService == null || playlist == null
			|| !playlist.isSamePlaylist(audioService.getPlaylist())
			|| audioService.currentTrackIndex != trackIndex) {
			return;
		}
		
		if (cacheService != null) {
			cacheService.setState(getCurrentFile(), CacheState.PAUSED);
		}
		startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class));
	}
	
	/** Loads a new track */
	private void loadTrack(int newTrackIndex) {
		// Nothing changes unless the playlist yields an item for the index, so trackIndex keeps
		// its old value on a bad index. After the text views, it updates cache status, download
		// bar, seek bar maximum and stored position, then the menus, and finally syncs with the
		// player.
		if (playlist == null) return;
		AudioItem track = playlist.getItem(newTrackIndex);
		if (track == null) return;
		
		trackIndex = newTrackIndex;

		String trackTitle = track.title;
		String trackDetails = track.description;
		String trackDate = "";
		// Dates that DateParser understands are shown relative to now, with minute resolution and
		// abbreviated units and months; unparsed dates show the raw string, and an empty date
		// keeps the date row hidden.
		if (track.date != null && track.date.length() > 0)
		{
			Date trackDateValue = DateParser.parse(track.date);
			Date now = new Date();
			if (trackDateValue != null)
			{
				CharSequence dateDiff = android.text.format.DateUtils.getRelativeTimeSpanString(trackDateValue.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
				trackDate = dateDiff.toString();
			} else {
				trackDate = track.date;
			}
		}
		
		TextView txtView = (TextView) findViewById(R.id.title_text);
		if (txtView != null) {
			txtView.setText(trackTitle);
		}
		txtView = (TextView) findViewById(R.id.track_text);
		if (trackIndex == -1 || playlist == null) {
			if (txtView != null) {
				txtView.setVisibility(View.GONE);
			}
		} else {
			// Shown one-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y string.
			String trackText =
					getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
			if (txtView != null) {
				txtView.setText(trackText);
				txtView.setVisibility(View.VISIBLE);
			}
		}
		txtView = (TextView) findViewById(R.id.date_text);
		if (trackDate == null || trackDate.length() <= 0) {
			if (txtView != null) {
				txtView.setVisibility(View.GONE);
			}
		} else {
			if (txtView != null) {
				txtView.setText(trackDate);
				txtView.setVisibility(View.VISIBLE);
			}
		}
		// A null description falls back to the no_description string.
		txtView = (TextView) findViewById(R.id.description_text);
		if (txtView != null) {
			txtView.setText(trackDetails != null ? trackDetails 
				: getString(R.string.no_description));
		}
		
		TextView artistHead = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// Heading, divider and text are shown or hidden together, keyed on a non-empty artist.
		if (track.artist.length() > 0) {
			if (artistHead != null) {
				artistHead.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(track.artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHead != null) {
				artistHead.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(track.uri);

		// Hidden unless this file is downloading, so a bar from a previously shown episode does
		// not linger.
		if (getCacheStatus(track.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Duration is in seconds here: it is formatted with formatSeconds and the bar max is
		// scaled to milliseconds, so a 90-second episode gives a max of 90000, the unit the
		// service position and formatMillis use. A zero duration leaves the previous max.
		if (track.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(track.duration * 1000);
			}
		}
		// The saved position applies only when positive, so the bar starts at zero first.
		resetSeekBar();
		restoreCachedProgress(track.uri);

		// The goto item appears when the service is on another track of this playlist;
		// syncWithPlayer then redraws buttons, blinking and status for the service state.
		updateGotoTrackItem();
		updateMenuItems();
		syncWithPlayer();
		
		// Send analytics event
		getActivityTitleForAnalytics();
		// The category includes the activity name found through sourceId.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")",
			"Show Track",
			trackTitle);
	}

	/** Updates the controls and status text to match the audio service's state */
	private void syncWithPlayer() {
		// Without a bound service nothing changes; the connection callback refreshes the seek bar
		// later. Pause shows only while the service plays this exact track; for any other track
		// blinking stops and the rest is skipped.
		if (audioService == null) return;

		final boolean ourTrack = isCurrentTrackPlaying();
		updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
		if (!ourTrack) {
			stopBlinking();
			return;
		}
		// These branches mirror the STATE_CHANGED handler, except that Stopped here also restores
		// the stored position after zeroing the bar.
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			// A cache state such as DOWNLOADED takes priority over the generic PLAYING label when
			// the cache service has one.
			showCacheStatus(getCacheStatusOr(getCurrentFile(), CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlinking();
			showCacheStatus(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			restoreCachedProgress(getCurrentFile());
			startBlinking();
			showCacheStatus(getCacheStatusOr(getCurrentFile(), CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			// Buffering is shown only for remote files not yet downloaded; other Preparing cases
			// keep the previous status.
			startBlinking();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null
					&& track.isRemote()
					&& (cacheService == null || !cacheService.isDownloaded(track.uri))) {
					showStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	/** Shows the cache status of the given file */
	private void updateCacheStatus(String fileName) {
		// Without the cache service the status text is left as it was.
		if (cacheService == null) return;
		
		CacheState status = cacheService.getState(fileName);
		showCacheStatus(status);
	}
	
	/** Displays the cache status in the status text, where appropriate */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the line; every other state shows its own description text.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDescription(this));
			}
		}
	}
	
	/** Gets the current cache status, or the specified fallback value if no status is available */
	private CacheState getCacheStatusOr(String fileName, CacheState fallbackStatus) {
		// NONE, also used when the cache service is unbound, selects the fallback; an unbound
		// cache with fallback PLAYING yields PLAYING.
		CacheState status =
				cacheService != null ? cacheService.getState(fileName) : CacheState.NONE;
		return status != CacheState.NONE ? status : fallbackStatus;
	}
	
	/** Gets the current cache status (or NONE if there is no status) */
	private CacheState getCacheStatus(String fileName) {
		if (cacheService != null) {
			return cacheService.getState(fileName);
		} else {
			return CacheState.NONE;
		}
	}
	
	/** Restores the cached playback progress */
	private void restoreCachedProgress(String fileName) {
		// Only a positive stored position moves the bar, so zero leaves whatever the bar already
		// showed.
		if (cacheService != null) {
			int progress =
					cacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/** Starts the given service and binds to it if not yet bound
	 *  @param intent Intent to start the service */
	private void startAndBindService(Intent intent) {
		// Starting before binding keeps the service running after onStop unbinds it. The bind
		// reuses the same intent, and audioBindRequested blocks a second bind until onStop clears
		// it.
		startService(intent);
		
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/** Updates downloadable menu items */
	private void updateMenuItems() {
		// Without the cache service or playlist, the three cache items are hidden. Otherwise each
		// item's wanted visibility is compared with its current one, and the menu is invalidated
		// only on a change; this matters because every download progress broadcast calls here.
		if (cacheService == null || playlist == null) {
			// Hide the cache menu items
			boolean invalidOptionsMenu = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidOptionsMenu = true;
			}
			if (invalidOptionsMenu) supportInvalidateOptionsMenu();
			return;
		}

		String currFile = getCurrentFile();
		AudioItem currItem = playlist.getItem(trackIndex);
		// True only for a remote item not yet downloaded. Download also needs a state that allows
		// it, and cancel needs an active download.
		boolean canDownload = currItem != null
							&& currItem.isRemote()
							&& !cacheService.isDownloaded(currFile);
		
		boolean invalidOptionsMenu = false;
		
		if (downloadItem != null) {
			boolean isVisible = downloadItem.isVisible();
			boolean setVisible = canDownload
				&& isDownloadable(currFile);
			if (isVisible != setVisible) {
				downloadItem.setVisible(setVisible);
				invalidOptionsMenu = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean isVisible = cancelDownloadItem.isVisible();
			boolean setVisible = canDownload
				&& isDownloading(currFile);
			if (isVisible != setVisible) {
				cancelDownloadItem.setVisible(setVisible);
				invalidOptionsMenu = true;
			}
		}

		if (deleteItem != null) {
			boolean isVisible = deleteItem.isVisible();
			boolean setVisible =
				cacheService.isDownloaded(getCurrentFile());
			if (isVisible != setVisible) {
				deleteItem.setVisible(setVisible);
				invalidOptionsMenu = true;
			}
		}
		
		if (invalidOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Keeps the goto, download, cancel and delete items for later toggling. Share is forced onto
	 * the toolbar with an icon when showShareAction is set, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			// Show the Share action in the main action bar
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Hide the Share action
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes visibilities each time the menu is prepared. Goto appears only when the service
	 * holds this playlist and its current index is set and differs from the shown one: current 3
	 * with shown 1 shows it, current 1 with shown 1 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean showIt;
				int playlistTrackIndex = playlist.getCurrentIndex();
				
				showIt = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlistTrackIndex != -1
						&& playlistTrackIndex != trackIndex;
				gotoTrackItem.setVisible(showIt);
			}
		}

		// Mirrors updateMenuItems, except that cancel here also covers queued files and
		// downloadEnabled false hides all three items.
		if (downloadEnabled
		&& cacheService != null && playlist != null) {
			String currFile = getCurrentFile();
			AudioItem currItem = playlist.getItem(trackIndex);
			boolean canDownload = currItem != null
									&& currItem.isRemote()
									&& !cacheService.isDownloaded(currFile);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload
					&& isDownloadable(currFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload
					&& isQueuedOrDownloading(currFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(
					cacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** Indicates whether or not downloading is supported (used only to enable/disable
	 *  downloading controls) */
	private static boolean downloadEnabled = true;
	
	/** Indicates whether a file can be downloaded, based on its cache state */
	private boolean isDownloadable(String fileName) {
		// An unbound cache gives false. Any state other than QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING allows a download, so NONE, CANCELLED or ERROR files can be fetched again.
		if (cacheService == null)
			return false;
		
		CacheState state = cacheService.getState(fileName);

		return state != CacheState.QUEUED
			&& state != CacheState.DOWNLOADING
			&& state != CacheState.DOWNLOADED
			&& state != CacheState.PLAYING;
	}
	
	/** Indicates whether a file is being downloaded */
	private boolean isDownloading(String fileName) {
		// Unlike isQueuedOrDownloading, a queued file gives false here.
		if (cacheService == null)
			return false;
		
		CacheState state = cacheService.getState(fileName);
		return state == CacheState.DOWNLOADING;
	}
	
	/** Indicates whether a file is being either queued or downloaded */
	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null)
			return false;
		
		CacheState state = cacheService.getState(fileName);
		return state == CacheState.QUEUED
			|| state == CacheState.DOWNLOADING;
	}
	
	/** Indicates whether the audio service is on the displayed track of this playlist */
	private boolean isCurrentTrackPlaying() {
		// True only when the service holds the same playlist and its current index is the shown
		// one; a paused or stopped service on this track also counts, whatever the name says.
		if (audioService == null || playlist == null
		|| !playlist.isSamePlaylist(audioService.getPlaylist())
		|| audioService.currentTrackIndex != trackIndex) {
			return false;
		} else {
			return true;
		}
	}
	
	/** Indicates whether the audio service has this playlist */
	private boolean isPlayingThisPlaylist() {
		// Same playlist test as isCurrentTrackPlaying, but regardless of which track the service
		// is on.
		if (audioService == null || playlist == null
			|| !playlist.isSamePlaylist(audioService.getPlaylist())) {
			return false;
		} else {
			return true;
		}
	}
	
	/** Indicates whether the given file is the displayed track's file */
	private boolean isCurrentFile(String fileName) {
		// Null or empty names never match, so a broadcast without a file extra does not match even
		// when no item is shown.
		return fileName != null
			&& fileName.length() > 0
			&& fileName.equals(getCurrentFile());
	}

	/**
	 * Handles the ids added in onCreateContextMenu. Each case returns true even when its guard
	 * skips the action, so the base class only sees other ids.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_ID_PLAY: {
				startPlayback(playbackMode);
				
				// Send analytics event
				getActivityTitleForAnalytics();
				Analytics.trackEvent(
						"Podcast Episode",
						"Play",
						"Podcast_1582147004_98960d5b9b");
				return true;
			}

			case MENU_ITEM_ID_PAUSE: {
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}

			case MENU_ITEM_ID_STOP: {
				// Sent only when the service has this playlist, so another screen's playback is
				// never stopped from here.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case MENU_ITEM_ID_RESTART: {
				// Seeks the service to zero and zeros the stored progress of the playlist's
				// current item, which may differ from the displayed one. The bar is zeroed only
				// when the displayed track is the service's track.
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			
			case MENU_ITEM_ID_DOWNLOAD_AND_PLAY: {
				if (playlist == null)
					return true;
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;

				// The next request code from RequestCodes goes into the play PendingIntent built
				// for this playlist and index; the cache receives it so playback of this track can
				// be started when the download completes.
				int itemRequestCode = RequestCodes.next();

				PendingIntent actionIntent =
						com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.createPlayPendingIntent(
								this,
								playlist, trackIndex,
								audioItem.title,
								itemRequestCode);

				// Start the download
				if (cacheService != null) {
					// With the cache bound, the request goes straight to it. Otherwise the same
					// request is sent as a DOWNLOAD intent with the uri, autoplay true and the
					// PendingIntent as extras, so it works before the binding exists.
					cacheService.startDownload(getCurrentFile(), false, true, actionIntent);
				} else {
					Intent intent =
							new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev5592.app130677.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"com.mivorio.dev5592.app130677.extra.AUTOPLAY",
							true);
					intent.putExtra(
							"com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
							actionIntent);
					startService(intent);
				}

				// Send analytics event
				getActivityTitleForAnalytics();
				Analytics.trackEvent(
						"Podcast Episode",
						"Play",
						"Podcast_1582147004_98960d5b9b");
				return true;
			}
			
			case MENU_ITEM_ID_DOWNLOAD: {
				if (cacheService != null) {
					// Same two paths as download-and-play, with autoplay false and no play intent.
					cacheService.download(getCurrentFile(), false);
				} else {
					Intent intent =
							new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev5592.app130677.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"com.mivorio.dev5592.app130677.extra.AUTOPLAY",
							false);
					startService(intent);
				}
				return true; 
			}
			
			case MENU_ITEM_ID_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					// Needs the bound service; with none the tap does nothing.
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			
			case MENU_ITEM_ID_STREAM: {
				// Streams regardless of the preferred play mode.
				startPlayback(PlayerType.STREAM);
				
				// Send analytics event
				getActivityTitleForAnalytics();
				Analytics.trackEvent(
						"Podcast Episode",
						"Play",
						"Podcast_1582147004_98960d5b9b");
				return true; 
			}
			
			case MENU_ITEM_ID_DELETE: {
				if (cacheService != null) {
					// Deletes through the bound service, or through a DELETE intent carrying the
					// uri when unbound.
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent =
							new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev5592.app130677.extra.FROM_URI",
							getCurrentFile());
					startService(intent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stop, rewind, download, cancel and delete repeat the matching context menu cases;
	 * preferences, goto and share exist only here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent prefsIntent = new Intent(Podcast_1582147004_98960d5b9b_Episode.this,
					PodcastPreferences.class);
			startActivity(prefsIntent);
			return true;
			
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
			
		case R.id.rewind:
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
			
		// Jumps to the playlist's current index, with a toast when there is no playlist or no
		// current track.
		case R.id.goto_current_track:
			if (playlist == null) {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			} else {
				int playlistTrackIndex = playlist.getCurrentIndex();
				if (playlistTrackIndex == -1) {
					Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				} else {
					loadTrack(playlistTrackIndex);
				}
			}
			return true;
			
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				Intent intent =
						new Intent(
							"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
				intent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra(
						"com.mivorio.dev5592.app130677.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			return true;
			
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
			
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent =
						new Intent(
							"com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
				intent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			return true;

		case R.id.share: {
			// Builds "title (artist, album, date)" from whichever parts are non-empty, then
			// appends the uri. Title T with artist A, album B and no date gives "T (A, B)"
			// followed by a space and the uri; with only album B it gives "T (B)". Dates are
			// reformatted abbreviated and dropped if unparsable.
			String shareText = "";
			String subjectLine = getTitle().toString();

			if (playlist != null) {
				AudioItem currItem = playlist.getItem(trackIndex);
				if (currItem != null) {
					String trackTitle = currItem.title;
					String trackAuthor = currItem.artist;
					String trackAlbum = currItem.album;
					String trackTime = currItem.date;
					boolean hasAuthor = trackAuthor != null && trackAuthor.length() > 0;
					boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
					boolean hasDate = trackTime != null && trackTime.length() > 0;
					if (hasAuthor || hasAlbum || hasDate) {
						String details = trackTitle + " (";
						if (hasAuthor) {
							details += trackAuthor;
							if (hasAlbum) {
								details += ", " + trackAlbum;
							}
							if (hasDate) {
								Date trackDateValue = DateParser.parse(trackTime);
								if (trackDateValue != null) {
									details += ", " + android.text.format.DateUtils.formatDateTime(this,
											trackDateValue.getTime(),
											android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							details += trackAlbum;
							if (hasDate) {
								Date trackDateValue = DateParser.parse(trackTime);
								if (trackDateValue != null) {
									details += ", " + android.text.format.DateUtils.formatDateTime(this,
											trackDateValue.getTime(),
											android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date trackDateValue = DateParser.parse(trackTime);
							if (trackDateValue != null) {
								details += android.text.format.DateUtils.formatDateTime(this,
										trackDateValue.getTime(),
										android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle = details + ")";
					}

					shareText = trackTitle + " " + currItem.uri;
				}
				// With a playlist, the built text replaces the window title as the subject; it is
				// then embedded in the listening_to string and sent as plain text.
				subjectLine = shareText;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, subjectLine));
			startActivity(shareIntent);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the stored intent, takes the shared playlist when the manager has one, and shows
	 * TRACK_INDEX when present; without that extra the current episode stays.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist ret = Podcast_1582147004_98960d5b9b_PlaylistManager.getSharedPlaylist();
			if (ret != null) {
				playlist = ret;
			}
			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrackIndex != -1 )
			{
				loadTrack(selectedTrackIndex);
			}
		}
	}

	/** Starts the blink timer and shows the current time */
	private void startBlinking() {
		// Needs the current-time view to have been looked up; the text is made visible after
		// starting, so it does not stay hidden from an earlier tick.
		if (blinker == null || timeCurrentText == null) return;
		blinker.start();
		timeCurrentText.setVisibility(View.VISIBLE);
	}
	
	/** Stops the blink timer */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	/**
	 * Only the displayed index is saved; the playlist is fetched again from the shared manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Loads the track, rereads the play mode, binds both services unless bound or pending, and
	 * registers the three receivers. A non-null receiver field means it is registered, so a
	 * repeated start does not register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1582147004_98960d5b9b_PlaylistManager.getSharedPlaylist();
		}

		// Show the saved track, or the one passed in the intent
		int newTrackIndex;
		if (playlist != null) {
			// An index kept across stop and start, or restored from state, wins over the intent
			// extra.
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				loadTrack(newTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the service for media playback
		if (!audioBound && !audioBindRequested) {
			// Only bindService is used here, so the binding creates the audio service;
			// startService is called later, when playback is requested through
			// startAndBindService.
			audioBindRequested = true;
			Intent startIntent =
					new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
							getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the service for file caching
		if (!cacheBound && !cacheBindRequested) {
			// The cache service is both started and bound, with BIND_IMPORTANT. When it is already
			// bound, only the cache file names are reapplied.
			cacheBindRequested = true;
			Intent startIntent =
					new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast_1582147004_98960d5b9b_cache.dat");
			}
		}

		// Register to receive music service broadcasts
		if (audioReceiver == null) {
			// Covers the five actions AudioServiceReceiver checks, one of which it ignores.
			IntentFilter intFilter = new IntentFilter(
				"com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intFilter);
			}
		}

		// Register to receive file downloader broadcasts
		if (downloaderReceiver == null) {
			IntentFilter intFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intFilter);
			}
		}

		// Register to receive audio cache broadcasts
		if (cacheReceiver == null) {
			IntentFilter intFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intFilter);
			}
		}

		// Initialize the seek bar's progress and other properties
		setupSeekBar();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/** Saves the cache, unbinds the services and unregisters the receivers */
	@Override
	public void onStop() {
		super.onStop();

		// Saved while cacheService is still set, since the unbind below clears it.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbind from the service for media playback
		if (audioBound || audioBindRequested) {
			// Unbinds when either flag is set, covering a bind that was requested but has not
			// connected yet.
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from the service for file caching
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister from receiving music service broadcasts
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister from received file downloader broadcasts
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Unregister from audio cache service broadcasts
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Drop the cached status text and seek bar views
		statusText = null;
		// Dropped views are fetched again from the current layout on their next use.
		seekBar = null;
	}

	/**
	 * -1 means no swatch: backgrounds stay as they are, and applyToolbarColor gets textColor,
	 * which also falls back to the theme color when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(@ColorInt int validSwatchColor, @ColorInt int textColor) {
		// If there is a toolbar swatch color, apply it as the playback control background color
		if (validSwatchColor != -1) {
			toolbarColor = validSwatchColor;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the text color to the controls
		applyToolbarColor(textColor);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer before base teardown, so it no longer toggles views of this
		// activity.
		stopBlinking();
		super.onDestroy();
	}
	
	/** Sets the seek bar's progress and other properties */
	private void setupSeekBar() {
		// Always re-finds the bar and needs a bound service. When the service is prepared on this
		// playlist and track, the bar takes the service's duration and position; otherwise it
		// shows the displayed item's stored position.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		Playlist svcPlaylist = playlist == null ? null : audioService.getPlaylist();
		boolean correctPlaylist = playlist != null
									&& playlist.isSamePlaylist(svcPlaylist)
									&& audioService.currentTrackIndex == trackIndex;

		// Avoid showing incorrect song duration on startup
		if (audioService.isPrepared()
		&& correctPlaylist) {
			seekBar.setMax(audioService.getDuration());
			// Update seek position
			int curPos = audioService.getPosition();

			if (curPos > 0) {
				seekBar.setProgress(curPos);
				setCurrentTimeText(TimeFormatter.formatMillis(curPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			// Update total duration
			int totalDuration = audioService.getDuration();
			setTotalTimeText(
				totalDuration > 0
				? TimeFormatter.formatMillis(totalDuration)
				: "0:00");
		
			// Schedule a delayed call to update the seekbar position
			if (audioService.isPlaying()) {
				// The one-second updater starts only while playing and stops rescheduling once
				// playback stops; resuming relies on a Playing state change calling this method
				// again.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Service is not on this track; show the cached progress instead
			AudioItem audioItem = playlist != null
								? playlist.getItem(trackIndex)
								: null;
			if (cacheService != null && audioItem != null) {
				int progress = cacheService.getProgress(audioItem.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// Add a change listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act, so setProgress calls made by the updater and broadcasts
				// never seek the service.
				if (!fromUser || audioService == null) return;
				
				// The service is sought only when on this track, but the position is always
				// stored. Dragging on another episode therefore chooses where its next play
				// starts, through SEEK_TO.
				if (playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
				 	&& audioService.currentTrackIndex == trackIndex) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.formatMillis(progress));

				if (cacheService != null) {
					cacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// Show the Pause button only while this track is playing
		updatePlayPauseButtons(audioService.isPlaying() && correctPlaylist);
	}
	
	/** Updates current time once every second */
	private Runnable progressUpdater = new Runnable() {
		// Runs on the bar's handler every 1000 ms while playing. The bar moves only when the
		// service is on the displayed track; while paused the chain ends after one update.
		public void run() {
			if (seekBar != null
			&& audioService != null
			&& (audioService.isPlaying() || audioService.isPaused())) {
				// Update position if possible
				if (playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
				 	&& audioService.currentTrackIndex == trackIndex) {
					int curPos = audioService.getPosition();
					if (curPos > 0) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.formatMillis(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Displays the specified text in the total time field */
	private void setTotalTimeText(String text) {
		// Looked up once and kept for later calls; missing views are skipped.
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}
	
	/** Displays the specified text in the current time field */
	private void setCurrentTimeText(String text) {
		// Kept across calls; the blink runnable and startBlinking also depend on this field being
		// set.
		if (timeCurrentText == null) {
			timeCurrentText =
					(TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}
	
	/** Hides the download progress bar */
	private void hideDownloadProgress() {
		// Looked up once; the downloader receiver also fills this field.
		if (downloadProgress == null) {
			downloadProgress =
					(ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/** Overrides the status text */
	private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/** Updates the play/pause buttons based on the specified parameters */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The buttons area gets the listener matching the visible button, so tapping around the
		// buttons pauses while playing and plays otherwise.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(
					isPlaying ?  pauseClickListener : playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(
				isPlaying ?  View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(
				isPlaying ?  View.VISIBLE : View.GONE);
		}
	}

	/** Sets the goto track menu item's state */
	private void updateGotoTrackItem() {
		// Invalidates the menu only when visibility changes. Unlike onPrepareOptionsMenu, this
		// compares the shown index with the playlist's own current index through isCurrentTrack.
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean setVisible =
					audioService != null && trackIndex != -1
				&& isPlayingThisPlaylist() && !isCurrentTrack();
			if (isVisible != setVisible) {
				gotoTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Indicates whether the current track is being displayed */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/** Gets the current file (typically a media filename or URL) */
	private String getCurrentFile() {
		// Gives an empty string when there is no playlist or item; isCurrentFile rejects empty
		// names, so broadcasts never match it.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}
	
	/** Gets the playback progress */
	private int getSeekPosition() {
		// The bar value in milliseconds, or 0 when the bar is absent; it is sent as SEEK_TO and
		// stored as progress.
		return getSeekBar() != null
			? seekBar.getProgress() : 0;
	}
	
	/** Broadcast receiver for music service updates (play, pause, stop, position changes) */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Only state, position and track broadcasts for the displayed episode change the screen;
		 * now-playing text is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// Check whether this state change applies to this activity
				if (playerType == 2
					&& playlist != null
					&& audioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// Applies only for player type 2 and when the playlist's current item is the
					// shown one, matched both by index and by isSameAs on the sent item. STATE
					// must name a PlaybackState constant, since valueOf rejects any other string.
					updatePlayPauseButtons(
							PlaybackState.valueOf(stateString)
								== PlaybackState.Playing);
				
					PlaybackState state =
							PlaybackState.valueOf(stateString);
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						showCacheStatus(getCacheStatusOr(getCurrentFile(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						showCacheStatus(getCacheStatusOr(getCurrentFile(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null 
								&& track.isRemote()) {
								boolean isDownloaded = cacheService != null
														&& cacheService.isDownloaded(track.uri);
								if (!isDownloaded) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto item is recomputed only after a Playing change.
					boolean updateIt =
						PlaybackState.valueOf(stateString) == PlaybackState.Playing;
					if (updateIt) {
						updateGotoTrackItem();
					}
				} else {
					// State change is for another track: reset the controls
					resetSeekBar();
					// A state change for any other track zeros the bar, shows Play and resumes
					// blinking.
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Also persisted, so the position is restored through restoreCachedProgress after
				// leaving and returning.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPos =
							intent.getIntExtra(
									"com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName,
							seekPos);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to another track, but only when it holds this playlist; a
				// change to the shown index itself is ignored.
				int curTrackIndex =
					intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (curTrackIndex != trackIndex && isPlayingThisPlaylist()) {
					loadTrack(curTrackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Show error status
				if (audioService != null) {
					// Shown only while the audio service is bound.
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	/** Resets the seek bar's progress and the current time text */
	private void resetSeekBar() {
		// Zeros the bar and time text; filling the field spares later getSeekBar calls another
		// lookup.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Broadcast receiver for audio cache service updates */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every branch except LOADED first checks that the broadcast names the displayed file;
		 * LOADED checks the cache file name instead.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Reacts only to the two cache files selected in the connection callback and in
			// onStart.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName =
						intent.getStringExtra(
								"com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null
					&& (fileName.equals(
								"audio_cache.dat")
						|| fileName.equals(
								"Podcast_1582147004_98960d5b9b_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					// Progress bar, menus and status change at once, before the stored state is
					// updated below.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);

					// Set cache state to Downloaded
					if (fromUri != null && cacheService != null
					&& playlist != null) {
						int curPlaybackPosition;
						// -1 marks a service that is not on this track; only the state is then
						// stored, and the saved position is kept.
						if (isCurrentTrackPlaying()) {
							// While the service is on the displayed track, its live position is
							// stored with the new state; a service at 42000 stores 42000 and
							// DOWNLOADED together.
							curPlaybackPosition =
									audioService.getPosition();
						} else {
							curPlaybackPosition = -1;
						}
						
						if (curPlaybackPosition != -1) {
							cacheService.setProgressAndState(fromUri,
								curPlaybackPosition,
								CacheState.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri =
					intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					final Context appCtx =
							context;
					// The deleted notice shows for 4500 ms. Then the runnable restores a status
					// from the service or cache state and refreshes the menus. The toast appears
					// at once.
					showStatusText(appCtx.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// PLAYING and PAUSED come from the service even when it is on
								// another track; only when neither applies is the file's cache
								// state shown.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											showCacheStatus(
												cacheService.getState(
													getCurrentFile()));
										}
									}
								} else {
									if (cacheService != null) {
										showCacheStatus(
											cacheService.getState(getCurrentFile()));
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(
							Podcast_1582147004_98960d5b9b_Episode.this,
							appCtx
								.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					// Shows the cancelled state and refreshes the menus so download appears again.
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					// A non-empty message is shown inside the error_message string; otherwise the
					// generic ERROR description is used.
					String errorMessage =
							intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// Show error status
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(
								context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (fileName != null
				&& fileName.length() > 0
				&& fileName.equals(getCurrentFile())) {
					String statusString =
							intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusString != null) {
						// STATUS must name a CacheState constant; a null status is skipped.
						CacheState status =
								CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/** Broadcast receiver to receive file downloader updates */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Downloader broadcasts for the displayed file drive the byte text, the progress bar and
		 * the menus; PROGRESS arrives repeatedly during a download.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri =
						intent
								.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					long progressBytes =
							intent.getLongExtra(
									"com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long totalBytes =
							intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows done of total and the bar is filled. Both
					// byte counts go through toProgressUnits to get int values, and the bar hides
					// once progress reaches max. A zero total shows only the downloaded size.
					if (totalBytes > 0) {
						showStatusText(
								TimeFormatter.formatProgress(
										context,
										progressBytes,
										totalBytes,
										context.getString(
												R.string.downloading_x_of_y_bytesize)));

						int progress =
								TimeFormatter.toProgressUnits(progressBytes);
						int max =
								TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress =
									(ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE: View.GONE);
						}
					} else {
						showStatusText(
								TimeFormatter.formatBytes(
										context,
										progressBytes,
										context.getString(
												R.string.downloading_x_bytesize)));
					}
					// Refreshed on each progress broadcast; updateMenuItems invalidates only when
					// a visibility actually changes.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheState.CANCELLED);
					// Hidden so a cancelled download leaves no bar behind.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& fromUri.equals(getCurrentFile())) {
					String errorMessage =
							intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// Show error status
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(
								context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					// Hidden so a failed download leaves no bar behind; the menus then offer
					// download again where the state allows.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
