/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, status text
 * and a download, cancel and delete menu. onStart binds to AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop undoes each of these. All parts share the
 * fields playlist, trackIndex, audioService and audioCacheService, and the receivers act only on
 * broadcasts whose URI matches getCurrentFile(). showTrack draws a track and then syncs it with
 * live playback, while playWithMode chooses between direct play, play from cache, streaming and a
 * queued download.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * Besides its own UI, the activity supplies the hooks MivorioActivity asks for near the end of the
 * class: toolbar, parent navigation, window color and analytics names.
 */
public class Podcast687_Episode extends MivorioActivity {
    
    /**
     * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
     * broadcast's URI equals getCurrentFile(), so events about other episodes leave this screen
     * unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
         
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
                    	
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
            	// LOADED carries a cache file name rather than a URI, and it only matters when it
            	// names one of the two cache files this activity selects in cacheConnection and
            	// onStart.
            	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast687_cache.dat"))) {
            		updateDownloadMenu();
            	}
            	
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // getCurrentFile() returns "" when no track is shown, and the length check stops
                // an empty URI from matching that empty value.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	updateDownloadMenu();
                }
                
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	// The progress bar is hidden before the menu and status change, so a finished
                	// download leaves no bar at a full or partial value.
                	hideDownloadProgress();
                	updateDownloadMenu();
                	showCacheStatus(CacheState.DOWNLOADED);
                	// Records DOWNLOADED for this URI. When the audio service is on this track, the live
                	// playback position is stored with it. Otherwise seekPosition stays -1 and
                	// only the state changes, keeping any stored progress.
                	if (fromUri != null && audioCacheService != null && playlist != null) {
    					int seekPosition = -1;
                		if (isThisTrackPlaying()) {
                			seekPosition = audioService.getPosition();
                		} 
                		if (seekPosition != -1) {
                			audioCacheService.setProgressAndState(fromUri, seekPosition, CacheState.DOWNLOADED);
                		} else {
                			audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                		}
    				}
                }
                
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
            	// File deleted.
            	final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // A deleted file first shows the deleted text. After 4.5 seconds the posted
                // runnable replaces it with the normal status and refreshes the menu, so the
                // delete item can disappear.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	setStatusText(context.getString(R.string.status_deleted));
                	if (handler != null) {
                		// The handler is created along with the activity, so the delayed runnable
                		// runs on the same thread as this receiver and may touch views.
                		handler.postDelayed(new Runnable() {
							public void run() {
								// Priority: live playing beats live paused, which beats the stored
								// cache state. Without an audio service only the cache state is
								// used.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getState(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getState(getCurrentFile()));
								}
								updateDownloadMenu();
							}
                		}, 4500);
                	}
                	Toast.makeText(Podcast687_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            	// Download cancelled.
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	showCacheStatus(CacheState.CANCELLED);
                	updateDownloadMenu();
                }
                
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	// A non-empty message from the service is shown in full. Otherwise the generic
                	// ERROR description from the enum is shown.
                	String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                	if (errorMessage != null && errorMessage.length() > 0) {
                		setStatusText(context.getString(R.string.error_message, errorMessage));
                	} else {
                		showCacheStatus(CacheState.ERROR);
                	}
                	updateDownloadMenu();
                }
                
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// STATUS_CHANGE names its file with the FILE extra, not FROM_URI as the other
            	// cache broadcasts do.
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                	if (statusString != null) {
                		// statusString must be the exact name of a CacheState constant, because
                		// Enum.valueOf throws IllegalArgumentException for any other name.
                		CacheState status = CacheState.valueOf(statusString);
                		showCacheStatus(status);
                		updateDownloadMenu();
                	}
                }
        	}
        }
    }
    
    // This receiver gets activated when state changes happen in the AudioService.
    // It updates the playback buttons, the seek bar, and the status text to provide
    // a live status display while the user is watching the screen.
    public class AudioServiceReceiver extends BroadcastReceiver {
         
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
                    	
            // STATE_CHANGED drives the play and pause buttons, the blinker and the status line for
            // this track.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
            	String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
            	int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
            	
            	// All conditions must hold: player type 2, a loaded playlist, an item in the
            	// broadcast, and the playlist's current index equal to the shown track with the
            	// same item. Example: the user views track 3 while track 5 plays, so 5 is not 3
            	// and the else branch resets this screen's controls.
            	if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
            		// It's about our playlist. Change the play/pause button state.
                	PlaybackState state = PlaybackState.valueOf(stateString);
                	updatePlayPauseButtons(state == PlaybackState.Playing);

                    if (state == PlaybackState.Playing) {
                    	// Start showing the seek bar and current time progress.
                    	updateSeekBar();
                    	
                    	// Reset the blinker.
                    	stopBlinking();
                    	
                    	// Update the cache status message.
                    	showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                    
                    } else if (state == PlaybackState.Paused) {
                    	// Blink the current time while paused.
                    	startBlinking();
                    	showCacheStatus(CacheState.PAUSED);
                    
                    } else if (state == PlaybackState.Stopped) {
                    	// Stopped drops the seek bar to zero. Unlike syncPlaybackState, this path
                    	// does not restore the cached position.
                    	resetProgress();
                    	stopBlinking();
                    	
                    	// Update the cache status message.
                    	showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    	
                    } else if (state == PlaybackState.Preparing) {
                    	// Preparing shows the buffering text only for a remote file that is not in
                    	// the cache. A local or downloaded file keeps its current status.
                    	stopBlinking();
                    	
                    	if (playlist != null) {
                    		AudioItem item = playlist.getItem(trackIndex);
                    		if (item != null) {
                    			if (item.isRemote()) {
		                        	if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
		                        		setStatusText(getString(R.string.buffering));
		                        	}
                    			}
                    		} else {
                    			return;
                    		}
                    	} else {
                    		return;
                    	}
                    }
                    
                    // Update the "Goto current track" menu item once playback starts.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                    	updateGotoTrackMenu();
                    }
                    
            	} else {
            		// The playing track isn't from our playlist. Reset our buttons, progress bar,
            		// and status text.
            		resetProgress();
            		updatePlayPauseButtons(false);
            		stopBlinking();
            	}
            	
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
            	// POSITION_CHANGED is matched by file URI instead of playlist index, so it also
            	// updates the screen when this file plays under another index.
            	String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
            	if (isCurrentFile(currentFile)) {
            		// It's about the current track. Update our seekbar.
                	int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                	if (getSeekBar() != null) {
                        // getSeekBar() has just filled the seekBar field, which is why the field
                        // can be used directly.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                	// Writing each position into the cache lets restoreCachedProgress put the seek
                	// bar back here when the episode is reopened.
                	if (audioCacheService != null) {
                		audioCacheService.setProgress(currentFile, position);
                	}
            	}
            
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Not handled here.
            
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            	// Show the new track only if it isn't the one we're on already.
            	int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
            	// The local trackIndex shadows the field, so the activity's own index is named
            	// through Podcast687_Episode.this. The screen follows the service only while it
            	// plays this playlist.
            	if (trackIndex != Podcast687_Episode.this.trackIndex && isPlayingThisPlaylist()) {
            		showTrack(trackIndex);
            	}
            
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
            	// A playback error shows the ERROR status only while the audio service is bound.
            	if (audioService != null) {
            		showCacheStatus(CacheState.ERROR);
            	}
            }
        }
    } 
        
    /**
     * Plays with playbackMode, which onStart reads from the user's preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
        	playWithMode(playbackMode);
        	
			getActivityTitleForAnalytics();
        	// Each tap on Play logs one analytics event, whichever path playWithMode then takes.
        	Analytics.trackEvent("Podcast Episode", "Play", "Podcast687");
        }
    }
    
    /**
     * pausePlayback ignores the tap unless the service's current track is the one shown.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
        	pausePlayback();
        }
    }
    
    /**
     * Shows raw byte progress from the file downloader for the shown episode and updates the
     * download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
                    	
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                	long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                	// With a known total, the status reads "x of y" and the bar is scaled. When
                	// the server gives no total, the status shows only the bytes received so far.
                	if (total > 0) {
                		setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                		
                		// Update the progress bar
                    	int bytes = TimeFormatter.toProgressUnits(progress);
                    	// Both counts pass through the same conversion, so the bar's max and
                    	// progress use the same units.
                    	int totalBytes = TimeFormatter.toProgressUnits(total);
                    	if (downloadProgress == null) {
                    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    	}
                    	if (downloadProgress != null) {
                    		downloadProgress.setMax(totalBytes);
                    		downloadProgress.setProgress(bytes);
                    		// The bar hides itself once progress reaches the total. Example:
                    		// 5,000,000 of 5,000,000 bytes gives equal units, so the bar is set to
                    		// GONE.
                    		downloadProgress.setVisibility((bytes < totalBytes ? View.VISIBLE : View.GONE));
                    	}
                    	
                	} else {
                		setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                	}
                	updateDownloadMenu();
                }
                
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	// The cancel path mirrors the cache service's CANCELLED branch and also hides
                	// the progress bar.
                	showCacheStatus(CacheState.CANCELLED);
                	hideDownloadProgress();
                	updateDownloadMenu();
                }
                
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                	if (errorMessage != null && errorMessage.length() > 0) {
                		setStatusText(context.getString(R.string.error_message, errorMessage));
                	} else {
                		showCacheStatus(CacheState.ERROR);
                	}
                	// After a download error the partial progress bar is hidden, whichever error
                	// text was shown.
                	hideDownloadProgress();
                	updateDownloadMenu();
                }
            }
        }
    }
    
    /**
     * Bundle key that carries trackIndex across recreation; onSaveInstanceState writes it and
     * onCreate reads it.
     */
    private static final String STATE_TRACK_INDEX = "Track";
    
