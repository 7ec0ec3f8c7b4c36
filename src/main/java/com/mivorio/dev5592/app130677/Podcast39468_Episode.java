/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel, delete and share it. In onStart the activity binds to
 * AudioService for playback and to AudioCacheService for download state and saved positions, and
 * registers three local broadcast receivers; onStop undoes all of it. The receivers and both
 * service connections update the status text, seek bar, play/pause buttons and menu visibility.
 * They act only when a broadcast's URL or track index matches the episode on screen. loadTrack
 * fills the views for trackIndex, and most helpers reach that episode through getCurrentFileUrl,
 * so playlist and trackIndex are the shared state the rest depends on.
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
 * Service fields, receivers and cached views are filled lazily and cleared in onStop, so nearly
 * every access is guarded by a null check.
 */
public class Podcast39468_Episode extends MivorioActivity {

	/**
	 * Reacts to the playback service's local broadcasts. Playback state, position and track
	 * changes only affect this screen when they concern the episode being shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// All five conditions must hold: the broadcast's player type is 2 (the value this
				// activity sends and sets), and the playlist's current entry is both at trackIndex
				// and the same item the service reports. A state change for any other track falls
				// to the else branch, which shows the idle look.
				if (playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {

					// stateName must name a PlaybackState constant, because Enum.valueOf throws
					// for null or an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					// The pause button shows only in the Playing state. Every other state,
					// Preparing included, shows play.
					showPlayControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// A cache state such as DOWNLOADED or STREAMING is shown in preference to
						// plain PLAYING when the cache service knows one.
						showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						// A paused track makes the elapsed-time label blink via timeBlinker until
						// another state stops it.
						startBlinking();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// Stopping resets the bar to 0:00 rather than keeping the last position.
						resetProgress();
						stopBlinking();
						showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						// The buffering message shows only for a remote item that is not already
						// cached. Local or downloaded files prepare without one.
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
						// Returning here skips the goto-track update below, which runs only once
						// the track is actually playing.
						return;
					}
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// The state belongs to some other track or player, so this screen shows play,
					// zero progress and a steady time label.
					resetProgress();
					showPlayControls(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates carry milliseconds and are ignored unless the file URL matches
				// the shown episode.
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(fileUrl)) {
					int position =  intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					// The position is also saved to the cache so restoreProgress can put the bar
					// back when the episode is reopened.
					if (cacheService != null)
						cacheService.setProgress(fileUrl, position);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// If the player moves to another index in our playlist, the screen follows it. The
				// same index is ignored so the views are not reloaded needlessly.
				int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistPlaying()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Playback errors are only shown while bound to the player service.
				if (playerService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows progress, cancellation and errors from the file downloader, but only for the URL of
	 * the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// An empty or missing URL never matches, so broadcasts arriving while no track is
				// loaded are dropped.
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {

					long progressInBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

					// With a known total, the text shows bytes done of total and the bar is used.
					// Example: 5 MB of 20 MB keeps the bar visible, and once progress equals max
					// it is set GONE. A total of 0 means the size is unknown, so only the byte
					// count is shown.
					if (total > 0) {
						showStatusMessage(
								TimeFormatter.formatProgress(context,
										progressInBytes, total,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// The ProgressBar takes ints, so both byte counts go through the same
						// toProgressUnits conversion. The bar hides itself once progress reaches max.
						int progress = TimeFormatter.toProgressUnits(progressInBytes);
						int max = TimeFormatter.toProgressUnits(total);
						// The progress view is looked up on first use and kept in the field for
						// later broadcasts.
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusMessage(
								TimeFormatter.formatBytes(context, progressInBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}

					// Download progress can change which of download, cancel and delete should
					// appear, so menu visibility is recomputed.
					updateMenuItems();
				}

			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {
					// A cancelled download shows the CANCELLED status and removes the progress
					// bar.
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside the error_message
					// string. Otherwise the generic ERROR status text is used.
					if (errorMessage != null && errorMessage.length() > 0)
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Mirrors cache-service events into the status text, the progress bar and the menu. Most
	 * branches act only for the URL of the episode on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// A cache file finished loading. Only the two files this activity selects in its
				// cache connection trigger a menu refresh.
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast39468_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {

					// Finished downloads and files found already cached are handled the same way:
					// hide the bar, refresh the menu and show DOWNLOADED.
					hideDownloadProgress();

					updateMenuItems();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					// The DOWNLOADED state is written back to the cache entry so it persists,
					// together with the player's position when this track is the one loaded.
					if (fileUrl != null && cacheService != null && playlist != null) {
						// Without a player on this track, -1 signals that no position is known, so only
						// the state is stored.
						int position = isCurrentPlaying() ? playerService.getPosition() : -1;
						if (position != -1)
							cacheService.setProgressAndState(fileUrl, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setState(fileUrl, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {

					// The deleted notice is shown first. After 4500 ms it is replaced by the live
					// player state, or by the cache state when the player is idle or unbound.
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Both services are read again when the delayed task runs, because either
						// may have been unbound during the delay.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (playerService != null) {
									if (playerService.isPlaying()) {
										showStatus(CacheItem.CacheState.PLAYING);
									} else if (playerService.isPaused()) {
										showStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showStatus(cacheService.getState(getCurrentFileUrl()));
									}
								} else if (cacheService != null) {
									showStatus(cacheService.getState(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					// A toast also confirms the deletion, since the status text changes back after
					// the delay.
					Toast.makeText(Podcast39468_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {

					// Cache-side cancellation shows the CANCELLED status without touching the
					// progress bar. The downloader's cancel broadcast is the one that hides it.
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {
					// The same message-or-generic-ERROR rule applies as for downloader errors.
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE reads the URL from the FILE extra, unlike the other cache
				// broadcasts, which use FROM_URI.
				String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (fileUrl != null &&
						fileUrl.length() > 0 &&
						fileUrl.equals(getCurrentFileUrl())) {
					String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (status != null) {
						// The status string must be a CacheState constant name, or valueOf throws.
						CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
						showStatus(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The play button and the buttons area both use this listener while not playing. It plays in
	 * the default mode read from preferences in onStart and records an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast39468");
		}
	}

	/**
	 * Used by the pause button, and by the buttons area while playing (see showPlayControls).
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Returns the cache service's state for url unless that state is NONE or the service is
	 * unbound, in which case fallbackState is used. Example: a downloaded file that starts playing
	 * shows DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState status = (cacheService != null) ?
				cacheService.getState(url) : CacheItem.CacheState.NONE;
		return (status != CacheItem.CacheState.NONE) ? status : fallbackState;
	}

	// -1 means: take the accent color from the toolbar theme
	private void applyAccentColor(int accentColor) {
		// With -1 the color comes from the toolbar theme attribute. If that attribute resolves to
		// 0, the field keeps its previous value, which is the initial color when nothing has been
		// set yet.
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		// The same color is applied as an SRC_IN tint on both buttons and as the text color of the
		// five labels. Views missing from the layout are skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
	}

	/**
	 * These menu items are null until onCreateOptionsMenu runs, which is why every visibility
	 * update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Each receiver is non-null only while registered, between onStart and onStop. The null check
	 * in onStart prevents a double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private MenuItem gotoTrackItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Static, so a change here would affect every instance of this activity.
	 */
	private static boolean downloadEnabled = true;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Resolved once in onCreate from the activity index lookup. It is only used to name the
	 * analytics category in loadTrack.
	 */
	int playlistId = -1;

