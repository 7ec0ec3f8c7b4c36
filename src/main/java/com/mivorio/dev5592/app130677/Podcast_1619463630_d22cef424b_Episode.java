/*
 * Shows one episode from a shared podcast playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. The activity works with two bound services: an audio
 * service that plays the playlist and a cache service that downloads files and stores per-file
 * state and saved positions. onStart takes the playlist from the playlist manager, shows the
 * track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them. The connection callbacks and receivers update the seek bar,
 * status text, play/pause buttons and menu visibility for whichever track trackIndex points at.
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

public class Podcast_1619463630_d22cef424b_Episode extends MivorioActivity {
	// Enables the download entries in the context and options menus.
	private static boolean downloadsEnabled = true;
	
	/**
	 * Static, so one checker is shared by every instance; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Only set from onToolbarSwatchReady, and only when a real background colour (not -1) arrives.
	 */
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Null until audioConnection.onServiceConnected runs, and reset to null on disconnect and in
	 * onStop, so every use must be null-checked.
	 */
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set before bindService is called so a second onStart before the connection arrives does not
	 * bind twice; onStop clears it together with audioBound.
	 */
	private boolean audioBindRequested;

	/**
	 * Same lifecycle as the audio fields: null until cacheConnection connects, cleared again in
	 * onStop.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so at most one of each is registered.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * View references are looked up lazily by the helpers that use them; onStop nulls statusText
	 * and seekBar so they are found again after a restart.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private TextView statusText;
	private ImageButton playButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private ImageButton pauseButton;
	/**
	 * Single listener instances; updatePlayPauseButtons swaps them on buttonsView so a tap on the
	 * button area pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Captured in onCreateOptionsMenu; they stay null until the options menu is built, which is
	 * why every update helper checks them for null.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	/**
	 * The playlist being shown; it can be replaced by the service's own instance when both
	 * describe the same playlist, so state changes made by the service are seen here.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown; showTrack changes it only when the index names an existing item,
	 * and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Default play mode; onStart replaces it with the value from PodcastPreferences each time the
	 * activity starts.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity and used only to post the delayed status restore after a DELETED
	 * broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Fallback tint for the controls, replaced by applyToolbarColor once a theme or swatch colour
	 * is known.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * Toggled by the blinker on each tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible;

	/**
	 * When the audio service connects, reconciles its playlist with this screen's: hand ours over
	 * if it has none, adopt its instance if they match, or adopt its playlist when we have none
	 * and it came from this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname,
				IBinder service) {
			// If the binder's reference yields null the callback returns early, leaving audioBound
			// false so onStop still unbinds through audioBindRequested.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			setupSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist is treated the same: this screen's playlist
				// becomes the service's.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist. Give it this one.
					audioService.setPlaylist(playlist);
					// Marks the service as driven by this kind of player; the receiver only reacts
					// to STATE_CHANGED broadcasts whose PLAYER_TYPE is 2.
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist which is already loaded into the service.
						playlist = servicePlaylist;
					} else {
						// Different playlist than the service's; only replace it if the service isn't using it.
						if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
								|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
								|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
							// The service is still using its own playlist.
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The goto-track item depends on the service's playlist, which has just changed,
				// so the options menu is rebuilt.
				supportInvalidateOptionsMenu();
				// Update the play/pause/stop buttons on the activity.
				if (audioService != null) {
					// Resume blinking only when the shown track is the playlist's current one, the
					// service is paused, and the service's current item is the same item.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem myItem = playlist.getCurrentItem();
							if (myItem != null && myItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
			} else {
				// No playlist yet. Re-construct it from the service's playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Nothing to show when the service has no playlist either; the screen stays empty
				// until a track is chosen.
				if (servicePlaylist == null || servicePlaylist.size() <= 0) {
					// The service has no playlist either.
				} else {
					int playerMode = audioService.getPlayerType();
					// Only playlists loaded by this player type are considered for adoption.
					if (playerMode == 2) {
						// Check if this activity is the source.
						String className = getClass().getName();
						// The playlist is adopted when its recorded activity class matches exactly
						// or this class name contains its owner name.
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
							// Use this playlist to show info
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Only the reference and flag are cleared; audioBindRequested stays set, so onStop
			// still unbinds.
			audioBound = false;
			audioService = null;
		}

	};
	/**
	 * Resolved once in onCreate through AppUtils and used as the analytics category for Show Track
	 * events.
	 */
	int podcastId = -1;
	/**
	 * Blink ticks flip the current-time text's visibility; startBlink runs it while paused and
	 * stopBlink stops it and forces the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		} });
	/**
	 * Refreshes the seek bar and time once a second for the shown track; it reposts itself only
	 * while the service is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// The bar only follows the service when the service holds this playlist and is
					// on the shown track; otherwise the tick changes nothing but may still repost.
					boolean isCurrentPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						int position = audioService.getPosition();
						// A position of zero or less is shown as 0:00 rather than formatted.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		} };
	/**
	 * When the cache service connects, loads the cache files, shows the shown track's cache
	 * status, restores its saved position unless the audio service is on it, and refreshes the
	 * menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			// The bound flag is set before the null check, so a connection that yields no service
			// still gets unbound in onStop.
			cacheBound = true;
			if (cacheService != null) {
				// Selects audio_cache.dat as the service's current file and asks it to load this
				// podcast's cache file unless it is already marked; the LOADED broadcast for
				// either name triggers updateMenuItems in the cache receiver.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast_1619463630_d22cef424b_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.uri);
						boolean serviceIsPlayingThis = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							// When the audio service is on this track, setupSeekBar and the
							// progress updater already show the live position, so the saved one
							// must not overwrite it.
							serviceIsPlayingThis = playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
						}
						if (!serviceIsPlayingThis) {
							// The service is playing something besides this track
							// so restore the seek bar from the cache.
							restoreDownloadProgress(item.uri);
						}
					}
					// Runs only when a playlist exists; without one, the menus keep whatever
					// visibility they had.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			cacheBound = false;
			cacheService = null;
		}
	};


	/**
	 * Handles cache service broadcasts; every branch except LOADED ignores broadcasts whose file
	 * does not equal getCurrentFile, so events for other episodes leave this screen alone.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// LOADED carries a cache file name, not an episode URI, and matters only for the
				// two files loaded in cacheConnection.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1619463630_d22cef424b_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// getCurrentFile returns an empty string when no track is shown, and the length
				// check keeps an empty extra from matching it.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A finished or already-cached download hides the byte progress bar and marks
					// the status as downloaded.
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// -1 stands for "audio service not on this track". In that case only the
						// state is stored and the saved position is left as it was.
						int position = isTrackPlaying() ? audioService.getPosition() : -1;
						if (position != -1) {
							// Both position and state are written when the audio service is on
							// this track, so the cache remembers where playback was when the
							// download finished.
							cacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// The deleted message is shown briefly; after 4500 ms the runnable replaces it
					// with the current playback or cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Playback state wins over cache state: playing or paused is shown
								// as such, otherwise the cache's state for the current file.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showStatus(cacheService.getState(getCurrentFile()));
									}
								} else if (cacheService != null) {
									showStatus(cacheService.getState(getCurrentFile()));
								}

								updateMenuItems();
							} }, 4500);
					}
					// The toast is shown as well as the status text, since the status reverts
					// after the delay.
					Toast.makeText(Podcast_1619463630_d22cef424b_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A non-empty error message is formatted into the error_message string;
					// without one, the generic ERROR description is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (status != null) {
						// CacheState.valueOf throws IllegalArgumentException for a name that is
						// not one of its constants, and that exception would leave onReceive.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showStatus(state);
						updateMenuItems();
					}
				}
			}
		} }

	/**
	 * Handles file downloader broadcasts for byte progress, cancellation and errors, again only
	 * for the shown track's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
					long fileSize = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
					
					// A total of zero means the size is unknown, so only the byte count is shown
					// and the progress bar is left as it is.
					if (fileSize > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion to int units for the
						// ProgressBar; when progress reaches the total the units are equal and the
						// bar is hidden.
						int progressValue = TimeFormatter.toProgressUnits(progress);
						int maxValue = TimeFormatter.toProgressUnits(fileSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					// Progress can flip the state to downloading, which changes which download
					// items the menus should offer.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		} }

	/**
	 * Handles audio service broadcasts: playback state, position, track changes and errors,
	 * reflecting them only when they concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String currentState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// Any mismatch resets the controls: another player type, no playlist or item, the
				// playlist on a different index than the shown track, or a different item at that
				// index.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				} else {
					// valueOf throws IllegalArgumentException if the STATE extra is not a constant
					// name, and NullPointerException if it is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);
					boolean playing = state == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(playing);
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						// resolveCacheStatus prefers the cache's state, so a downloaded file shows
						// its cache state while playing; PLAYING is used only when the cache
						// reports NONE.
						CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
						showStatus(cacheState);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
						showStatus(cacheState);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							// Buffering is shown only for a remote item the cache has not
							// downloaded, since a cached copy plays locally.
							if (audioItem != null && audioItem.isRemote()) {
								if (cacheService == null || !cacheService.isDownloaded(audioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Entering Playing can change which track is current, so the goto-track item
					// is rechecked.
					if (AudioService.PlaybackState.valueOf(currentState) == AudioService.PlaybackState.Playing) {
						updateGotoTrackMenu();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions for other files are ignored; matching ones move the seek bar and are
				// saved to the cache as the resume point.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						getSeekBar().setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field; the comparison below reads the field through the
				// outer class reference.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The screen follows the service to the new track only when the service holds this
				// playlist and the index differs from the one shown.
				if (trackIndex != Podcast_1619463630_d22cef424b_Episode.this.trackIndex && isPlaylistPlaying()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Shown whenever the service is bound, whichever track the error belongs to.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		} }

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title resource used for analytics; several handlers call it only for effect and discard
		// the value.
		return getString(R.string.Podcast_1619463630_d22cef424b_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish is called before super, so the activity closes even if the superclass would
		// handle back differently.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the items added by onCreateContextMenu under ids 11 to 19; each returns true, and
	 * unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch(item.getItemId()) {
			// Download and play: the PendingIntent built for this track is handed to the cache
			// service so playback can start once the file is cached.
			case 11: {
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}
				// Takes a request code from RequestCodes.next for this PendingIntent.
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = Podcast_1619463630_d22cef424b.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false, true, playIntent);
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1619463630_d22cef424b");
				break;
			}
			// Plain download, with AUTOPLAY false in the intent fallback.
			case 12: {
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Cancel needs the bound service; without it the selection does nothing.
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			// Stream ignores the preferred play mode and always streams.
			case 14:
				playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1619463630_d22cef424b");
				break;
			// Play uses the mode read from preferences in onStart.
			case 15:
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1619463630_d22cef424b");
				break;
			// Pause is sent only when the service is on the shown track.
			case 16:
				if (isTrackPlaying()) {
					pausePlayback();
				}
				break;
			// Stop is sent when the service holds this playlist, even if it is on another track.
			case 17:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item, which may not be the shown track; the seek bar is reset only when the
			// service is on the shown track.
			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				// Delete returns directly; the DELETED broadcast updates the status and menus
				// afterwards.
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen: inflates the episode controls into their stub, wires the play and pause
	 * buttons and the button area, restores the track index, loads the banner ad and applies the
	 * toolbar tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1619463630_d22cef424b_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id defined in the inflated layout instead of replacing it with the
			// stub's inflated id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the controls for a context menu makes a long press open the track menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Looked up only once per instance, since the field starts at -1 and is only set here.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b");
		}

		// Restores the index saved under "Track"; if the playlist is not known yet, onStart shows
		// the track once it fetches the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int parcelTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1619463630_d22cef424b_PlaylistManager.getCurrentPlaylist();
				showTrack(parcelTrackIndex);
			}
		}
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to derive the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the long-press menu from the cache and playback state of the shown track; with no
	 * cache service or no playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService == null || playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		// Remote, not-yet-downloaded episodes get the download, cancel and stream items.
		if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
			if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String currentFile = getCurrentFile();
			if (cacheService != null) {
				CacheItem.CacheState cacheStatus = cacheService.getState(currentFile);
				// Streaming is offered unless the file is streaming, downloading, downloaded,
				// playing or paused; a queued file can still be streamed.
				boolean canStream = cacheStatus != CacheItem.CacheState.STREAMING && cacheStatus != CacheItem.CacheState.DOWNLOADING && cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING && cacheStatus != CacheItem.CacheState.PAUSED;
				if (canStream) {
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
			}
			if (isTrackPlaying() && audioService.isPlaying()) {
				addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isTrackPlaying() && audioService.isPlaying()) {
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind is offered only when the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is only visible if the file has been downloaded
		if (cacheService.isDownloaded(getCurrentFile())) {
			addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Skips ids already in the menu so no item is added twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Inflates the options menu, keeps the download, cancel, delete and goto-track items for later
	 * visibility changes, and shows share as an always-visible action or removes it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Uses the superclass's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls see the new extras; the playlist is replaced only when
	 * the manager has one, and a missing TRACK_INDEX leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1619463630_d22cef424b_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int parcelTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (parcelTrackIndex != -1) {
				showTrack(parcelTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Opens the podcast preferences; the play mode chosen there is picked up in the next
		// onStart.
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		// Shares text built as title, optional parenthesised artist, album and date, then the file
		// URI, inside the listening_to string.
		case R.id.share: {
			String title = "";
			title = getTitle().toString();
			// With no playlist the activity title is shared without a URI; with a playlist but no
			// item at trackIndex the shared title is empty.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.date;
					boolean includeArtist = artist != null && artist.length() > 0;
					boolean includeAlbum = album != null && album.length() > 0;
					boolean includeDate = pubDate != null && pubDate.length() > 0;
					// For title "Ep 1", artist "A", no album and a parseable date the result is
					// "Ep 1 (A, date) uri"; with none of the three it is "Ep 1 uri".
					if (includeArtist || includeAlbum || includeDate) {
						title += " (";
						if (includeArtist) {
							title += artist;
							if (includeAlbum) {
								title += ", " + album;
							}
							if (includeDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", "
											+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (includeAlbum) {
							title += album;
							if (includeDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", "
											+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (includeDate) {
							// With only a date there is nothing before it, so no leading comma; an
							// unparseable date leaves the parentheses empty.
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					title += audioItem.uri;
				} else {
					title = "";
				}
			}
			Intent iShare = new Intent(
					Intent.ACTION_SEND);
			iShare.setType("text/plain");
			iShare.putExtra(Intent.EXTRA_TEXT, getString(
					R.string.listening_to,
					title));
			startActivity(iShare);
			return true;
		}
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		// Same rewind steps as context item 18.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
		// Jumps to the playlist's current index, or shows a toast when there is none or no
		// playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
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

	/**
	 * Recomputes menu visibility every time the menu is prepared, so it is correct even without an
	 * earlier updateMenuItems call.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Goto-track is shown only when the service holds this playlist, the playlist has
				// a current index and that index is not the shown track.
				gotoTrackMenuItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}
		// With downloads disabled, no cache service or no playlist, all three download-related
		// items are hidden.
		if (!downloadsEnabled || cacheService == null || playlist == null) {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		} else {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel only apply to remote items the cache has not yet downloaded;
			// cancel is shown here for queued or downloading files.
			boolean visible = (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFile));
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(visible && isDownloadable(currentFile));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(visible && isQueuedOrDownloading(currentFile));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the shown index under the key onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are set first so the connection callbacks started
	 * below see trackIndex, then both services are bound, the receivers registered and the seek
	 * bar set up.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1619463630_d22cef424b_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int parcelTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (parcelTrackIndex != -1) {
						showTrack(parcelTrackIndex);
					}
				}
			}
		}
		// Re-read on each start so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding is asynchronous, so setupSeekBar at the end of this method may find no service
		// yet; the connection callback calls it again once bound.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			// Start up and connect to the cache service.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding keeps it running after this activity unbinds in
			// onStop.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast_1619463630_d22cef424b_cache.dat");
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			// The filters add the default category; the local manager matches them against each
			// broadcast's action and categories.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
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
		// Also reattaches the seek bar listener, since onStop cleared the seekBar reference.
		setupSeekBar();
	}

	/**
	 * Tears down what onStart set up, in reverse: save the cache, unbind both services, unregister
	 * the three receivers and forget the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Runs before unbinding so the current service reference, possibly null, is still
		// available.
		AudioCacheService.requestSaveCache(this, cacheService);
		// Unbinds when a bind was requested even if it never connected, and clears the flags so
		// onStart can bind again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background colour; the text colour is still applied, and -1 there falls back
		// to the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Starts the audio service with the play intent, then binds if not yet bound; when already
	 * bound no connection callback will run, so the seek bar is refreshed here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1619463630_d22cef424b");
		}
	}

	/**
	 * Finds the seek bar on first use after creation or after onStop cleared it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache's state for the file, or the given fallback when the cache reports NONE or
	 * is not bound.
	 */
	private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState noCacheState) {
		CacheItem.CacheState cacheStatus = cacheService != null ? cacheService.getState(file) : CacheItem.CacheState.NONE;
		if (cacheStatus == CacheItem.CacheState.NONE) {
			cacheStatus = noCacheState;
		}
		return cacheStatus;
	}

	/**
	 * Tints the play and pause icons and colours the time, status, track and date texts; with -1
	 * the colour comes from the toolbar theme, and if no theme resolves, the previous
	 * toolbarTextColor is kept.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with the tint.
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(toolbarTextColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTextColor);
		}
		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(toolbarTextColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarTextColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * Starts playback of the shown track: local files and assets play directly, while remote items
	 * play the cached copy if downloaded, stream in STREAM mode, or otherwise download first with
	 * autoplay.
	 */
	private void playWithMode(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent so the TRACK_INDEX extra
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
					if (!audioItem.isLiveStream() && audioItem.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isDownloaded(audioItem.uri)) {
								// Already in the cache: play the local copy.
								Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								// Playback resumes from the seek bar's position in milliseconds,
								// which is also saved to the cache.
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
								cacheService.setProgress(audioItem.uri, position);
								// The label reads streaming only when the service's current item
								// is this file and it reports streaming; otherwise playing.
								showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}
							if (mode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
								cacheService.setProgress(audioItem.uri, position);
								// The opposite check: the label reads playing when the service is
								// already on this file from a local copy, otherwise streaming.
								showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}
							// Any mode other than STREAM downloads first when the cache state
							// allows it; a file already queued or downloading falls through with
							// no action.
							if (isDownloadable(audioItem.uri)) {
								// Download first; playback starts once the file is in the cache.
								String fileUrl = audioItem.uri;
								if (fileUrl != null && fileUrl.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										cacheService.setProgress(audioItem.uri, getSeekPosition());
										// download with true requests autoplay; a false return
										// means the cache service could not start it.
										if (!cacheService.download(fileUrl, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// Remote playback needs the cache service to decide between cached,
							// streamed and downloaded playback, so nothing plays without it.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and assets skip the cache decision; saved progress is updated
					// only if the cache service is bound.
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
					if (cacheService != null) {
						cacheService.setProgress(audioItem.uri, position);
					}
					showStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Shows the item at index, setting trackIndex first because every helper called below reads
	 * it; an index with no item leaves the screen and trackIndex unchanged.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateString = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (date != null) {
						// A parsed date is shown relative to now; one DateParser cannot parse is
						// shown as the raw string.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = audioItem.date;
					}
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shows a one-based position; trackIndex 2 in a 10-item playlist gives the
					// arguments 3 and 10.
					String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = audioItem.artist;
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				updateStatusForFile(audioItem.uri);
				// The byte progress bar stays only while this file is downloading.
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						// The item's duration is in seconds and the seek bar works in
						// milliseconds, so 300 seconds gives a maximum of 300000.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Progress is zeroed first and the cache's saved position then replaces it, so a
				// track with no saved progress shows 0:00.
				resetProgress();
				restoreDownloadProgress(audioItem.uri);
				updateGotoTrackMenu();
				updateMenuItems();
				// Buttons, blinking and status are then taken from the audio service's current
				// state for this track.
				updatePlaybackState();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * False when the cache is not bound; otherwise true unless the file is queued, downloading,
	 * downloaded or playing, so paused or streaming files can still be downloaded.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(filename);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * True whenever the service holds this playlist, whether or not anything is playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also requires the service to be on the shown track; it still says nothing about whether
	 * playback is running.
	 */
	private boolean isTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Checks only the playlist's own current index, without consulting the service.
	 */
	private boolean isPlaylistAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;  
	}

	private boolean isDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(filename);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(filename);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Acts only when the service is on the shown track; PAUSED is recorded in the cache before the
	 * pause intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Null or empty names never match, even when getCurrentFile also returns an empty string.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Milliseconds, because the seek bar's maximum is set in milliseconds; 0 when the bar cannot
	 * be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String filename) {
		if (cacheService != null) {
			return cacheService.getState(filename);
		}
		return CacheItem.CacheState.NONE;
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
	 * Only a positive saved position is applied; zero leaves the bar and time untouched.
	 */
	private void restoreDownloadProgress(String currentFile) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(currentFile);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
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
	 * Empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		String currentFile = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				currentFile = audioItem.uri;
			}
		}
		return currentFile;
	}

	private void updateStatusForFile(String fileUrl) {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getState(fileUrl);
			showStatus(status);
		}
	}
	
	/**
	 * STOPPED and READY clear the text; other states show their own description.
	 */
	private void showStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDescription(this));
			}
		}
	}

	/**
	 * Computes whether goto-track should show and invalidates the options menu only when that
	 * differs from the current visibility.
	 */
	private void updateGotoTrackMenu() {
		if (gotoTrackMenuItem != null) {
			boolean lastVisible = gotoTrackMenuItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isPlaylistAtTrack();
			if (lastVisible != visible) {
				gotoTrackMenuItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state, invalidating the
	 * menu only when an item actually changed.
	 */
	private void updateMenuItems() {
		boolean dirty = false;
		// Without a cache service or playlist, every download-related item is hidden.
		if (cacheService == null || playlist == null) {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				dirty = true;
			} 
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				dirty = true;
			}
			if (dirty) {
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String currentFile = getCurrentFile();
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean visible = (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFile));
		if (downloadMenuItem != null) {
			boolean lastVisible = downloadMenuItem.isVisible();
			boolean enableVisible = visible && isDownloadable(currentFile);
			if (lastVisible != enableVisible) {
				downloadMenuItem.setVisible(enableVisible);
				dirty = true;
			}
		}
		if (cancelDownloadMenuItem != null) {
			boolean lastVisible = cancelDownloadMenuItem.isVisible();
			// Here cancel is shown only while downloading, not while queued.
			boolean enableVisible = visible && isDownloading(currentFile);
			if (lastVisible != enableVisible) {
				cancelDownloadMenuItem.setVisible(enableVisible);
				dirty = true;
			}
		}
		if (deleteMenuItem != null) {
			boolean lastVisible = deleteMenuItem.isVisible();
			boolean enableVisible = cacheService.isDownloaded(getCurrentFile());
			if (lastVisible != enableVisible) {
				deleteMenuItem.setVisible(enableVisible);
				dirty = true;
			}
		}
		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	/**
	 * Pulls the current playback state from the service instead of waiting for a broadcast,
	 * mirroring the STATE_CHANGED handling; when the service is on another track only the buttons
	 * and blinking are reset.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			final boolean ourTrack = isTrackPlaying();
			updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
			if (!ourTrack) {
				stopBlink();
				return;
			}
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				// On Stopped the bar is zeroed and then set back to the cached resume point, if
				// any.
				resetProgress();
				restoreDownloadProgress(getCurrentFile());
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Always looks the seek bar up again, then shows the service's duration and live position when
	 * it is prepared on this track, or otherwise the cache's saved position.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && isCurrentTrack) {
				// The service's duration replaces the item's declared duration set in showTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				String timeString;
				if (position > 0) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.formatMillis(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTime(timeString);
				
				int duration = audioService.getDuration();
				timeString = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
				setTotalTime(timeString);

				// Starts the once-a-second updater only while playing; it stops on its own once
				// playback stops.
				if (audioService.isPlaying()) {
					// Update the progress bar
					seekBar.postDelayed(progressUpdater, 1 * 1000);
				}
			} else {
				// When the service is elsewhere, the cache's saved progress is shown instead.
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && audioItem != null) {
					int position = cacheService.getProgress(audioItem.uri);
					String timeString;
					if (position > 0) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.formatMillis(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// User drags seek the service only when it is on this track, but always update
					// the time text and the cache's saved progress, so dragging sets the resume
					// point that playWithMode reads.
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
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
			
			// Play/pause buttons reflect playback only when the service is playing this exact
			// track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Zeroes the bar and the time text without touching the saved progress in the cache.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker and forces the time text visible, but only once the time view has been
	 * found.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the button area does the action of
	 * the visible one.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

}
