/*
 * Displays one episode of a playlist and lets the user play, pause, stop, rewind, stream, download
 * or delete its audio through two bound services: AudioService for playback and AudioCacheService
 * for downloads, cached files and saved resume positions. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them, so either service reference may be null before its connection callback runs or after
 * onStop. loadTrack fills the views for trackIndex and then has syncPlaybackState, the seek bar
 * code and the menu updaters match the services' state. Broadcasts about playback state, position,
 * downloads and cache changes are filtered to the shown track's index or URI before they refresh
 * the status text, seek bar, play and pause buttons and menu items.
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
 * State is split between this activity's own fields (playlist, trackIndex, cached view and menu
 * references) and the two services. Most helpers re-check for null references because callbacks
 * and broadcasts can arrive before a service connects or after onStop clears it.
 */
public class Podcast_1628611898_ff3a1497f2_Episode extends MivorioActivity {
	/**
	 * Set true in the audio connection callback. serviceStarted is set as soon as the bind is
	 * requested, so together they stop onStart and startPlayerService from binding again while a
	 * connection is still pending; onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;
	private AudioService audioService;
	/**
	 * Static, so every instance shares it; isParentReachable asks it with the "material" argument.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the current time
	 * text.
	 */
	private boolean statusBlinkOn;
	private int toolbarColor;
	/**
	 * Static flag checked before any download entry is offered. While it is false,
	 * onPrepareOptionsMenu hides the download, cancel and delete items and the context menu leaves
	 * out its download entries.
	 */
	private static boolean downloadEnabled = true;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist whose item at trackIndex is shown. After onServiceConnected adopts the
	 * service's playlist it is the same instance the service holds, so the current index and
	 * playback state are then shared with the service.
	 */
	private Playlist playlist;
	/**
	 * -1 until onCreate resolves it with AppUtils.getActivityIndex; loadTrack passes it to
	 * AppUtils.getActivityName to build the analytics category.
	 */
	int episodeId = -1;
	/**
	 * Index of the displayed item, or -1 when none has been loaded. It can differ from the
	 * playlist's current index when the user views a track other than the one being played. It is
	 * saved under "Track" and reloaded in onStart.
	 */
	private int trackIndex = -1;
	/**
	 * Options menu items cached by onCreateOptionsMenu. They are null until the menu exists, and
	 * the visibility updaters skip them until then.
	 */
	private MenuItem gotoTrackItem;
	private boolean showShareItem = true;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View references looked up lazily by the helpers that use them; onStop nulls statusText and
	 * seekBar so they are searched for again after a restart.
	 */
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Mode used by the play button and context item 15; onStart replaces it with
	 * PodcastPreferences.getDefaultPlayMode each time.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created on the activity's thread; it posts the delayed status refresh after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for icons and texts until applyIconColor picks a theme or swatch color.
	 */
	private int tintColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one the service already holds once the binding is
	 * made.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceReference; if that yields null,
			// nothing is marked bound and no UI is updated.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;

			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				// A new playlist has been specified. If it is the same as the one currently playing,
				// the just sync with the existing playlist. Otherwise, set this new one as the
				// current playlist.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// For the same playlist, the service's instance is kept so both sides read one
					// current index and playback state. A different playlist replaces the
					// service's only when the service is not preparing, playing or paused, so
					// opening another episode never interrupts audio already in progress.
					if (playlist.isSamePlaylist(serviceList))
						playlist = serviceList;
					else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
							serviceList.playbackState != AudioService.PlaybackState.Playing &&
							serviceList.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// The service has no tracks yet, so this playlist becomes its playlist with
					// player type 2.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can set the
				// go-to-current-track item now that the service playlist is known.
				supportInvalidateOptionsMenu();
				// Update the UI to reflect the current playing state
				if (audioService != null) {
					// True only when the playlist's current index is this track and the service is
					// paused. The blink is then stopped if the service's current item is this same
					// item, so a paused time shows steadily.
					boolean isTrackPlaying = playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused;
					if (isTrackPlaying) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							stopTimeBlink();
					}
				}
			} else {
				// With no playlist yet, the service's playlist is taken only if it has items, has
				// player type 2 and names this class, either exactly as activityClassName or with
				// ownerName contained in the class name; its current track is then shown.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
					String currentClassName = getClass().getName();
					if (currentClassName.equals(serviceList.activityClassName) || currentClassName.contains(serviceList.ownerName)) {
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file, then passes this podcast's own cache file to
				// loadCacheFileIfNotMarked. The same pair runs again in onStart when the binding
				// is already live.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast_1628611898_ff3a1497f2_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
                        // When the audio service is already on this track, the seek updater shows
                        // its live position, and restoring the stored resume position would only
                        // overwrite it.
                        boolean skipRestore = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
						if (!skipRestore)
							restoreCacheProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick toggles the current time between visible and invisible; startTimeBlink and
	 * stopTimeBlink control the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

 	/**
 	 * Polls the service once per second. It reschedules itself only while isPlaying is true, so a
 	 * pause ends the loop until updateSeekBar posts it again.
 	 */
 	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean skipCacheStatus = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                // Only the shown track's position is copied. When the service is on another track
                // the bar keeps its value, but the loop still runs while the service plays.
                if (skipCacheStatus) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekProgressUpdater, 1000);
			}
		}
	};

	/**
	 * Finds the seek bar on first use and reuses the reference until onStop clears it; callers
	 * still check for null because the layout may lack the view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's state and uses the fallback when the service is unbound or
	 * reports NONE. For example, a cached state of DOWNLOADED with fallback PLAYING gives
	 * DOWNLOADED, while a cached NONE gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(final String uri, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState state = audioCacheService != null
			? audioCacheService.getState(uri)
			: CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : fallbackState;
	}

	/**
	 * Tints the play and pause icons and the time, status, track and date texts with one color,
	 * looking each view up again with findViewById.
	 */
	private void applyIconColor(int color) {
		if (color == 0xffffffff) {
			// No color given: use the toolbar theme's primary color for the icons.
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute, tintColor keeps its previous value and the views
			// are tinted with that.
			if (themeAttr != 0) {
				android.content.res.Resources.Theme resId = ThemeUtils.resolveTheme(this, themeAttr);
				color = ThemeUtils.extractColor(resId);
				tintColor = color;
			}
		} else
			tintColor = color;
		// SRC_IN keeps each icon's shape and replaces its color with the tint.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(tintColor);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(tintColor);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(tintColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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

	/**
	 * Finishes the activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PlayerType mode;
		// Ids 11 to 19 are the entries added in onCreateContextMenu: download and play, download,
		// cancel download, stream, play, pause, stop, rewind and delete.
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh id from RequestCodes.next() goes into the pending intent, which
						// is handed to the cache service along with the download request and the
						// autoplay flag.
						int id = RequestCodes.next();
						PendingIntent intentPending = Podcast_1628611898_ff3a1497f2.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, id);
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentFileUri(), false, true, intentPending);
						else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intentPending);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628611898_ff3a1497f2");
					}
				}
				break;
			case 12:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			// Cancelling needs the bound service. There is no intent fallback here, so this item
			// does nothing while the service is unbound.
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				break;
			case 14:
				// Stream always streams, whatever the preferred mode; Play (15) uses playMode
				// instead.
				mode = PlayerType.STREAM;
				startPlayback(mode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628611898_ff3a1497f2");
				break;
			case 15:
				mode = playMode;
				startPlayback(mode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628611898_ff3a1497f2");
				break;
			case 16:
				if (isCurrentTrackPlaying())
					pausePlayback();
				break;
			// Stop is sent whenever the service holds this activity's playlist, even if it is
			// playing another of its tracks.
			case 17:
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// The stored progress that is zeroed belongs to the playlist's current item, which is
			// the one the service plays and not necessarily the shown track.
			case 18:
				if (isServicePlayingPlaylist()) {
					// Set the progress back to the start of the current file. We'll
					// reset the current position in our services's state so that
					// when they resume playing audio, it is from the track's start
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					// If the file is currently playing, we can update the seek bar
					// to show the progress.
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Skips an id that is already in the menu, so an entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, title);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Every entry below the title needs both the cache service and a playlist; otherwise the
		// menu shows only its header.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote items not yet downloaded get the download, cancel and stream entries. Local,
			// asset or already downloaded items fall through to the play branches below.
			boolean isDownloadable = item != null &&
					item.isRemote() &&
					!audioCacheService.isDownloaded(getCurrentFileUri());
			if (isDownloadable) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				String uri = getCurrentFileUri();
				CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
				// Streaming is offered only while the file is in none of these states; for
				// example, a file that is NONE, QUEUED or CANCELLED can be streamed.
				boolean canStream = audioCacheService != null &&
						state != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED;
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				// With no audio service, isCurrentTrackPlaying is false, so the condition
				// short-circuits and Play is added without touching audioService.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind appears only once the seek bar has moved past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.isDownloaded(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}

	}

	/**
	 * Returns false while the service is unbound. Otherwise any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a new download, so STREAMING, PAUSED and CANCELLED files can be
	 * downloaded.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1628611898_ff3a1497f2_activity_title);

		// Inflates the control bar into the stub. setInflatedId(-1) leaves the inflated root with
		// the id from its own layout, and the stub is hidden if inflate returns nothing.
		ViewStub settings = (ViewStub) findViewById(R.id.music_controls);
		if (settings != null) {
			settings.setLayoutResource(R.layout.episode_controls);
			settings.setInflatedId(-1);
			View view = settings.inflate();
			if (view == null)
				settings.setVisibility(View.GONE);
		}

		// The play button, pause button and button area all open the same context menu on a long
		// press.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		// Resolved once; an id that is already set is kept.
		if (episodeId  == -1)
			episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2");
		// Only trackIndex survives recreation; onStart fetches the playlist again and loads this
		// index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1628611898_ff3a1497f2_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContentLayout);
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The value 0xffffffff makes applyIconColor use the toolbar theme's color;
		// onToolbarSwatchReady later supplies the swatch's dark color.
		applyIconColor(0xffffffff);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Kept so onPrepareOptionsMenu, updateMenuItems and updateGotoMenuItem can change
		// visibility without holding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing on, the share action always shows in the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContentLayout);
	}

	@Override
	public void onDestroy() {
		// Stops the time blink before the activity goes away.
		stopTimeBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stores the new intent so later getIntent calls, such as the one in onStart, read its
			// TRACK_INDEX.
			setIntent(intent);

			// The current playlist is kept when the manager has none, and a track is loaded only
			// if the intent names one.
			Playlist palylst = Podcast_1628611898_ff3a1497f2_PlaylistManager.getCurrentPlaylist();
			if (palylst != null)
				playlist = palylst;

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				loadTrack(track);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// These are the same download, cancel and delete requests as context items 12, 13 and
			// 19, with the same startService fallback while the cache service is unbound.
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			// Jumps to the track the playlist marks as current; an index of -1 means there is
			// none, and a toast says so.
			case R.id.goto_current_track:
				if (playlist != null) {
                    int curPosition = playlist.getCurrentIndex();
                    if (curPosition != -1) {
                        loadTrack(curPosition);
                        return true;
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                return true;
			case R.id.share: {
                // The shared text starts as the activity title and stays that way when there is no
                // playlist. With an item it becomes the title, then any of artist, album and date
                // in parentheses, then the URI. For example, title "Ep 5", artist "A", no album
                // and a readable date give "Ep 5 (A, <date>) " followed by the URI.
                String title = "";
                String playingTitle = getTitle().toString();
                String text = playingTitle;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					// When the playlist has no item at trackIndex, the text becomes empty inside
					// the listening_to string.
					if (shareItem != null) {
                        title = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate) {
									// A date that DateParser cannot read is left out rather than
									// shown raw.
									Date published = DateParser.parse(date);
									if (published != null)
										title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date published = DateParser.parse(date);
									if (published != null)
										title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasDate) {
								Date published = DateParser.parse(date);
								if (published != null)
									title += DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							title += ")";
						}
                        text = title + " ";
                        text += shareItem.uri;
					}
                    else
                    	text = "";
                }
				intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
				return true;
            }
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Same steps as context item 18.
			case R.id.rewind:
				if (isServicePlayingPlaylist()) {
					// Set the progress back to the start of the current file. We'll
					// reset the current position in our services's state so that
					// when they resume playing audio, it is from the track's start
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					// If the file is currently playing, we can update the seek bar
					// to show the progress.
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to is visible only when the service holds this playlist, the playlist has a current
		// index, and that index is not the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrent && current != -1 && current != trackIndex);
			} else
				gotoTrackItem.setVisible(false);
		}
		// Download, cancel and delete stay hidden while downloads are off, the cache service is
		// unbound or there is no playlist.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null &&
					audioItem.isRemote() &&
					!audioCacheService.isDownloaded(uri);
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(uri));
			// Cancel is visible for a remote file that is not yet cached while it is queued or
			// downloading.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist comes from the playlist manager when none is set. A saved trackIndex takes
		// precedence over the intent's TRACK_INDEX.
		if (playlist == null)
			playlist = Podcast_1628611898_ff3a1497f2_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						loadTrack(track);
				}
			}
		}
		// Re-read on each start so a preference change takes effect when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here. A service created by binding alone lasts only
		// while some client is bound, so startPlayerService also starts it to let playback outlive
		// the binding.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// When the binding is already live, the cache files are selected again, as in the
			// connection callback.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast_1628611898_ff3a1497f2_cache.dat");
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app reach them. Each is created once per start and released in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver == null) {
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
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Matches the seek bar to the service if it is already connected; otherwise the connection
		// callback calls this again later.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the cache before the reference is cleared below; requestSaveCache receives the
		// service even when it is null.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Either flag means a bind was requested, so unbinding runs even if the connection never
		// completed.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropped so the next start looks these views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1628611898_ff3a1497f2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor) {
		// Here 0xffffffff again means no swatch color, and the backgrounds are then left alone.
		// The icons are still tinted with darkColor, which applyIconColor turns into the theme
		// color when it too is 0xffffffff.
		if (lightColor != 0xffffffff) {
			toolbarColor = lightColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyIconColor(darkColor);
	}

	/**
	 * Starts the service so playback continues without this activity, then binds if not yet bound.
	 * When already bound, the seek bar is refreshed at once because no connection callback will
	 * follow.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	/**
	 * Chooses how to play the shown track: local files and assets play directly, while remote
	 * non-live items play the cached copy if downloaded, stream in STREAM mode, or otherwise
	 * download first. Nothing happens without a playlist or with an invalid trackIndex.
	 */
	private void startPlayback(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Ensure the playlist is current in AudioService
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar position in milliseconds, which is also
					// stored as the file's progress; a bar at 90000 sends SEEK_TO 90000.
					int seekPosition = getSeekProgress();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startPlayerService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// Shows STREAMING if the service is already streaming this same file,
							// otherwise PLAYING for the cached copy.
							CacheItem.CacheState state = audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							showCacheStatus(state);
							startPlayerService(intent);
						} else if (type == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The reverse case: shows PLAYING if the service already plays this
							// file from a local copy, otherwise STREAMING.
							CacheItem.CacheState state = audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							showCacheStatus(state);
							startPlayerService(intent);
						} else if (canDownload(item.uri)) {
							String uriString = item.uri;
							if (uriString == null || uriString.length() <= 0)
								return;
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekProgress());
								boolean started = audioCacheService.download(uriString, true);
								if (!started)
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns the bar position in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	/**
	 * Returns the shown item's URI, or an empty string without a playlist or item. The receivers
	 * check that a broadcast URI is non-empty before comparing it with this.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Acts only when the service is on this very track; the cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its track or state.
	 */
	private boolean isServicePlayingPlaylist() {
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		else
			return false;
	}

	/**
	 * True when the service holds this playlist and its current track index equals trackIndex, in
	 * any playback state.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty URI never matches.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null)
			return audioCacheService.getState(uri);
		else
			return CacheItem.CacheState.NONE;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		return audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Shows the item at index and makes it trackIndex; an index with no item leaves everything
	 * unchanged. After the texts are filled it resets the progress, restores the stored position
	 * and then calls syncPlaybackState, so a live position from the service overrides the stored
	 * one.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String published = "";
				// A readable date becomes a relative span measured in minutes from now; anything
				// else is shown raw.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (parsedDate != null) {
						published = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else
						published = item.date;
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				TextView trackText = (TextView) findViewById(R.id.track_text);
				String trackString = "";
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 0 of a 12-item playlist passes 1 and 12.
					trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (published != null && published.length() > 0) {
					if (dateText != null) {
						dateText.setText(published);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistString = item.artist;
				if (artistString != null && artistString.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistString);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				updateCacheStatus(item.uri);
				// The download bar stays visible only while a download is in progress.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();
				// The duration is in seconds and the seek bar in milliseconds, so 125 seconds
				// gives a maximum of 125000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
						seekBar.setMax(item.duration * 1000);
				}
				resetProgress();
				restoreCacheProgress(item.uri);
				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(uri);
			showCacheStatus(state);
		}
	}

	private void hideDownloadProgress() {
        if (downloadProgressBar == null)
        	downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
        	downloadProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Writes the stored resume position into the bar only when it is above 0, so 0 keeps whatever
	 * resetProgress set.
	 */
	private void restoreCacheProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Changes visibility, and rebuilds the menu, only when the value differs; isCurrentTrack
	 * compares with the playlist's own current index.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
			if (currentVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}

	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Sets download, cancel and delete visibility from the cache state and rebuilds the menu only
	 * when at least one item changed. With no cache service or playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null &&
					item.isRemote() &&
					!audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && canDownload(uri);
				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this check requires DOWNLOADING, so a queued file
				// does not show cancel here.
				boolean newVisible = isDownloadable && isDownloading(uri);
				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isDownloaded(getCurrentFileUri());
				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate)
			supportInvalidateOptionsMenu();
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Matches the buttons, blink and status to the service. If the service is on another track,
	 * the play button shows and the blink stops. Playing refreshes the seek bar and blinks; Paused
	 * stops the blink; Stopped reloads the stored progress and blinks; Preparing blinks and shows
	 * buffering for remote files not yet cached.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				stopTimeBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState serviceState = audioService.getPlaybackState();
			if (serviceState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startTimeBlink();
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
				showCacheStatus(cacheState);
			} else if (serviceState == AudioService.PlaybackState.Paused) {
				stopTimeBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (serviceState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreCacheProgress(getCurrentFileUri());
				startTimeBlink();
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
				showCacheStatus(cacheState);
			} else if (serviceState == AudioService.PlaybackState.Preparing) {
				startTimeBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
						showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the text; any other state shows its own description.
	 */
	private void showCacheStatus(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else {
				statusText.setText(state.getDescription(this));
			}
		}
	}

	private void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Handles playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// Only player type 2 broadcasts about the playlist's current item update the
				// controls, and only when that item is the shown track; any other broadcast resets
				// the player views.
				boolean updatePlayer = playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem());
				if (updatePlayer) {
					// The extra must be the exact name of a PlaybackState constant, since
					// Enum.valueOf throws otherwise.
					AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(serviceState == AudioService.PlaybackState.Playing);
					if (serviceState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startTimeBlink();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						showCacheStatus(cacheState);
						updateGotoMenuItem();
					} else if (serviceState == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (serviceState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startTimeBlink();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					} else if (serviceState == AudioService.PlaybackState.Preparing) {
						startTimeBlink();
						boolean showStatus = false;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
									showStatus = true;
							}
						}
						if (showStatus)
							showStatus(getString(R.string.buffering));
					}
				} else {
					// The service has moved on to a different track, reset the player UI
					resetProgress();
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Only positions for the shown file are applied. Each one is also saved as the
				// file's progress, so a later start resumes from there.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track only when it plays this activity's playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isServicePlayingPlaylist())
					loadTrack(newTrackIndex);
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows progress, cancellation and errors for downloads of the shown URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// With a known total, both sizes go through toProgressUnits into the bar,
					// which hides once current reaches max. With a total of 0, only the received
					// bytes are shown.
					if (total > 0) {
						String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(progressText);
						int current = TimeFormatter.toProgressUnits(progress);
						int max = TimeFormatter.toProgressUnits(total);
						if (downloadProgressBar == null)
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(max);
							downloadProgressBar.setProgress(current);
							downloadProgressBar.setVisibility(current < max ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatus(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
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
	 * Each cache broadcast is filtered to the shown URI, except LOADED, which matches the two
	 * cache files this activity asks the service to use.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (cacheName != null &&
						(cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1628611898_ff3a1497f2_cache.dat")))
					updateMenuItems();
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// With the service on this track, its current position is saved along
						// with the DOWNLOADED state. Otherwise the position is -1 and only the
						// state changes, which keeps the progress already stored.
						int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (position != -1)
							audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showStatus(context.getString(R.string.status_deleted));
					// Shows a deleted message, then after 4500 ms replaces it with the real
					// status: PLAYING or PAUSED from the audio service, otherwise the cache state.
					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getState(getCurrentFileUri()));
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getState(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					Toast.makeText(Podcast_1628611898_ff3a1497f2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
					String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (stateString != null) {
						// As with playback states, the status must name a CacheState constant
						// exactly.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}

	}


	/**
	 * Runs only once currentTimeText has been found by setCurrentTime or resetProgress. The text
	 * is shown at once, so the blink starts from a visible state.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Always looks up the seek bar again. With a prepared service on this track, it copies the
	 * service's duration and position in milliseconds and posts the one-second updater while
	 * playing; otherwise it shows the stored resume position. It then installs the listener and
	 * sets the buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
            boolean isTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekProgressUpdater, 1000);
			} else {
				// There is no track prepared for playback, initialize the SeekBar
				// with resume information if any
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}
			// Replaces any earlier listener on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on this track, but
					// the new position is always stored, so a later play starts there through
					// getSeekProgress.
					if (fromUser && audioService != null) {
		                boolean isTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isTrackPlaying)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying() && isTrackPlaying);
		}
	}

	/**
	 * Starts playback in the preferred mode and logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628611898_ff3a1497f2");
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the button area does the shown
	 * action: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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


}