	/**
	 * trackIndex is -1 while no episode is loaded. getCurrentFileUrl then returns an empty string,
	 * and the URL checks in the receivers never match.
	 */
	private Playlist playlist;
	private int trackIndex = -1;

	private boolean showShareOption = true;

	/**
	 * Overwritten from preferences on every onStart, so the initial STREAM only applies before the
	 * first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Looked up lazily by both download receivers and by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time label while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// If the time label has not been looked up yet, the tick does nothing.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Each tick flips visibility, so the label shows on every second tick.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Holds the last accent color applied. It is replaced by an explicit color or one taken from
	 * the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Shared by all instances. It only answers isParentReachable.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39468_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Parent navigation is reported reachable according to the helper's check for the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * finish is called explicitly before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * -1 for the background means no swatch color. In that case the bars keep their color and only
	 * the accent is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null)
				toolbar.setBackgroundColor(toolbarColor);
			toolbar = (LinearLayout) findViewById(R.id.episode_header);
			if (toolbar != null)
				toolbar.setBackgroundColor(toolbarColor);
		}

		applyAccentColor(accentColor);
	}

	/**
	 * Inflates the control stub, wires the play/pause listeners and registers the controls for the
	 * long-press context menu. Track loading here only applies when playlist is already set.
	 * onStart loads the track otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39468_activity_title);

		// NO_ID keeps the inflated layout's own root id instead of renaming it to the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			// If inflation gives no view, the stub is hidden so the empty slot takes no space.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for the context menu lets a long press on either button open the menu
			// built in onCreateContextMenu.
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

		// Only looked up while still -1, so a value already set is kept.
		if (playlistId == -1)
			playlistId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast39468");

		if (savedInstanceState != null) {
			// Restores the index saved under "Track" in onSaveInstanceState, which can be -1 when
			// no episode was loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1, which loadTrack leaves unloaded when the
				// playlist has no item there.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39468_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the toolbar theme's accent. onToolbarSwatchReady may replace it later.
		applyAccentColor(-1);
	}

	/**
	 * The playlist is replaced only when the manager has one, and the track is reloaded only when
	 * the new intent carries an index.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast39468_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * Stopping the blinker here keeps its ticks from running after the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		stopBlinking();
		super.onDestroy();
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
	 * Builds the context menu from the episode's state: playable now (local, asset or downloaded)
	 * gets play/pause/stop, and otherwise download, stream and cancel options. Rewind and delete
	 * are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// The episode counts as ready to play without a download when there is no item, it is
			// not remote, or its file is already cached.
			if (currentItem == null || !currentItem.isRemote() || cacheService.isDownloaded(getCurrentFileUrl())) {
				if (playerService == null) {
					// With no player service, isCurrentPlaying is false, so this adds play every
					// time and the second check is never reached.
					if (!isCurrentPlaying() || !playerService.isPlaying())
						addMenuItem(menu, CODE_PLAY, R.string.audio_context_menu_play);
				} else {
					// Play is offered unless this track is actively playing. Pause needs it to be
					// playing, and stop needs it to be playing or paused.
					if (!isCurrentPlaying() || !playerService.isPlaying())
						addMenuItem(menu, CODE_PLAY, R.string.audio_context_menu_play);
					if (isCurrentPlaying() && playerService.isPlaying())
						addMenuItem(menu, CODE_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentPlaying() && (playerService.isPlaying() || playerService.isPaused()))
						addMenuItem(menu, CODE_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Both download items require the feature enabled and a state that is not queued,
				// downloading, downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
					addMenuItem(menu, CODE_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CODE_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl()))
					addMenuItem(menu, CODE_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				String fileUrl = getCurrentFileUrl();
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheState state = cacheService.getState(fileUrl);
					// Streaming is offered only when the file is in none of the listed states.
					// Example: a NONE entry allows it, while DOWNLOADED or PAUSED hides it. With
					// no cache service canStream stays false.
					canStream =
							state != CacheItem.CacheState.STREAMING &&
									state != CacheItem.CacheState.DOWNLOADING &&
									state != CacheItem.CacheState.DOWNLOADED &&
									state != CacheItem.CacheState.PLAYING &&
									state != CacheItem.CacheState.PAUSED;
				}
				if (canStream)
					addMenuItem(menu, CODE_STREAM, R.string.audio_context_menu_stream);

				// isCurrentPlaying already implies a bound player, so playerService is non-null
				// when the second operand runs.
				if (isCurrentPlaying() && playerService.isPlaying())
					addMenuItem(menu, CODE_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (playerService.isPlaying() || playerService.isPaused()))
					addMenuItem(menu, CODE_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind appears only when the bar shows a position above zero. seekBar can still be
			// null after onStop cleared it, and then nothing is added.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, CODE_REWIND, R.string.audio_context_menu_rewind);

			// cacheService is known non-null here because the enclosing block requires it.
			if (cacheService.isDownloaded(getCurrentFileUrl())) {
				addMenuItem(menu, CODE_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that return handle their own result. Only PLAY, STREAM and DOWNLOAD_AND_PLAY with an
	 * existing item reach break and so record the analytics event below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case CODE_PLAY:
				playWithMode(playMode);
				break;
			case CODE_STREAM:
				playWithMode(PlayerType.STREAM);
				break;
			case CODE_STOP:
				// Stop goes to the service as an intent, and only when the player holds our
				// playlist.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case CODE_PAUSE:
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case CODE_REWIND:
				// Rewind seeks the player to 0 and clears the saved progress of the player's
				// current item. The bar is only reset when this screen shows that same track.
				if (isPlaylistPlaying()) {
					playerService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case CODE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Each download gets a fresh request code, so its pending play intent does
						// not replace one made for another notification.
						int notificationId = RequestCodes.next();
						PendingIntent playPendingIntent = Podcast39468.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, notificationId);
						if (cacheService != null) {
							// With the service bound, the download starts directly with the
							// pending intent. Otherwise the same URL, autoplay flag and pending
							// intent go to the service through a start intent.
							cacheService.startDownload(getCurrentFileUrl(), false, true, playPendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						// Breaking here logs the play analytics event. Without a playlist or item
						// the case returns without it.
						break;
					}
				}
				return true;
			case CODE_DOWNLOAD:
				if (cacheService != null) {
					// Plain download without autoplay. The unbound path sends AUTOPLAY false to
					// match.
					cacheService.download(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CODE_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service. There is no intent fallback as there is
				// for download and delete.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case CODE_DELETE_DOWNLOAD:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast39468");
		return true;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so their visibility can
	 * change later without reinflating the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is pinned as an always-visible action with its
		// own icon. Otherwise it is removed.
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(flags);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The superclass overload is given the inflater and the menu so it can add its own items.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share and preferences build an intent and break to the shared startActivity call. Every
	 * other handled item returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					playerService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current entry. -1 means nothing is current, and the
					// user gets a toast instead.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						loadTrack(currentIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.share:
				// The share text is the episode title, optional metadata in parentheses, and then
				// the URI. Example: title "Ep 1", artist "A", album "B" and a parseable date give
				// "Ep 1 (A, B, <short date>) <uri>".
				String shareText = "";
				String activityTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;

						boolean hasArtist =  (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

						// Parentheses are added only when at least one of artist, album or date is
						// non-empty.
						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									// A date that DateParser cannot parse is left out of the text
									// and does not stop the share.
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								// When only the date exists, it follows "(" with no leading comma.
								Date date = DateParser.parse(pubDate);
								if (date != null)
									title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title += ")";
						}

						title += " ";
						title += audioItem.uri;
						shareText = title;
					}
					activityTitle = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is inserted into the listening_to string and sent as plain text
				// with ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * Runs each time the menu is shown and sets every cached item from scratch. updateMenuItems
	 * applies the same rules between showings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || playerService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				// Goto is shown only when the player holds our playlist, that playlist has a
				// current index, and that index is not the track on screen.
				boolean showMenuItem = playlist.isSamePlaylist(playerService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(showMenuItem && currentIndex != -1 && currentIndex != trackIndex);
			}
		}

		if (!downloadEnabled || cacheService == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			String fileUrl = getCurrentFileUrl();

			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download-related items need a remote item whose file is not yet cached. Delete
			// depends only on the file being cached.
			boolean isDownloadable = currentItem != null &&
					currentItem.isRemote() &&
					!cacheService.isDownloaded(fileUrl);

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && isDownloadable(fileUrl));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));

			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUrl()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the shown index so onCreate can restore it after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * playServiceBinding is true between bindService and onStop. Together with serviceConnected it
	 * keeps onStart from binding twice.
	 */
	private boolean playServiceBinding;
	private AudioService playerService;
	private boolean serviceConnected;

