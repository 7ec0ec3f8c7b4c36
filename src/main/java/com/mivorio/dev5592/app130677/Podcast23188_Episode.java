/*
 * Shows one episode of a playlist with play and pause controls, a seek bar, a status line and
 * download actions, and keeps that view in step with a bound audio playback service and a bound
 * audio cache service. onStart picks the playlist and track, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds the services and unregisters
 * the receivers. Playback, position, download and cache broadcasts are checked against the shown
 * track's URI or index before they touch the UI. User actions either call a bound service directly
 * or, when it is not bound, send it an intent. playlist, trackIndex, audioService and
 * audioCacheService are shared by nearly every method and are rechecked for null, because either
 * service can connect or disconnect at any time.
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
 * Episode detail screen. trackIndex selects the shown item inside playlist, and -1 means no item
 * has been shown yet.
 */
public class Podcast23188_Episode extends MivorioActivity {
	/**
	 * Handles broadcasts from the audio service. Most actions are checked against the shown track
	 * first, so events for other playlists or tracks only reset the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// The full update runs only when the broadcast carries player type 2 and a
				// non-null item, our playlist's current index is the shown track, and that item
				// matches the playlist's current one. Anything else, such as another playlist
				// playing, falls to the else branch, which zeroes the time, shows the play button
				// and starts blinking.
				if (playerType == 2 &&
						playlist != null &&
						item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem()))
				{
					// Enum.valueOf needs stateName to be the exact name of a PlaybackState
					// constant; a null or unknown name throws instead of returning a value.
					PlaybackState state = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == PlaybackState.Playing);
	
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						startBlink();
						String uri = getCurrentUri();
						// resolveCacheStatus prefers the cache's recorded state for this URI, for
						// example DOWNLOADED. It falls back to PLAYING only when the cache reports
						// NONE or is unbound.
						showCacheStatus(resolveCacheStatus(uri, CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						String uri = getCurrentUri();
						showCacheStatus(resolveCacheStatus(uri, CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for remote items that are not in the cache.
							// A downloaded copy skips the message.
							if (currentItem != null && currentItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
	
					// updateGotoTrackItem invalidates the menu only when the item's visibility
					// actually changes, so calling it on every Playing broadcast is cheap.
					if (state == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions for any other file are ignored. The new position is both drawn on the
				// bar and stored in the cache, so a later restoreCachedPosition returns to it.
				if (isCurrentFile(fileName)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPos);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now playing text changes
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex shadows the field, which is reached through
				// Podcast23188_Episode.this. The screen follows the service to the new track only
				// while our playlist is the active one.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast23188_Episode.this.trackIndex && isCurrentPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// The error status is shown whenever the audio service is bound, without any check
				// against the shown track.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the cache service. Apart from LOADED, each action applies only when
	 * its URI extra equals the shown item's URI. The non-empty test keeps the empty string from
	 * getCurrentUri, returned when nothing is shown, from ever matching.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// LOADED is acted on only for the two cache file names this screen selects in
				// onServiceConnected and onStart. A newly loaded file can change isDownloaded
				// results, so the menu is recomputed.
				if ((fileName != null) && 
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast23188_cache.dat")))
				{
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Once the shown item's download finishes or is found already cached, the
					// progress bar goes away, the menu drops its download items, and the
					// DOWNLOADED state is written back while a playlist is loaded.
					hideDownloadProgress();
					updateOptionsMenu();
					showCacheStatus(CacheState.DOWNLOADED);
					if (audioCacheService != null) {
						if (playlist != null) {
							// -1 marks "no live position" when the audio service is unbound or
							// not on this track. In that case only the status is recorded and any
							// stored position is kept.
							int seekPos = isPlayingCurrentTrack() ? audioService.getPosition() : - 1;
							
							if (seekPos != - 1) {
								audioCacheService.setProgressAndState(fromUri, seekPos, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays up for 4500 ms. This runnable then replaces it
						// with the live state: PLAYING or PAUSED when the audio service is bound
						// and in one of those states, otherwise the cache's state for the shown
						// URI. Fields are read when the runnable runs, not when it is posted, so a
						// service that was unbound in between is simply skipped.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else {
										if (audioService.isPaused()) {
											showCacheStatus(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getState(getCurrentUri()));
										}
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getState(getCurrentUri()));
								}
								updateOptionsMenu();
							}
						}, 4500);
					}
					// The toast is shown even when no handler is available to restore the status
					// line later.
					Toast.makeText(Podcast23188_Episode.this, 
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorFromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (errorFromUri != null && errorFromUri.length() > 0 && errorFromUri.equals(getCurrentUri())) {
					// A non-empty ERROR_MESSAGE is placed into the error_message format string.
					// Without one, the generic ERROR description is shown instead.
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (status != null) {
						// STATUS must carry the name of a CacheState constant; CacheState.valueOf
						// throws on any other text.
						CacheState state = CacheState.valueOf(status);
						showCacheStatus(state);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Mirrors download progress, cancellation and errors for the shown URI into the status line,
	 * the download progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String brdFromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (brdFromUri != null && brdFromUri.length() > 0 && brdFromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts go through
					// TimeFormatter.toProgressUnits. The bar stays visible until progress reaches
					// the total: 400 of 1000 units shows it, 1000 of 1000 hides it. With a total
					// of 0 or a missing total, only the byte count is written and the bar is left
					// as it is.
					if (contentLength > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, contentLength, 
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressKb = TimeFormatter.toProgressUnits(progress);
						int contentLengthKb = TimeFormatter.toProgressUnits(contentLength);
						// The bar is looked up lazily because this broadcast can arrive before any
						// other code has found it.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(contentLengthKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < contentLengthKb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, 
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String brdFromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (brdFromUri != null && brdFromUri.length() > 0 && brdFromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String brdFromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (brdFromUri != null && brdFromUri.length() > 0 && brdFromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}
	
	/**
	 * Attached both to the pause button and, while playing, to the whole control strip through
	 * updatePlayPauseButtons.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pause();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// playMode is read from PodcastPreferences in onStart. It decides whether a remote
			// item that is not cached streams or is downloaded first.
			playWithMode(playMode);
			
			// Analytics tracking
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23188");
		}
	}

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String BUNDLE_TRACK = "Track";
    private static MivorioActivity.ParentChecker parentChecker =
    		new MivorioActivity.ParentChecker();
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	private PauseClickListener pauseClickListener = new PauseClickListener();
	private PlayClickListener playClickListener = new PlayClickListener();
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Stays -1 until onCreate resolves it through AppUtils. It only feeds the analytics label in
     * showTrack.
     */
    int podcastId = -1;
    /**
     * Tint for the play and pause icons and the info texts, used until applyToolbarColor resolves
     * one. A missing theme resource keeps the current value.
     */
    private int accentColor = 0xdfffffff;
	private int toolbarSwatchColor;

