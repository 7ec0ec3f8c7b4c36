/*
 * Shows one episode of a podcast playlist, lets the user play, pause, seek, download and delete
 * it, and keeps the screen in step with a bound audio player service and a bound audio cache
 * service. onStart loads the episode and binds both services, then registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. The
 * service connections reconcile this screen's playlist with the player's. The receivers update the
 * status text, seek bar, download bar and menus, and they ignore broadcasts whose URI differs from
 * the shown episode's. The shared state is playlist plus trackIndex: getCurrentFile derives the
 * episode URI from them, and seek positions in milliseconds are also stored per URI as progress in
 * the cache service.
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast35832_Episode extends MivorioActivity {
	/**
	 * Static, so shared by every instance. Nothing in this class assigns it. It gates the download
	 * entries in onPrepareOptionsMenu and the context menu, but not in updateMenuItems.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * A single checker shared by all instances. isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Attached to the pause button, and to the buttons container while playing (see
	 * setPlayPauseVisibility).
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Plays with playerType, which onStart reads from the preferences, so a tap follows the
	 * default play mode. The context menu's stream entry forces STREAM instead.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playEpisode(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast35832");
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Receives cache service broadcasts. Every action except LOADED is matched against
	 * getCurrentFile by URI, so events for other episodes change nothing here. STATUS_CHANGE
	 * carries the URI in the FILE extra, while the other actions use FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String downloadPath;
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// LOADED names a cache file, not an episode. Only the two files this screen
				// selects in cacheConnection and onStart trigger a menu refresh.
				if (filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast35832_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// The length check stops an empty extra from matching the empty string that
				// getCurrentFile returns when no episode is loaded.
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					// A finished download hides the byte progress bar. The menu refresh then swaps
					// the download entries for delete, because isDownloaded now holds.
					hideDownloadProgress();
					updateMenuItems();
					updateStatus(CacheState.DOWNLOADED);
					final String fromUri = downloadPath;
					Podcast35832_Episode parent = Podcast35832_Episode.this;
					// The downloaded state is stored together with the live playback position when
					// the service is on this track and reports one. A position of -1 means none,
					// and then only the state is saved.
					if (parent.cacheService != null && parent.playlist != null) {
						if (parent.isPlayingThisTrack()) {
							int position = parent.audioService.getPosition();
							if (position != -1) {
								parent.cacheService.setProgressAndState(fromUri, position, CacheState.DOWNLOADED);
							}
							else {
								parent.cacheService.setState(fromUri, CacheState.DOWNLOADED);
							}
						}
						else {
							parent.cacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}

				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					// The deleted message stays up for 4500 ms. The posted runnable then replaces
					// it with the live playback state, or else the stored cache state.
					int msTime = 4500;
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Playing and paused take priority over the cache state, so a
								// deleted episode that is still playing reads as playing rather
								// than as its new cache state.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatus(CacheState.PAUSED);
									}
									else if (cacheService != null) {
										updateStatus(cacheService.getState(getCurrentFile()));
									}
								}
								else if (cacheService != null) {
									updateStatus(cacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, msTime);
					}
					// The toast is shown at once, whether or not the delayed status restore was
					// scheduled.
					Toast.makeText(Podcast35832_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					updateStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A non-empty error text is shown through the error_message format. Without
					// one, the generic ERROR description is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (status != null) {
						// Enum valueOf throws IllegalArgumentException for a name that is not a
						// CacheState constant, so the STATUS extra must carry an exact constant
						// name.
						CacheState cs = CacheState.valueOf(status);
						updateStatus(cs);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives byte-level progress from the downloader for the shown episode and drives the status
	 * text and the horizontal download bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
					// A known total gives an "x of y" message and a filled bar. A total of 0 (the
					// extra's default when absent) gives only the bytes so far, and the bar is
					// left as it was.
					if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion, so progress and max sit
						// on one int scale that setMax and setProgress accept.
						final int progress = TimeFormatter.toProgressUnits(progressBytes);
						final int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max; for example, 500 of
							// 500 units gives GONE, and 499 of 500 keeps it visible.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					updateStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (downloadPath != null && downloadPath.length() > 0 && downloadPath.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatus(CacheState.ERROR);
					}
					// On a downloader error the bar is hidden after the message is set, so a stale
					// partial bar is not left behind.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives player broadcasts: state changes, position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// The broadcast is acted on only when it comes from player type 2, the playlist's
				// current index is the shown track, and the broadcast item matches the playlist's
				// current item. Any other broadcast means another episode is playing, so the
				// controls drop to idle.
				if (playerType == 2 &&
				    playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
					setPlayPauseVisibility(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlink();
						// resolveCacheStatus shows a stored cache state such as DOWNLOADED in
						// place of PLAYING whenever one exists.
						updateStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused) {
						// While paused, the elapsed time blinks until stopBlink runs.
						startBlink();
						updateStatus(CacheState.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						updateStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									// Buffering is shown only for remote items that are not yet
									// downloaded, because only those stream from the network.
									if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Entering Playing can change which track the player is on, so the visibility
					// of "go to current track" is recomputed.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String seekFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// The position is written both to the seek bar and to the cache service, so
				// reopening the episode later restores it through restoreProgress.
				if (isCurrentFile(seekFile)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					// getSeekBar fills the seekBar field, which the next line then uses directly.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(seekFile, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown on this screen.
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The screen follows the player to its new track only while the player runs this
				// screen's playlist. A track equal to trackIndex needs no reload.
				if (track != trackIndex && isPlaylistActive()) {
					loadTrack(track);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are reported only while bound, so a broadcast arriving after unbinding
				// does not overwrite the status.
				if (audioService != null) {
					updateStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * The pending flags cover the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice. onStop unbinds when a flag is either bound or pending.
	 */
	private boolean audioBindPending;
	private boolean audioServiceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * View references are looked up lazily on first use. onStop clears statusText and seekBar so
	 * the next start finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Taken from the playlist manager or adopted from the player. While the player runs the same
	 * playlist, this field holds the player's own instance so their indexes agree.
	 */
	private Playlist playlist;
	private boolean shareEnabled = true;
	/**
	 * Filled in onCreateOptionsMenu and null before it. The update helpers skip null items.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Stays -1 until onCreate resolves it from the activity index. loadTrack puts it into the
	 * analytics event type.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode in playlist; -1 means none is shown. onSaveInstanceState stores
	 * it under "Track".
	 */
	private int trackIndex = -1;
	private int toolbarColor;

	/**
	 * Replaced in each onStart by the user's default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean blinkState;
	/**
	 * Created on the thread that builds the activity; it posts the delayed status restore after a
	 * delete.
	 */
	private final Handler handler = new Handler();
	private int themeColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Returns the cached seek bar, looking it up on first use. It can still be null if the layout
	 * lacks one.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Links the screen to the audio player service and decides whose playlist wins.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference. If that yields null, nothing is
			// marked bound and no state changes.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			refreshSeekBar();
			if (playlist != null) {
				// An empty player gets this playlist outright. The same playlist is adopted from
				// the player so the current index and state are shared. A different playlist
				// replaces the player's only when the player is not preparing, playing or paused,
				// so active playback elsewhere is not cut off.
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
					}
					else {
						if (playerPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						    playerPlaylist.playbackState != AudioService.PlaybackState.Playing &&
						    playerPlaylist.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Rebuilding the menu lets onPrepareOptionsMenu recompute "go to current track"
				// now that a service is known.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// Reopening the screen while this track is paused resumes the blinking elapsed
					// time.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem current = playlist.getCurrentItem();
							if (current != null) {
								if (current.isSameAs(audioService.getCurrentItem())) {
									startBlink();
								}
							}
						}
					}

				}
			}
			else {
				// With no playlist of its own, the screen adopts the player's playlist only when
				// the player is type 2 and the playlist names this class, or its owner name is
				// part of this class name. It then shows the player's current track.
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() > 0 &&
				    audioService.getPlayerType() == 2) {
					String className2 = Podcast35832_Episode.this.getClass().getName();
					if (className2.equals(playerPlaylist.activityClassName) || className2.contains(playerPlaylist.ownerName)) {
						playlist = playerPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}

	};
	/**
	 * Links the screen to the cache service. It selects the shared cache file, loads this
	 * podcast's file unless already marked, and then shows the cached state of the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast35832_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The saved position is restored only when the player is not on this
						// track. For the playing track, the live position from refreshSeekBar
						// takes precedence.
						boolean streamProgressUsed = false;
						if (audioService != null) {
							Playlist playerPlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(playerPlaylist) && audioService.currentTrackIndex == trackIndex) {
								streamProgressUsed = true;
							}
						}
						if (!streamProgressUsed) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

	};
	/**
	 * Each tick flips the elapsed time between visible and invisible. stopBlink forces it back to
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the player once a second while playing. It stops rescheduling itself once playback is
	 * no longer playing, and refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean streamProgressUsed = false;
					if (playlist != null) {
						Playlist playerPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(playerPlaylist) && audioService.currentTrackIndex == trackIndex) {
							streamProgressUsed = true;
						}
					}
					// The bar tracks the player only when the player is on this screen's playlist
					// and track. Otherwise a paused other episode would overwrite this one's
					// position.
					if (streamProgressUsed) {
						int position = audioService.getPosition();
						// A position of 0 or less shows 0:00 rather than a formatted value.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Returns the cache service's stored state, or the given fallback when there is none. For
	 * example, a stored DOWNLOADED with fallback PLAYING gives DOWNLOADED, while NONE or an
	 * unbound service gives PLAYING.
	 */
	private CacheState resolveCacheStatus(String file, CacheState default_) {
		CacheState cacheStatus = (cacheService != null) ? cacheService.getState(file) : CacheState.NONE;
		return cacheStatus != CacheState.NONE ? cacheStatus : default_;
	}

	/**
	 * -1 means the color is taken from the toolbar theme attribute. If that attribute resolves to
	 * 0, themeColor keeps its earlier value. The color then tints the play and pause icons (SRC_IN
	 * keeps their shapes) and colors the text views.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.themeColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else {
			this.themeColor = themeColor;
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.themeColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.themeColor);
		}
		TextView timeText2 = (TextView)findViewById(R.id.time_total);
		if (timeText2 != null) {
			timeText2.setTextColor(this.themeColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.themeColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.themeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsBackground = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBackground != null) {
				controlsBackground.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerBackground = (LinearLayout)findViewById(R.id.episode_header);
			if (headerBackground != null) {
				headerBackground.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Starting the service keeps playback alive beyond this binding. When already bound, no
	 * connection callback will fire, so the seek bar is refreshed directly.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}
	}

	/**
	 * Skips an id that is already present, so an entry added by super or by an earlier branch is
	 * not duplicated.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int titleRes) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own description.
	 */
	private void updateStatus(CacheState cs) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cs == CacheItem.CacheState.STOPPED || cs == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(cs.getDescription(this));
			}
		}
	}

	/**
	 * Swaps the play and pause icons and points the container's click listener at the matching
	 * action, so a tap anywhere on it toggles playback.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Without a cache service nothing can be downloaded. Otherwise a download is offered unless
	 * the file is queued, downloading, downloaded or playing.
	 */
	private boolean canDownload(String file) {
		if (this.cacheService == null) {
			return false;
		}
		CacheState state = this.cacheService.getState(file);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	/**
	 * Shows the episode at index, doing nothing when the playlist has no item there. trackIndex
	 * changes only for a valid item. The header text is filled first, then the cache status,
	 * duration and saved position, then the menus, the live player state and an analytics event.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					// A parsable date is shown relative to now at minute granularity with
					// abbreviated units. An unparsable one is shown as its raw text.
					Date itemDate = DateParser.parse(item.date);
					Date nowDate = new Date();
					if (itemDate != null) {
						date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: trackIndex 0 in a 12-item playlist formats with 1 and 12.
					String trackNumberText = this.getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumberText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description != null ? description : this.getString(R.string.no_description));
				}

				String author = item.artist;
				TextView authorLabelText = (TextView) findViewById(R.id.artist_heading);
				View authorLine = findViewById(R.id.artist_line);
				TextView authorText = (TextView) findViewById(R.id.artist_text);
				if (author != null && author.length() > 0) {
					if (authorLabelText != null) {
						authorLabelText.setVisibility(View.VISIBLE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.VISIBLE);
					}
					if (authorText != null) {
						authorText.setText(author);
						authorText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (authorLabelText != null) {
						authorLabelText.setVisibility(View.GONE);
					}
					if (authorLine != null) {
						authorLine.setVisibility(View.GONE);
					}
					if (authorText != null) {
						authorText.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				// The download bar stays only while this episode is downloading.
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item duration is in seconds but the seek bar counts milliseconds, so 1800 s
				// gives a max of 1800000. A duration of 0 or less leaves the previous total and
				// max in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Resetting before restoring means an episode with no saved position shows 0:00
				// rather than the previous episode's time.
				resetProgress();
				restoreProgress(item.uri);
				updateGotoItem();
				updateMenuItems();
				// Runs after the cached values so that live player state, when bound, has the last
				// word.
				updateFromService();
				this.getActivityTitleForAnalytics();
				String typeForAnalytics = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
				String titleForAnalytics = "Show Track";
				String labelForAnalytics = title;
				Analytics.trackEvent(typeForAnalytics, titleForAnalytics, labelForAnalytics);
			}
		}
	}

	/**
	 * True when the player is bound and runs this screen's playlist, on any track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String file) {
		if (this.cacheService == null) {
			return false;
		}
		CacheState state = this.cacheService.getState(file);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (this.cacheService == null) {
			return false;
		}
		CacheState state = cacheService.getState(file);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the player's own currentTrackIndex, whereas isCurrentTrack compares the playlist's
	 * current index.
	 */
	private boolean isPlayingThisTrack() {
		boolean isPlayingThisTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		return isPlayingThisTrack;
	}

	private boolean isCurrentFile(String file) {
		boolean isCurrentFile = file != null && file.length() > 0 && file.equals(getCurrentFile());
		return isCurrentFile;
	}

	private CacheState getCacheStatus(String file) {
		return (cacheService != null) ? cacheService.getState(file) : CacheState.NONE;
	}

	/**
	 * Pauses only when the player is on this track. The cache state is marked PAUSED before the
	 * PAUSE intent goes to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (isPlaying) {
				if (cacheService != null) {
					cacheService.setState(getCurrentFile(), CacheState.PAUSED);
				}
				Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				this.startService(serviceIntent);
			}
		}
	}

	/**
	 * The seek bar's position in milliseconds, or 0 without a seek bar. It is sent as SEEK_TO so
	 * playback starts where the bar stands.
	 */
	private int getSeekPosition() {
		return this.getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The shown episode's URI, or an empty string when there is no playlist or item. Receivers and
	 * the cache service key everything by this value.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void updateCacheStatus(String file) {
		if (cacheService != null) {
			updateStatus(cacheService.getState(file));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The stored progress is used as a millisecond position, in the same units as the seek bar. A
	 * value of 0 or less leaves the bar as it is.
	 */
	private void restoreProgress(String file) {
		if (cacheService != null) {
			int percentage = cacheService.getProgress(file);
			if (percentage > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(percentage);
					setCurrentTime(TimeFormatter.formatMillis(percentage));
				}
			}
		}
	}

	/**
	 * Shown when the player is bound, a track is loaded, the player runs this playlist and the
	 * playlist's current index is another track. The menu is rebuilt only when the visibility
	 * flips.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean visible = audioService != null && !(trackIndex == -1) && this.isPlaylistActive() && !this.isCurrentTrack();
			if (wasVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Recomputes the download, cancel and delete entries between menu rebuilds. It requests a
	 * rebuild only if some visibility actually changed. Download and cancel apply to remote,
	 * not-downloaded episodes; delete applies whenever the file is downloaded. Without a cache
	 * service or playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String file = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			boolean validTrack = item != null ? item.isRemote() && !cacheService.isDownloaded(file) : false;

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = validTrack ? canDownload(file) : false;
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = validTrack ? isDownloading(file) : false;
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = cacheService.isDownloaded(getCurrentFile());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Mirrors the player's state onto the controls when the screen opens or changes track. If the
	 * player is on another track, only the play button shows and blinking stops.
	 */
	private void updateFromService() {
		if (audioService == null) {
			return;
		}
		boolean ourTrack = isPlayingThisTrack();
		boolean isPlaying = audioService.isPlaying() && ourTrack;
		setPlayPauseVisibility(isPlaying);
		if (!ourTrack) {
			stopBlink();
			return;
		}
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == null) {
			return;
		}
		switch (state) {
			case Playing:
				refreshSeekBar();
				stopBlink();
				updateStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
				break;
			case Paused:
				startBlink();
				updateStatus(CacheState.PAUSED);
				break;
			case Stopped:
				// Stopped resets the bar and then restores the saved position, so a stopped
				// episode shows where it was left off.
				resetProgress();
				restoreProgress(getCurrentFile());
				stopBlink();
				updateStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
				break;
			case Preparing:
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote()) {
							if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				break;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again, since onStop clears it. For the playing track it takes
	 * duration and position from the player and starts the one-second updater while playing.
	 * Otherwise it shows the saved position. In both cases it then installs the drag listener and
	 * sets the play/pause icons.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistActive = false;
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playlistActive = playlist.isSamePlaylist(servicePlaylist);
			}
			boolean currentTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && currentTrack) {
				// The max comes from the player's duration in milliseconds, which replaces the
				// estimate that loadTrack derived from the item's seconds.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				String positionStr;
				if (position > 0) {
					seekBar.setProgress(position);
					positionStr = TimeFormatter.formatMillis(position);
				}
				else {
					seekBar.setProgress(0);
					positionStr = "0:00";
				}
				setCurrentTime(positionStr);

				int duration = audioService.getDuration();
				String durationStr;
				if (duration > 0) {
					durationStr = TimeFormatter.formatMillis(duration);
				}
				else {
					durationStr = "0:00";
				}
				setTotalTime(durationStr);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);
					String positionStr;
					if (position > 0) {
						seekBar.setProgress(position);
						positionStr = TimeFormatter.formatMillis(position);
					}
					else {
						seekBar.setProgress(0);
						positionStr = "0:00";
					}
					setCurrentTime(positionStr);
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// Only drags by the user act here. The player seeks only while it is on this track,
			// but the position is always saved, so a later play starts there through SEEK_TO.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistActive = false;
						if (playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							playlistActive = playlist.isSamePlaylist(servicePlaylist);
						}
						boolean currentTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			boolean isPlaying = audioService.isPlaying();
			boolean currentPlaylist = playlistActive && (audioService.currentTrackIndex == trackIndex);
			setPlayPauseVisibility(isPlaying && currentPlaylist);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs the elapsed-time view. Forcing it visible ensures a blink cannot leave the time
	 * hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Entry 11 downloads and then auto-plays through a pending intent built
						// with a fresh request code. With the cache service unbound, the same
						// request goes out as a DOWNLOAD intent carrying the autoplay extras.
						int taskId = RequestCodes.next();
						PendingIntent autoPlayPendingIntent = Podcast35832.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, taskId);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, autoPlayPendingIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14:
				// Entry 14 streams regardless of the preferred play mode.
				playEpisode(PlayerType.STREAM);
				break;
			case 15:
				playEpisode(playerType);
				break;
			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					// Entry 18 rewinds the player and clears the saved progress of the playlist's
					// current item. The bar is reset only when that item is the shown track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		String titleForAnalytics = getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast35832");
		return true;
	}

	/**
	 * Hands this playlist to the player first, so the TRACK_INDEX in the PLAY intent refers to it.
	 * Local files and assets play at once. Live streams start nothing here. Remote items play if
	 * downloaded, stream in STREAM mode, and otherwise start a download flagged to play when done.
	 */
	private void playEpisode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			Intent serviceIntent;
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// The current bar position is saved as progress before playing, so the cache
					// and the player start from the same millisecond.
					int seekTo = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekTo);
					}
					updateStatus(CacheState.PLAYING);
					startAndBindAudio(serviceIntent);
					return;
				}
				if (!item.isLiveStream()) {
					if (item.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isDownloaded(item.uri)) {
								serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);
								// A downloaded item reads as STREAMING only when the player is
								// already streaming this same item; otherwise it reads as PLAYING.
								updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
											 CacheState.STREAMING :
											 CacheState.PLAYING);
								startAndBindAudio(serviceIntent);
							}
							else if (playerType == PlayerType.STREAM) {
								serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);
								updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
											 CacheState.PLAYING :
											 CacheState.STREAMING);
								startAndBindAudio(serviceIntent);
							}
							else {
								if (canDownload(item.uri)) {
									String downloadPath = item.uri;
									if (downloadPath != null && downloadPath.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The position is saved before downloading, so the
											// playback that follows the download resumes from it.
											cacheService.setProgress(item.uri, getSeekPosition());
											if (!cacheService.download(downloadPath, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The item references kept here let updateMenuItems and updateGotoItem change visibility
		// later without a full rebuild.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			boolean canGotoCurrentTrack = playlist != null &&
			                              audioService != null &&
			                              playlist.isSamePlaylist(audioService.getPlaylist()) &&
			                              playlist.getCurrentIndex() != -1 &&
			                              playlist.getCurrentIndex() != trackIndex;
			gotoCurrentItem.setVisible(canGotoCurrentTrack);
		}
		if (downloadEnabled && cacheService != null && playlist != null) {
			String file = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			boolean validTrack = item != null ? item.isRemote() && !cacheService.isDownloaded(file) : false;

			if (downloadItem != null) {
				downloadItem.setVisible(validTrack ? canDownload(file) : false);
			}
			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, cancel is shown here for a queued file as well as a
				// downloading one.
				cancelDownloadItem.setVisible(validTrack ? isQueuedOrDownloading(file) : false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
			}
		}
		else {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast35832_activity_title);
		// The controls layout is inflated into the stub. An inflated id of -1 lets the inflated
		// root keep its own layout id. If inflation yields nothing, the stub is hidden.
		ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
		if (stubMusicControls != null) {
			stubMusicControls.setLayoutResource(R.layout.episode_controls);
			stubMusicControls.setInflatedId(-1);
			if (stubMusicControls.inflate() == null) {
				stubMusicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast35832");
		}
		// The restored index loads here only if a playlist is already set. Otherwise onStart picks
		// it up, because trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35832_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast35832_Episode.this, adContainer);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.applyThemeColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast35832_Episode.this, adContainer);
	}

	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		if (contextMenu == null) {
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
				if (Podcast35832_Episode.downloadEnabled) {
					if (canDownload(getCurrentFile())) {
						addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				String file = getCurrentFile();
				if (cacheService != null) {
					CacheState status = cacheService.getState(file);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean allowStreaming = status != CacheState.STREAMING &&
					                         status != CacheState.DOWNLOADING &&
					                         status != CacheState.DOWNLOADED &&
					                         status != CacheState.PLAYING &&
					                         status != CacheState.PAUSED;
					if (allowStreaming) {
						addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
					}
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					// isPlayingThisTrack is false while the service is null, so the condition is
					// decided before audioService is dereferenced.
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (cacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast35832_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri", leaving out missing parts and their
				// commas. For example, title "Ep 5" with artist "News" and no album or date gives
				// "Ep 5 (News) " followed by the URI. A date that fails to parse is left out.
				String share = "";
				String typeName = this.getTitle().toString();
				String title = typeName;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String episodeTitle = audioItem.title;
						String genre = audioItem.artist;
						String author = audioItem.album;
						String publicationDateString = audioItem.date;

						boolean hasGenre = genre != null && genre.length() > 0;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasPublicationDate = publicationDateString != null && publicationDateString.length() > 0;
						if (hasGenre || hasAuthor || hasPublicationDate) {
							episodeTitle += " (";
							if (hasGenre) {
								episodeTitle += genre;
								if (hasAuthor) {
									episodeTitle += ", " + author;
								}
								if (hasPublicationDate) {
									Date date = DateParser.parse(publicationDateString);
									if (date != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAuthor) {
								episodeTitle += author;
								if (hasPublicationDate) {
									Date date = DateParser.parse(publicationDateString);
									if (date != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasPublicationDate) {
								Date date = DateParser.parse(publicationDateString);
								if (date != null) {
									episodeTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							episodeTitle += ")";
						}
						episodeTitle += " ";
						episodeTitle += audioItem.uri;
						share = episodeTitle;
					}
					title = share;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.goto_current_track:
				// Loads the playlist's current track. A toast explains why when there is no
				// playlist or no current index.
				int messageId = 0;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					}
					else {
						messageId = R.string.no_current_track;
					}
				}
				else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The index is stored under "Track", which onCreate reads back.
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast35832_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				int index = this.trackIndex;
				this.loadTrack(index);
			}
			else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The player is bound here but not started. startAndBindAudio starts it when the user
		// plays.
		if (!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast35832_cache.dat");
			}
		}
		// Each receiver is created only when null, and onStop unregisters and nulls it, so each
		// start and stop pair registers it once.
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
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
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
		refreshSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache save is requested before the cache service reference is dropped below.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (audioServiceBound || audioBindPending) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}
}
