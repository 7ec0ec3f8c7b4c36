/*
 * Shows one podcast episode from a playlist that it shares with a background audio service, and
 * lets the user play, pause, stop, rewind, seek, share, download, cancel or delete it. onStart
 * loads the playlist, binds the audio service and the cache service, and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so the service fields and receivers are non-null only between those calls. trackIndex
 * picks the shown item, and showTrack refreshes the text, status, progress and menus for it.
 * Broadcasts update the UI only when they match the shown item's URI or the playlist and track.
 * Progress is kept in milliseconds on the seek bar and copied into the cache service so it can be
 * restored later.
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
import android.text.TextUtils;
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

public class Podcast_1624908726_d7503c4192_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it through AppUtils. showTrack passes it to
	 * AppUtils.getActivityName to build the analytics category.
	 */
	int registryIndex = -1;

	/**
	 * Shared by all instances. When false, onPrepareOptionsMenu hides the download, cancel and
	 * delete options, and the context menu skips its two download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * A single checker shared across instances, used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Registered in onStart for the five player actions in its filter. It copies the service's
	 * playback state, position and track changes into the buttons, seek bar and status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// The state counts for this screen only when it comes from player type 2, which is
				// the type this activity assigns to the service. The playlist's current index must
				// also be the shown track, and the broadcast item must match it. playlist may be
				// the service's own instance (see onServiceConnected), so getCurrentIndex reflects
				// what the service is doing. Any other broadcast falls to the else branch, which
				// shows idle controls.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The extra must be exactly the name of a PlaybackState constant. Enum.valueOf
					// throws on a missing or unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Set play button to play or pause according to state
					updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// The cache state wins over PLAYING whenever the cache tracks this URI, so
						// a label such as STREAMING or DOWNLOADED stays on screen. PLAYING is
						// shown only when the cache is unbound or reports NONE.
						CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						setStatus(cacheState);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// While paused, the blinker toggles the current-time text until playback
						// resumes or stops.
						startBlinking();
						setStatus(CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
						setStatus(cacheState);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						// Preparing shows "buffering" only for remote items that are not yet in
						// the cache. Local or downloaded items keep their existing status text.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Update menu if necessary
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateTrackMenu();
					}
				} else {
					// Reached for broadcasts about another track, playlist or player type. The
					// screen then shows zero progress, the play button and no blinking.
					resetProgress();
					// Set play button to play mode
					updatePlayButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are in milliseconds, the same unit as the seek bar's max set by
				// updateSeekBar or showTrack. Only broadcasts whose file equals the shown item's
				// non-empty URI are applied.
				String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					// getSeekBar looks the view up again when onStop has cleared the field.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						// The live position is written to the cache as well, so restoreProgress
						// can show it after the screen is reopened.
						audioCacheService.setProgress(url, position);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, so the comparison below has to name the field
				// through the outer instance.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only while the service plays this
				// same playlist. It does nothing for a broadcast that repeats the shown index.
				if (trackIndex != Podcast_1624908726_d7503c4192_Episode.this.trackIndex && isPlaylistPlaying()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					setStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	private AudioServiceReceiver audioReceiver;

	/**
	 * Returns the cache's state for url, unless the cache is unbound or reports NONE. Example:
	 * unbound → NONE → fallbackState; cache says DOWNLOADED → DOWNLOADED.
	 */
	private CacheState resolveCacheState(String url, CacheState fallbackState) {
		CacheState state = (audioCacheService != null ? audioCacheService.getState(url) : CacheState.NONE);
		if (state != CacheState.NONE) return state;
		return fallbackState;
	}
	
	/**
	 * Handles the plain file downloader's progress, cancel and error broadcasts, but only for the
	 * shown item's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// getCurrentFileUri returns "" when no item is shown, so the isEmpty check keeps a
				// missing extra from matching that empty value.
				if (!TextUtils.isEmpty(fromUrl) && fromUrl.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// A known size (totalBytes > 0) gives an "x of y" text and a determinate bar.
					// An unknown size of 0 or a missing extra shows only the bytes received so
					// far.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Set progress bar
						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							// Both values go through the same conversion so the bar's ratio is
							// kept within int range. The bar hides once progress reaches the
							// total.
							int progressKb = TimeFormatter.toProgressUnits(progressBytes);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progressBytes, 
								context.getString(R.string.downloading_x_bytesize)));
					}
					// The download options depend on the cache state, which changes while a
					// download runs.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (!TextUtils.isEmpty(fromUrl) && fromUrl.equals(getCurrentFileUri())) {
					setStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (!TextUtils.isEmpty(fromUrl) && fromUrl.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (!TextUtils.isEmpty(errorMessage)) {
						// A message sent by the downloader is shown as is. Without one, the
						// generic ERROR description is used.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Handles cache-service broadcasts: file loads, download start and finish, deletes, cancels,
	 * errors and plain state changes. Every branch except LOADED acts only on the shown item's
	 * URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two cache files this activity selects and loads in cacheConnection and
				// onStart trigger a menu refresh.
				if ((filename != null) && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1624908726_d7503c4192_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatus(CacheState.DOWNLOADED);
					// isCurrentTrackPlaying below also ensures audioService is non-null before
					// getPosition is called.
					if (audioCacheService != null && playlist != null) {
						// A position of -1 means there is no position from the service for this
						// track. Only the state is then written, so any saved progress is kept.
						int position = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);
						if (position != -1) {
							audioCacheService.setProgressAndState(url, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(url, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (!TextUtils.isEmpty(fromUrl) && fromUrl.equals(getCurrentFileUri())) {
					// A temporary "deleted" text is shown. The delayed task later replaces it with
					// the real status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The task runs 4500 ms later and reads the service fields at that time.
						// They may be null by then after onStop, hence the null checks inside.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Precedence: a playing service, then a paused service, then
								// whatever state the cache reports for the shown URI.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatus(audioCacheService.getState(getCurrentFileUri()));
									}									
								} else {
									if (audioCacheService != null) {
										setStatus(audioCacheService.getState(getCurrentFileUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1624908726_d7503c4192_Episode.this, 
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();	
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (!TextUtils.isEmpty(fromUrl) && fromUrl.equals(getCurrentFileUri())) {
					setStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (!TextUtils.isEmpty(fromUrl) && fromUrl.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (!TextUtils.isEmpty(errorMessage)) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries its URI under the FILE key, not FROM_URI as the other cache
				// actions do.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (!TextUtils.isEmpty(fileName) && fileName.equals(getCurrentFileUri())) {
					String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (stateString != null) {
						// The status string must be exactly a CacheState constant name, or valueOf
						// throws.
						CacheState state = CacheState.valueOf(stateString);
						setStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Default ARGB tint for icons and texts, used until applyTint resolves one from the theme or
	 * from a toolbar swatch.
	 */
	private int tintColor = 0xdfffffff;
	
	public Podcast_1624908726_d7503c4192_Episode() {
	}

	/**
	 * Starts playback in the mode from preferences, which onStart loads into playerType, and
	 * records a "Play" analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1624908726_d7503c4192");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * -1 means no track is shown. showTrack sets it only to an index that has an item.
	 */
	private int trackIndex = -1;

	/**
	 * May be replaced by the service's own playlist object in onServiceConnected. After that,
	 * index changes made by the service show up here directly.
	 */
	private Playlist playlist;
	/**
	 * These menu items are null until onCreateOptionsMenu runs. Every method that toggles them
	 * checks for null first.
	 */
	private MenuItem goToCurrentItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * Default mode until onStart reads the preference. startPlayback uses it to choose between
	 * streaming and downloading first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Set only once the service object is obtained.
	 */
	private boolean serviceConnected;
	/**
	 * Set just before bindService, so a repeated onStart or startAndBind does not bind again while
	 * the connection is pending. onStop clears both flags.
	 */
	private boolean serviceBound;
	private AudioService audioService;
	
	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View controlsView;

	private ProgressBar downloadProgress;

	private SeekBar seekBar;

	private TextView statusText;

	private TextView currentTimeText;

	private TextView totalTimeText;

	/**
	 * Phase flag for the blinker. Each tick shows or hides the current-time text and then flips
	 * this flag.
	 */
	private boolean titleVisible;

	/**
	 * Posts the delayed status restore in the cache receiver onto the looper of the thread that
	 * built the activity.
	 */
	private final Handler handler = new Handler();	
	
	private AudioCacheService audioCacheService;
	/**
	 * Set before startService and bindService for the cache service, so onStart does not start or
	 * bind it twice. onStop clears it together with cacheBound.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	
	private boolean showShareItem = true;
	
	private int toolbarColor;

	/**
	 * Polls the service once a second while it plays this activity's playlist. It updates the seek
	 * bar only when the service is on the shown track, and stops rescheduling itself once playback
	 * pauses or stops. updateSeekBar starts it again. After onStop clears seekBar, the next run
	 * exits without posting.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = (isSamePlaylist && (audioService.currentTrackIndex == trackIndex));
					if (sameTrack) {
						int position = audioService.getPosition();
						// A position of 0 or less is shown as 0:00 rather than formatted.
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
		}
	};
	
	/**
	 * Reconciles this screen's playlist with the one the service holds, then refreshes the seek
	 * bar, menu and blinking.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	// The reference can come back null. The callback then leaves every flag unchanged and
        	// stops.
        	if (audioService == null) return;
            serviceConnected = true;
            updateSeekBar();
            if (playlist != null) {
            	Playlist serviceList = audioService.getPlaylist();
            	// An empty service gets this playlist with player type 2, so later broadcasts pass
            	// the receiver's type check.
            	if ((serviceList == null) || (serviceList.size() == 0)) {
            		// No current list playing
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	} else {
            		// Adopting the service's instance makes the current index and playback state
            		// come straight from the service.
            		if (playlist.isSamePlaylist(serviceList)) {
            			playlist = serviceList;
            		} else {
            			// Service is playing something else
                		if ((serviceList.playbackState == AudioService.PlaybackState.Preparing) ||
                				(serviceList.playbackState == AudioService.PlaybackState.Playing) ||
                				(serviceList.playbackState == AudioService.PlaybackState.Paused)) {
                			// If playing, use service's playlist
                		} else {
                			// If not playing, use this playlist
                    		audioService.setPlaylist(playlist);
                    		audioService.playerType = 2;                			
                		}
            		}
            	}
            	// The options menu is rebuilt because go-to-current visibility depends on the
            	// service that has just connected.
            	supportInvalidateOptionsMenu();
           		if (audioService != null) {
           			// On reconnecting while this track is paused, the time text blinks again just
           			// as it does after a Paused broadcast.
           			if (playlist.getCurrentIndex() == trackIndex) {
           				if (audioService.state == AudioService.PlaybackState.Paused) {
               				AudioItem current = playlist.getCurrentItem();
               				if ((current != null) && current.isSameAs(audioService.getCurrentItem())) {
               					startBlinking();
               				}
           				}
           			}
           		}
            } else {
            	// With no playlist of its own, the screen takes the service's list only when it is
            	// non-empty, uses player type 2 and belongs to this activity. Ownership means the
            	// same class name, or a class name that contains the list's owner name. The screen
            	// then shows the service's current track.
            	Playlist serviceList = audioService.getPlaylist();
            	if (serviceList != null) {
                	if ((serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
                		String className = getClass().getName();
                		if ((className.equals(serviceList.activityClassName)) ||
                				(className.contains(serviceList.ownerName))) {
                			playlist = serviceList;
                    		showTrack(playlist.getCurrentIndex());
                		}
                	}
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            audioService = null;
        }
    };
    
    /**
     * Selects the shared cache file and loads this podcast's cache file, then refreshes the shown
     * track's status and menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder binder) {
    		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
    		cacheBound = true;
    		if (audioCacheService != null) {
    			// Selects the shared cache file first, then loads this podcast's own cache file.
    			// The cache receiver reacts to the LOADED broadcast of either file.
    			audioCacheService.setCurrentFile("audio_cache.dat");
    			audioCacheService.loadCacheFileIfNotMarked("Podcast_1624908726_d7503c4192_cache.dat");
    			if (playlist != null) {
    				AudioItem item = playlist.getItem(trackIndex);
    				if (item != null) {
    					updateCacheStatus(item.uri);
    					boolean same = (audioService != null &&
                    				playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    				(audioService.currentTrackIndex == trackIndex));
    					// If not same track as service, restore progress
    					if (!same) {
    						// When the service is on this track, live positions come from
    						// updateSeekBar and the broadcasts. Only otherwise is the saved cache
    						// progress shown.
    						restoreProgress(item.uri);
    					}
    				}
    				updateMenuItems();
    			}
    		}
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
    		audioCacheService = null;
    	}
    };

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1624908726_d7503c4192_activity_title);
	}

	/**
	 * Fills the controls stub, wires the buttons, restores the saved track index, loads the banner
	 * and applies the theme tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1624908726_d7503c4192_activity_title);
        
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.episode_controls);
        	// With NO_ID, the inflated root keeps the id from its own layout instead of taking a
        	// new one.
        	controlsStub.setInflatedId(View.NO_ID);
        	View view = controlsStub.inflate();
        	if (view == null) {
        		controlsStub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
    		// Registering the buttons and the controls area means a long press opens the menu
    		// built in onCreateContextMenu.
    		registerForContextMenu(playButton);
    	}
    	
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
                
        if (controlsView == null) controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        
        // -1 means not yet resolved. The value feeds the analytics category in showTrack.
        if (registryIndex == -1) {
            registryIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192");
        }
        
        if (savedInstanceState != null) {
        	// Restores the index written under "Track" by onSaveInstanceState.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
        
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();        
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1624908726_d7503c4192_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
        
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 makes applyTint resolve the colour from the toolbar theme attribute.
        applyTint(-1);
	}

	@Override
	public void onDestroy() {
		// Stopping the blinker here means it no longer toggles the time text after the activity is
		// destroyed.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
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
	 * A swatch of -1 means none is available. The backgrounds are then left as they are, but the
	 * tint is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
	        LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
	        if (controls != null) {
	        	controls.setBackgroundColor(toolbarColor);
	        }
	        LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
	        if (header != null) {
	        	header.setBackgroundColor(toolbarColor);
	        }
		}
		applyTint(tintColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate, so the same episode is shown after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keeps references to the four toggled items, so updateMenuItems and updateTrackMenu can
	 * change their visibility without searching the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);		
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
		// Calls an overload on the base activity that also receives the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Decides visibility each time the menu is prepared. Go-to-current shows only when the service
	 * holds this playlist and its current index is a different, valid track. Example: shown 2,
	 * current 5 → visible; current 2 or -1 → hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentItem != null) {
			if (playlist == null || audioService == null) {
				goToCurrentItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible((isSamePlaylist && (currentIndex != -1) && 
						(currentIndex != trackIndex)));
			}
		}
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String currentUrl = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that are not yet cached. Delete
			// depends only on whether the cache holds the shown URI.
			boolean isDownloadable = (item != null) && item.isRemote() &&
				!audioCacheService.isDownloaded(currentUrl);
			if (downloadItem != null) downloadItem.setVisible(isDownloadable && isDownloadable(currentUrl));
			// Here cancel shows for QUEUED or DOWNLOADING. updateMenuItems uses DOWNLOADING alone,
			// so a QUEUED URL regains the item only when the menu is prepared again.
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueued(currentUrl));
			if (deleteItem != null) deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Passes a fixed key to the shared checker and returns its answer.
		if (parentChecker.isReachable(this, "m" + "ate" + "rial")) return true;
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		// Finishes before calling the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the options menu. Share and preferences leave through the startActivity call at the
	 * end. Every other handled item returns true directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
            	// Picks the toast text: no playlist at all, or a playlist with no current track
            	// (index -1).
            	int toastMessage = 0;
            	if (playlist != null) {
            		int current = playlist.getCurrentIndex();
            		if (current != -1) {
            			showTrack(current);
            			return true;
            		} else {
            	        toastMessage = R.string.no_current_track;
            		}
            	} else {
                    toastMessage = R.string.error_no_playlist;
            	}
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
            	// Builds "title (artist, album, date) uri", leaving out missing parts. Examples:
            	// artist A and album B without a date give "T (A, B) uri"; album B with a date
            	// gives "T (B, d) uri". An unparseable date is dropped, so a title with only such
            	// a date becomes "T () uri".
            	String shareText = "";
            	String listeningTo = this.getTitle().toString(); 
            	if (playlist != null) {
            		AudioItem sharedItem = playlist.getItem(trackIndex);
            		if (sharedItem != null) {
            			String episodeTitle = sharedItem.title;
                		String episodeArtist = sharedItem.artist;
                		String episodeAlbum = sharedItem.album; 
                		String episodeDate = sharedItem.date;
    					boolean hasArtist = (episodeArtist != null && episodeArtist.length() > 0);
    					boolean hasAlbum = (episodeAlbum != null && episodeAlbum.length() > 0);
    					boolean hasDate = (episodeDate != null && episodeDate.length() > 0);
    					if (hasArtist || hasAlbum || hasDate) {
    	                	episodeTitle += " (";
    	                	if (hasArtist) {
    	                		episodeTitle += episodeArtist;
    	                		if (hasAlbum) {
    	                			episodeTitle += ", " + episodeAlbum;
    	                		}
    	                		if (hasDate) {
    	                			Date date = DateParser.parse(episodeDate);
    	                			if (date != null) {
    									episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
    								}
    	                		}
    	                	} else if (hasAlbum) {
    	                		episodeTitle += episodeAlbum;
    	                		if (hasDate) {
    	                			Date date = DateParser.parse(episodeDate);
    	                			if (date != null) {
    									episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
    								}
    	                		}
    	                	} else if (hasDate) {
    	                		Date date = DateParser.parse(episodeDate);
    	                		if (date != null) {
									episodeTitle += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
    	                	}
    	                	episodeTitle += ")";
    	                }
    					shareText = episodeTitle + " " + sharedItem.uri;
            		}
            		// With a playlist present, the activity title is replaced even when no item
            		// exists at trackIndex. In that case the shared text is empty.
            		listeningTo = shareText;
            	}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
				break;
            case R.id.stop:
    			if (isPlaylistPlaying()) {
                    // Stop is sent as a service command and only while the service holds this
                    // playlist.
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
    			}
    			return true;
            case R.id.rewind:
    			// The service seeks to 0 for whatever track it is playing in this playlist. The
    			// saved progress is reset for the service's current item, while the seek bar
    			// resets only when that item is the shown track.
    			if (isPlaylistPlaying()) {
    				audioService.seekTo(0);
        			if (audioCacheService != null) {
        				if (playlist != null) {
        					AudioItem audioItem = playlist.getCurrentItem();
        					if (audioItem != null) {
        						audioCacheService.setProgress(audioItem.uri, 0);
        					}
        				}
        			}
        			if (getSeekBar() != null && isCurrentTrackPlaying()) {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
        			}
    			}
    			return true;
            case R.id.download:
				// A bound cache is called directly. Otherwise the service is started with a
				// DOWNLOAD command that carries the URI and autoplay set to false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
	    			return true;
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
            case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
            case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
	    			return true;
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
					return true;
				}
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adds an item only if the id is not already in the menu, so entries are never duplicated. Ids
	 * 11–19 match the cases in onContextItemSelected.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;			
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
				if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueued(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming is offered only when no stream, download or playback is already in
				// progress for this URI.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getState(getCurrentFileUri());
					canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED && state != CacheState.PLAYING &&
							state != CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isCurrentTrackPlaying is false, so Play is added and isPlaying
				// is never evaluated.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Only allow seek back if playback has started 
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isDownloaded(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}	
		}
	}

	/**
	 * Cases that break (play, stream, and download-and-play when an item exists) fall through to
	 * the "Play" analytics event at the end. Cases that return skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	PendingIntent pendingIntent;
		switch (item.getItemId()) {
			case 18:
    			if (isPlaylistPlaying()) {
    				audioService.seekTo(0);
        			if (audioCacheService != null) {
        				if (playlist != null) {
        					AudioItem audioItem = playlist.getCurrentItem();
        					if (audioItem != null) {
        						audioCacheService.setProgress(audioItem.uri, 0);
        					}
        				}
        			}
        			if (getSeekBar() != null && isCurrentTrackPlaying()) {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
            			return true;
        			}
    			}
				return true;
			case 15:
				startPlayback(playerType);
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one built with the same intent.
						int requestCode = RequestCodes.next();
						pendingIntent = Podcast_1624908726_d7503c4192.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							// The third argument asks the cache to play after the download. The
							// PendingIntent built above is handed over for that.
							audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
							break;
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
							break;
						}
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
					return true;
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
					return true;
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
					return true;
				}
			case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 14:
				startPlayback(PlayerType.STREAM);
				break;
			case 17:
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
					return true;
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1624908726_d7503c4192");
		return true;
	}

	/**
	 * Reuses this activity for a new request. The playlist is switched only when the manager has
	 * one, and the track only when the intent names a valid index.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1624908726_d7503c4192_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Order matters: load the playlist, show the track, read the play mode, bind the audio
	 * service, start and bind the cache, register the receivers, then refresh the seek bar.
	 * Binding is asynchronous, so showTrack runs here with the services usually unset. The
	 * connection callbacks refresh the status later.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1624908726_d7503c4192_PlaylistManager.getCurrentPlaylist();
		}
        if (playlist != null) {
        	// A track index kept from before (a restart or saved state) takes priority over the
        	// intent's TRACK_INDEX.
        	int index = trackIndex;
        	if (index != -1) {
        		showTrack(index);
        	} else {
        		Intent intent = getIntent();
        		if (intent != null) {
        			index = intent.getIntExtra("TRACK_INDEX", -1);
        			if (index != -1) {
        				showTrack(index);
        			}
        		}	
        	}
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceConnected && !serviceBound) {
        	serviceBound = true;
        	Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
        	// Player type 2 is the value the receiver and the connection callback check for.
        	intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
	        cacheStarted = true; 
	        Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	// Starting the cache service as well as binding it keeps it running after this
	    	// activity unbinds, as Android does for started services.
	    	startService(cacheIntent);
	        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
        	// When the cache is already bound, the same two cache files are selected again, as in
        	// cacheConnection.
        	if (cacheBound && audioCacheService != null) {
        		audioCacheService.setCurrentFile("audio_cache.dat");
        		audioCacheService.loadCacheFileIfNotMarked("Podcast_1624908726_d7503c4192_cache.dat");
        	}
        }
        if (audioReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        	}
        }
        if (downloaderReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
        	if (downloaderReceiver != null) {
        		broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        	}
        }
        if (cacheReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
        	if (cacheReceiver != null) {
        		broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        	}
        }
        updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// The save is requested before the cache reference is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
	
        // Both flags and the service field are reset, so the next onStart binds again.
        if (serviceConnected || serviceBound) {
        	unbindService(audioConnection);
        	serviceConnected = false;
        	serviceBound = false;
        	audioService = null;
        }
        if (cacheBound || cacheStarted) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheStarted = false;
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
        // Clearing the cached views makes progressUpdater stop at its next run. The getters find
        // the views again on the next use.
        statusText = null;
        seekBar = null;
	}
	
	/**
	 * Shows the item at index and makes it the current track. An index without an item leaves
	 * everything unchanged. The method then refreshes text, cache status, duration, progress,
	 * menus and buttons, and logs a "Show Track" event.
	 */
	private void showTrack(int index) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String artist = item.artist;
		String date = item.date;
		
		String dateText = "";
		if (date != null && date.length() > 0) {
			Date episodeDate = DateParser.parse(date);
			Date todayDate = new Date();
			if (episodeDate != null) {
				// Formats the date relative to now with minute resolution, for example as so many
				// hours or days ago. A date that cannot be parsed is shown as the raw string.
				dateText = android.text.format.DateUtils.getRelativeTimeSpanString(
					episodeDate.getTime(), todayDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, 
					android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = date;
			}
		}
		
		// Show episode title
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) titleText.setText(title);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The count is 1-based: index 0 in a playlist of 10 gives the x_of_y string with 1 and
            // 10.
            String trackMessage = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackMessage);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) trackText.setVisibility(View.GONE);
        }
        
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) dateView.setVisibility(View.GONE);
        }
        
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
        	// Only null gets the placeholder. An empty description is shown as is.
        	if (description == null) {
        		descriptionText.setText(getString(R.string.no_description));
        	} else {
        		descriptionText.setText(description);
        	}
        }
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
        	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        	if (artistText != null) {
        		artistText.setText(artist);
        		artistText.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        	if (artistLine != null) artistLine.setVisibility(View.GONE);
        	if (artistText != null) artistText.setVisibility(View.GONE);
        }
        
		// Attempt to update cache status
		updateCacheStatus(item.uri);

		// Keeps the previous track's progress bar from staying visible unless this URI is still
		// downloading.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) hideDownloadProgress();
		// Set total time
		if (item.duration > 0) {
			String totalTime = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(totalTime);
			if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}
		// Attempt to restore saved progress
		resetProgress();
		restoreProgress(item.uri);
		
		updateTrackMenu();
		updateMenuItems();
		
		// Set play button status according to service status
		updatePlaybackState();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, registryIndex) + ")", 
				"Show Track", title);
	}
	
	private boolean isDownloading(String url) {
		if (audioCacheService == null) return false;
		return (audioCacheService.getState(url) == CacheState.DOWNLOADING);
	}

	private CacheState getCacheStatus(String url) {
		if (audioCacheService != null) return audioCacheService.getState(url);
		return CacheState.NONE;
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers therefore
	 * reject empty incoming URIs separately.
	 */
	private String getCurrentFileUri() {
		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
		if (item != null) return item.uri;
		return "";
	}

	/**
	 * Acts only when the service is on this exact track. The cache is marked PAUSED first, then
	 * the PAUSE command is sent.
	 */
	private void pausePlayback() {
		if (audioService == null) return;
		if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Hands this playlist to the service, then plays or fetches the shown item. Local files and
	 * assets play directly. Cached remote items play from disk. In STREAM mode an uncached item
	 * streams. Otherwise a download starts with autoplay. Items that fit none of these only get
	 * the playlist handed over.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2; 
    		audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		
		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			// The seek bar holds either a restored or a user-set position. It becomes the start
			// point and is also saved to the cache.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatus(CacheState.PLAYING);
	    	startAndBind(intent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCacheService != null) {
				if (audioCacheService.isDownloaded(item.uri)) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);
					CacheState state;
					// If we're playing the current file and the service is streaming ...
					if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						state = CacheState.STREAMING;
					} else {
						state = CacheState.PLAYING;
					}
					setStatus(state);
			    	startAndBind(intent);
				} else if (playerType == PlayerType.STREAM) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);
					CacheState state;
					// If we're playing the current file and the service is playing from disk ...
					if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
						state = CacheState.PLAYING;
					} else {
						state = CacheState.STREAMING;
					}
					setStatus(state);
			    	startAndBind(intent);
				} else if (isDownloadable(item.uri)) {
					String url = item.uri;
					if (url != null && url.length() > 0) {
						// Downloads need external storage. Without it, only a toast is shown and
						// nothing is queued.
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress(item.uri, getSeekPosition());
							// The second argument asks for playback after the download. A false
							// return means the download was not started.
							boolean result = audioCacheService.download(url, true);
							if (!result) {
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

	/**
	 * Starting the service makes it survive an unbind. It is bound only when not yet connected;
	 * when already connected, the seek bar is refreshed directly.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			serviceBound = true;
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void setStatusText(String statusString) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(statusString);		
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Rejects null or empty URLs, so they never match the "" returned when no item is shown.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFileUri());
	}

	/**
	 * True when the service holds this playlist and its current track is the shown one.
	 * isPlaylistPlaying below drops the track condition.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}
	
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Invalidates the menu only when the visibility actually changes, so repeated broadcasts do
	 * not rebuild it.
	 */
	private void updateTrackMenu() {
		if (goToCurrentItem != null) {
			boolean oldVisible = goToCurrentItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (oldVisible != newVisible) {
				goToCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Uses the playlist's current index, which comes from the service once its playlist object has
	 * been adopted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * False while the cache is unbound. Otherwise true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, including NONE, STREAMING, PAUSED, ERROR and CANCELLED.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getState(url);
		return !(state == CacheState.QUEUED || 
				state == CacheState.DOWNLOADING || 
				state == CacheState.DOWNLOADED ||
				state == CacheState.PLAYING);
	}
	
	private boolean isQueued(String url) {
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getState(url);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}

	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			setStatus(audioCacheService.getState(url));
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the cached items. The menu is
	 * rebuilt only if one of them changed.
	 */
	private void updateMenuItems() {
		boolean needsInvalidation = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidation = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidation = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidation = true;
			}
		} else {
			String url = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Same rule as in onPrepareOptionsMenu: only remote items that are not yet cached can
			// be downloaded or cancelled.
			boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(url));
			if (downloadItem != null) {
				boolean newVisible = isDownloadable && isDownloadable(url);
				if (downloadItem.isVisible() != newVisible) {
					downloadItem.setVisible(newVisible);
					needsInvalidation = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVisible = isDownloadable && isDownloading(url);
				if (cancelDownloadItem.isVisible() != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsInvalidation = true;
				}
			}
			if (deleteItem != null) {
				boolean newVisible = (audioCacheService.isDownloaded(getCurrentFileUri()));
				if (deleteItem.isVisible() != newVisible) {
					deleteItem.setVisible(newVisible);
					needsInvalidation = true;
				}
			}
		}
		if (needsInvalidation) supportInvalidateOptionsMenu();
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(timeText);		
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(timeText);		
	}

	/**
	 * Applies the service's current state to the UI the same way the STATE_CHANGED branch does. It
	 * does nothing while the service is unbound. When the service is on another track, it shows
	 * the play button and stops blinking. When stopped, it also restores the saved progress after
	 * the reset.
	 */
	private void updatePlaybackState() {
        if (audioService != null) {
        	final boolean ourTrack = isCurrentTrackPlaying();
			updatePlayButtons(audioService.isPlaying() && ourTrack);
        	if (!ourTrack) {
        		stopBlinking();
        		return;
        	}
        	AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        	if (playbackState == AudioService.PlaybackState.Playing) {
        		updateSeekBar();
        		stopBlinking();
        		CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
				setStatus(cacheState);
        	} else if (playbackState == AudioService.PlaybackState.Paused) {
        		startBlinking();
        		setStatus(CacheState.PAUSED);
        	} else if (playbackState == AudioService.PlaybackState.Stopped) {
        		resetProgress();
        		restoreProgress(getCurrentFileUri());
        		stopBlinking();
        		CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
				setStatus(cacheState);
        	} else if (playbackState == AudioService.PlaybackState.Preparing) {
        		stopBlinking();
        		if (playlist != null) {
        			AudioItem item = playlist.getItem(trackIndex);
        			if (item != null) {
        				if (item.isRemote()) {
        					if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
        						setStatusText(getString(R.string.buffering));
        					}
        				}
        			}
        		}
        	}
        }
	}

	/**
	 * While playing, the pause button shows and a tap anywhere on the controls pauses. Otherwise
	 * the play button shows and a tap plays.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (controlsView == null) controlsView = findViewById(R.id.buttons);
		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void resetProgress() {
		if (getSeekBar() != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Ends visible so the time text is not left hidden. It does nothing until currentTimeText has
	 * been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * STOPPED and READY clear the line. Every other state shows its own description.
	 */
	private void setStatus(CacheState state) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDescription(this));
			}
		}
	}

	/**
	 * A saved value of 0 or less leaves the seek bar as it is, which is why showTrack resets it
	 * first.
	 */
	private void restoreProgress(String url) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Looks the view up again on every call. If the service is prepared on this track, it copies
	 * the live duration and position and starts polling while playing. Otherwise it shows the
	 * saved cache progress or 0. It reinstalls the drag listener each time and syncs the buttons.
	 * None of this runs while the service is unbound.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
    		boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean sameTrack = (isSamePlaylist && (audioService.currentTrackIndex == trackIndex));
    		if (audioService.isPrepared() && sameTrack) {
    			int duration = audioService.getDuration();
    			seekBar.setMax(duration);
    			int position = audioService.getPosition();
    			if (position > 0) {
    				seekBar.setProgress(position);
    				setCurrentTime(TimeFormatter.formatMillis(position));
    			} else {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    			duration = audioService.getDuration();
    			String totalTime = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
    			setTotalTime(totalTime);
    			// Schedule next update
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressUpdater, 1000);
    			}
    		} else {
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
    			} else {
    				// With no cache or no item, only the bar is reset and the time text is left as
    				// it is.
    				seekBar.setProgress(0);
    			}
    		}
   			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
       			@Override
       			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       				// Only user drags are handled. The service seeks only when it is on this
       				// track, while the time text and saved progress always follow the drag.
       				if (fromUser) {
       					if (audioService != null) {
           					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    		boolean sameTrack = (isSamePlaylist && (audioService.currentTrackIndex == trackIndex));
                    		if (sameTrack) {
                       			audioService.seekTo(progress);
                    		}
                   			setCurrentTime(TimeFormatter.formatMillis(progress));
                   			if (audioCacheService != null) {
                   				audioCacheService.setProgress(getCurrentFileUri(), progress);
                   			}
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
    		// Set play button according to state
			updatePlayButtons(audioService.isPlaying() && sameTrack);
        }
	}

	/**
	 * Each tick toggles the visibility of the current-time text. startBlinking and stopBlinking
	 * drive it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeText.setVisibility(visibility);
				titleVisible = !titleVisible;
			}
		}
		
	});
	
	/**
	 * -1 resolves the colour from the theme's toolbar attribute. If that attribute is 0, the
	 * previous tintColor is kept. SRC_IN recolours the icons while keeping their shapes.
	 */
	private void applyTint(int tint) {
		if (tint == -1) {
	    	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    	if (toolbarTheme != 0) {
	    		tint = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
	    		tintColor = tint;
	    	}
		} else {
			tintColor = tint;
		}
		
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
        	play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView current = (TextView)findViewById(R.id.time_current);
    	if (current != null) {
    		current.setTextColor(tintColor);
    	}
    	
        TextView status = (TextView)findViewById(R.id.status_text);
    	if (status != null) {
    		status.setTextColor(tintColor);
    	}
    	
		TextView total = (TextView)findViewById(R.id.time_total);
    	if (total != null) {
    		total.setTextColor(tintColor);
    	}
    	
        TextView trackHeader = (TextView)findViewById(R.id.track_text);
        if (trackHeader != null) {
        	trackHeader.setTextColor(tintColor);
        }
        
        TextView dateHeader = (TextView)findViewById(R.id.date_text);
        if (dateHeader != null) {
        	dateHeader.setTextColor(tintColor);
        }
	}
}
