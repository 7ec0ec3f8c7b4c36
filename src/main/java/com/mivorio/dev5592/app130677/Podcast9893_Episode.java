/*
 * Shows one episode from the current podcast playlist and lets the user play, pause, stream,
 * download, cancel or delete it. onStart binds to an audio service and an audio cache service and
 * registers three local broadcast receivers; onStop undoes all of this, so outside that window the
 * service references are null and each use checks them. The episode shown is trackIndex within
 * playlist: loadTrack fills the views, then syncWithService and updateSeekBar bring the controls
 * in line with what the audio service is doing. Broadcasts from the player, the file downloader
 * and the cache are matched against the current episode's uri and turned into status text, seek
 * bar progress and menu visibility. Seek positions are written back to the cache service so a
 * later visit can restore them.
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
 * An activity showing a single podcast episode with its playback and download controls.
 */
public class Podcast9893_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; loadTrack uses it to
	 * name the activity in its analytics event.
	 */
	int analyticsId = -1;
	
	/**
	 * One checker shared by every instance of this activity; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker helper=new MivorioActivity.ParentChecker();;

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent class names come from the string array resource
		// activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;    // do not change the window color
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

	/**
	 * Member Variables
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so onCreate must run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when audioConnection connects, and cleared on disconnect and in onStop; it is null
	 * whenever the activity is not bound, so every caller checks it.
	 */
	private AudioService audioService;
	/**
	 * Position of the shown episode in playlist, or -1 when none is loaded. Only loadTrack changes
	 * it, and only when the playlist has an item at the new index. It is saved under the "Track"
	 * key.
	 */
	private int trackIndex = -1;
	/**
	 * serviceConnected and audioBinding together stop onStart from binding twice while a bind is
	 * pending, and onStop unbinds when either one is set.
	 */
	private boolean serviceConnected;
	private boolean audioBinding;
	/**
	 * The cache service fields follow the same connected and binding pattern as the audio service
	 * fields above.
	 */
	private AudioCacheService cacheService;
	private boolean cacheConnected;
	private boolean cacheBinding;
	/**
	 * Usually the playlist held by Podcast9893_PlaylistManager. When the audio service already
	 * holds the same playlist, the service's instance replaces it, so both sides read the same
	 * current index and playback state.
	 */
	private Playlist playlist;

	/**
	 * These are non-null only between onStart and onStop; onStop sets them to null so the next
	 * onStart creates and registers new ones.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Looked up lazily on first use and cleared in onStop, so the next status update finds it
	 * again.
	 */
	private TextView statusView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	/**
	 * onStop clears the field, and broadcasts can arrive before updateSeekBar has looked the view
	 * up, so callers use this getter and then read the field.
	 */
	private SeekBar getSeekBar() {
		// Handle out of order creation
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Both time views are looked up lazily by their setters.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The whole controls area. updatePlayPauseButtons points its click listener at the pause or
	 * play listener, so a tap anywhere on it toggles playback.
	 */
	private View buttonsView;

	/**
	 * Flipped by each blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private boolean shareEnabled = true;

	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the options menu exists,
	 * so every update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Adds the entry only when no item with that id is present, so rebuilding the context menu
	 * never shows duplicates. Group and order are both 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * Receivers
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles player broadcasts. STATE_CHANGED updates buttons and status, POSITION_CHANGED
		 * moves the seek bar, TRACK_CHANGED follows the player to another episode, and ERROR shows
		 * the error state. NOW_PLAYING_TEXT_CHANGED is in the filter but matches none of these
		 * branches.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// A state change counts only when the player type is 2 (the value this activity
				// binds and plays with) and the playlist's current item at trackIndex is the same
				// item the broadcast reports. Any other state change resets this page to its idle
				// look.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf throws if the extra is missing or is not the exact name of a
					// PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
					updatePlayPauseButtons((state == AudioService.PlaybackState.Playing));
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						// resolveCacheStatus shows the cache's own state, for example DOWNLOADED,
						// and falls back to PLAYING only when the cache reports NONE or is not
						// bound.
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
						updateGotoTrackItem();
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// Buffering is shown only for a remote item that the cache does
								// not hold; a downloaded file plays without it.
								if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					// Another episode or player changed state, so this page shows a reset seek
					// bar, the play button and a blinking time.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String currentUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions for other files are ignored. isCurrentItem also rejects a null or
				// empty uri, so an episode without a uri never matches.
				if (isCurrentItem(currentUri)) {
					int seekTo = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
					}
					// The position is copied into the cache so that restoreProgress can show it
					// when the episode is opened again.
					if (cacheService != null) cacheService.setProgress(currentUri, seekTo);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The page follows the player to a new track only when the service is playing this
				// same playlist and the index actually differs.
				if (newIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the file downloader's broadcasts for the current episode's uri: byte progress,
	 * cancellation and errors. DOWNLOADED is in the filter but matches none of the branches here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the bar shows
						// progress. Both byte counts go through TimeFormatter.toProgressUnits
						// before reaching the int-based ProgressBar. A total of 0, which is also
						// the default when the extra is missing, shows only the bytes received and
						// leaves the bar unchanged.
						if (totalBytes > 0) {
							String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							showStatus(message);
							setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						} else {
							String message = TimeFormatter.formatBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize));
							showStatus(message);
						}
						// The download, cancel and delete entries can change as the download
						// proceeds.
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						// A missing or empty message falls back to the generic ERROR description.
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts. Most of them refresh the status text and menu
	 * entries for the current episode. DOWNLOADED also stores the live position, and DELETED shows
	 * a temporary message and a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this activity asks for matter: the one set as
					// current and the one loaded if not marked, both in cacheConnection and
					// onStart.
					if (filename.equals("audio_cache.dat") || 
						filename.equals("Podcast9893_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        // Check to see if we were playing this file and save the current track position in the cache
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // -1 means the service is not playing this episode. In that case only
                            // the DOWNLOADED state is written, without a position.
                            int trackPosition = -1;
                            if (isPlayingThisTrack()) trackPosition = audioService.getPosition();
                            if (trackPosition != -1) {
                                cacheService.setProgressAndState(fromUri, trackPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						showStatus(context.getString(R.string.status_deleted));
						// Restore the status after 4.5 seconds
						if (handler != null) {
							// After 4500 ms the runnable rebuilds the status from the player if it
							// is playing or paused, and otherwise from the cache state. It reads
							// the service fields when it runs, and onStop may have cleared them by
							// then, hence the null checks.
							final int DELAY = 4500;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheState.PAUSED);
										} else if (cacheService != null) {
											updateStatusText(cacheService.getState(getCurrentUri()));
										}
									} else {
										if (cacheService != null) {
											updateStatusText(cacheService.getState(getCurrentUri()));
										}
									}
									updateMenuItems();
								}
							}, DELAY);
						}
						// The toast appears alongside the temporary "deleted" status text.
						Toast.makeText(Podcast9893_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI. valueOf
				// throws on a status name that is not a CacheState constant.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (statusText != null) {
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
     * Service Connections
     */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The service is reached through the binder's serviceReference. If that reference is
		// already empty, the method returns with serviceConnected still false, and audioBinding
		// stays true so onStop still unbinds.
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			updateSeekBar();
			if (playlist != null) {
				boolean updatePlaylistRequired = false;
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service's playlist is empty, ours is pushed to it. If it is the same
				// playlist, the service's instance is adopted. If it is a different playlist, ours
				// replaces it only when the service is not Preparing, Playing or Paused, so
				// another playlist's playback is not taken over.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					updatePlaylistRequired = true;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
				} else {
					if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
						audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						updatePlaylistRequired = true;
					}
				}
				if (updatePlaylistRequired) {
					// Handing over the playlist and player type does not start playback; that
					// happens only through startPlayback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// When the service is paused on this very episode, the time display is held steady
				// instead of blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// Sync up the UI (playing track index and state, etc...)
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the page takes the service's playlist only if it is
				// non-empty, uses player type 2, and names this activity's class or contains its
				// owner name. It then shows the playlist's current track.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String currentName = getClass().getName();
					if (currentName.equals(audioServicePlaylist.activityClassName) || currentName.contains(audioServicePlaylist.ownerName)) {
						playlist = audioServicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only the references are cleared; the binding stays registered, so onStop still calls
		// unbindService because audioBinding is unchanged.
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// After connecting, the cache is pointed at audio_cache.dat and the episode cache file
			// is loaded. Then the status, seek position and menu entries are refreshed for the
			// episode already shown.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheConnected = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast9893_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// The saved position is restored when no audio service is bound, or when
						// the service is not on this playlist and track. In the remaining case
						// updateSeekBar shows the live position instead.
						boolean restoreSeekPosition = audioService == null;
						if (!restoreSeekPosition) {
							restoreSeekPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex ? false : true;
						}
						if (restoreSeekPosition) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			cacheService = null;
		}
	};

	/**
     * Lifecycle
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtain a reference to the local broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Update the toolbar title
		setToolbarTitle(R.string.Podcast9893_activity_title);
		
		// Inject the child layout here
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the episode_controls layout. An inflated id of -1 (View.NO_ID)
		// makes the inflated root keep the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}

		// Both buttons and the controls area open the episode context menu on long press, handled
		// by onCreateContextMenu.
		this.playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		this.buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Setup Analytics
		if (analyticsId == -1) {
			// The analytics index is resolved once per instance.
			analyticsId = AppUtils.getActivityIndex(Podcast9893_Episode.this, "com.mivorio.dev5592.app130677.Podcast9893");
		}
		
 		// The saved track index is kept even when no playlist is loaded yet; onStart then fetches
 		// the playlist and loads that index in preference to the intent extra.
 		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (this.playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast9893_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		// The banner is loaded here and again from onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the uninitialized colors
        applyToolbarColor(-1);
    }

	@Override
	public void onStart() {
		// The order matters. The playlist and track are loaded first, then both services are
		// bound, then the receivers are registered. updateSeekBar at the end shows positions only
		// once the audio service is bound; until then it only finds the view.
		super.onStart();

		// The playlist manager is read only when no playlist is set, so a playlist adopted from
		// the service or set by onNewIntent is kept.
		if (this.playlist == null) {
			this.playlist = Podcast9893_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			// A track index that is already set, from saved state or an earlier start, wins over
			// the intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// The play button and context entry 15 use this preference value; context entry 14 always
		// streams.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !audioBinding) {
            audioBinding = true;
            // Explicit Intent
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            // The bind intent carries player type 2, the same value later checked against
            // STATE_CHANGED broadcasts.
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // Bind to the service
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

		// The cache service is started as well as bound, so under Android's service rules it keeps
		// running after onStop unbinds.
		if (!cacheConnected && !cacheBinding) {
			cacheBinding = true;
			// Explicit Intent
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			// Start and bind to the service
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else if (cacheConnected && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast9893_cache.dat");
		}

		// Each receiver is created and registered once per start, because onStop unregisters and
		// clears it.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) broadcastManager.registerReceiver(downloadReceiver, filter);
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
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		updateSeekBar();
    }

	@Override
    public void onStop() {
		// onStop saves the cache, unbinds both services, unregisters the receivers and drops
		// cached views. The binding flags are reset so the next onStart binds again.
		super.onStop();
		// Save the cache file
		AudioCacheService.requestSaveCache(this, cacheService);
		if (serviceConnected || audioBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheConnected || cacheBinding) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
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
		// These views are found again by the lazy getters on next use.
		this.statusView = null;
		this.seekBar = null;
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
	public void onDestroy() {
		// The blink timer is stopped before the base class tears the activity down.
		stopBlinking();
		super.onDestroy();
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate and used by the next onStart to reload the same episode.
		savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces the old one, so a later onStart also reads it. A cached playlist
		// replaces the current one before the requested track is loaded; -1 leaves the shown track
		// as it is.
		if (intent != null) {
			this.setIntent(intent);
			// If a playlist is cached, then reload it now
			Playlist cachedPlaylist = Podcast9893_PlaylistManager.getCurrentPlaylist();
			if (cachedPlaylist != null) {
				this.playlist = cachedPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

    /**
     * Actions
     */
    private Handler handler = new Handler();
    /**
     * Initial tint, replaced by applyToolbarColor from onCreate and from onToolbarSwatchReady.
     */
    private int themeColor = 0xDFFFFFFF;    // Starting theme color - updated in applyToolbarColor
    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Playback uses the player type read from preferences in onStart.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast9893");
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
	
    /**
     * Analytics and Initialization
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

	/**
     * Views & Controls
     */
	private void applyToolbarColor(int color) {
		// -1 means taking the color from the toolbar_theme attribute. If that attribute does not
		// resolve (0), the previous themeColor is kept. The color is then applied as a SRC_IN tint
		// to both buttons and as the text color of the time, status, track and date views.
		if (color == -1) {
			// Use the color of the toolbar theme
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				this.themeColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attr));
			}
		} else {
			this.themeColor = color;
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

    @Override
    protected void onToolbarSwatchReady(int themeColor, int backgroundColor) {
        // A swatch color of -1 leaves the backgrounds alone. The foreground is still recolored
        // with backgroundColor, or with the theme color when that is also -1.
        if (themeColor != -1) {
            this.toolbarColor = themeColor;

            LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(this.toolbarColor);

            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) headerLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(backgroundColor);
    }
	
	/**
	 * Seek bar to 0 and time text to "0:00", for example after the player stops or before a
	 * track's saved position is restored.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

    /**
     * Track Info
     */
    private int toolbarColor;

    private void setCurrentTimeText(String timeText) {
		// Handle out of order creation
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
    }

	private void setTotalTimeText(String timeText) {
		// Handle out of order creation
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its own description.
	 */
	private void updateStatusText(CacheItem.CacheState status) {
		if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getDescription(this));
			}
		}
	}

    /**
     * playing=true shows the pause button, hides play, and routes taps on the whole controls area
     * to pause; false does the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		
		// Update the clickable area
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null) this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

	private void showStatus(String text) {
		if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) statusView.setText(text);
	}
	
	/**
	 * Nothing happens unless currentTimeView has already been looked up. The view is made visible
	 * at the start so blinking never begins from a hidden view.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * The bar hides itself when the download completes; for example, progress 20 of max 20 is GONE
	 * and 5 of 20 is VISIBLE.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// Only show the progressbar if it is in progress
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

    /**
     * Returns "" when there is no playlist or no item at trackIndex, so comparisons with a real
     * broadcast uri then fail.
     */
    private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
    }

	private boolean isCurrentItem(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		return cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
	}

	/**
	 * For example, a downloaded episode reports DOWNLOADED and that is shown. An episode unknown
	 * to the cache reports NONE, so defaultStatus, such as PLAYING, is shown instead.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState state = cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : defaultStatus;
	}

    /**
     * Seek Position
     */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

    /**
     * Cache Status
     */
    private boolean isDownloading(String uri) {
		return cacheService != null && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

	/**
	 * Also false when the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Offers a download only when the cache is bound and the file is not queued, downloading,
	 * downloaded or playing.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getState(uri);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	/**
     * Restore the saved seek position so the UI displays the correct progress
     */
	private void restoreProgress(String uri) {
		// Only a positive saved position is shown; 0 leaves the bar where resetProgress put it.
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Does nothing if there is no playlist or no item at newIndex, so trackIndex keeps its old
	 * value. Otherwise it fills every text view, then refreshes the status, progress, menus and
	 * player controls in that order.
	 */
	private void loadTrack(int newIndex) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(newIndex);
			if (item != null) {
				this.trackIndex = newIndex;

				String title = item.title;
				String description = item.description;

                String dateString = "";
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units and month. An unparseable date is shown as it is written, and an empty
                // date hides the view.
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        CharSequence dateSequence = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = dateSequence.toString();
                    } else {
                        dateString = item.date;
                    }
                }
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null) titleView.setText(title);

				String trackText = "";
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					int count = playlist.size();
					// The track label is 1-based; for example, index 2 in a playlist of 10 gives
					// x_of_y with 3 and 10.
					trackText = getString(R.string.x_of_y, this.trackIndex + 1, count);
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) trackTextView.setVisibility(View.GONE);
				}
				
				// Date Information
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (dateTextView != null) dateTextView.setVisibility(View.GONE);
				}

                // Description
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText((description != null ? description : getString(R.string.no_description)));
                }

				// Artist
				TextView artistText = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				final boolean artistExists = item.artist != null && item.artist.length() > 0;
				if (artistExists) {
					if (artistText != null)artistText.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(item.artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistText != null)artistText.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				updateStatus(item.uri);
				// The download bar stays visible only while the cache reports this episode as
				// downloading.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// item.duration is in seconds and the seek bar works in milliseconds, so 125 s
				// gives a max of 125000. With a duration of 0 the previous max and total text
				// remain.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The progress is reset first, so a track with no saved position shows 0:00
				// instead of the previous track's position.
				resetProgress();
				restoreProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				// syncWithService runs last so the buttons and status reflect what the service is
				// doing with this particular track.
				syncWithService();
				// Analytics
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * Each tick flips the current time view between visible and invisible, making the time blink
	 * while the track is stopped, preparing or playing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * If the service is bound but busy with another track, the play button and a blinking time are
	 * shown. If it is on this track, the controls follow its state, the same way
	 * AudioServiceReceiver handles STATE_CHANGED, except that a stopped track also gets its saved
	 * position back.
	 */
	private void syncWithService() {
		if (audioService != null && !isPlayingThisTrack()) {
			updatePlayPauseButtons(false);
			startBlinking();
		} else if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreProgress(getCurrentUri());
				startBlinking();
				updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
							showStatus(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Reposts itself every second while the service is playing, and stops once it is paused or
	 * stopped or the views are gone. The bar moves only when the service is on this playlist and
	 * track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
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
		}
	};
	
	private void updateSeekBar() {
		// Looked up afresh each time, since onStop clears the field.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean trackActive = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
			// On the live track the max comes from the player's duration and the position from the
			// player. Otherwise the bar shows the position saved in the cache, or 0.
			if (audioService.isPrepared() && trackActive) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				duration = audioService.getDuration();
				setTotalTimeText((duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00"));
				// Update the position every second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Restore the progress of the seekbar from the cache
				AudioItem item = this.playlist != null ? this.playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.uri);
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
			// Process seek bar change
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar sb) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar sb) {
				}
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (cacheService != null) cacheService.setProgress(getCurrentUri(), progress);
					}
				}
			});
			// Pause is shown only when the service is playing and is on this track.
			updatePlayPauseButtons(!audioService.isPlaying() || !trackActive ? false : true);
		}
	}

	/**
	 * Compares against the playlist's own current index, not the service's track index.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds the same playlist as this page, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Like isPlaylistActive, but also requires the service's current track to be the shown one.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * STREAM until onStart reads the preferred play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Local files and assets play directly. Remote files already in the cache play from the cache.
	 * Otherwise they stream when type is STREAM, or are sent to the cache to download when
	 * allowed. Live streams get none of these. Each PLAY intent carries the track index, player
	 * type 2 and the seek bar position, which is also saved to the cache.
	 */
	private void startPlayback(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist before the PLAY intent, so the track index in the
			// intent refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// File available without the cache
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					// Update the cache progress
					if (cacheService != null) cacheService.setProgress(item.uri, seekPosition);
					// Set the status
					CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
					updateStatusText(status);
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isDownloaded(item.uri)) {
							// File cached - play now
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							// Update the cache progress
							cacheService.setProgress(item.uri, seekPosition);
							// Set the status
							CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
							// The status becomes STREAMING when the service is still streaming
							// this same episode from before the download completed.
							if (audioService != null) {
								AudioItem currentItem = audioService.getCurrentItem();
								if (isCurrentItem(currentItem.uri)) {
									// If this item is currently streaming, then update the status
									if (audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									}
								}
							}
							updateStatusText(status);
							startAudioService(intent);
							return;
						}
						if (type == PlayerType.STREAM) {
							// Stream the file
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							// Update the cache progress
							cacheService.setProgress(item.uri, seekPosition);
							// Set the status
							CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
							// The status becomes PLAYING when the service is already playing this
							// episode from a local file.
							if (audioService != null) {
								AudioItem currentItem = audioService.getCurrentItem();
								if (isCurrentItem(currentItem.uri)) {
									if (audioService.isPlayingLocalFile()) {
										status = CacheItem.CacheState.PLAYING;
									}
								}
							}
							updateStatusText(status);
							startAudioService(intent);
							return;
						}
						// A file that is queued, downloading, downloaded or playing is not
						// downloaded again. External storage must be available, and a false return
						// from download shows an error toast.
						if (canDownload(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								// Check the external storage state
								if (StorageUtils.isExternalStorageAvailable()) {
									// Update the cache progress
									cacheService.setProgress(item.uri, getSeekPosition());
									// File not cached - download and play
									boolean status = cacheService.download(uri, true);
									if (!status) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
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
	 * The status is refreshed only while the cache is bound; otherwise the old text remains.
	 */
	private void updateStatus(String name) {
		if (this.cacheService != null) {
			updateStatusText(cacheService.getState(name));
		}
	}

	/**
	 * The item is shown only when the service is on this playlist at a different track, so "Go to"
	 * jumps to it. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		// Only display the Go To menu item if a track is playing and the track doesn't match the current one
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean canShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
			if (isVisible != canShow) {
				gotoTrackItem.setVisible(canShow);
				supportInvalidateOptionsMenu();
			}
		}
    }
	
	/**
	 * Recomputes the download, cancel and delete entries and invalidates the menu only when one of
	 * them changed. Without a cache or playlist, all three are hidden. onPrepareOptionsMenu runs
	 * after invalidation and also shows Cancel for QUEUED files.
	 */
	private void updateMenuItems() {
		boolean layoutChanged = false;
	    if (this.cacheService != null && this.playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem item = this.playlist.getItem(trackIndex);
			boolean isCacheDownload = item != null && item.isRemote() && !cacheService.isDownloaded(currentUri);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean canShow = isCacheDownload && canDownload(currentUri);
				if (isVisible != canShow) {
					downloadItem.setVisible(canShow);
					layoutChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean canShow = isCacheDownload && isDownloading(currentUri);
				if (isVisible != canShow) {
					cancelDownloadItem.setVisible(canShow);
					layoutChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean canShow = cacheService.isDownloaded(getCurrentUri());
				if (isVisible != canShow) {
					deleteItem.setVisible(canShow);
					layoutChanged = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					layoutChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					layoutChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					layoutChanged = true;
				}
			}
		}
		if (layoutChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Only the track the service is actually on can be paused. The cache is marked PAUSED before
	 * the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The service is started with the intent. If the activity is not yet connected, it also binds
	 * with the same intent, and the connection callback then updates the seek bar. Otherwise the
	 * seek bar is refreshed right away.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
     * Menus
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the items that updateMenuItems and onPrepareOptionsMenu later show
		// and hide.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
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
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Recomputes visibility on every menu preparation. Unlike updateMenuItems, Cancel here also
	 * covers QUEUED files, and all cache entries are hidden when downloads are disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoTrackItem != null) {
			if (this.playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				// "Go to" is shown when the service holds this playlist and the playlist's current
				// index is set and differs from the shown track.
				this.gotoTrackItem.setVisible(isPlaylistPlaying && currentIndex != -1 && currentIndex != this.trackIndex);
			} else {
				this.gotoTrackItem.setVisible(false);
			}
		}
		if (!downloadEnabled || cacheService == null || this.playlist == null) {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (this.deleteItem != null) this.deleteItem.setVisible(false);
		} else {
			String currentUri = getCurrentUri();
			AudioItem item = this.playlist.getItem(trackIndex);
			boolean isCacheDownload = item != null && item.isRemote() && !cacheService.isDownloaded(currentUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isCacheDownload && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCacheDownload && isQueuedOrDownloading(currentUri));
            }
			if (deleteItem != null) deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every case returns directly except preferences, which breaks out to start the activity built
	 * for it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (this.playlist != null) {
				int currentIndex = this.playlist.getCurrentIndex();
				// Update the UI
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(Podcast9893_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast9893_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
            } else {
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
            }
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.share:
			// The share text is the title, a parenthesised list of artist, album and formatted
			// date where present, then the episode uri; for example "Title (Artist, Album, date)
			// uri". Without a playlist, the activity title is used.
			String shareString = "";
			String shareText = this.getTitle().toString();
			if (this.playlist != null) {
				AudioItem current = this.playlist.getItem(trackIndex);
				if (current != null) {
					String title = current.title;
					String artist = current.artist;
					String album = current.album;
					String dateString = current.date;
					boolean artistValid = artist != null && artist.length() > 0;
					boolean albumValid = album != null && album.length() > 0;
					boolean dateValid = dateString != null && dateString.length() > 0;
					if (artistValid || albumValid || dateValid) {
						title += " (";
						if (artistValid) {
							title += artist;
							if (albumValid) title += ", " + album;
							if (dateValid) {
								Date pubDate = DateParser.parse(dateString);
								if (pubDate != null) {
									title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (albumValid) {
							title += album;
							if (dateValid) {
								Date pubDate = DateParser.parse(dateString);
								if (pubDate != null) {
									title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (dateValid) {
							Date pubDate = DateParser.parse(dateString);
							if (pubDate != null) {
								title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					String link = current.uri;
					shareString = title + " " + link;
				}
				shareText = shareString;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		case R.id.rewind:
			// Rewind requires the service to hold this playlist. The player's current item
			// position is set to 0 in the cache, and the bar resets only if the player is on the
			// shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			// Stop acts only when the service holds this playlist.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.preferences:
			// Go directly to the preferences activity
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheDownload = item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri());
            // Remote and not yet downloaded: download, cancel and stream entries apply. Otherwise
            // play, pause and stop are offered.
            if (isCacheDownload) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				String currentUri = getCurrentUri();
				if (cacheService != null) {
					CacheItem.CacheState state = cacheService.getState(currentUri);
					// Only add the stream menu item if the item is not downloaded or downloading and not playing
					canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
							state != CacheItem.CacheState.PAUSED;
				}

				if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered once the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
			if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Register this player pendingIntent on a new ID
                        int requestCode = RequestCodes.next();
						PendingIntent pi = Podcast9893.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							// We have an active cache service, mark the items and start the download
							cacheService.startDownload(getCurrentUri(), false, true, pi);
						} else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
							this.startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast9893");
					}
				}
				return true; 
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true; 
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast9893");
				return true; 
			case 15:
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast9893");
				return true; 
			case 16:
				// Pause is sent only when the service is on the shown track.
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}
}