	/**
	 * On connection the playlists are reconciled: the player adopts ours when it is empty or idle
	 * on another one, and we adopt the player's copy when both are the same. A player busy with
	 * another playlist keeps it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The binder's reference can be empty, and then the connection is ignored and
			// serviceConnected stays false.
			if (playerService == null)
				return;

			serviceConnected = true;

			// The seek bar is refreshed as soon as the player is known, before the playlists are
			// reconciled.
			updateSeekBar();

			if (playlist != null) {
				Playlist currentPlaylist = playerService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					// Marks the player with type 2, the value the STATE_CHANGED receiver checks
					// before updating this screen.
					playerService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Update in case playlist items has been modified
					playlist = currentPlaylist;
				} else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
						currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					playerService.setPlaylist(playlist);
					playerService.playerType = 2;
				}

				// The goto item depends on the player's playlist, so the menu is rebuilt after
				// reconciliation.
				supportInvalidateOptionsMenu();

				// When the player is paused on this very track, the time label starts blinking
				// right away instead of waiting for the next state broadcast.
				if (playerService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						playerService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(playerService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of our own, the player's playlist is adopted only when it is
				// non-empty, has player type 2 and names this activity's class or contains its
				// owner name. Then its current track is shown.
				Playlist currentPlaylist = playerService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (playerService.getPlayerType() == 2) {
						String activityClass = getClass().getName();
						if (activityClass.equals(currentPlaylist.activityClassName) ||
								activityClass.contains(currentPlaylist.ownerName)) {
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The reference is cleared so later code treats the player as unbound.
			serviceConnected = false;
			playerService = null;
		}
	};

	/**
	 * cacheBinding marks a bind in progress and cacheBound a finished one. Both are reset in
	 * onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private int toolbarColor;

	/**
	 * Selects the cache file and loads this activity's own cache file, then shows the episode's
	 * cache status and saved progress.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast39468_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						boolean shouldResetProgress = true;

						updateStatusFor(currentItem.uri);
						if (playerService != null) {
							if (playlist.isSamePlaylist(playerService.getPlaylist())) {
								// When the player is already on this track in our playlist, its
								// live position wins, so the saved position is not applied.
								if (playerService.currentTrackIndex == trackIndex) {
									shouldResetProgress = false;
								}
							}
						}

						if (shouldResetProgress)
							restoreProgress(currentItem.uri);
					}
					// Menu visibility depends on the cache service, so it is updated once that
					// service is known.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Nothing is shown until the cache service is bound.
	 */
	private void updateStatusFor(String fileUrl) {
		if (cacheService != null)
			showStatus(cacheService.getState(fileUrl));
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only a saved position above zero is applied. Zero or an unbound cache leaves the bar as it
	 * is, normally already reset by the caller.
	 */
	private void restoreProgress(String fileUrl) {
		if (cacheService != null) {
			int position = cacheService.getProgress(fileUrl);
			if (position > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Loads the playlist and track, reads the default play mode, binds both services, registers
	 * the receivers and refreshes the seek bar. onStop reverses each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast39468_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int trackIndex;
			// A track kept from before a stop is reloaded first. Otherwise the intent's
			// TRACK_INDEX is used, and -1 loads nothing.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is skipped while connected or already pending, so repeated onStart calls do not
		// stack connections.
		if (!serviceConnected && !playServiceBinding) {
			playServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding keeps it running after onStop unbinds
			// it.
			startService(intent);
			bindService(intent,
					cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// When the service is still bound, it is pointed back at the same cache files in case
			// another screen changed them.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast39468_cache.dat");
		}

		// Each receiver is created and registered only when null, which happens once per start
		// since onStop clears them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// If the player is not yet bound this does nothing. The connection callback calls it again
		// later.
		updateSeekBar();
	}

	/**
	 * Unbinds and unregisters everything onStart set up, and clears the cached status and seek-bar
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before cacheService is cleared below, while the reference is still
		// valid.
		AudioCacheService.requestSaveCache(this, cacheService);

		// A pending bind is unbound too, so a connection requested but not yet established is also
		// released.
		if (serviceConnected || playServiceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			playServiceBinding = false;
			playerService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared views are looked up fresh on next use.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Counts only an active download. isQueuedOrDownloading also accepts QUEUED.
	 */
	private boolean isDownloading(String fileUrl) {
		return cacheService != null && cacheService.getState(fileUrl) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getState(fileUrl);
			return state == CacheItem.CacheState.QUEUED ||
					state == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * False with no cache service. Otherwise a file qualifies unless it is queued, downloading,
	 * already downloaded or playing. Example: NONE or CANCELLED returns true.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getState(fileUrl);
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Shows the item at index and makes it the current trackIndex. An index with no item returns
	 * before anything changes, so the previous episode stays on screen.
	 */
	private void loadTrack(int index) {
		String title;
		String description;
		String artist = "";
		String date;

		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item == null)
				return;

			trackIndex = index;

			title = item.title;
			description = item.description;
			artist = item.artist;
			date = "";
			// A parseable publication date is shown relative to now at minute granularity with
			// abbreviated units. An unparseable one is shown as the raw string.
			if (item.date != null && item.date.length() > 0) {
				Date publicationDate = DateParser.parse(item.date);
				Date currentDate = new Date();
				if (publicationDate != null) {
					date = DateUtils.getRelativeTimeSpanString(
							publicationDate.getTime(), currentDate.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					date = item.date;
				}
			}

			TextView textView = (TextView) findViewById(R.id.title_text);
			if (textView != null)
				textView.setText(title);

			textView = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// Shown one-based. Example: trackIndex 2 in a 10-item playlist passes 3 and 10 to
				// x_of_y.
				String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (textView != null) {
					textView.setText(trackText);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			textView = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (textView != null) {
					textView.setText(date);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			textView = (TextView) findViewById(R.id.description_text);
			// A null description is replaced by the no_description text. An empty one is shown as
			// empty.
			if (description == null)
				description = getString(R.string.no_description);
			if (textView != null) {
				textView.setText(description);
			}

			TextView headerText = (TextView) findViewById(R.id.artist_heading);
			View headerLine = findViewById(R.id.artist_line);
			textView = (TextView) findViewById(R.id.artist_text);
			// The artist heading, divider and text are shown or hidden together, depending on a
			// non-empty artist.
			if (artist != null && artist.length() > 0) {
				if (headerText != null)
					headerText.setVisibility(View.VISIBLE);
				if (headerLine != null)
					headerLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(artist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerText != null)
					headerText.setVisibility(View.GONE);
				if (headerLine != null)
					headerLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			updateStatusFor(item.uri);
			// The download bar stays only when this file is currently downloading.
			if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}

			// Item durations are in seconds and the bar works in milliseconds. Example: 95 seconds
			// gives a max of 95000, matching the millisecond positions from the player.
			if (item.duration > 0) {
				String totalTime = TimeFormatter.formatSeconds(item.duration);
				setTotalTimeText(totalTime);

				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
					seekBar.setMax(item.duration * 1000);
			}

			// Progress is zeroed first so a track with no saved position does not keep the
			// previous one.
			resetProgress();
			restoreProgress(item.uri);

			updateGotoItem();
			updateMenuItems();

			// Restore play status
			syncPlaybackState();

			// Analytics names the category after this activity's entry at playlistId and records
			// the track title.
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, playlistId) + ")",
							"Show Track",
							title);
		}
	}

	private CacheItem.CacheState getCacheStatus(String url) {
		return cacheService != null ? cacheService.getState(url) : CacheItem.CacheState.NONE;
	}

	/**
	 * Compares with our playlist's current index, not with the player's track, unlike
	 * isCurrentPlaying.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only when the player holds our playlist and sits on the index shown here.
	 */
	private boolean isCurrentPlaying() {
		return playerService != null &&
				playlist != null &&
				playlist.isSamePlaylist(playerService.getPlaylist()) &&
				playerService.currentTrackIndex == trackIndex;
	}

	/**
	 * The cache entry is marked PAUSED before the pause is sent, so the cache state is set without
	 * waiting for the player's broadcast.
	 */
	private void pausePlayback() {
		if (isCurrentPlaying()) {
			if (cacheService != null)
				cacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);
			startService(startServiceIntent);
		}
	}

	/**
	 * Only requires that the player holds our playlist. The track it plays may differ from the one
	 * shown.
	 */
	private boolean isPlaylistPlaying() {
		return playerService != null &&
				playlist != null &&
				playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * An empty URL never matches, even when no track is loaded and the current URL is also empty.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return fileUrl != null && fileUrl.length() > 0 &&
				fileUrl.equals(getCurrentFileUrl());
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Returns the bar's progress in milliseconds, or 0 when the bar cannot be found. Play requests
	 * use it as the start position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Item ids for the context menu. addMenuItem uses them to avoid adding the same item twice.
	 */
	private static final int CODE_DOWNLOAD_AND_PLAY = 11;
	private static final int CODE_DOWNLOAD = 12;
	private static final int CODE_CANCEL_DOWNLOAD = 13;
	private static final int CODE_STREAM = 14;
	private static final int CODE_PLAY = 15;
	private static final int CODE_PAUSE = 16;
	private static final int CODE_STOP = 17;
	private static final int CODE_REWIND = 18;
	private static final int CODE_DELETE_DOWNLOAD = 19;

	private TextView statusText;
	/**
	 * The status view is looked up on first use and kept until onStop clears it.
	 */
	private void showStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private void showStatus(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the text. Every other state shows its own description.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getDescription(this));
		}
	}

	/**
	 * Swaps the play and pause buttons and points the buttons area at the matching listener, so
	 * tapping anywhere in it toggles playback.
	 */
	private void showPlayControls(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playing) {
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		} else {
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Goto is shown when the player holds our playlist and our playlist's current index differs
	 * from the track on screen. The menu is only invalidated when visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean prevMenuState = gotoTrackItem.isVisible();
			boolean newMenuState = playerService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (prevMenuState != newMenuState) {
				gotoTrackItem.setVisible(newMenuState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, but changes only items whose
	 * visibility differs and invalidates the menu once at most. Cancel uses isDownloading here, so
	 * a QUEUED file does not show it.
	 */
	private void updateMenuItems() {
		boolean updateMenu = false;
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		} else {
			boolean shouldShowDownload = false;
			boolean shouldShowCancelDownload = false;
			boolean shouldShowDelete = false;

			String fileUrl = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = currentItem != null &&
					currentItem.isRemote() &&
					!cacheService.isDownloaded(fileUrl);
			if (downloadItem != null) {
				shouldShowDownload = isDownloadable && isDownloadable(fileUrl);
				if (downloadItem.isVisible() != shouldShowDownload) {
					downloadItem.setVisible(shouldShowDownload);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				shouldShowCancelDownload = isDownloadable && isDownloading(fileUrl);
				if (cancelDownloadItem.isVisible() != shouldShowCancelDownload) {
					cancelDownloadItem.setVisible(shouldShowCancelDownload);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				shouldShowDelete = cacheService.isDownloaded(getCurrentFileUrl());
				if (deleteItem.isVisible() != shouldShowDelete) {
					deleteItem.setVisible(shouldShowDelete);
					updateMenu = true;
				}
			}
		}

		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Cached views used by the time and seek-bar helpers. blinkVisible is the next visibility the
	 * blinker applies.
	 */
	private TextView timeTotal;
	private TextView timeCurrent;
	private SeekBar seekBar;
	private boolean blinkVisible;

	private void setTotalTimeText(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null)
			timeTotal.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	/**
	 * Aligns the controls and status with the player's current state. For another track it shows
	 * play, stops blinking and leaves the status alone.
	 */
	private void syncPlaybackState() {
		if (playerService != null) {
			boolean ourTrack = isCurrentPlaying();
			showPlayControls(playerService.isPlaying() && ourTrack);
			if (!ourTrack) {
				stopBlinking();
				return;
			}

			AudioService.PlaybackState playbackState = playerService.getPlaybackState();

			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				// After a stop, the saved position is restored on top of the reset, so the bar
				// shows where the episode was left.
				restoreProgress(getCurrentFileUrl());
				stopBlinking();
				showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
						showStatusMessage(getString(R.string.buffering));
					}
				}
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				showStatus(CacheItem.CacheState.PAUSED);
			}
		}
	}

	/**
	 * Refreshes the bar once and reschedules itself every 1000 ms on the seek bar while the player
	 * is playing. Pausing stops the chain after one last update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && playerService != null) {
				if (playerService.isPlaying() || playerService.isPaused()) {
					boolean same = playlist != null &&
							playlist.isSamePlaylist(playerService.getPlaylist());
					if (same && playerService.currentTrackIndex == trackIndex) {
						int position = playerService.getPosition();
						// Any position at or below zero shows 0:00.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (playerService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again, because onStop clears it. When the player has our track
	 * prepared, max and position come from the player. Otherwise the cache's saved position is
	 * shown.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && playerService != null) {
			boolean same = playlist != null &&
					playlist.isSamePlaylist(playerService.getPlaylist());
			boolean isCurrentTrack = same && playerService.currentTrackIndex == trackIndex;
			if (playerService.isPrepared() && isCurrentTrack) {
				// The player's duration replaces the max set from the item's metadata in
				// loadTrack.
				seekBar.setMax(playerService.getDuration());
				int position = playerService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = playerService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (playerService.isPlaying()) {
					// Only a playing track starts the one-second updater. A paused track is shown
					// once.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && currentItem != null) {
					int position = cacheService.getProgress(currentItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the player only when it is on this track. In every case the time
			// label and the saved cache progress follow the drag, so the next play starts from
			// there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
					if (fromTouch && playerService != null) {
						boolean same = playlist != null &&
								playlist.isSamePlaylist(playerService.getPlaylist());
						boolean isCurrentTrack = same && playerService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							playerService.seekTo(i);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(i));

						if (cacheService != null)
							cacheService.setProgress(getCurrentFileUrl(), i);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			boolean playing = playerService.isPlaying();
			// The pause button shows only when the player is playing this exact track.
			showPlayControls(playing && isCurrentTrack);
		}
	}

	/**
	 * Sets the bar to 0 and the label to 0:00 without changing the saved cache progress.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Both the blinker and the time label must exist. The label is then forced visible so a blink
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if (timeBlinker != null && timeCurrent != null) {
			timeBlinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the request and binds when not yet connected. The connection callback then refreshes
	 * the seek bar. When already connected the bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			playServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Hands our playlist to the player and then picks a path. Local files and assets play
	 * directly. For a remote item that is not a live stream, a cached file plays from the cache,
	 * STREAM mode streams, and any other mode downloads first.
	 */
	private void playWithMode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.playerType = 2;
				playerService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isDownloaded(item.uri)) {
								// Play the cached file
								Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								// Playback starts from the position on the bar, and that position
								// is also saved to the cache.
								int seekTo = getSeekPosition();
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);
								// The status shows STREAMING only when the player is already on
								// this file and streaming it, and PLAYING otherwise.
								showStatus(playerService != null &&
										isCurrentFile(playerService.getCurrentItem().uri) &&
										playerService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAudioService(startServiceIntent);
								return;
							}

							// Stream mode sends the same play request as the cached path. The
							// status shows PLAYING only if the player reports it is already
							// playing a local copy of this file.
							if (playerType == PlayerType.STREAM) {
								Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);
								showStatus(playerService != null &&
										isCurrentFile(playerService.getCurrentItem().uri) &&
										playerService.isPlayingLocalFile() ?
										CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(startServiceIntent);
								return;
							}

							// Download first, then play
							if (isDownloadable(item.uri)) {
								String fileUrl = item.uri;
								if (fileUrl != null && fileUrl.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										cacheService.setProgress(item.uri, getSeekPosition());
										if (!cacheService.download(fileUrl, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote items cannot be played while the cache service is unbound, so
							// the user is told instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and assets skip the cache checks and go straight to the player,
					// still starting from the bar's position.
					Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					if (cacheService != null)
						cacheService.setProgress(item.uri, seekTo);
					showStatus(CacheItem.CacheState.PLAYING);
					startAudioService(startServiceIntent);
				}
			}
		}
	}

	/**
	 * Adds the item only when no item with that id is already in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int code, int resourceId) {
		if (menu.findItem(code) == null)
			menu.add(Menu.NONE, code, 0, resourceId);
	}
}