    /**
     * Static switch that gates every download, cancel and delete menu item. Nothing in this class
     * assigns it after this initialiser.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Resolved once in onCreate and used only to build the analytics category in showTrack.
     */
    int podcastIndex = -1;
        
    // Parent checking
    private static ParentChecker parentReachability = new ParentChecker();
    
    /**
     * Index of the shown track in playlist, or -1 when no track is shown. showTrack sets it only
     * after it finds an item at the new index, and onCreate restores it from the saved state.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareOption = true;
    
    // Audio service playback mode -- stream or download.
    private PlayerType playbackMode = PlayerType.STREAM;
    
	// Download progress
    private ProgressBar downloadProgress;
    
    // Theme color
	private int toolbarColor;
   
    /**
     * Tint for the buttons and texts until applyToolbarColor resolves a theme or swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    
    // The handler for delayed status updates
    private final Handler handler = new Handler();
    
    /**
     * Flips on every blink tick, so successive ticks alternate between showing and hiding the
     * time.
     */
    private boolean blinkVisible;
    
    // Toggles the current time text between visible and invisible.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each run sets the visibility from blinkVisible and then inverts it. Nothing happens
		// while currentTimeText has not yet been looked up.
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    
    /**
     * Finds the seek bar on first use. Callers then use the seekBar field directly, relying on
     * this call to have filled it.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null before the menu
	 * exists, which is why every update method checks them for null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap buttonsView between them
	 * without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // The current playlist
    private Playlist playlist;
    private SeekBar seekBar;
	
    /**
     * audioBindPending is set before bindService returns. onStop unbinds when either flag is set,
     * so a bind that never completed is still released.
     */
    private boolean audioServiceConnected;
    private boolean audioBindPending;
	private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private FileDownloaderReceiver downloadReceiver;
    
    // The cache service
    private AudioCacheService audioCacheService;
    /**
     * Same connected and pending pair as for the audio service, used by onStart and onStop for the
     * cache binding.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Returns the URI of the shown track, or "" when there is no playlist or no item at
     * trackIndex. Callers compare with equals, so "" matches no real URI.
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
    
    /**
     * Compares the playlist's current index with the shown track. After hookup in
     * onServiceConnected, that index is the service's.
     */
    private boolean isOnCurrentTrack() {
    	if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * True when the service holds the same playlist and is positioned on the shown track, even
     * while paused or stopped. It does not check whether audio is actually playing.
     */
    private boolean isThisTrackPlaying() {
    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * The same playlist test as isThisTrackPlaying without the index check, so any track of this
     * playlist counts.
     */
    private boolean isPlayingThisPlaylist() {
    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
	/**
	 * Gives NONE when the cache service is not bound, so showTrack treats an unbound cache as "not
	 * downloading".
	 */
	private CacheState getCacheStatus(String uriString) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uriString);
		} else {
			return CacheState.NONE;
		}
	}
    
