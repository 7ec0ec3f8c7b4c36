/*
 * Shows one episode of a podcast playlist and controls its playback and offline download through
 * two bound services, an audio player service and an audio cache service. onStart binds both
 * services and registers three local broadcast receivers; onStop unbinds and unregisters them and
 * drops cached view references, so every service field can be null and each method checks it
 * before use. showTrack fills the screen for one track index and then matches the buttons, seek
 * bar, status text and menu items to the services' state; broadcasts from the player, cache and
 * downloader keep those views current afterwards. Play, pause, download, delete, rewind and stop
 * requests come from the control buttons, the context menu and the options menu, and reach the
 * services through direct calls or action intents.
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

public class Podcast16253_Episode extends MivorioActivity {
	/**
	 * Static and not changed anywhere in this class; it gates the download entries of the context
	 * menu and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate looks up this activity's index; the index labels the analytics event
	 * sent from showTrack.
	 */
	int activityId = -1;
	private Playlist playlist;
	/**
	 * Index of the track on screen, -1 while none is shown; it can differ from the playlist's own
	 * current index, which is the track the go-to-current-track item jumps back to.
	 */
	private int currentTrackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * Set only once onServiceConnected gets a live service; the paired binding flag is set before
	 * bindService, and onStop unbinds when either flag is set so a pending bind is also undone.
	 */
	private boolean audioServiceBound;
	/**
	 * Reloaded from PodcastPreferences in every onStart; the play button and the Play context item
	 * use it, while the Stream item always passes STREAM.
	 */
	private PlayerType playerTypeSetting = PlayerType.STREAM;
    private AudioService audioService;
    private boolean audioServiceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusTextView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Runs the delayed status refresh that follows a deleted-file broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Tint used for the control icons and texts until applyTint finds a palette or theme color to
     * replace it.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    private ProgressBar downloadProgressBar;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * updatePlayButtons swaps these two listeners onto the buttons container so a tap there plays
     * or pauses to match the visible button.
     */
    private Podcast16253_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast16253_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder hands over the service through a reference whose get() can return null;
			// in that case the bound flag stays false and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
        	// Runs before the playlist check so the seek bar and buttons match the service at
        	// once; it compares playlists itself and falls back to the cached position otherwise.
        	updateSeekBar();

        	// With a playlist of its own the activity decides who owns the player; without one it
        	// adopts the service's playlist if that playlist was started from this activity.
        	if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Starts true so a service with no playlist, or an empty one, always receives this
				// activity's playlist.
				boolean servicePlaylistChanged = true;
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Take over the service's playlist if it is this one; otherwise hand this
					// playlist to the service unless the service is busy with its own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						servicePlaylistChanged = false;
					} else {
						// A different playlist on the service is replaced only when it is idle: in
						// state Stopped it is replaced, while Preparing, Playing or Paused leave
						// the service's playlist in place.
						AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
						if (playbackState != AudioService.PlaybackState.Preparing && playbackState != AudioService.PlaybackState.Playing && playbackState != AudioService.PlaybackState.Paused) {
							servicePlaylistChanged = true;
						} else {
							servicePlaylistChanged = false;
						}
					}
				}
				if (servicePlaylistChanged) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this activity puts in all its play and start
					// intents and the only value AudioServiceReceiver accepts in state broadcasts.
					audioService.playerType = 2;
				}
				// Rebuilds the options menu because onPrepareOptionsMenu can only decide the
				// go-to-current-track item once audioService is set.
				supportInvalidateOptionsMenu();

            	if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
            		// When the service is paused on the very item shown here, the current-time
            		// text stops blinking and stays put while paused.
            		if (audioService.state == AudioService.PlaybackState.Paused) {
                		AudioItem item = playlist.getCurrentItem();
                		if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
                		}
            		}
            	}
        	} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adopts the service's playlist only when it has tracks, runs in player type 2,
				// and records either this exact class name or an owner name contained in it; then
				// the service's current index is displayed.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
        	}
        }
        
        @Override
        public void onServiceDisconnected(ComponentName component) {
			// Clearing the reference makes all later service checks fall back to their not-bound
			// branches until the next bind.
			audioServiceBound = false;
			audioService = null;
        }
    };
    
    @Override
    protected boolean isParentReachable() {
    	// Parent reachability is delegated to the shared checker with this activity and the key
    	// shown.
    	return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Moves the seek bar and current-time text to the position saved in the cache for the file, in
     * milliseconds; nothing changes when the cache is unbound or the saved value is 0 or less, so
     * callers reset first.
     */
    private void restoreProgress(String fileUrl) {
    	if (audioCacheService != null) {
    		int restoredProgress = audioCacheService.getProgress(fileUrl);
    		if (restoredProgress > 0 && getSeekBar() != null) {
    			seekBar.setProgress(restoredProgress);
    			setCurrentTimeText(TimeFormatter.formatMillis(restoredProgress));
    		}
    	}
    }

	/**
     * Shows the given track of the playlist in this activity.
     * @param trackIndex The index of the track to show.
     */
	private void showTrack(int trackIndex) {
		// Returns without touching any view when there is no playlist or no item at the index, so
		// an out-of-range index leaves the previous track on screen.
		AudioItem item;
		
		if (playlist == null) {
			return;
		}
		
		item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		// Updated only after the item is found, because every lookup below (file URL, menus,
		// service sync) reads currentTrackIndex.
		currentTrackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String date = "";
		// A parsable date is shown relative to now at minute resolution with abbreviated units and
		// months; an unparsable one is shown as the raw string; null or empty leaves date empty
		// and hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date theDate = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (theDate != null) {
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
						theDate.getTime(),
						currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				date = relativeDate.toString();
			} else {
				date = item.date;
			}
		}

	    TextView titleView = (TextView)findViewById(R.id.title_text);
	    if (titleView != null) {
		    titleView.setText(title);
	    }

	    TextView trackTextView = (TextView)findViewById(R.id.track_text);
	    if (currentTrackIndex != -1 && playlist != null) {
	    	// The label is 1-based: showing index 2 of a 10-track playlist passes 3 and 10 to the
	    	// x_of_y string.
	    	String text = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
		    if (trackTextView != null) {
		    	trackTextView.setText(text);
		    	trackTextView.setVisibility(View.VISIBLE);
		    }
	    } else {
	    	if (trackTextView != null) {
	    		trackTextView.setVisibility(View.GONE);
	    	}
	    }
	    
	    TextView dateView = (TextView)findViewById(R.id.date_text);
	    if (date != null && date.length() > 0) {
		    if (dateView != null) {
		    	dateView.setText(date);
		    	dateView.setVisibility(View.VISIBLE);
		    }
	    } else {
	    	if (dateView != null) {
	    		dateView.setVisibility(View.GONE);
	    	}
	    }
	    
	    TextView descriptionView = (TextView)findViewById(R.id.description_text);
	    if (descriptionView != null) {
	    	// Only a null description gets the placeholder text; an empty string is shown as is.
	    	if (description == null) {
	    		description = getString(R.string.no_description);
	    	}
	    	descriptionView.setText(description);
	    }

	    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	    View artistLine = (View)findViewById(R.id.artist_line);
	    TextView artistText = (TextView)findViewById(R.id.artist_text);
	    
	    String artist = item.artist;
	    // Heading, divider line and text are shown or hidden together, so an empty artist leaves
	    // no bare heading.
	    if (artist != null && artist.length() > 0) {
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
	    
	    updateCacheStatus(item.uri);
	    // The download progress bar is hidden unless this file is downloading right now, so a bar
	    // left over from another track does not stay on screen.
	    CacheItem.CacheState status = getCacheStatus(item.uri);
	    if (status != CacheItem.CacheState.DOWNLOADING) {
	    	hideDownloadProgress();
	    }

	    // Item duration is in seconds and the seek bar works in milliseconds: 125 s gives a max of
	    // 125000. With duration 0 or less the previous max and total text are left as they were.
	    if (item.duration > 0) {
		    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// Seekbar max is always in milliseconds.
				seekBar.setMax(item.duration * 1000);
			}
	    }

	    // Show progress if we have it in cache; a file without any starts from 0, not from the
	    // previous track's position.
	    resetProgress();
	    restoreProgress(item.uri);

	    // Menu and service sync come last because they read currentTrackIndex and the seek bar
	    // progress just set.
	    updateGotoTrackItem();
	    updateMenuItems();
	    syncWithService();
	    
	    getActivityTitleForAnalytics();
	    // The category label joins the activity name found through activityId; the event label is
	    // the track title.
	    Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
	}
	
	/**
	 * Looks the view up lazily because onStop clears the cached reference and the lookup must run
	 * again after a restart.
	 */
	private void setStatusText(String statusText) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	private void updateCacheStatus(String fileUrl) {
		// Does nothing while the cache service is unbound; cacheServiceConnection calls this again
		// once it connects.
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState(fileUrl);
			setStatusFromCache(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Return true if the current playlist is the active playlist on the AudioService.
	 * @return True if the current playlist is the active playlist on the AudioService.
	 */
	private boolean isPlaylistActive() {
		// Requires both sides: with no bound service or no playlist the answer is false even if
		// the playlists would match.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * All three cache predicates answer false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fileUrl);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isDownloading(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getState(fileUrl) == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean canDownload(String fileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fileUrl);
		// Allows a download from any other state, for example NONE, CANCELLED or ERROR, but not
		// while queued, downloading, already downloaded or playing.
		return status != CacheItem.CacheState.QUEUED
		    && status != CacheItem.CacheState.DOWNLOADING
		    && status != CacheItem.CacheState.DOWNLOADED
		    && status != CacheItem.CacheState.PLAYING;
	}
    
	/**
	 * The item is shown while the service holds this playlist and its current index differs from
	 * the shown track; the menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem == null) {
			return;
		}

		boolean visible = gotoCurrentTrackItem.isVisible();
		boolean shouldBeVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
		if (visible != shouldBeVisible) {
			gotoCurrentTrackItem.setVisible(shouldBeVisible);
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Same visibility rules as onPrepareOptionsMenu, but here the cancel item shows only while
	 * DOWNLOADING and the menu is invalidated only when some item changed.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		
		if (audioCacheService != null && playlist != null) {
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean currentCanDownload = false;
			// A track counts as downloadable only when it is remote and the cache does not already
			// hold its file.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFileUrl)) {
				currentCanDownload = true;
			}
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = (currentCanDownload && canDownload(currentFileUrl));
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (currentCanDownload && isDownloading(currentFileUrl));
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = (audioCacheService.isDownloaded(getCurrentFileUrl()));
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
		} else {
			// With no cache service or no playlist every cache action is hidden, since none of
			// them could be carried out.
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
		
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
    private CacheItem.CacheState getCacheStatus(String url) {
    	if (audioCacheService != null) {
    		return audioCacheService.getState(url);
    	} else {
    		// NONE stands in when the cache service is unbound, so showTrack then keeps the
    		// download progress bar hidden.
    		return CacheItem.CacheState.NONE;
    	}
    }
    private boolean isCurrentFile(String file) {
    	// A null or empty file never matches, so the empty URL returned when no track is shown
    	// cannot match an empty broadcast extra.
    	if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isCurrentTrack() {
    	// Compares the playlist's own current index with the shown one, without asking the
    	// service.
    	if (playlist != null && playlist.getCurrentIndex() == currentTrackIndex) {
    		return true;
    	}
    	return false;
    }

    private boolean isPlayingCurrentTrack() {
    	// Stricter than isCurrentTrack: the bound service must hold this playlist and its own
    	// track index must equal the shown one.
    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
    		if (audioService.currentTrackIndex == currentTrackIndex) {
    			return true;
    		}
    	}
    	return false;
    }

    private void setStatusFromCache(CacheItem.CacheState status) {
    	if (statusTextView == null) {
    		statusTextView = (TextView) findViewById(R.id.status_text);
    	}
    	
    	if (statusTextView != null) {
    		// STOPPED and READY clear the status line; every other state shows its own description
    		// text.
    		if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
    			statusTextView.setText("");
    		} else {
				statusTextView.setText(status.getDescription(Podcast16253_Episode.this).toString());
    		}
    	}
    }
    
    /**
     * Resets the seek bar and the current time to zero.
     */
	private void resetProgress() {
		// Sets the seek bar to 0 and the time text to "0:00" but leaves the seek bar max
		// untouched.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
    
    private String getCurrentFileUrl() {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(currentTrackIndex);
    		if (item != null) {
    			return item.uri;
    		}
    	}
    	// The empty string lets callers compare and look up without null checks; broadcast
    	// handlers also test length before comparing.
    	return "";
    }
	private void pausePlayback() {
		// Pauses only when the service is on this playlist and this track; the cache is marked
		// PAUSED first, then the pause action is sent as a service intent.
		if (audioService != null && playlist != null) {
			// If playing correct track, send pause command to service.
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = audioService.currentTrackIndex == currentTrackIndex;
			if (samePlaylist && sameTrack) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				
			    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			    startService(serviceIntent);
			}
		}
	}
	
    private void setCurrentTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }

    private void setTotalTimeText(String text) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }

    /**
     * Needs timeCurrentView to have been looked up already, which only setCurrentTimeText does;
     * the view is made visible as the timer starts.
     */
    private void startBlink() {
    	if (blinkTimer != null && timeCurrentView != null) {
    		blinkTimer.start();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }
    
	private void stopBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}
    }
	
	private SeekBar getSeekBar() {
		// Lazy lookup, since onStop clears the cached seek bar.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void syncWithService() {
		// When the service is on another track or playlist the shown track is treated as idle:
		// play button shown and time blinking.
		if (audioService != null && !isPlayingCurrentTrack()) {
			updatePlayButtons(false);
			startBlink();
		} else if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updatePlayButtons(playing);
			AudioService.PlaybackState state = audioService.getPlaybackState();
			// Playing shows the cache state if it has one, else PLAYING; Paused freezes the time;
			// Stopped goes back to the saved position; Preparing may show buffering text.
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				setStatusFromCache(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				setStatusFromCache(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				// Reset and restore run in this order so a stopped track shows its saved position,
				// or 0 when none was saved.
				resetProgress();
				restoreProgress(getCurrentFileUrl());
				startBlink();
				setStatusFromCache(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						// Buffering is shown only for a remote item that is not cached locally,
						// since a downloaded file needs no network.
						if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cache's state for the file, or the fallback when the cache has none.
	 *
	 * @param fileUrl    the file URL to query
	 * @param fallback   the fallback state
	 * @return the cached state or the fallback state
	 */
	private CacheItem.CacheState resolveCacheState(final String fileUrl, final CacheItem.CacheState fallback) {
		// Example: while playing a file the cache reports as DOWNLOADED, the status shows
		// DOWNLOADED; a file the cache reports as NONE shows the fallback PLAYING.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getState(fileUrl);
		}
		return state != CacheItem.CacheState.NONE ? state : fallback;
	}
	
	private void updatePlayButtons(boolean playing) {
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
			// The play and pause buttons keep the listeners set in onCreate; only the surrounding
			// container switches between play and pause.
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
	 * Milliseconds, or 0 when no seek bar exists; callers send it as SEEK_TO and store it as the
	 * file's cached progress.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	private void startAndBindService(Intent serviceIntent) {
		// The service is started before binding so it keeps running after this activity unbinds in
		// onStop.
		startService(serviceIntent);
		boolean wasAlreadyBound = audioServiceBound;
		
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// When already bound, onServiceConnected will not fire again, so the seek bar is refreshed
		// here directly.
		if (wasAlreadyBound) {
			updateSeekBar();
		}
	}
	
    private void updateSeekBar() {
    	// Looks the seek bar up on every call and does nothing more until the player service is
    	// bound.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack = (audioService.currentTrackIndex == currentTrackIndex);
			// Live position is used only when the service is prepared on this playlist and track;
			// then max and total come from the service's duration in milliseconds.
			if (audioService.isPrepared() && samePlaylist && sameTrack) {
		    	seekBar.setMax(audioService.getDuration());
		
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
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
					// Starts the one-second progress polling; progressUpdater keeps reposting
					// itself while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the seek bar shows the cache's saved position for the shown track, or
				// 0.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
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
					
			SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// A user drag seeks the service only when it plays this track, but always
					// stores the position in the cache, so a later play starts there because
					// playWithType sends getSeekPosition as SEEK_TO.
					if (fromUser && audioService != null) {
						boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean sameTrack = audioService.currentTrackIndex == currentTrackIndex;
						if (samePlaylist && sameTrack) { 
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
				
			};
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			
			boolean playing = audioService.isPlaying();
			// The pause button shows only when the service is playing this very track.
			updatePlayButtons(playing && samePlaylist && sameTrack);
		}
	}


	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Runs while the service is playing or paused; it reposts itself every 1000 ms only
			// while playing, so a pause ends the chain until updateSeekBar starts it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean sameTrack = (audioService.currentTrackIndex == currentTrackIndex);
				// Position updates apply only to the shown track, so viewing another episode does
				// not move its seek bar.
				if (samePlaylist && sameTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
		
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
			// The bound flag is set even if the service reference is null; the cache work below
			// then waits for the next connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
   			audioCacheBound = true;
   			if (audioCacheService != null) {
   				// Sets the shared cache file, then loads this podcast's cache file, before any
   				// state or progress lookups for the shown track.
   				audioCacheService.setCurrentFile("audio_cache.dat");
   				audioCacheService.loadCacheFileIfNotMarked("Podcast16253_cache.dat");
   				if (playlist != null) {
   					AudioItem item = playlist.getItem(currentTrackIndex);
   					if (item != null) {
   						updateCacheStatus(item.uri);

   						// Show progress if we have it in cache and we're not playing this
   						// track, otherwise, it'll show the progress of the audio service.
   						boolean playingSameTrack =
   							audioService != null
   						 && playlist.isSamePlaylist(audioService.getPlaylist())
   						 && audioService.currentTrackIndex == currentTrackIndex;
   						// The saved position is restored only when the player is not on this
   						// track, because then the player's live position owns the seek bar.
   						if (!playingSameTrack) {
   						    restoreProgress(item.uri);
   						}
   					}
   					updateMenuItems();
   				}
   			}
        }
        
        @Override
        public void onServiceDisconnected(ComponentName component) {
        	audioCacheBound = false;
            // Later cache lookups fall back to their unbound answers, for example NONE or false.
            audioCacheService = null;
        }
    };

    
    /**
     * AudioServiceReceiver implements a BroadcastReceiver which receives state changes from AudioService
     * so that the play buttons can be synchronized.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Constructor
    	public AudioServiceReceiver() {
    		super();
    	}
    	
    	// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Each STATE_CHANGED broadcast is first checked against this screen; another player
			// type, a missing item, or a shown track that is not the playlist's current item sends
			// the screen to idle.
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				// Make sure it's the right type of player.
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				if (playerType != 2 || playlist == null || item == null ||
						playlist.getCurrentIndex() != currentTrackIndex ||
						!item.isSameAs(playlist.getCurrentItem())) {
					// The broadcast state change is not for this activity.
					resetProgress();
					updatePlayButtons(false);
					startBlink();
					return;
				}
				// The state extra must be the exact name of a PlaybackState constant for valueOf
				// to parse it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				// Pause is shown only for Playing; every other state shows the play button.
				updatePlayButtons(state == AudioService.PlaybackState.Playing); 
				if (state == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					startBlink();
					CacheItem.CacheState status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
					setStatusFromCache(status);
				} else if (state == AudioService.PlaybackState.Paused) {
					stopBlink();
					setStatusFromCache(CacheItem.CacheState.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					startBlink();
					setStatusFromCache(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
				} else if (state == AudioService.PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(currentTrackIndex);
						if (currentItem != null && currentItem.isRemote()) {
							if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
								String status = context.getString(R.string.buffering);
								setStatusText(status);
							}
						}
					}
					// Preparing returns here, so only the other states reach the go-to-track
					// update below, and it changes only on Playing.
					return;
				} 
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
				if (newState == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// If it's not the current file, ignore it.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Broadcast positions for other files are ignored; a match moves the seek bar and
				// saves the position to the cache for later restores.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// Redisplays only when the service, holding this playlist, moved to an index
				// different from the one shown; a missing extra yields -1.
				if (trackIndex != currentTrackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player service is bound.
				if (audioService != null) {
		    		setStatusFromCache(CacheItem.CacheState.ERROR);
				}
			}
		}
    }

    /**
     * Mirrors cache service events for the shown file; each branch compares the broadcast's file
     * URL with getCurrentFileUrl and ignores other files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Constructor
    	public AudioCacheServiceReceiver() {
    		super();
    	}
    	
    	// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Menu items are refreshed when either the shared cache file or this podcast's
				// cache file finishes loading.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast16253_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// A finished or already-cached download of the shown file hides the progress bar
				// and marks it DOWNLOADED in the UI and in the cache.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						int position;
						// -1 marks that no position is known because the audio service is not on this
						// track; in that case only the state is written.
						if (isPlayingCurrentTrack()) {
							position = audioService.getPosition();
						} else {
							position = -1;
						}
						if (position != -1) {
							audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// The deleted text stays for 4500 ms; afterwards the status returns to the
					// player's state when playing or paused, otherwise to the cache state.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
		
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusFromCache(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusFromCache(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusFromCache(audioCacheService.getState(getCurrentFileUrl()));
									}
								} else if (audioCacheService != null) {
									setStatusFromCache(audioCacheService.getState(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears immediately, while the status line changes back only after
					// the delay.
					Toast.makeText(Podcast16253_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusFromCache(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Get error message.
					String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
			    		setStatusFromCache(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusStr != null) {
						// The status extra must be the exact name of a CacheState constant for
						// valueOf to parse it.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						setStatusFromCache(status);
						updateMenuItems();
					}
				}
			}
		}
    }
    
    /**
     * FileDownloaderReceiver implements a BroadcastReceiver which
     * receives status updates from FileDownloader so that the download
     * status shown in this activity can be updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Constructor
    	public FileDownloaderReceiver() {
    		super();
    	}
    	
    	// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// With a known total the text shows both amounts and the bar fills; with total 0 only
			// the downloaded amount is shown.
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressText);
						// Both amounts go through the same conversion so their ratio sets the bar;
						// the bar hides once progress reaches the total.
						int progressKb = TimeFormatter.toProgressUnits(progress);
						int totalKb = TimeFormatter.toProgressUnits(total);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(totalKb);
							downloadProgressBar.setProgress(progressKb);
							downloadProgressBar.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressText);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// A cancelled or failed download of the shown file hides the progress bar and
					// refreshes menus so download can be offered again.
					setStatusFromCache(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Get error message.
					String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
			    		setStatusFromCache(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
    }
    
    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible is read
     * when the timer runs, after field initialisation.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Blink logic that happens each time the timer goes off.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    	
    });
    
    private boolean blinkVisible;
	
    /**
     * A color of -1 means none was extracted; then the toolbar theme's color is used, and if no
     * theme attribute exists the previous tintColor stays.
     */
    private void applyTint(int color) {
		if (color == -1) {
			// No palette color extracted; use the toolbar theme's color if there is one.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			// SRC_IN replaces the icon's colors with the tint while keeping the icon's shape.
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		// The same tint is applied to the current time, status, total time, track count and date
		// texts.
		TextView t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(tintColor);
		}
		t = (TextView)findViewById(R.id.status_text);
		if (t != null) {
			t.setTextColor(tintColor);
		}
		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(tintColor);
		}
		
		t = (TextView)findViewById(R.id.track_text);
		if (t != null) {
			t.setTextColor(tintColor);
		}
		
		t = (TextView)findViewById(R.id.date_text);
		if (t != null) {
			t.setTextColor(tintColor);
		}
    }
    
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first so the layout and toolbar it sets up exist before any views
		// are looked up below.
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16253_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null) {
	        stub.setLayoutResource(R.layout.episode_controls);
	        // -1 is View.NO_ID, so the inflated controls layout keeps the id it declares itself.
	        stub.setInflatedId(-1);
	        if (stub.inflate() == null) {
	        	// Failed, hide stub.
	        	stub.setVisibility(View.GONE);
	        }
        }

	    if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
	    }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or their container opens the context menu built in
			// onCreateContextMenu.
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
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

	    if (activityId == -1) {
	    	activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast16253");
	    }
	    
	    if (savedInstanceState != null) {
		    // The restored index is shown here only if a playlist already exists; otherwise
		    // onStart shows it once it has loaded the playlist.
		    currentTrackIndex = savedInstanceState.getInt("Track");
		    if (playlist != null && currentTrackIndex != -1) {
		    	showTrack(currentTrackIndex);
		    }
	    }
	    
	    if (playlist != null && currentTrackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					// The TRACK_INDEX argument contains the position of the selected track.
					int position = intent.getIntExtra("TRACK_INDEX", -1);
					// The playlist manager's current playlist is taken before the track from the
					// intent's TRACK_INDEX extra is shown.
					this.playlist = Podcast16253_PlaylistManager.getCurrentPlaylist();
					showTrack(position);
				}
	    }
	    
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Starts with the theme's toolbar color; onToolbarSwatchReady applies the palette color
        // later if one arrives.
        applyTint(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16253_activity_title);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		// Something is there, set the current intent
		if (newIntent != null) {
			// The new intent becomes the one onStart reads; the playlist is replaced only when the
			// manager has one, and a missing TRACK_INDEX keeps the shown track.
			setIntent(newIntent);
			Playlist playlist = Podcast16253_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int position = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (position != -1) {
				showTrack(position);
			}
		}
	  }

    /**
     * Adds an item only when its id is not in the menu yet, so repeated menu builds do not create
     * duplicates.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, 0, title);
		}
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist the menu has only its header title.
		if (audioCacheService == null || playlist == null) {
			return;
		}
		
		// Item ids 11 to 19 are declared again in onContextItemSelected and must stay equal there.
		final int MENU_DOWNLOAD_AND_PLAY = 11;
		final int MENU_DOWNLOAD = 12;
		final int MENU_CANCEL_DOWNLOAD = 13;
		final int MENU_STREAM = 14;
		final int MENU_PLAY = 15;
		final int MENU_PAUSE = 16;
		final int MENU_STOP = 17;
		final int MENU_REWIND = 18;
		final int MENU_DELETE = 19;
		AudioItem item = playlist.getItem(currentTrackIndex);
		// A remote file not yet cached gets download, cancel and stream choices; local, asset or
		// already-downloaded files get play choices instead.
		if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
			if (downloadEnabled && canDownload(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			boolean canPlay = false;
			if (audioCacheService != null) {
				CacheItem.CacheState status = audioCacheService.getState(getCurrentFileUrl());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canPlay = status != CacheItem.CacheState.STREAMING
				       && status != CacheItem.CacheState.DOWNLOADING
				       && status != CacheItem.CacheState.DOWNLOADED
				       && status != CacheItem.CacheState.PLAYING
				       && status != CacheItem.CacheState.PAUSED;
			}
			if (canPlay) {
				addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				// isPlayingCurrentTrack is false without a bound service, so Play is always added
				// in this branch.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind appears only when the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
			addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
	    Intent serviceIntent;
	    
		final int MENU_DOWNLOAD_AND_PLAY = 11;
		final int MENU_DOWNLOAD = 12;
		final int MENU_CANCEL_DOWNLOAD = 13;
		final int MENU_STREAM = 14;
		final int MENU_PLAY = 15;
		final int MENU_PAUSE = 16;
		final int MENU_STOP = 17;
		final int MENU_REWIND = 18;
		final int MENU_DELETE = 19;
	    // Each handled case returns true; unknown ids go to the superclass.
	    switch (menuItem.getItemId()) {
	    case MENU_DELETE:
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteCachedFile(getCurrentFileUrl());
	    	} else {
		    	serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    	serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
		    	startService(serviceIntent);
	    	}
	    	return true;
	    case MENU_PLAY:
	    	// Play uses the player type from preferences, while Stream always passes STREAM.
	    	playWithType(playerTypeSetting);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast16253");
	    	
	        return true;
	    case MENU_PAUSE:
	    	if (isPlayingCurrentTrack()) {
	    		pausePlayback();
	    	}
	        return true;
	    case MENU_STREAM:
	    	playWithType(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast16253");
	    	
    		return true;
		case MENU_REWIND:
			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item; the seek bar resets only when the service is on the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						audioCacheService.setProgress(item.uri, 0);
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
		case MENU_STOP:
			// Stop is sent only when the service holds this playlist, so another podcast's
			// playback is left alone.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(intent);
			}
			return true;
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentTrackIndex);
				if (item != null) {
					// A fresh request code keeps this play PendingIntent from matching an earlier
					// one with the same intent; the cache fires it after the download to start
					// playback.
					int requestCode = RequestCodes.next();
					final PendingIntent intent = Podcast16253.buildPlayPendingIntent(this, playlist, currentTrackIndex, item.title, requestCode);

					if (audioCacheService != null) {
						// Bound cache service gets a direct call; otherwise the same request
						// travels as DOWNLOAD intent extras with AUTOPLAY set.
						audioCacheService.startDownload(getCurrentFileUrl(), false, true, intent);
					} else {
						serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
						serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast16253");
				}
			}
	    	return true;
	    case MENU_CANCEL_DOWNLOAD:
	    	if (audioCacheService != null) {
	    		// Cancel needs the bound cache service and does nothing without it.
	    		audioCacheService.cancelDownload(getCurrentFileUrl());
	    	}
	    	return true;
	    case MENU_DOWNLOAD:
	    	if (audioCacheService != null) {
	    		// Plain download without autoplay, by direct call or by DOWNLOAD intent with
	    		// AUTOPLAY false.
	    		audioCacheService.download(getCurrentFileUrl(), false);
	    	} else {
		    	serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
		    	serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
		    	startService(serviceIntent);
	    	}
	    	return true;
	    default:
	        return super.onContextItemSelected(menuItem);
	    }
	}

    private void playWithType(PlayerType playerType) {
    	// Does nothing for an invalid index; when bound, the service first receives this playlist
    	// and is set active before any PLAY intent is sent.
    	if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {

    		if (audioService != null) {
	    	    audioService.setPlaylist(playlist);
	    	    audioService.playerType = 2;
	    	    audioService.setActive(true);
    		}
    		
		    AudioItem item = playlist.getItem(currentTrackIndex);
		    if (item == null) {
		    	return;
		    }
		    // Local files and assets play at once from the seek bar position, which is also saved
		    // as the file's cached progress.
		    if (item.isLocalFile() || item.isAsset()) {
		    	// Play the item directly.
				Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
			    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			    int position = getSeekPosition();
			    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
			    if (audioCacheService != null) {
			    	audioCacheService.setProgress(item.uri, position);
			    }
			    setStatusFromCache(CacheItem.CacheState.PLAYING);
				startAndBindService(serviceIntent);
		    	return;
		    }
	    
	    	// Live streams and non-remote items that are neither local files nor assets end here
	    	// with no action.
	    	if (item.isLiveStream() || !item.isRemote()) {
			    return;
		    }
	    	
		    if (audioCacheService != null) {
		    	// A downloaded file plays from the cache; the status shows STREAMING only when the
		    	// service is already streaming this same file.
		    	if (audioCacheService.isDownloaded(item.uri)) {
		    		// Serve file from local cache.
		        	Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
				    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				    int position = getSeekPosition();
				    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
				    audioCacheService.setProgress(item.uri, position);
				    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
				    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				    	status = CacheItem.CacheState.STREAMING;
				    }
				    setStatusFromCache(status);
					startAndBindService(serviceIntent);
					return;
		    	}

		    	// In STREAM mode the file plays over the network; the status is PLAYING if the
		    	// service is already streaming this file, otherwise STREAMING.
		    	if (playerType == PlayerType.STREAM) {
    	        	Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    			    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
    			    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
    			    int position = getSeekPosition();
    			    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
    			    audioCacheService.setProgress(item.uri, position);
    			    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
    			    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
    			    	status = CacheItem.CacheState.PLAYING;
    			    }
    			    setStatusFromCache(status);
    				startAndBindService(serviceIntent);
    				return;
		    	}
		    	
		    	// Download file first.
		        if (canDownload(item.uri)) {
					final String url = item.uri;
		    		if (url != null && url.length() > 0) {
				    	if (StorageUtils.isExternalStorageAvailable()) {
				    		audioCacheService.setProgress(item.uri, getSeekPosition());
		    	        	if (!audioCacheService.download(url, true)) {
		    	        		Toast.makeText(Podcast16253_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		    	        	}
				    	} else {
				    		Toast.makeText(Podcast16253_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				    	}
		    		}
		        }
		    } else {
		    	// Remote files cannot be played or fetched without the cache service, so the user
		    	// only sees an error toast.
		    	Toast.makeText(Podcast16253_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    }
    	}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the shown index; onCreate reads it back under the same "Track" key.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	    // Loads the playlist from the manager when none is held, then shows the saved index or the
	    // TRACK_INDEX from the intent.
	    if (playlist == null) {
	    	// Try to get current playlist from PlaylistManager.
	    	playlist = Podcast16253_PlaylistManager.getCurrentPlaylist();
	    }

	    if (playlist != null) {
		    if (currentTrackIndex != -1) {
		    	showTrack(currentTrackIndex);
		    } else {
		    	// Get track passed from playlist activity in the intent.
				Intent intent = getIntent();
				if (intent != null) {
					// The TRACK_INDEX argument contains the position of the selected track.
					int position = intent.getIntExtra("TRACK_INDEX", -1);
					if (position != -1) {
						showTrack(position);
					}
				}
		    }
		}

	    playerTypeSetting = PodcastPreferences.getDefaultPlayMode(this);
		// Binds without starting the service; the START intent carries player type 2 so the
		// service knows the podcast context.
		if (!audioServiceBound && !audioServiceBinding) {
		    //  Start the AudioService.
			audioServiceBinding = true;
		    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
		    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);  // We're in the Podcast context.
		    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started and then bound; when it is already bound, the cache
			// files are set again instead.
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (audioCacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast16253_cache.dat");
			}
		}
		
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them; onStop unregisters and nulls them, letting the next onStart register
		// fresh ones.
		if (audioServiceReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	    	}
		}

		if (fileDownloaderReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	fileDownloaderReceiver = new FileDownloaderReceiver();
	    	if (fileDownloaderReceiver != null) {
		    	localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
	    	}
		}

		if (audioCacheServiceReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
		    intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	    	if (audioCacheServiceReceiver != null) {
		    	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
	    	}
		}
		
    	// Nothing happens here until the player service is bound; onServiceConnected calls
    	// updateSeekBar again.
    	updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is asked to save while the reference is still set, before the service is
		// unbound and the field cleared.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cached views are dropped so the lazy lookups run again after the next start.
		statusTextView = null;
		seekBar = null;
	}

    final class PlayClickListener implements View.OnClickListener {
    	private PlayClickListener() {
    	}

    	@Override
    	public final void onClick(View view) {
        	// Plays with the preferred player type, then records a play event.
        	playWithType(playerTypeSetting);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast16253");
    	}
    }

    final class PauseClickListener implements View.OnClickListener {
    	private PauseClickListener() {
    	}

		@Override
		public final void onClick(View v) {
    		// Pauses only if the service is on this track; pausePlayback checks that itself.
    		pausePlayback();
		}
    	
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {			
		Intent serviceIntent;
		switch (item.getItemId()) {
		// The share text is "title (artist, album, date) uri" with any missing part left out:
		// artist only and no album or date gives "Title (Artist) uri".
		case R.id.share:
			// Share what is being listened to.
			String shareText = "";
			String title = getTitle().toString();
			
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String episodeArtist = audioItem.artist;
					String episodeAlbum = audioItem.album;
					String episodePubDate = audioItem.date;
					
					boolean haveArtist = (episodeArtist != null && episodeArtist.length() > 0);
					boolean haveAlbum = (episodeAlbum != null && episodeAlbum.length() > 0);
					boolean haveDate = (episodePubDate != null && episodePubDate.length() > 0);
					if (haveArtist || haveAlbum || haveDate) {
						trackTitle += " (";
						if (haveArtist) {
							trackTitle += episodeArtist;
							if (haveAlbum) {
								trackTitle += ", " + episodeAlbum;
							}
							if (haveDate) {
								Date date = DateParser.parse(episodePubDate);
								if (date != null) {
									trackTitle += ", " + android.text.format.DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveAlbum) {
							trackTitle += episodeAlbum;
							if (haveDate) {
								Date date = DateParser.parse(episodePubDate);
								if (date != null) {
									trackTitle += ", " + android.text.format.DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveDate) {
							Date date = DateParser.parse(episodePubDate);
							if (date != null) {
								trackTitle += android.text.format.DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle += ")";
					}

					shareText = trackTitle + " " + audioItem.uri;
				}
			} else {
				// With no playlist the activity title is shared; with a playlist but no item at
				// the index the shared text stays empty.
				shareText = title;
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String audioSubject = getString(R.string.listening_to, shareText);
			shareIntent.putExtra(Intent.EXTRA_TEXT, audioSubject);
			startActivity(shareIntent);
			return true;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
		    	serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
		    	serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
		    	startService(serviceIntent);
			}
    		return true;
		// Jumps back to the playlist's current track, or shows a toast when there is none or no
		// playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
		    	serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    	serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
		    	startService(serviceIntent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(serviceIntent);
			}
			return true;
		case R.id.rewind:
			// Same rewind as the context menu: service to 0, cached progress cleared, seek bar
			// reset only on the playing track.
			if (isPlaylistActive()) {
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
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Item references are kept so updateMenuItems and updateGotoTrackItem can toggle them
		// without another inflate.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// When sharing is off, the share item is removed from the menu entirely.
			menu.removeItem(R.id.share);
		}
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			// The go-to item shows when the service holds this playlist and the playlist's current
			// index is set and differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
					isPlaying && (trackIndex != -1) && (trackIndex != currentTrackIndex)
				);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
    	if (downloadEnabled && audioCacheService != null && playlist != null) {
        	String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean currentCanDownload = false;
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFileUrl)) {
				currentCanDownload = true;
			}
			
			if (downloadItem != null) {
				downloadItem.setVisible(currentCanDownload && canDownload(currentFileUrl));
			}
			if (cancelDownloadItem != null) {
				// Here cancel shows while the file is queued or downloading, and every cache item
				// hides when downloads are disabled.
				cancelDownloadItem.setVisible(currentCanDownload && isQueuedOrDownloading(currentFileUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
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
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		// Stops the blink timer before the activity goes away so it no longer changes the time
		// view.
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb) {
		// An rgb of -1 means no swatch: backgrounds keep their color and applyTint still runs,
		// falling back to the theme color.
		if (rgb != -1) {
			toolbarColor = rgb;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			final LinearLayout headerBackground = (LinearLayout)findViewById(R.id.episode_header);
			if (headerBackground != null) {
				headerBackground.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textRgb);
	}

}