    private Playlist playlist;
    private int trackIndex = -1;

	// The options menu is created dynamically so we need to save a reference
    // to some menu items so that we can easily change their visibility 
    // on demand
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
	private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;
    private boolean showShareAction = true;

    // Controls that can be enabled/disabled, yet keep their state
    // information. Therefore we cache their references.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    // Some controls that won't change but it's a lot cleaner
    // to cache them than to continuously call findViewById()
    private TextView currentTimeText;
    private TextView totalTimeText;
	private TextView statusText;
    private SeekBar seekBar;
	private ProgressBar downloadProgress;

	/**
	 * Created with the activity, so it is tied to the main thread's looper and the delayed status
	 * restore runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Links the cache service to this screen and selects the cache files. On connection it shows
	 * the shown item's cache state and stored position, then refreshes the menu.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast23188_cache.dat");

				if (playlist != null) {
					boolean playlistsMatch = false;
					if (audioService != null) {
						Playlist serviceList = audioService.getPlaylist();
						if (playlist.isSamePlaylist(serviceList)) {
							playlistsMatch = true;
						}
						// playlistsMatch holds only when the service has the same playlist and is
						// also on the shown track.
						playlistsMatch = playlistsMatch && (audioService.currentTrackIndex == trackIndex);
					}
					
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the service is on this very track, setupSeekBar shows its live
						// position. The stored position is therefore loaded only when there is no
						// live one.
						if (audioService == null || !playlistsMatch) {
							restoreCachedPosition(item.uri);
						}
					}
					updateOptionsMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheBindRequested stays set, so onStart will not bind again until onStop has
			// unbound and cleared it.
			audioCacheService = null;
			cacheBound = false;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceReference.get() can yield null. The connection is then ignored and
			// audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;

			// Runs before the playlist reconciliation below, so it compares the service against
			// our playlist as it stood at bind time.
			setupSeekBar();

			if (playlist != null) {
				// An empty service receives our playlist. An equal playlist is adopted so both
				// sides share one object and its current index. A different playlist is replaced
				// only when it is not preparing, playing or paused, so active playback from
				// another screen keeps going.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != PlaybackState.Preparing &&
							servicePlaylist.playbackState != PlaybackState.Playing &&
							servicePlaylist.playbackState != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
		        
				// A service paused on the shown item keeps the time text steady instead of
				// blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
		        	if (audioService.state == PlaybackState.Paused) {
		        		AudioItem item = playlist.getCurrentItem();
		        		if (item != null && item.isSameAs(audioService.getCurrentItem())) {
		        			stopBlink();
		        		}
		        	}
		        }
			} else {
				// Without a playlist of our own, the service's playlist is taken over when it was
				// started with player type 2 by this activity. The owner is matched by exact class
				// name, or by the class name containing ownerName, and its current track is then
				// shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast23188_Episode.this.getClass().getName();
					if (activityName.equals(servicePlaylist.activityClassName)
							|| activityName.contains(servicePlaylist.ownerName)) {
						// Our playlist currently is playing.
						// Set up our playlist and update visible track
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
			audioServiceBound = false;
		}
	};

	private boolean blinkVisible;
	/**
	 * Each tick sets the current time text to the state held in blinkVisible, then flips that flag
	 * for the next tick. Nothing happens until the text view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * The bind-requested flags are set when bindService is called and cleared in onStop. Together
	 * with the bound flags they stop onStart from binding twice before the connection callback
	 * arrives.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Polls the service once a second while it plays, re-posting itself through
	 * seekBar.postDelayed. It stops by itself after the first run that finds the service not
	 * playing. The bar moves only when the service is on this playlist and track, and a position
	 * of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isForThisPlaylist = isCurrentPlaylistActive();
				boolean isForThisTrack = isForThisPlaylist && (audioService.currentTrackIndex == trackIndex);
				if (isForThisTrack) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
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
	/**
	 * Default until onStart reads the preferred mode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
    
	/**
	 * Looks the bar up lazily. onStop clears seekBar, so after a restart the view is found again
	 * here.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void playWithMode(PlayerType mode) {
		// Nothing happens without a playlist, or with a trackIndex that is not valid in it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The service is pointed at our playlist before the PLAY intent is sent, so the intent's
		// TRACK_INDEX refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem currentItem = playlist.getItem(trackIndex);
		
		if (currentItem != null) {
			// Local files and assets start at once. Remote items that are not live streams go
			// through the cache checks below. For example, a remote episode that is already
			// downloaded plays with status PLAYING, or STREAMING if the service is already
			// streaming that same item.
			boolean startPlayer = currentItem.isLocalFile() || currentItem.isAsset();
			boolean preferCache = !startPlayer && !currentItem.isLiveStream() && currentItem.isRemote();
			CacheState cacheState = CacheState.PLAYING;

			if (preferCache) {
				if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(currentItem.uri)) {
						startPlayer = true;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							cacheState = CacheState.STREAMING;
						}
					} else {
						// STREAM mode plays straight from the URI. Status STREAMING is shown
						// unless the service is already playing a local copy of this item.
						if (mode == PlayerType.STREAM) {
							startPlayer = true;
							if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)
									|| !audioService.isPlayingLocalFile()) {
								cacheState = CacheState.STREAMING;
							}
						} else if (isDownloadable(currentItem.uri)) {
							String url = currentItem.uri;
							if (url != null && url.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									int seekPos = getSeekPosition();
									audioCacheService.setProgress(currentItem.uri, seekPos);
									if (!audioCacheService.download(url, true)) {
										Toast.makeText(Podcast23188_Episode.this, 
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast23188_Episode.this, 
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
							}
						} 
					}
				} else {
					// Without a bound cache a remote item cannot be checked, so a toast is shown
					// and startPlayer stays false.
					Toast.makeText(Podcast23188_Episode.this, 
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}

			if (startPlayer) {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, 
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				// The bar position is sent as SEEK_TO and also saved to the cache, so playback
				// resumes where the bar stands. The position is 0 when the bar is absent.
				int seekPos = getSeekPosition();
				intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
				if (audioCacheService != null) {
					audioCacheService.setProgress(currentItem.uri, seekPos);
				}
				
				showCacheStatus(cacheState);
				startPlayerService(intent);
			}
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Example: the cache reports NONE for the URI while a Playing event arrives, so PLAYING is
	 * returned. If the cache reports DOWNLOADED, that state wins.
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState currentState) {
		CacheState resultState = audioCacheService != null ? 
				audioCacheService.getState(fileName) : CacheState.NONE;
		if (resultState == CacheState.NONE) {
			resultState = currentState;
		}
		return resultState;
	}
	
    /**
     * Zeroes the bar and the time text. It does not touch the bar's maximum or the stored cache
     * position.
     */
    private void resetProgress() {
        if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only a stored position above 0 is applied. Otherwise the bar keeps its value, which after
     * resetProgress is 0:00.
     */
    private void restoreCachedPosition(String filename) {
		if (audioCacheService != null) {
			int seekPos = audioCacheService.getProgress(filename);
			if (seekPos > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
			}
		}
	}

    /**
     * Only user drags act here. The service seeks only when it is on this playlist and track, but
     * the time text and the stored position are updated either way. A position chosen before
     * playback is therefore what the next play sends as SEEK_TO.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {         
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {            
        }        
         
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {            
        }        
             
        @Override
        public void onProgressChanged(SeekBar theSeekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {      
            	boolean isForThisPlaylist = isCurrentPlaylistActive() && audioService.currentTrackIndex == trackIndex;
            	if (isForThisPlaylist) {
            		audioService.seekTo(progress);
            	}
            	setCurrentTimeText(TimeFormatter.formatMillis(progress));
            	
            	if (audioCacheService != null) {
            		audioCacheService.setProgress(getCurrentUri(), progress);
            	}
            }       
        }       
    };

	/**
	 * Gives NONE while the cache is unbound, so callers need no null check.
	 */
	private CacheState getCacheStatus(String fromUri) {
		return audioCacheService != null ? 
				audioCacheService.getState(fromUri) : CacheState.NONE;
	}
	
    /**
     * Shows the item when the service is bound, a track is shown, our playlist is active and its
     * current index differs from the shown track. The menu is invalidated only when this changes
     * the item's visibility.
     */
    private void updateGotoTrackItem() {
    	if (gotoCurrentTrackItem != null) {
    		boolean isVisible = gotoCurrentTrackItem.isVisible();
    		boolean invisible = (audioService != null && trackIndex != -1 && isCurrentPlaylistActive()
    				&& !isCurrentTrack()); 
    		if (isVisible != invisible) {
    			gotoCurrentTrackItem.setVisible(invisible);
				supportInvalidateOptionsMenu();
    		}
    	}
    }

	/**
	 * Toggles the download, cancel and delete items and invalidates the menu only if some
	 * visibility changed, so frequent progress broadcasts do not rebuild it each time.
	 * onPrepareOptionsMenu recomputes the same items whenever the menu is rebuilt.
	 */
	private void updateOptionsMenu() {
		boolean change = false;
		
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			
			AudioItem item = playlist.getItem(trackIndex);
			// externalDownload holds for a remote item not yet downloaded. In that branch download
			// also needs isDownloadable, and cancel needs the DOWNLOADING state.
			boolean externalDownload = item != null && item.isRemote() 
					&& !audioCacheService.isDownloaded(uri);
			if (externalDownload) {
			
				// Show or hide 'download' item in options menu
				if (downloadItem != null) {
					boolean visible = downloadItem.isVisible();
					boolean desiredVisibility = externalDownload && isDownloadable(uri); 
					if (visible != desiredVisibility) {
						downloadItem.setVisible(desiredVisibility);
						change = true;
					}
				}
				
				// Show or hide 'cancel download' item in options menu
				if (cancelDownloadItem != null) {
					boolean visible = cancelDownloadItem.isVisible();
					boolean desiredVisibility = externalDownload && isDownloading(uri); 
					if (visible != desiredVisibility) {
						cancelDownloadItem.setVisible(desiredVisibility);
						change = true;
					}
				}
				
				// Show or hide 'delete' item in options menu
				if (deleteItem != null) {
					boolean visible = deleteItem.isVisible();
					boolean desiredVisibility = 
							audioCacheService.isDownloaded(getCurrentUri());
					if (visible != desiredVisibility) {
						deleteItem.setVisible(desiredVisibility);
						change = true;
					}
				}
			} else {
				// A local or already downloaded item hides all three items.
				if (downloadItem != null && downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					change = true;
				}
				if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					change = true;
				}
				
				if (deleteItem != null && deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					change = true;
				}
			}
		} else {
			// With the cache unbound or no playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				change = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				change = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				change = true;
			}
		}
		
		if (change) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Compares only the playlist's own current index with the shown track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

    private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
	}

	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
    /**
     * Also true while the service is paused or stopped on the shown track, because it does not
     * check whether audio is playing.
     */
    private boolean isPlayingCurrentTrack() {
    	return audioService != null && playlist != null 
    			&& playlist.isSamePlaylist(audioService.getPlaylist()) 
    			&& (audioService.currentTrackIndex == trackIndex);
    }

	/**
	 * Any state other than queued, downloading, downloaded or playing allows a new download,
	 * including NONE, CANCELLED and ERROR. Nothing is downloadable while the cache is unbound.
	 */
	private boolean isDownloadable(String fromUri) {
		if (audioCacheService == null) return false;
		CacheState cacheStatus = audioCacheService.getState(fromUri);
		return cacheStatus != CacheState.QUEUED 
				&& cacheStatus != CacheState.DOWNLOADING 
				&& cacheStatus != CacheState.DOWNLOADED 
				&& cacheStatus != CacheState.PLAYING;
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) return false;
		return audioCacheService.getState(fromUri) == CacheState.DOWNLOADING;
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled before it starts.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) return false;
		CacheState cacheStatus = audioCacheService.getState(fromUri);
		return cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING;
	}
	
	/**
	 * Pauses only when the service is on this playlist and track. The cache state is set to PAUSED
	 * first, then the PAUSE intent goes out through startService.
	 */
	private void pause() {
		if (audioService != null && playlist != null) {
			boolean isForThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isForThisTrack = isForThisPlaylist && audioService.currentTrackIndex == trackIndex;
			if (isForThisTrack) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, 
						getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its getDescription text.
	 */
	private void showCacheStatus(CacheState downloadStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (downloadStatus == CacheState.STOPPED || downloadStatus == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(downloadStatus.getDescription(this));
			}
		}
	}

	/**
	 * Does nothing when the index has no item, so trackIndex keeps its old value.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;

				// A date DateParser can read is shown relative to now, in minute steps with
				// abbreviated forms. An unparsable date is shown as stored, and an empty one hides
				// the date line.
				String dateStr = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateStr = item.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The count is 1-based: index 0 in a playlist of 12 shows 1 and 12.
					String trackTxt = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackTxt);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (dateStr != null && dateStr.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateStr);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null){
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = item.artist;
				if (artist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Download progress is hidden unless this item is downloading, so a bar left over
				// from the previous track disappears.
				updateCacheStatus(item.uri);

				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// duration is in seconds here. 300 gives a total of formatSeconds(300) and a bar
				// maximum of 300000, matching the millisecond positions the service reports. A
				// duration of 0 or less keeps the previous maximum and total.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The bar is zeroed first so the previous track's position does not linger. Any
				// stored position is applied next, and updateFromServiceState may then overwrite
				// both with the live state.
				resetProgress();
				restoreCachedPosition(item.uri);

				updateGotoTrackItem();
				updateOptionsMenu();
				updateFromServiceState();

				// Analytics tracking
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Caching the view here also lets startBlink begin, since it waits until currentTimeText is
	 * set.
	 */
	private void setCurrentTimeText(String string) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(string);
		}
	}

	private void setTotalTimeText(String string) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(string);
		}
	}

	private void hideDownloadProgress() {
		// hide download progress bar
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves the status line untouched while the cache is unbound.
	 */
	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			CacheState downloadStatus = audioCacheService.getState(fromUri);
			showCacheStatus(downloadStatus);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Starts blinking only once currentTimeText has been cached by setCurrentTimeText. Before
	 * that, the call has no effect.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			// Make sure the time indicator is visible since we have scheduled it
			// to blink.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23188_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The activity is finished before the default back handling runs.
     */
    @Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Ids 11 to 19 are the entries onCreateContextMenu adds. Each acts on the shown item's URI or
     * on the service's playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case 11:
        	if (playlist != null) {
            	AudioItem audioFile = playlist.getItem(trackIndex);
				if (audioFile != null) {
	        		// A fresh request code from RequestCodes.next keeps this autoplay
	        		// PendingIntent from being matched to an earlier one. When the cache is
	        		// unbound, the same request goes out as a DOWNLOAD intent with the autoplay
	        		// flag and the PendingIntent as extras.
	        		int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast23188.createPlayPendingIntent(this, 
	        				playlist, trackIndex, audioFile.title, requestCode);
	        		if (audioCacheService != null) {
	        			audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
	        		} else {
						Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
	        		}

					// Analytics tracking
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast23188");
				}
        	}
        	break;
        // Plain download with autoplay off, either through the bound cache or through a DOWNLOAD
        // intent.
        case 12:
        	if (audioCacheService != null) {
        		audioCacheService.download(getCurrentUri(), false);
        	} else {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
        	}
        	break;
        case 13:
        	if (audioCacheService != null) {
        		audioCacheService.cancelDownload(getCurrentUri());
        	}
			break;
		case 14:
			playWithMode(PlayerType.STREAM);
			
			// Analytics tracking
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23188");
			break;
		case 15:
			playWithMode(playMode);
			
			// Analytics tracking
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23188");
			break;
		// Pause only while the service is on the shown track; pause() checks the same condition
		// again.
		case 16:
			if (isPlayingCurrentTrack()) {
				pause();
			}
			break;
		case 17:
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", 
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		// Rewind seeks the service to 0 and clears the stored position of the playlist's current
		// item. The bar is zeroed only when the service is on the shown track.
		case 18:
			if (isCurrentPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
        	}
            break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast23188_activity_title);

		// Fills the stub with the episode controls. Passing View.NO_ID keeps the ids from the
		// inflated layout instead of replacing the root id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The two buttons and the control strip are cached and registered for the context menu, so
		// a long press on any of them opens onCreateContextMenu.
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
		if (controlsView == null) {
			controlsView = (View) findViewById(R.id.buttons); 
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// The index is looked up once per instance and only feeds analytics labels.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast23188");
		}

		// A restored trackIndex is kept even when no playlist is loaded yet. onStart shows it once
		// the playlist manager supplies one.
		if (savedInstanceState != null) {
			int trackIndex = savedInstanceState.getInt(BUNDLE_TRACK);
			this.trackIndex = trackIndex;
			if (playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 
				Playlist playlist = Podcast23188_PlaylistManager.getCurrentPlaylist();
				this.playlist = playlist;
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor for the toolbar theme's text color.
		applyToolbarColor(-1);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Only the header title is set while the cache is unbound or no playlist is loaded.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// A remote item that is not downloaded gets download, cancel and stream entries along with
		// pause and stop. Otherwise play, pause and stop are offered.
		if (item != null && item.isRemote()
				&& !audioCacheService.isDownloaded(getCurrentUri())) {
            // Show download and download n' play controls
			if (downloadsEnabled && isDownloadable(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheState downloadStatus = getCacheStatus(getCurrentUri());
			// Stream is hidden once the item is streaming, downloading, downloaded, playing or
			// paused. During a download, for example, only cancel and the applicable playback
			// entries remain.
			boolean hideStream = downloadStatus == CacheState.STREAMING
					|| downloadStatus == CacheState.DOWNLOADING
					|| downloadStatus == CacheState.DOWNLOADED
					|| downloadStatus == CacheState.PLAYING
					|| downloadStatus == CacheState.PAUSED;
			if (!hideStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Play is offered unless the service is playing the shown track. With no bound service
			// it is always offered.
			if (audioService != null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (audioService != null) {
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} 
		}

		// Rewind is offered whenever the bar shows a position above 0, whatever the service is
		// doing.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // References are kept so that updateOptionsMenu, updateGotoTrackItem and
        // onPrepareOptionsMenu can change visibility without searching the menu each time.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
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
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {
        stopBlink();
        super.onDestroy();
	}

	/**
	 * The playlist is replaced only when the manager has one, and the track changes only when the
	 * new intent carries a TRACK_INDEX.
	 */
	@Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);   
		
			// Set a new current playlist as indicated by the intent
			Playlist playlist = Podcast23188_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
            	this.playlist = playlist;
            } 

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 
			if (trackIndex != -1) {
				showTrack(trackIndex);
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.cancel_download:
        		if (audioCacheService != null) {
        			audioCacheService.cancelDownload(getCurrentUri());
        		}
        		return true;
        	case R.id.delete: {
        		if (audioCacheService != null) {
        			audioCacheService.deleteCachedFile(getCurrentUri());
        		} else {
        			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", 
        					null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
        			startService(intent);
        		}
				return true;
			}
        	case R.id.download:
        		if (audioCacheService != null) {
        			audioCacheService.download(getCurrentUri(), false);
        		} else {
        			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", 
        					null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
        			intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
        			startService(intent);
        		}
				return true;
			case R.id.goto_current_track:
				// getCurrentIndex returning -1 means there is no current track, so a toast is
				// shown instead of a jump.
				int currentIndex;
				int errorResId;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					} else {
						errorResId = R.string.no_current_track;
					}
				} else {
					errorResId = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.rewind:
				if (isCurrentPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
		    	}
		        return true;
            // Builds "title (author, source, date) uri" from the parts present. With author A, no
            // source and a parsable date, it becomes "T (A, date) uri". Without a playlist only
            // the activity title is shared. The message is wrapped in the listening_to string and
            // sent as plain text.
            case R.id.share: {
			    String itemTitle = getTitle().toString();
			    String shareMessage = "";
			    if (playlist != null) {
				    AudioItem audioFile = playlist.getItem(trackIndex);
				    if (audioFile != null) {
					    String title = audioFile.title;
					    String author = audioFile.artist;
					    String source = audioFile.album;
					    String pubDate = audioFile.date;
					    boolean hasAuthor = author != null && author.length() > 0;
					    boolean hasSource = source != null && source.length() > 0;
					    boolean hasDate = pubDate != null && pubDate.length() > 0;
					    if (hasAuthor || hasSource || hasDate) {
						    title += " (";
						    if (hasAuthor) {
							    title += author;
							    if (hasSource) {
								    title += ", " + source; 
							    }
							    if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
							    }
						    } else if (hasSource) {
							    title += source;
							    if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
							    }
						    } else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
						    }
						    title += ")";
					    }
						title += " ";
						title += audioFile.uri;
					    shareMessage = title;
				    }
			    } else {
                    shareMessage = itemTitle;
			    }

		        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("text/plain");
			    intent.putExtra(android.content.Intent.EXTRA_TEXT,
					    getString(R.string.listening_to, shareMessage));
		        startActivity(intent);
                return true;
			}
            case R.id.stop:
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", 
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
		        return true;
            default:
            	break;
        }
        
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
        super.onPause();
	}

	/**
	 * Recomputes visibility from scratch on each rebuild. Goto shows when our playlist is the
	 * service's and its current index is set and differs from the shown track. Cancel here also
	 * shows for a queued download, and downloadsEnabled gates all three download items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
    			boolean isForThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isForThisPlaylist && currentTrack != -1 
						&& currentTrack != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = currentItem != null && currentItem.isRemote() 
					&& !audioCacheService.isDownloaded(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadItems && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {				
				cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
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
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Stored after the superclass state; onCreate reads it back under the same key.
		savedInstanceState.putInt(BUNDLE_TRACK, trackIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Falls back to the playlist manager's current playlist. A shown or restored track wins
		// over the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast23188_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a mode changed in the preferences screen applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 2. The flag stops a second bind until onStop
		// clears it.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", 
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds. When it is already bound, the two cache files are selected again instead.
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast23188_cache.dat");
		}

		// All three receivers go through LocalBroadcastManager, so only broadcasts from inside
		// this app reach them. The null checks keep each receiver registered once.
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

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Refreshes the bar on every start. Without a bound service it only looks the bar up.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Receives the cache reference as it is here, which is null while the cache is unbound.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding also when only a bind was requested cancels a connection that has not arrived
		// yet.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The cached status text and seek bar are dropped so the next use looks them up again. The
		// other cached views are kept.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		// A swatch of -1 leaves the backgrounds as they are, but the text color is still applied
		// below.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout buttonPanelLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonPanelLayout != null) {
				buttonPanelLayout.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(toolbarTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Adds the entry only when its id is not already in the menu, so the same id never appears
	 * twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem existingItem = menu.findItem(id);
		if (existingItem == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	private void setupSeekBar() {
		// The bar is looked up again on each call, replacing any cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isForThisTrack = playlistsMatch && audioService.currentTrackIndex == trackIndex;

			// With a prepared service on this track, the bar takes the service's duration and live
			// position, and polling starts if it is playing. Otherwise the cache's stored position
			// is shown and the maximum stays as showTrack set it.
			if (audioService.isPrepared() && isForThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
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
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

			// Pause shows only when the service is playing the shown track.
			updatePlayPauseButtons(isForThisTrack && audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the control strip does what the
	 * visible button does.
	 */
	private void updatePlayPauseButtons(boolean playerActive) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = (View) findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(playerActive ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playerActive ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playerActive ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Aligns the controls with the service when a track is shown. If the service is on another
	 * track, blinking stops and nothing else changes.
	 */
	private void updateFromServiceState() {
		if (audioService != null) {
			final boolean ourTrack = isPlayingCurrentTrack();
			boolean playerActive = audioService.isPlaying() && ourTrack;
			updatePlayPauseButtons(playerActive);
			if (!ourTrack) {
				stopBlink();
				return;
			}
			PlaybackState playState = audioService.getPlaybackState();
			if (playState == PlaybackState.Playing) {
				setupSeekBar();
	        	startBlink();
	        	String uri = getCurrentUri();
	        	showCacheStatus(resolveCacheStatus(uri, CacheState.PLAYING));
	        } else if (playState == PlaybackState.Paused) {
	        	stopBlink();
	        	showCacheStatus(CacheState.PAUSED);
	        } else if (playState == PlaybackState.Stopped) {
	        	// Unlike the STATE_CHANGED handler, Stopped here also restores the stored position
	        	// after zeroing the bar.
	        	resetProgress();
	        	restoreCachedPosition(getCurrentUri());
	        	startBlink();
	        	String uri = getCurrentUri();
	        	showCacheStatus(resolveCacheStatus(uri, CacheState.STOPPED));
	        } else if (playState == PlaybackState.Preparing) {
	        	startBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
	        }
		}
	}

	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Gives 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * The PLAY intent is started first, so it is delivered even when the service is not bound. The
	 * same intent is then used to bind. If already bound, the bar is refreshed instead.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * With -1, the text color is the toolbar theme's primary text color. If the theme
	 * resource is missing (0), the previous accentColor is kept.
	 */
	private void applyToolbarColor(int colorValue) {
		if (colorValue == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				colorValue = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resId));
				accentColor = colorValue;
			}
		} else {
			accentColor = colorValue;
		}
		// Tints the play and pause icons and colors the time, status, track and date texts with
		// the resolved accentColor.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}
		time = (TextView) findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}			
	}
}