    /**
     * The options menu and the context menu use this for the cancel item, so a QUEUED file can be
     * cancelled there. updateDownloadMenu uses isDownloading instead.
     */
    private boolean isQueuedOrDownloading(String uriString) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState tempState = audioCacheService.getState(uriString);
    	if (tempState == CacheState.QUEUED || tempState == CacheState.DOWNLOADING) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Only DOWNLOADING counts, without QUEUED.
     */
    private boolean isDownloading(String uriString) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState tempState = audioCacheService.getState(uriString);
    	if (tempState == CacheState.DOWNLOADING) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
	/**
	 * False without a bound cache and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Any other
	 * state, such as NONE, PAUSED, STREAMING, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(String uriString) {
 		if (audioCacheService == null) {
 			return false;
 		}
 		
		CacheState tempState = audioCacheService.getState(uriString);
		if (tempState == CacheState.QUEUED ||
				tempState == CacheState.DOWNLOADING ||
				tempState == CacheState.DOWNLOADED ||
				tempState == CacheState.PLAYING) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Null or empty input never matches, so an empty URI from a broadcast never equals the ""
	 * returned when no track is shown.
	 */
	private boolean isCurrentFile(String uriString) {
		if (uriString == null || uriString.length() == 0) {
			return false;
		}
		
		String currentUri = getCurrentFile();
		if (uriString.equals(currentUri)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds the item only if the id is not already in the menu, so repeated calls cannot create
	 * duplicates. It uses group 0 and order 0.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}
	
	/**
	 * Moves the seek bar and time text to the stored position in milliseconds. A stored 0 or less
	 * leaves both as they are, which after resetProgress means 0:00.
	 */
	private void restoreCachedProgress(String uriString) {
        if (audioCacheService != null) {
        	int seekPosition = audioCacheService.getProgress(uriString);
        	if (seekPosition > 0) {
        		// Set the seekbar position
        		if (getSeekBar() != null) {
        			seekBar.setProgress(seekPosition);
            		setCurrentTime(TimeFormatter.formatMillis(seekPosition));
        		}
        	}
        }
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service. If that reference is empty the method
			// returns early and audioServiceConnected stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) return;
			audioServiceConnected = true;
			// Called before the playlist handling, so the bar reflects the live position as soon
			// as the service is known.
			updateSeekBar();
			
			// Give the audio service our playlist if necessary.
            if (playlist != null) {
            	// Decides whether the service should take this screen's playlist. It does so when
            	// the service's list is empty, or when it holds a different list that is not
            	// preparing, playing or paused. A different list that is active is left alone.
            	boolean forceLoad = false;
            	Playlist tempPlaylist = audioService.getPlaylist();
            	if (tempPlaylist != null && tempPlaylist.size() != 0) {
            		// When both are the same playlist, the service's instance is adopted, so both
            		// sides share one object and one current index.
            		if (playlist.isSamePlaylist(tempPlaylist)) {
            			// This is our playlist. Hook up to it.
            			playlist = tempPlaylist;
            		} else if (tempPlaylist.playbackState != PlaybackState.Preparing && 
            				tempPlaylist.playbackState != PlaybackState.Playing && 
            				tempPlaylist.playbackState != PlaybackState.Paused) {
            			forceLoad = true;
            		}
            	} else {
            		// Empty playlist in the AudioService, so give the AudioService 
            		// our playlist.
            		forceLoad = true;
            	}
            	
     	        if (forceLoad) {
     	        	audioService.setPlaylist(playlist);
     	        	// The playlist is handed over together with player type 2, the type that the
     	        	// STATE_CHANGED handler and the playlist recovery below test for.
     	        	audioService.playerType = 2;
     	        }
            	    
            	// Rebuilds the options menu, so onPrepareOptionsMenu can evaluate the goto and
            	// download items against the now-bound service.
            	supportInvalidateOptionsMenu();
            	
            	if (audioService != null) {
            		// If the service is paused on this very track, the time starts blinking right
            		// away, as it would after a Paused broadcast.
            		if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
            			AudioItem audioItem = playlist.getCurrentItem();
            			if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
            				startBlinking();
            			}
            		}
            	} return;
            	
            } else {
            	// Retrieve the playlist from the audio service
            	Playlist tempPlaylist = audioService.getPlaylist();
            	// Without a local playlist, the service's list is adopted only when it is
            	// non-empty, uses player type 2, and names this class as its activity or owner.
            	// The screen then jumps to the service's current track.
            	if (tempPlaylist != null && tempPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
            		String classname = Podcast687_Episode.this.getClass().getName();
                	if (classname.equals(tempPlaylist.activityClassName) || 
                			classname.contains(tempPlaylist.ownerName) ) {
                		playlist = tempPlaylist;
                		showTrack(playlist.getCurrentIndex());
                	}
            	}
            }
		}

		// Clearing the reference makes every null check in the class treat the service as absent
		// until the next bind.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * startService keeps the service running on its own. The bind is added only when none exists,
	 * and an existing connection just refreshes the seek bar.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioBindPending = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// cacheBound is set even if the reference is empty, so onStop still unbinds.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the main cache file and loads this podcast's cache file, then reads
				// state for the shown track.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast687_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// The cached position is restored only when the service is not on this
						// track, so a live position set by updateSeekBar is not overwritten.
						if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)) {
							restoreCachedProgress(audioItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Builds the controls and wires the buttons. The playlist is normally loaded in onStart, which
	 * also shows the track restored here into trackIndex.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers and unregisters all receivers through it.
		mBroadCastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast687_activity_title);
		
		// Inflates the episode controls into the stub. With NO_ID as the inflated id, the inflated
		// root keeps its own layout id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		} 
    
		// Some misc. first-time initialization

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open
			// onCreateContextMenu.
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
		
		// Looked up once per instance, since it only changes from its initial -1.
		if (podcastIndex == -1) {
			podcastIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast687");
		}
		
		// Load the current track from a saved instance
		if (savedInstanceState != null) {
			// The restored index is shown later, in onStart, once the playlist is loaded.
			trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Or from an intent
		if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast687_PlaylistManager.getCurrentPlaylist();
	        	showTrack(index);
	        }
		}

		// Load an ad into the content ad layout in this activity.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set the colors to default values. They change later when
		// the swatch is ready.
		applyToolbarColor(-1);
	}

	/**
	 * rgb of -1 means no swatch color, so the backgrounds stay as they are. The tint is still
	 * reapplied from bodyTextColor, which can also be -1 and then means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that MivorioActivity inflates.
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * -1 selects the theme's toolbar color, and a style id of 0 keeps the previous accentColor.
	 * Since -1 equals 0xFFFFFFFF, opaque white always takes the theme path. SRC_IN paints the
	 * icons in the accent color while keeping their shapes.
	 */
	private void applyToolbarColor(int rgb) {
		if (rgb == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, styleId));
			}
		} else {
			accentColor = rgb;
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
    	if (playView != null) {
    		playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}

		playView = (ImageView)findViewById(R.id.pause);
    	if (playView != null) {
    		playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
	    TextView tempView = (TextView)findViewById(R.id.time_current);
    	if (tempView != null) {
        	tempView.setTextColor(accentColor);
    	}
    	tempView = (TextView)findViewById(R.id.status_text);
    	if (tempView != null) {
        	tempView.setTextColor(accentColor);
    	}
    	tempView = (TextView)findViewById(R.id.time_total);
    	if (tempView != null) {
        	tempView.setTextColor(accentColor);
    	}
	    tempView = (TextView)findViewById(R.id.track_text);
	    if (tempView != null) {
	    	tempView.setTextColor(accentColor);
	    }
	    tempView = (TextView)findViewById(R.id.date_text);
	    if (tempView != null) {
	    	tempView.setTextColor(accentColor);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Fills the same banner slot as onCreate when MivorioActivity reports a delayed ad load.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Called when this activity is reused. setIntent makes getIntent() in onStart return the new
	 * intent, and a TRACK_INDEX of -1 leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist tempPlaylist = Podcast687_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
			
		// Jumps to the playlist's current index. -1 means nothing is current and shows a toast
		// instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
			
		// Rewinds the service and stores position 0 for the playlist's current item, which can be
		// a different track from the one shown. The seek bar here is only reset when the shown
		// track is the playing one.
		case R.id.rewind:
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
    				AudioItem audioItem = playlist.getCurrentItem();
    				if (audioItem != null) {
    					audioCacheService.setProgress(audioItem.uri, 0);
    				}
    			}
				
				if (getSeekBar() != null && isThisTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
			
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				// Stop is sent as a service intent. The UI updates when the resulting
				// STATE_CHANGED broadcast arrives.
				intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);		
				startService(intent);
			}
			return true;
			
		// A bound cache service is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY
		// false starts it, so the menu works before the binding completes.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		
		case R.id.cancel_download:
			// Cancel has no intent fallback and does nothing while the cache service is unbound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
    			startService(intent);
			}
			return true;
		
		// Builds "title (artist, album, date) uri", leaving out missing parts. Example: title "Ep
		// 1", artist "A", no album and a parseable date give "Ep 1 (A, <short date>) <uri>". A
		// date that fails to parse is dropped, so a track with only such a date gets "()".
		case R.id.share:
			String shareTitle = getTitle().toString();
			String description = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					description = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String releaseDate = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
					
					if (hasArtist || hasAlbum || hasReleaseDate) {
						// We have something extra to add
						description += " (";
					
						if (hasArtist) {
							description += artist;
							
							// Artist, album, and date.
							if (hasAlbum) {
								description += (", " + album);
							}
							if (hasReleaseDate) {
								Date date = DateParser.parse(releaseDate);
								if (date != null) {
									description += (", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							
						} else if (hasAlbum) {
							description += album;
							if (hasReleaseDate) {
								Date date = DateParser.parse(releaseDate);
								if (date != null) {
									description += (", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasReleaseDate) {
							Date date = DateParser.parse(releaseDate);
							if (date != null) {
								description += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						// Close the info section
						description += ")";
					}
					description += " ";
					description += audioItem.uri;
				}
				// shareTitle is replaced whenever a playlist exists. With no item at trackIndex,
				// description is still "", so the shared title is empty.
				shareTitle = description;
			}
			// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
					getString(R.string.listening_to, shareTitle));
			startActivity(shareIntent);
			return true;
		}
		
		// Items not handled here, such as toolbar navigation, go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// No extra work is done here, because onCreate already reads trackIndex from the same
		// bundle.
		super.onRestoreInstanceState(savedInstanceState);
	} 
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the index is saved. The playlist itself is fetched again from
		// Podcast687_PlaylistManager in onStart.
		outState.putInt(STATE_TRACK_INDEX, trackIndex);
	}
	
	public void onDestroy() {
		if (blinker != null) {
			// Stops the blink timer before the activity and its views are destroyed.
			blinker.stop();
		}
		super.onDestroy();
	} 
	
	public void onPause() {
		super.onPause();
	}
	
	private LocalBroadcastManager mBroadCastManager;
	
	/**
	 * Runs in order: load the playlist and show the track, read the play mode, bind both services,
	 * register the receivers, then refresh the seek bar.
	 */
	public void onStart() {
		super.onStart();
		
        // Get the current playlist, then show the current track.
		if (playlist == null) {
			// The playlist comes from Podcast687_PlaylistManager only when none is held. One
			// adopted from the service is kept across stop and start.
			playlist = Podcast687_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
		        if (intent != null) {
		        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        		if (index != -1) {
	        			showTrack(index);
	        		}
		        }
			}
		}
		
		// Read again on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Connect to the audio service.
        if (!audioServiceConnected && !audioBindPending) {
  			audioBindPending = true;
  			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
        	intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
  		}
		
		// Connect to the cache service.
		if (!cacheBound && !cacheBindPending) {
			// The cache service is started and then bound, so it keeps running after this activity
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast687_cache.dat");
		}
        
        // Each receiver is registered only when its field is null. onStop clears the fields, so
        // every start registers each receiver once.
        if (audioStateReceiver == null) {
 	       IntentFilter broadcastIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
 	       broadcastIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
 	       broadcastIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
 	       broadcastIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
 	       broadcastIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
 	       broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
 	       
 	       audioStateReceiver = new AudioServiceReceiver();
 	       if (audioStateReceiver != null) {
 	    	   mBroadCastManager.registerReceiver(audioStateReceiver, broadcastIntentFilter);
 	       }
        }

	    if (downloadReceiver == null) {
	    	IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
		    downloadIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
		    downloadIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
		    downloadIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
		    downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		    downloadReceiver = new FileDownloaderReceiver();
		    if (downloadReceiver != null) {
		    	mBroadCastManager.registerReceiver(downloadReceiver, downloadIntentFilter);
		    }
	    }
	    
	    if (cacheReceiver == null) {
	    	IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
	    	cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
	    	cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		   cacheReceiver = new AudioCacheServiceReceiver();
		   if (cacheReceiver != null) {
			   mBroadCastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		   }
	   }
	   
	   // Returns early if the audio service is not bound yet; onServiceConnected calls it again
	   // once it is.
	   updateSeekBar();
	}
		
	/**
	 * STOPPED and READY show an empty line. Every other state shows its own description, which the
	 * state produces from this context.
	 */
	private void showCacheStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Idle states show no text.
			if (cacheState == CacheState.STOPPED ||
					cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getDescription(this));
			}
		}
	}
	
 	@Override
 	public void onStop() {
 		super.onStop();
 		
 		// The save request is made while audioCacheService still refers to the bound service,
 		// before it is cleared below.
 		AudioCacheService.requestSaveCache(this, audioCacheService);
    	
 		// Disconnect from the audio service.
 		if (audioServiceConnected || audioBindPending) {
 			unbindService(audioConnection);
 			audioServiceConnected = false;
 			audioBindPending = false;
 			audioService = null;
 		}
 		
 		// Disconnect from the cache service.
 		if (cacheBound || cacheBindPending) {
 			unbindService(cacheConnection);
 			cacheBound = false;
 			cacheBindPending = false;
 			audioCacheService = null;
 		}

     	 // Release the audio service receiver
     	 if (audioStateReceiver != null) {
          mBroadCastManager.unregisterReceiver(audioStateReceiver);
          audioStateReceiver = null;
         }
     	 
         // Release the download receiver
         if (downloadReceiver != null) {
        	 mBroadCastManager.unregisterReceiver(downloadReceiver);
        	 downloadReceiver = null;
         }
         
         // Release the cache receiver
         if (cacheReceiver != null) {
        	 mBroadCastManager.unregisterReceiver(cacheReceiver);
        	 cacheReceiver = null;
         }
         
         // Drop cached view references
         statusText = null;
         seekBar = null;
 	}
 	
 	@Override
 	public void onResume() {
 		super.onResume();
 	}

 	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
         // Keeps references to the items that onPrepareOptionsMenu and the update methods show or
         // hide later.
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.podcast_episode_options_menu, menu);
         
         gotoCurrentItem = menu.findItem(R.id.goto_current_track);
         downloadItem = menu.findItem(R.id.download);
         cancelDownloadItem = menu.findItem(R.id.cancel_download);
         deleteItem = menu.findItem(R.id.delete);
         
         if (showShareOption == true) {
        	 MenuItem shareItem = menu.findItem(R.id.share);
        	 if (shareItem != null) {
        		 // The share item is always kept in the toolbar with its share icon when sharing
        		 // is allowed.
        		 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		 if (shareItem != null) {
        			 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			 shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		 }
        	 }
         } else {
        	 menu.removeItem(R.id.share);
         }

         // Delegates to the MivorioActivity overload, which takes the inflater and a flag.
         return super.onCreateOptionsMenu(inflater, menu, true);
    }
 	
 	@Override
 	public boolean onPrepareOptionsMenu(Menu menu) {
 		// Goto is shown only when the service plays this playlist, has a current index, and that
 		// index differs from the shown track.
 		if (gotoCurrentItem != null) {
 			if (playlist != null && audioService != null) {
 				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
 				int currentIndex = playlist.getCurrentIndex();
 				gotoCurrentItem.setVisible(playlistsMatch && currentIndex != -1 && currentIndex != trackIndex);
 			} else {
 				gotoCurrentItem.setVisible(false);
 			}
 		}
 		
 		// Example: a remote file in state DOWNLOADING shows no download item (canDownload is
 		// false), shows the cancel item, and hides delete because the file is not yet downloaded.
 		if (downloadsEnabled && audioCacheService != null && playlist != null) {
 			String currentFile = getCurrentFile();
 			AudioItem audioItem = playlist.getItem(trackIndex);
 			boolean remoteFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
 			if (downloadItem != null) {
 				downloadItem.setVisible(remoteFile && canDownload(currentFile));
 			}
 			if (cancelDownloadItem != null) {
 				cancelDownloadItem.setVisible(remoteFile && isQueuedOrDownloading(currentFile));
 			}
 			if (deleteItem != null) {
 				// Delete is offered only for a remote file that the cache reports as downloaded.
 				// Assets and local files never show it.
 				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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
 	 
 	/**
 	 * Builds the long-press menu from the track's cache and playback state. The ids 11 to 19 used
 	 * here must match the cases in onContextItemSelected.
 	 */
 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
 		super.onCreateContextMenu(menu, v, menuInfo);
 		
 		if (menu == null) return;
 		
 		menu.setHeaderTitle(R.string.audio_context_menu_title);
 		
 		if (audioCacheService != null && playlist != null) {
 			AudioItem audioItem = playlist.getItem(trackIndex);
 			// Covers a remote file that is not yet downloaded. Here the menu can offer download,
 			// cancel and stream as well as pause and stop.
 			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
 				if (downloadsEnabled && canDownload(getCurrentFile())) {
 					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
 					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
 				}

 				if (isQueuedOrDownloading(getCurrentFile())) {
 					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
 				}

 				// Don't offer streaming if the file is streaming, downloading, downloaded,
 				// playing or paused.
 				String currentFile = getCurrentFile();
 				boolean streamEnabled = false;
 				if (audioCacheService != null) {
 					CacheState cacheState = audioCacheService.getState(currentFile);
 					// Streaming is offered unless the file is already streaming, downloading,
 					// downloaded, playing or paused. Example: state NONE or CANCELLED adds the
 					// stream item.
 					streamEnabled = !(cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING ||
 							cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || 
 							cacheState == CacheState.PAUSED);
 				}
 				if (streamEnabled) {
 					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
 				}

 				if (isThisTrackPlaying() && audioService.isPlaying()) {
 					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
 				}
 				if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
 					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
 				}
 			} else if (audioService == null) {
 				// Show the Play item unless this track is already playing.
 				if (!(isThisTrackPlaying() && audioService.isPlaying())) {
 					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
 				}
 			} else {
 				if (!(isThisTrackPlaying() && audioService.isPlaying())) {
 					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
 				}
 				if (isThisTrackPlaying() && audioService.isPlaying()) {
 					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
 				}
 				if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
 					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
 				}
 			}
 		
 			// Show Rewind if the seekbar isn't at 0.
 			if (seekBar != null && seekBar.getProgress() > 0) {
 				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
 			}
 			
 			// Show Delete if the file has been downloaded.
 			if (audioCacheService.isDownloaded(getCurrentFile())) {
 				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
 			}
 		}
 	}
	
	/**
	 * Cases that return true skip the analytics call. Only the play-type cases that break (11 with
	 * an item found, 14 and 15) reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Intent intent = null;
		
 		// Synchronize this with the possible values
 		// populated in the menu 
 		switch (item.getItemId()) {
 		
 		case 11:
 			// Download and play.
 			if (playlist != null) {
 				AudioItem audioItem = playlist.getItem(trackIndex);
 				if (audioItem != null) {
 					// The pending intent plays this track once the download finishes, and each one
 					// gets a new request code from RequestCodes.
 					int reqCode = RequestCodes.next();
 					PendingIntent pendingIntent = Podcast687.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, reqCode);
 					if (audioCacheService != null) {
 						audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
 					} else {
 						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
 		 				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
 		 				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
 		 				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
 		 				startService(intent);
 					}
 					// break is reached only when an item exists. Otherwise the method falls
 					// through to the return true below.
 					break;
 				}
 			}
 			return true;
 			
 		case 12:
 			// Download.
 			if (audioCacheService != null) {
 				audioCacheService.download(getCurrentFile(), false);
 			} else {
 				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
 				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
 				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
 				startService(intent);
 			}
 			return true;
 			
 		case 13:
 			// Cancel download.
 			if (audioCacheService != null) {
 				audioCacheService.cancelDownload(getCurrentFile());
 			}
 			return true;
 			
 		// Forces streaming whatever the preferred playbackMode is.
 		case 14:
 			// Stream it, even if it's not downloaded yet.
 			playWithMode(PlayerType.STREAM);
 			break;

 		case 15:
 			// Play uses the same preferred mode as the Play button.
 			playWithMode(playbackMode);
 			break;
 			
 		case 16:
 			// Pause.
 			if (isThisTrackPlaying()) {
 				pausePlayback();
 			}
 			return true;

 			
         case 17:
         	// Stop.
         	if (isPlayingThisPlaylist()) { 
     			intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);		
     			startService(intent);
     		}
         	return true;
         	
         // Same steps as the Rewind options item: seek to 0, store 0 for the playlist's current
         // item, and reset the bar only when this track is the one playing.
         case 18:
         	// Rewind.
         	if (isPlayingThisPlaylist()) {
     			audioService.seekTo(0);
     			
     			if (audioCacheService != null && playlist != null) {
     				AudioItem audioItem = playlist.getCurrentItem();
     				if (audioItem != null) {
     					audioCacheService.setProgress(audioItem.uri, 0);
     				}
     			}
     			
     			if (getSeekBar() != null && isThisTrackPlaying()) {
     				seekBar.setProgress(0);
     				setCurrentTime("0:00");
     			}
         	}
         	return true;
         	
 		case 19:
 			// Delete.
 			if (audioCacheService != null) {
 				audioCacheService.deleteCachedFile(getCurrentFile());
 			} else {
 				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
    			startService(intent);
 			}
 			return true;
 			
 		default:
 			return super.onContextItemSelected(item);
 		}
 		
 		// Notify Analytics that the player has been started.
		getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast687");
         	
 		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
 		// Marks this screen as a detail screen for MivorioActivity.
 		return true;
 	}
	
 	@Override
	public String[] getParentClassNamesArray() {
 		Resources res = getResources();
 		// Parent activity class names come from a string-array resource.
 		return res.getStringArray(R.array.activity_000_classes);
 	}
 	
 	@Override
    protected boolean isParentReachable() {
 		// Parent reachability is checked through the shared static checker.
 		return parentReachability.isReachable(this, "material");
 	}

 	@Override
	protected boolean getHandleCustomWindowColor() {
 		// Tells MivorioActivity not to apply its own window color.
 		return false;
 	}
 	
 	@Override
 	protected boolean isToolbarEnabled() {
 		return true;
 	}
 	
 	@Override
    protected String getActivityTitleForAnalytics() {
		// Returns the localized activity title for analytics.
		return getString(R.string.Podcast687_activity_title);
	}
	
 	@Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    
//--------------------------------------------------------------------------------------------------------------------------------------------
//
// Miscellaneous methods.
	
	private void updatePlayPauseButtons(boolean playing) {
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

	/**
	 * Draws the track at index and then syncs it with live playback. An index with no item leaves
	 * everything, including trackIndex, unchanged.
	 */
	private void showTrack(int index) {
		// Do we have a playlist?
		if (playlist != null) {
			
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;
				String artist = item.artist;
				
				String releaseDateText = "";
				if (item.date != null && item.date.length() > 0) {
					Date releaseDate = DateParser.parse(item.date);
					Date today = new Date();
			    	if (releaseDate != null) {
			    		// A parseable date becomes an abbreviated relative span from now, such as
			    		// a few days ago, with minute resolution. An unparseable date is shown as
			    		// the raw string.
			    		CharSequence seq = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
			    		releaseDateText = seq.toString();
			    	} else {
			    		releaseDateText = item.date;
			    	}
				}
				
				// Update track text
				TextView tempView;
			    tempView = (TextView)findViewById(R.id.title_text);
			    if (tempView != null) {
			    	tempView.setText(title);
			    }

			    tempView = (TextView)findViewById(R.id.track_text);
			    if (trackIndex != -1 && playlist != null) {
			    	// The position is shown 1-based: trackIndex 0 in a 12-item playlist gives the
			    	// values 1 and 12.
			    	String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			    	if (tempView != null) {
			    		tempView.setText(trackString);
			    		tempView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (tempView != null) {
			    		tempView.setVisibility(View.GONE);
			    	}
			    }

			    // Show the date and artist if they are available.
			    tempView = (TextView)findViewById(R.id.date_text);
			    if (releaseDateText != null && releaseDateText.length() > 0) {
			    	if (tempView != null) {
			    		tempView.setText(releaseDateText);
			    		tempView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (tempView != null) {
			    		tempView.setVisibility(View.GONE);
			    	}
			    }
			    
			    tempView = (TextView)findViewById(R.id.description_text);
			    if (tempView != null) {
			    	if (description != null) {
			    		tempView.setText(description);
			    	} else {
			    		tempView.setText(getString(R.string.no_description));
			    	}
			    }
			    
			    TextView heading = (TextView)findViewById(R.id.artist_heading);
			    View line = findViewById(R.id.artist_line);
			    tempView = (TextView)findViewById(R.id.artist_text);
			    // item.artist is dereferenced here without a null check, so items must carry a
			    // non-null artist. An empty string hides the artist heading, line and text.
			    if (artist.length() > 0) {
				    if (heading != null) {
				    	heading.setVisibility(View.VISIBLE);
				    }
				    if (line != null) {
				    	line.setVisibility(View.VISIBLE);
				    }
				    if (tempView != null) {
				    	tempView.setText(artist);
				    	tempView.setVisibility(View.VISIBLE);
				    }
			    } else {
			    	if (heading != null) {
				    	heading.setVisibility(View.GONE);
				    }
				    if (line != null) {
				    	line.setVisibility(View.GONE);
				    }
				    if (tempView != null) {
				    	tempView.setVisibility(View.GONE);
				    }
			    }

			    // Update the cache status message
				updateCacheStatus(item.uri);
				
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					// Hides a bar left over from a download that ended while the screen was not
					// listening.
					hideDownloadProgress(); // In case the download finished in the background.
				}
				
				// Duration is in seconds and the seek bar works in milliseconds. Example: 1800
				// seconds sets a max of 1,800,000. A duration of 0 keeps the previous max and
				// total.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				// Reset first so a new track starts at 0:00 unless the cache holds a saved
				// position for it.
				resetProgress();
				restoreCachedProgress(item.uri);
				
				updateGotoTrackMenu();
				updateDownloadMenu();
				
				// Runs last, so live service state overrides the cached status and position set
				// above.
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				// The analytics category includes the podcast's name looked up through
				// podcastIndex.
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Shows the stored cache state of uriString. Without a bound cache service it does nothing.
	 */
	private void updateCacheStatus(String uriString) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getState(uriString);
			showCacheStatus(cacheState);
		}
	}
	
    /**
     * Same test as isThisTrackPlaying. PAUSED is written to the cache before the pause intent is
     * sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex)) {
        	// Record the paused state in the cache.
        	if (audioCacheService != null) {
        		audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
        	}
        	
        	Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    		startService(intent);
        }
    }

	/**
	 * Needs a valid trackIndex. Assets and local files play at once. A remote file plays from the
	 * cache when downloaded, streams in STREAM mode, and in any other mode is queued for download.
	 */
	private void playWithMode(PlayerType mode) {		
		// Do we have a playlist?
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
		        // The service is handed this playlist on every play, which replaces whatever list
		        // it held, and it is marked active.
		        audioService.setPlaylist(playlist);
		        audioService.playerType = 2;
		        
		        audioService.setActive(true);
		    }

			// Get the audio item.
			AudioItem audioItem = playlist.getItem(trackIndex);
			
    		// Determine whether we need to stream or download
			if (audioItem != null) {
				String fileUri = audioItem.uri;
				
	    		if (audioItem.isAsset() || audioItem.isLocalFile()) {
		    		// Play it directly.
		    		Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		        	// Playback starts at the seek bar's position in milliseconds. That position is
		        	// also stored so reopening the track restores it.
		        	int seekPosition = getSeekPosition();
		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
		        	if (audioCacheService != null) {
		        		audioCacheService.setProgress(audioItem.uri, seekPosition);
		        	}
		    		showCacheStatus(CacheState.PLAYING);
		    		startAudioService(svcIntent);
		    		return;
		    		
	    		}
	    		
	    		if (audioItem.isLocalFile()) {
	    			return;
	    		}
	    		
	    		if (audioItem.isRemote()) {
	    			if (audioCacheService != null) {
	    				// A downloaded file plays from the cache. STREAMING is shown only while
	    				// the service is still streaming this same file, otherwise PLAYING.
	    				if (audioCacheService.isDownloaded(audioItem.uri)) {
	    					// File is already downloaded, so play it.
	    					Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
	    		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
	    		        	int seekPosition = getSeekPosition();
	    		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
	    		        	audioCacheService.setProgress(audioItem.uri, seekPosition);
	    		        	
	    		        	// Show "streaming" only while the service is still streaming this file.
	    		        	boolean showingStatus = false;
	    		        	if (audioService != null) {
	    		        		if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
	    		        			showCacheStatus(CacheState.STREAMING);
	    		        			showingStatus = true;
	    		        		}
	    		        	}
	    		        	if (!showingStatus) {
	    		        		showCacheStatus(CacheState.PLAYING);
	    		        	}
	    
	    		    		startAudioService(svcIntent);
	    					return;
	    					
	    				} else if (mode == PlayerType.STREAM) {
	    					Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
	    		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
	    		        	int seekPosition = getSeekPosition();
	    		        	svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
	    		        	audioCacheService.setProgress(audioItem.uri, seekPosition);
	    		        	
	    		        	// Don't show "streaming" message for a file already playing locally.
	    		        	boolean showingStatus = false;
	    		        	if (audioService != null) {
	    		        		// When the service is already playing this file from local
	    		        		// storage, PLAYING is shown instead of STREAMING.
	    		        		if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
	    		        			showCacheStatus(CacheState.PLAYING);
	    		        			showingStatus = true;
	    		        		}
	    		        	}
	    		        	if (!showingStatus) {
	    		        		showCacheStatus(CacheState.STREAMING);
	    		        	}
	    		    		
	    		    		startAudioService(svcIntent);
	    		    		return;
	    					
	    				} else {
	    					// Nothing happens if the file is already queued, downloading,
	    					// downloaded or playing.
	    					if (canDownload(audioItem.uri)) {
		    					// Not downloaded or queued yet, so download it.
		    					if (fileUri != null && fileUri.length() > 0) {
		    						// Requires external storage. The seek position is stored
		    						// first, and a false return from download() shows an error
		    						// toast.
		    						if (StorageUtils.isExternalStorageAvailable()) {
		    							int seekPosition = getSeekPosition();
		    							audioCacheService.setProgress(audioItem.uri, seekPosition);
		    							if (!audioCacheService.download(fileUri, true)) {
		    								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		    							}
		    						} else {
		    							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		    						}
		    					}
	    					}
	    				}
	    			} else {
	    				// A remote file cannot be played or downloaded without the cache service.
	    				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	    			}
	    		}
			}
		}
	}
	
	/**
	 * Shows goto only while this playlist plays and its current track is not the one shown. The
	 * menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoTrackMenu() {
		if (gotoCurrentItem != null) {
			boolean currentlyVisible = gotoCurrentItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isOnCurrentTrack());
			if (currentlyVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Updates only the items whose visibility changes and rebuilds the menu just once. Cancel here
	 * tracks DOWNLOADING only, while the rebuild through onPrepareOptionsMenu also shows it for
	 * QUEUED.
	 */
	private void updateDownloadMenu() {
 		if (audioCacheService != null && playlist != null) {
 			boolean showInvalidate = false;
 			String currentFile = getCurrentFile();
 			AudioItem audioItem = playlist.getItem(trackIndex);
 			boolean remoteFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
 			boolean tempItemVisible;
 			
 			if (downloadItem != null) {
 				tempItemVisible = downloadItem.isVisible();
 				if (tempItemVisible != (remoteFile && canDownload(currentFile))) {
 					downloadItem.setVisible(remoteFile && canDownload(currentFile));
 					showInvalidate = true;
 				}
 			}
 			
 			if (cancelDownloadItem != null) {
 				tempItemVisible = cancelDownloadItem.isVisible();
 				if (tempItemVisible != (remoteFile && isDownloading(currentFile))) {
 					cancelDownloadItem.setVisible(remoteFile && isDownloading(currentFile));
 					showInvalidate = true;
 				}
 			}
        	
 			if (deleteItem != null) {
 				boolean downloadedFile = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
 				tempItemVisible = deleteItem.isVisible();
 				if (tempItemVisible != downloadedFile) {
 					deleteItem.setVisible(downloadedFile);
 					showInvalidate = true;
 				}
 			}
 			
        	if (showInvalidate) {
        		supportInvalidateOptionsMenu();
        	}
 		} else {
 			// Without a cache service or a playlist, all three download items are hidden.
 			boolean showInvalidate = false;
 			if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
        		showInvalidate = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
        		showInvalidate = true;
        	}
        	if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
        		showInvalidate = true;
        	}
        	if (showInvalidate) {
        		supportInvalidateOptionsMenu();
        	}
 		}
	}
	
	/**
	 * Sets the bar and time text to zero and leaves the max unchanged.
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

	/**
	 * Milliseconds from the seek bar, or 0 when the bar is missing. playWithMode sends this as the
	 * start position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime) {	
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	
	/**
	 * Does on demand what the STATE_CHANGED handler does, for use after showTrack. Its Stopped
	 * branch also restores the cached position, and it stops early when the service is on another
	 * track.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
    		// Pause is shown only when the service is playing and is on this track.
    		updatePlayPauseButtons(audioService.isPlaying() && isThisTrackPlaying());
    		if (!isThisTrackPlaying()) {
    			stopBlinking();
    			return;
    		}
	                    
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
            	updateSeekBar();
            	
            	// Reset the blinker.
            	stopBlinking();
            	
            	// Update the cache status message.
            	showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
            
            } else if (state == PlaybackState.Paused) {
            	// Blink the current time while paused.
            	startBlinking();
            	showCacheStatus(CacheState.PAUSED);
            
            } else if (state == PlaybackState.Stopped) {
            	resetProgress();
            	restoreCachedProgress(getCurrentFile());
            	stopBlinking();
            	
            	// Update the cache status message.
            	showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
            	
            } else if (state == PlaybackState.Preparing) {
            	stopBlinking();
            	
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
            			if (item.isRemote()) {
                        	if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                        		setStatusText(getString(R.string.buffering));
                        	}
            			}
            		} else {
            			return;
            		}
            	} else {
            		return;
            	}
            }
		}
	}
	
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Always looks the bar up again instead of reusing the field. When the service is prepared on
	 * this track it shows the live position and duration, otherwise the cached progress.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean matchFound = (playlistsMatch && audioService.currentTrackIndex == trackIndex);
		
		if (audioService.isPrepared() && matchFound) {
			// The max comes from the service in milliseconds, replacing the max that showTrack
			// derived from the item's seconds.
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
            setTotalTime(duration > 0? TimeFormatter.formatMillis(duration) : "0:00");
            
            if (audioService.isPlaying()) {
            	// Starts the once-per-second progressUpdater only while audio is playing.
            	seekBar.postDelayed(progressUpdater, 1000);
            }
            
		} else {
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem =	playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && audioItem != null) {
    			int progress = audioCacheService.getProgress(audioItem.uri);
    			if (progress > 0) {
    				seekBar.setProgress(progress);
    				setCurrentTime(TimeFormatter.formatMillis(progress));
    			} else {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
			} else {
				// Without cache data the bar goes to 0, but the time text keeps its previous
				// value.
				seekBar.setProgress(0);
			}
		}
		
		// The listener is installed again on every call, replacing any earlier one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    		public void onProgressChanged(SeekBar seekBar, int progress,
    				boolean fromUser) {
    		  // When the user moves the thumb, tell the service to seek to that point.
    		  if (fromUser && audioService != null) {
    			  // A drag seeks the service only when it is on this track. Otherwise the position
    			  // is only stored, and the next play starts from it through getSeekPosition.
    			  boolean matchFound = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
  						audioService.currentTrackIndex == trackIndex);
                  if (matchFound) {
                      audioService.seekTo(progress);
                  }
                  
                  setCurrentTime(TimeFormatter.formatMillis(progress));
                  
                  // Update the seek position
                  if (audioCacheService != null) {
                	  audioCacheService.setProgress(getCurrentFile(), progress);
                  }
    		  }
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) {
    			
    		}

    		public void onStopTrackingTouch(SeekBar seekBar) {
    			
    		}
    	});
    	
		// Updates the buttons with the same match test that chose between live and cached
		// progress.
		updatePlayPauseButtons(audioService.isPlaying() && matchFound);
	}
	
	/**
	 * Starts the blink timer that drives the paused-time blinking.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Does nothing until currentTimeText has been found. Otherwise it stops the timer and leaves
	 * the time visible, since a stopped blink could end on the hidden phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
    
	/**
	 * Re-posts itself every 1000 ms while playing. After a pause it makes one last update and
	 * stops, and startBlinking takes over the display.
	 */
	private Runnable progressUpdater = new Runnable() {
        public void run() {
        	if (seekBar != null && audioService != null) {
        		if (audioService.isPlaying() || audioService.isPaused()) {
                	
        			boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        			boolean matchFound = (playlistsMatch && audioService.currentTrackIndex == trackIndex);
        			if (matchFound) {
            			int position = audioService.getPosition();
            	    	if (position > 0) {
            	    		seekBar.setProgress(position);
            	    		setCurrentTime(TimeFormatter.formatMillis(position));
            	    	} else {
            	    		seekBar.setProgress(0);
            	    		setCurrentTime("0:00");
            	    	}
        			}
        	    	
        	    	// Don't restart the timer if we're not playing.
            	    if (audioService.isPlaying()) {
            	    	seekBar.postDelayed(this, 1000);
            	    }
            	}
        	}
        }
    };
    
    /**
     * Prefers the cache's stored state and uses defState only for NONE. Example: a downloaded file
     * that starts playing still shows DOWNLOADED, while an uncached one shows PLAYING.
     */
    private CacheState resolveCacheStatus(String uri, CacheState defState) {
    	CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheState.NONE;
    	if (state == CacheState.NONE) {
    		state = defState;
    	}
    	return state;
    }
}
