/*
 * Shows one episode from a podcast playlist and lets the user play, pause, stream, download,
 * cancel, rewind and delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for download states and saved per-file positions, binding in onStart and
 * unbinding in onStop, and each service connection then refreshes the seek bar, status text and
 * menus. Three local broadcast receivers, registered in onStart and removed in onStop, feed
 * playback state, position, track changes and download progress back into the views, mostly after
 * checking them against the shown track. The shown track is trackIndex within playlist, set
 * through showTrack, which needs a playlist first; the view helpers look views up lazily and skip
 * any that are missing.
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

import java.util.Date;

public class Podcast40152_Episode extends MivorioActivity {
    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu to decide whether download entries may
     * appear; nothing in this class assigns it, so it stays true and is shared by all instances.
     */
    private static boolean downloadsEnabled = true;
	
	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate looks up this activity's index; showTrack turns it into the activity
	 * name used in the analytics category.
	 */
	int categoryId = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, -1 while none is shown. It is written by
	 * showTrack, only once the index yields an item, and restored from the "Track" entry of the
	 * saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop, so every use
	 * checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a binding that never connected.
	 */
	private boolean audioBindRequested;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise the item is
	 * removed.
	 */
	private boolean showShareAction = true;
	private int toolbarColor;

    /**
     * Cached views, null until first looked up by the helpers; onStop clears seekBar and
     * statusView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Captured in onCreateOptionsMenu; until then the visibility helpers leave the menu alone.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Default mode used by the play button and the Play context item; onStart replaces it with the
	 * value from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Used only for the delayed status refresh after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Visibility the next blink tick applies; the tick shows the view when true, hides it when
	 * false, then flips the flag.
	 */
	private boolean timeVisible;
	/**
	 * Tint for controls and texts until applyThemeColor resolves a theme or swatch color.
	 */
	private int themeColor = 0xDFFFFFFF;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * Like serviceBound and audioBindRequested, but for the cache service; cacheBound is set on
	 * connection even when the service reference turns out to be null.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * Also installed on buttonsView by updatePlayPauseButtons whenever the pause button is not
	 * shown.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the mode from preferences, so a remote episode in download mode starts a
			// download instead of playback.
			startPlayback(playerMode);

            //Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40152");
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on this playlist and track, so a click
	 * while another episode plays has no effect.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * Reconciles this activity's playlist with the one the audio service already holds, then
	 * refreshes seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through serviceReference; if that reference is
			// empty the connection is ignored and serviceBound stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
				return;
			
			serviceBound = true;
            // Runs before the playlist checks below, so the bar reflects the service even when its
            // playlist is then replaced.
            updateSeekBarState();

			// Three cases: an empty service receives this playlist with player type 2; the same
			// playlist is adopted from the service so its current index and state are used; a
			// different playlist is replaced only when the service is not Preparing, Playing or
			// Paused, leaving active playback of another playlist in place.
			if (Podcast40152_Episode.this.playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(Podcast40152_Episode.this.playlist);
					audioService.playerType = 2;
				} else {
					if (Podcast40152_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
						// Service is playing or showing the same audio files, so update the playlist
						// Otherwise leave service as is...
						Podcast40152_Episode.this.playlist = servicePlaylist;
					} else {
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(Podcast40152_Episode.this.playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The goto-current-track item depends on the service playlist, so the options menu
				// is rebuilt now that it is known.
				supportInvalidateOptionsMenu();
				// Blinks the time only when the service is paused on the very track shown, checked
				// by index and by isSameAs on the item.
				if (audioService != null && Podcast40152_Episode.this.playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {

                    AudioItem item = Podcast40152_Episode.this.playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// We don't have a playlist set...
				// But if this is the same activity that started playing, try setting the playlist from the
				// service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity takes over the service's playlist
				// only when the service player type is 2 and the playlist names this activity
				// class, or this class name contains its ownerName, then shows the service's
				// current track.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String thisClass = getClass().getName();

						if (thisClass.equals(servicePlaylist.activityClassName) ||
							thisClass.contains(servicePlaylist.ownerName)) {
							Podcast40152_Episode.this.playlist = servicePlaylist;
							showTrack(Podcast40152_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioBindRequested stays set here, so onStart will not bind again, while onStop
			// still unbinds the connection.
			serviceBound = false;
			audioService = null;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Both cache data file names are applied on every connection; onStart repeats the same
			// two calls when the service is already bound.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast40152_cache.dat");
				// The playlist may have been shown before the cache service was bound, so status,
				// stored position and cache menu items are filled in now.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.uri);
						// When the audio service is on this playlist and track, the seek bar
						// follows its live position instead of the stored cache progress.
						boolean dontUpdateProgress = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!dontUpdateProgress) {
							updateProgressForFile(item.uri);
						}
					}
					updateCacheMenuItems();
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
	 * Animation Functions
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {

                TextView view = getCurrentTimeView();
                // Starting from false, the first tick hides the time, the second shows it, and so
                // on.
                if (timeVisible) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
				
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Called when this activity is brought back with a new intent; the playlist from
	 * Podcast40152_PlaylistManager replaces the current one if there is one, and a TRACK_INDEX
	 * extra of -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast40152_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

    /**
     * A background color of -1 leaves the control and header backgrounds untouched; the text color
     * is still passed on, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backIntColor, int textColor) {
        if (backIntColor != -1) {
            this.toolbarColor = backIntColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * With -1 the color comes from the toolbar_theme attribute; if that attribute resolves to 0,
     * themeColor keeps its previous value. The chosen color then tints the play and pause icons
     * and the time, status, track and date texts.
     */
    private void applyThemeColor(int chosenColor) {
        if (chosenColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            themeColor = chosenColor;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape from its alpha and fills it with the theme color.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currTime = (TextView)findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(themeColor);
        }

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(themeColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(themeColor);
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: controls are inflated before the buttons are looked up, and the saved
		// track index is read before onStart decides which track to show.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40152_activity_title);

		// Set up audio controls view
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			// Replaces the stub with the episode controls layout; if inflation gives no view the
			// stub is hidden.
			controlsView.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the id set in the inflated layout.
			controlsView.setInflatedId(View.NO_ID);
			View inflatedView = controlsView.inflate();
			if (inflatedView == null) {
				controlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			// Each control gets both a click action and a long-press context menu built by
			// onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// Only looked up once per instance; showTrack uses it for the analytics category.
		if (categoryId == -1)
			categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast40152");

		
		// Restore any state
		if (savedInstanceState != null) {
            // Get index of the shown track
            trackIndex = savedInstanceState.getInt("Track");
            // A restored index is shown here only if a playlist already exists; otherwise onStart
            // loads the playlist and shows trackIndex itself.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // No saved track: the intent's TRACK_INDEX picks the episode and the playlist is refreshed
        // from the manager before showing it.
        if (playlist != null && trackIndex == -1) {
            // Get the intent that started this and show the selected track.
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast40152_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

		
		// The same banner is loaded again from onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set default theme color
		applyThemeColor(-1);
	}

	/**
	 * Posted on the seek bar's queue; it reposts itself every 1000 ms only while the service is
	 * playing, so it stops by itself once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean showProgress = true;
				// The position is shown only when the service plays this playlist at this track;
				// otherwise the bar keeps the value set for the shown episode.
				if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
					showProgress = false;
				if (showProgress) {
					int seekPosition = audioService.getPosition();
					// A position of 0 or less shows the bar at its start with 0:00.
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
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
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save any state here
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True when the bound service holds this playlist, whatever track it is on and whether or not
	 * it plays.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Compares only the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return  (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist and is positioned at the shown track, playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return  (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Does nothing without a playlist or when the index gives no item, so trackIndex keeps its old
	 * value then. Otherwise it fills every text view, then status, seek bar, menus and play
	 * buttons, and finally logs an analytics event.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		
		trackIndex = index;

		String title = item.title;
		String description = item.description;
        String dateString = "";
        // A parseable date is shown relative to now in abbreviated form, such as an abbreviated "2
        // days ago"; an unparseable one is shown as stored.
        if (item.date != null && item.date.length() > 0) {
            Date date = null;
            date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.date;
            }
        }
		String artist = item.artist;

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

        TextView track = (TextView)findViewById(R.id.track_text);
		if (trackIndex == -1 || playlist == null) {
            if (track != null) {
                track.setVisibility(View.GONE);
            }
		} else {
			// Shown one-based: trackIndex 2 in a playlist of 10 passes 3 and 10 to the x_of_y
			// string.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (track != null) {
                track.setText(trackString);
                track.setVisibility(View.VISIBLE);
            }
		}


        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateTextView != null)  {
                dateTextView.setText(dateString);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null)  {
                dateTextView.setVisibility(View.GONE);
            }
        }

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description == null)
				description = getString(R.string.no_description);
			descriptionView.setText(description);
		}
		
		// Show artist field if it's set.
		TextView artistLabelView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		// Label, divider line and artist text are shown or hidden together.
		if (artist.length() > 0) {
			if (artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistLabelView != null) artistLabelView.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		// Both calls need the cache service; before it is bound the status stays as is and the
		// progress bar is hidden.
		updateStatusForFile(item.uri);
        CacheItem.CacheState status = getCacheStatus(item.uri);
		if (status != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// Duration is in seconds while the service reports milliseconds, so 90 seconds sets a max
		// of 90000 and positions map directly onto the bar.
		if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(item.duration * 1000);
			}
		}
		// Clears the previous track's position first, then applies any stored position for this
		// file.
		resetSeekBar();
		updateProgressForFile(item.uri);
		
		updateGotoCurrentItem();
		updateCacheMenuItems();
		updatePlaybackUi();

        getActivityTitleForAnalytics();
        // The category embeds the activity name, so each podcast screen reports under its own
        // label.
        String category = "Podcast (" + AppUtils.getActivityName(this, categoryId) + ")";
        Analytics.trackEvent(category, "Show Track", title);
	}
	
	/**
	 * Exact match against the shown track's uri; null or empty names never match, which also
	 * covers the empty string returned when no track is shown.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename == null || filename.length() == 0)
			return false;
		if (!filename.equals(getCurrentFileName())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Activity View Functions
	 */
	
	private void updateProgressForFile(String filename) {
		if (cacheService == null)
			return;
		
		int progress = cacheService.getProgress(filename);
		if (progress > 0 && getSeekBar() != null) {
			seekBar.setProgress(progress);
			setCurrentTimeText(TimeFormatter.formatMillis(progress));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * No-op until the cache service is bound.
	 */
	private void updateStatusForFile(String filename) {
		if (cacheService == null)
			return;
		
		CacheItem.CacheState status = cacheService.getState(filename);
		updateStatusText(status);
	}
	
	private void setTotalTimeText(String timeString) {
        TextView totalTimeView = getTotalTimeView();
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

    private TextView getTotalTimeView() {
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

	private void setCurrentTimeText(String timeString) {
        TextView currentTimeView = getCurrentTimeView();
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Updates the status for the currently playing, or selected track, based on service status.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			final boolean ourTrack = isPlayingCurrentTrack();
			updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
			if (!ourTrack) {
				stopBlink();
				return;
			}
			
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBarState();
				stopBlink();

                CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);

                updateStatusText(cacheStatus);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();

				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				// Unlike the broadcast path in updatePlaybackState, a stop here also restores the
				// stored position for the file.
				updateProgressForFile(getCurrentFileName());
				stopBlink();
                CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);

				updateStatusText(cacheStatus);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Buffering is announced only for remote items that are not already in the
						// cache.
						if (item.isRemote()) {
							if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its own description.
	 */
	private void updateStatusText(CacheItem.CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getDescription(this));
			}
		}
	}
	
	/**
	 * Visible while progress is below max and hidden once it reaches it: 50 of 100 shows the bar,
	 * 100 of 100 hides it.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			
			if (progress < max) {
				downloadProgress.setVisibility(View.VISIBLE);
			} else {
				downloadProgress.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Used whenever the shown position must not carry over from another track or from a stopped
	 * player.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


    private TextView getCurrentTimeView() {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Looks the seek bar up again on each call rather than using the cached one. With the service
     * prepared on the shown track, max, position and total time come from the service; otherwise
     * the stored cache position for the shown item is applied and max keeps the value showTrack
     * set.
     */
    private void updateSeekBarState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isThisPlaylist = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				isThisPlaylist = true;
			}

			boolean isThisTrack = false;
			if (isThisPlaylist && audioService.currentTrackIndex == trackIndex)
				isThisTrack = true;

			if (audioService.isPrepared() && isThisTrack) {
				// Service durations are in milliseconds, matching the positions set below.
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(totalTime));
				} else {
					setTotalTimeText("0:00");
				}
				
				// Starts the once-per-second updater; it stops reposting when playback is no
				// longer running.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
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
			
			// Replaced on every call; only user drags act. The service seeks only when it is on
			// the shown track, but the position is always stored in the cache and stays on the
			// bar, so the next play starts from it through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
							isCurrentTrack = true;

						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}

                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
			});
			
			boolean isPlaying = false;
			if (audioService.isPlaying() && isThisTrack)
				isPlaying = true;
			
			updatePlayPauseButtons(isPlaying);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and a click on the surrounding buttons view runs
	 * the same action as the visible button.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			if (showPause) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Runs the timer that toggles the current time view while paused.
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Stops toggling the current time view and leaves it visible.
	private void stopBlink() {
		// Before the time view has been looked up the blink runnable never touched it, so there is
		// nothing to restore.
		if (blinkTimer == null || currentTimeView == null)
			return;
		
		blinkTimer.stop();
        // Ends visible so a stop during the hidden phase does not leave the time blank.
        getCurrentTimeView().setVisibility(View.VISIBLE);
	}
	
	//*******************************************
	// Cache File Management Functions
	//*******************************************

    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or item; the broadcast
     * handlers require a non-empty name, so the empty string never matches one.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isDownloading(String filename) {
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState status = cacheService.getState(filename);
		if (status == CacheItem.CacheState.DOWNLOADING)
			return true;
		return false;
	}

	/**
	 * False while the file is queued, downloading, downloaded or playing, or while the cache
	 * service is unbound; any other state, such as NONE, CANCELLED or ERROR, allows a new
	 * download.
	 */
	private boolean canStartDownload(String filename) {
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState status = cacheService.getState(filename);
		if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING ||
				status == CacheItem.CacheState.DOWNLOADED ||
				status == CacheItem.CacheState.PLAYING) {
			return false;
		}
		return true;
	}
	
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState status = cacheService.getState(filename);
		if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;
	}
	
	/**
	 * NONE stands for both an unknown file and an unbound cache service.
	 */
	private CacheItem.CacheState getCacheStatus(String filename) {
		if (cacheService != null) {
			return cacheService.getState(filename);
		}
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * Visible when the service holds this playlist but its current index is not the shown track,
	 * offering a jump to the playing episode. The menu is rebuilt only when visibility actually
	 * changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean newState = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistPlaying() && !isCurrentTrack()) {
					newState = true;
				}
			}
			
			if (visible != newState) {
				gotoCurrentItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Acts only when the service is on this playlist and track. The cache state becomes PAUSED
	 * first, then a PAUSE command goes to the service; the buttons change when its STATE_CHANGED
	 * broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null)
			return;
		
		boolean isCurrentTrack = false;
		if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			isCurrentTrack = true;

		if (isCurrentTrack) {
			if (cacheService != null) {
				cacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
			}
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}
	
	/**
	 * Keeps the download, cancel and delete items in step with the cache state of the shown file
	 * and rebuilds the menu only when one of them changed. Without a cache service or playlist all
	 * three are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean optionsChanged = false;

		if (cacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);

			boolean isCachedUrl = false;

			// Remote and not yet in the cache: only such items can be downloaded or cancelled. A
			// remote episode with state NONE shows download and hides cancel and delete.
			if (item != null && item.isRemote() && !cacheService.isDownloaded(filename)) {
				isCachedUrl = true;
			}
			
			if (downloadItem != null) {
				boolean enabled = downloadItem.isVisible();
				boolean newState = false;
				if (isCachedUrl && canStartDownload(filename)) {
					newState = true;
				}
				if (enabled != newState) {
					downloadItem.setVisible(newState);
					optionsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean enabled = cancelDownloadItem.isVisible();
				boolean newState = false;
				// Only DOWNLOADING shows cancel here, while onPrepareOptionsMenu also shows it for
				// QUEUED.
				if (isCachedUrl && isDownloading(filename)) {
					newState = true;
				}
				if (enabled != newState) {
					cancelDownloadItem.setVisible(newState);
					optionsChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean enabled = deleteItem.isVisible();
				boolean newState = false;
				if (cacheService.isDownloaded(getCurrentFileName())) {
					newState = true;
				}
				if (enabled != newState) {
					deleteItem.setVisible(newState);
					optionsChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}
		}
		
		if (optionsChanged) {
			supportInvalidateOptionsMenu();
		}

	}

	/**
	 * Current seek bar value in milliseconds, or 0 without a bar; used as the start position for
	 * playback and downloads.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	/**
	 * Needs a playlist and a valid trackIndex. A bound service gets this playlist at once; then
	 * local files and assets play directly, live streams do nothing, and remote items play from
	 * cache, stream, or start a download depending on the cache and on playerType. Every play
	 * command stores the start position in the cache first.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets need no cache, so they play even when the cache service
				// is unbound.
				if (item.isAsset() || item.isLocalFile()) {
					Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(i);
				} else if (item.isLiveStream()) {
					// Nothing to play
				} else if (item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isDownloaded(item.uri)) {
							// Play file from cache
							Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.PLAYING;

							// If the service is already on this file and streaming, the status
							// says STREAMING rather than PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService.isStreaming()) {
                                    cacheStatus = CacheItem.CacheState.STREAMING;
								}
							}
							updateStatusText(cacheStatus);
							startAudioService(i);
						} else {
							// playerType is the argument, not playerMode, so the Stream context
							// item forces streaming while the play button follows preferences.
							if (playerType == PlayerType.STREAM) {
								// Play from stream
								Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);
                                CacheItem.CacheState cacheStatus = CacheItem.CacheState.STREAMING;

								// If the service is already playing this file from a local copy,
								// the status says PLAYING instead of STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
									if (audioService.isPlayingLocalFile()) {
										cacheStatus = CacheItem.CacheState.PLAYING;
									}
								}
								updateStatusText(cacheStatus);
								startAudioService(i);
							} else {
								// Download mode with no cached copy only starts the download;
								// states such as QUEUED or DOWNLOADING block a second one.
								if (canStartDownload(item.uri)) {
									downloadFile(item.uri);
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
	 * Needs external storage; otherwise a toast is shown and nothing starts. The current seek
	 * position is stored before the download so later playback resumes there, and a false result
	 * from download is reported by a toast.
	 */
	private void downloadFile(String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}

        if (!StorageUtils.isExternalStorageAvailable()) {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }
			
		// Start download
		cacheService.setProgress(filename, getSeekPosition());
		boolean result = cacheService.download(filename, true);
		if (!result) {
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on each start: picks the playlist and track, reads the play mode, binds both services,
	 * registers the receivers and refreshes the seek bar. showTrack may run here before the cache
	 * service connects, so cache-based parts are filled in later by onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast40152_PlaylistManager.getCurrentPlaylist();
		}
		
		// Update UI
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		// Get player type preference
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, not started; startAudioService starts it once
		// playback is requested.
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started and bound; BIND_IMPORTANT asks the system to treat it as
		// important to this activity.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			// Start audio cache service.
			Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast40152_cache.dat");
        }

		// Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
		// process reach them; each is registered once until onStop removes it.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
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
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Runs after binding is requested, but with a fresh binding audioService is still null
		// here, so the real refresh happens in onServiceConnected.
		updateSeekBarState();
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
	public void onStop() {
		super.onStop();
		
		// Asks the cache service to save its data before the binding is dropped below.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// Unbinds even if the connection never arrived, then clears both flags so the next onStart
		// binds again.
		if (serviceBound || audioBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			
			cacheService = null;
		}
		
		// Receivers are removed and nulled so onStart registers fresh ones.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Views are looked up again after restart.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Routes playback broadcasts from the audio service to the views for the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// State changes apply only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item matches it; any other state change resets
				// the bar and shows the play button.
				if (playerType == 2 && playlist != null
						&& currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
						{
					updatePlaybackState(AudioService.PlaybackState.valueOf(newState));
					
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
					if (state == AudioService.PlaybackState.Playing) {
						// A track may start playing from elsewhere, so the goto-current item is
						// rechecked.
						updateGotoCurrentItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Position updates for the shown file move the bar and are stored in the cache, so
				// the position survives a stop.
				if (isCurrentFile(filename)) {
					final int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					SeekBar mSeekBar = getSeekBar();
					if (mSeekBar != null) {
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null) {
						cacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this playlist and the
				// index differs from the shown one.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles file downloader broadcasts for the shown file: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileName())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						// With a known total the status shows bytes of total and the bar fills;
						// byte counts are converted to the int units setDownloadProgress takes.
						// With a total of 0 only the downloaded amount is shown and the bar is
						// left alone.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenuItems();
					}
				}
			} else if (("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileName())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);

						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if (("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						// A message from the broadcast is shown inside the error_message text;
						// without one the generic ERROR description is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}

	}

	/**
	 * Handles cache service broadcasts: loading of cache data, download start and end, deletion,
	 * cancellation, errors and state changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two cache data files this activity loads refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast40152_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileName())) {
						updateCacheMenuItems();
					}
				}
			} else if (("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
					("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileName())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
						// Records DOWNLOADED, plus the live position when the service is on the
						// shown track.
						saveCacheProgress(fromFile, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if (("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileName())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (uiHandler != null) {
							// The deleted message stays for 4500 ms, then the status is rebuilt
							// from playback or cache state for whatever track is shown at that
							// moment.
							uiHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService == null) {
										if (cacheService != null) {
											updateStatusText(cacheService.getState(getCurrentFileName()));
										}
									} else {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheState.PAUSED);
										} else if (cacheService != null) {
											updateStatusText(cacheService.getState(getCurrentFileName()));
										}
									}
									
									updateCacheMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast40152_Episode.this, context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileName())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if (("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))) {
				String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra holds the name of a CacheState constant and is turned
						// back into the enum here.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						updateStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
		
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so the visibility helpers
	 * can change them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visible only when the service holds this playlist and its current index is neither -1
		// nor the shown track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex == -1 || currentIndex == trackIndex) {
						gotoCurrentItem.setVisible(false);
					} else {
						gotoCurrentItem.setVisible(true);
					}
				} else {
					gotoCurrentItem.setVisible(false);
				}
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Same rules as updateCacheMenuItems, except that cancel is also offered for QUEUED files;
		// all three are hidden when downloads are off or no cache service or playlist is
		// available.
		if (downloadsEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
			boolean isCachedUrl = false;

			if (item != null && item.isRemote() && !cacheService.isDownloaded(filename)) {
				isCachedUrl = true;
			}
			
			if (downloadItem != null)
				downloadItem.setVisible(isCachedUrl && canStartDownload(filename));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isCachedUrl && isQueuedOrDownloading(filename));
			
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileName()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;

        switch (item.getItemId()) {
        case R.id.preferences:
        	intent = new Intent(this, PodcastPreferences.class);
        	startActivity(intent);
        	return true;
        case R.id.share:
            // Builds the shared text as title, optional details in parentheses, then the uri.
            // Title "Ep 1" with artist "A", album "B" and a parseable date gives "Ep 1 (A, B,
            // <date>) <uri>"; the result replaces the activity title as the heading.
            String textToShare = "";

			String heading = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String trackText = audioItem.title;

                    boolean hasAlbum = false;
                    boolean hasAuthor = false;
                    boolean hasDate = false;

                    String author = audioItem.artist;
                    String album = audioItem.album;
                    String dateString = audioItem.date;
                    if (author != null && author.length() > 0) {
                        hasAuthor = true;
                    }
                    if (album != null && album.length() > 0) {
                        hasAlbum = true;
                    }
                    if (dateString != null && dateString.length() > 0) {
                        hasDate = true;
                    }

                    if (hasAuthor || hasAlbum || hasDate) {
                        trackText += " (";
                        if (hasAuthor) {
                            trackText += author;
                            if (hasAlbum) {
                                trackText +=", " + album;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            trackText += album;

                            if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(dateString);
                            if (date != null) {
                                trackText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        trackText += ")";
                    }
                    trackText += " ";
                    trackText += audioItem.uri;

                    textToShare = trackText;
                }
				heading = textToShare;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, heading));
        	startActivity(intent);
        	return true;
        case R.id.download:
        	// Without a bound cache service the same request is sent as a DOWNLOAD command with
        	// AUTOPLAY false.
        	if (cacheService != null) {
        		cacheService.download(getCurrentFileName(), false);
        	} else {
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
			}
        	return true;
        case R.id.cancel_download:
        	if (cacheService != null) {
        		cacheService.cancelDownload(getCurrentFileName());
        	}
        	return true;
        case R.id.delete:
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentFileName());
        	} else {
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
        	return true;
        case R.id.stop:
        	// Stop is sent only when the service holds this playlist.
        	if (isPlaylistPlaying()) {
        		intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
        	}
        	return true;
        case R.id.rewind:
        	if (isPlaylistPlaying()) {
        		// isPlaylistPlaying guarantees a bound service here. The stored position is
        		// cleared for the playlist's current item, which may differ from the shown one,
        		// and the bar resets only when the shown track is the one playing.
        		audioService.seekTo(0);
        		
        		if (cacheService != null && playlist != null) {
        			AudioItem audioItem = playlist.getCurrentItem();
        			if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
        			}
        		}
        		
        		SeekBar seekBar = getSeekBar();
        		if (seekBar != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
        		}
        	}
        	return true;
		case R.id.goto_current_track:
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
				// A playlist without a current track gets a toast instead of a change.
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ids 11 to 19 are the entries added by onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 11:
    		// Download and play
    		if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
    			if (audioItem != null) {
    				// A new request code keeps this PendingIntent from matching an earlier one
    				// built with an equal intent.
    				int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast40152.buildPlayPendingIntent(this, playlist,
							trackIndex, audioItem.title, requestCode);

    				if (cacheService != null) {
						cacheService.startDownload(getCurrentFileName(), false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}

		            //Analytics
		            getActivityTitleForAnalytics();
		            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40152");
    			}
    		}
    		return true;
    	case 12:
    		// Download and cache
    		if (cacheService != null) {
        		cacheService.download(getCurrentFileName(), false);
        	} else {
				Intent innerIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				innerIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
				innerIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(innerIntent);
			}
    		return true;
    	case 13:
    		// Cancel download
    		if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
			}
    		return true;
    	case 14:
    		// Stream
            startPlayback(PlayerType.STREAM);
            
            //Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40152");
            return true;
    	case 15:
    		// Play
            startPlayback(playerMode);
            
            //Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40152");
            return true;
    	case 16:
    		// Pause is sent only when the service is on the shown track.
    		if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
    		return true;
    	case 17:
    		// Stop
    		if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
    	case 18:
    		// Rewind
    		if (isPlaylistPlaying()) {
				// As for the rewind menu item: the service is bound here, the playing item's
				// stored position is cleared, and the bar resets only for the shown track.
				audioService.seekTo(0);
				
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
    	case 19:
    		// Delete
    		if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFileName());
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
    		return true;
    	default:
    		return super.onContextItemSelected(item);
    	}
    }
    
    /**
     * Skips an id already present, so an entry is never added twice to one menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
    	if (menu.findItem(itemId) == null) {
    		menu.add(Menu.NONE, itemId, Menu.NONE, textId);
    	}
    }
    
	/**
	 * Without a cache service or playlist the menu only gets its header. Remote files not yet
	 * cached get download, cancel and stream entries depending on their cache state; local or
	 * cached files get play. Pause, stop, rewind and delete depend on the service and seek bar.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
			
			boolean isCachedUrl = false;
			if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentFileName())) {
				isCachedUrl = true;
			}

			if (isCachedUrl) {
				if (downloadsEnabled && canStartDownload(getCurrentFileName())) {
					// Add item to download and play
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

					// Add item to download only
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Add item to cancel download
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Add item for stream only
				CacheItem.CacheState status = getCacheStatus(getCurrentFileName());
				boolean isPlaying = false;
				boolean isPaused = false;
				// Stream is offered only when the cache state is none of streaming, downloading,
				// downloaded, playing or paused.
				if (status == CacheItem.CacheState.STREAMING)
					isPlaying = true;
				else if (status == CacheItem.CacheState.DOWNLOADING)
					isPlaying = true;
				else if (status == CacheItem.CacheState.DOWNLOADED)
					isPlaying = true;
				else if (status == CacheItem.CacheState.PLAYING)
					isPlaying = true;
				else if (status == CacheItem.CacheState.PAUSED)
					isPaused = true;
				boolean menuStreamVisible = false;
				if (!isPlaying && !isPaused)
					menuStreamVisible = true;
				if (menuStreamVisible) {
					// Add option to stream
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// isPlayingCurrentTrack is true only with a bound service, so audioService is
				// non-null whenever isPlaying is reached.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				
			} else {
				if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						// Add Play option
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// With no service isPlayingCurrentTrack is false, so the first operand is true
					// and Play is added without touching audioService.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						// Add Play option
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			
			// Rewind appears only once the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Rewind option
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isDownloaded(getCurrentFileName())) {
				// Delete cached file
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Does nothing without a file name, cache service or playlist; otherwise writes the given
	 * state, with the live position when the service is on the shown track.
	 */
	private void saveCacheProgress(String filename, CacheItem.CacheState status) {
		if (filename == null || cacheService == null || playlist == null)
			return;
		
		// -1 marks "audio service not on this track". Only the state is written then, and the
		// stored progress is kept.
		int seekPosition = -1;
		if (isPlayingCurrentTrack()) {
			seekPosition = audioService.getPosition();
		}
		
		if (seekPosition != -1) {
			cacheService.setProgressAndState(filename, seekPosition, status);
		} else {
			cacheService.setState(filename, status);
		}
	}

    /**
     * Prefers the state the cache holds for the file and uses the given one only when that is NONE
     * or the cache service is unbound: a DOWNLOADED file reported as PLAYING still shows
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState givenStatus) {
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getState(filename);
        }

        if (cacheStatus == CacheItem.CacheState.NONE) {
            cacheStatus = givenStatus;
        }

        return cacheStatus;
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast; it matches updatePlaybackUi except that
     * Stopped does not restore the stored position.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBarState();
			stopBlink();
            CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);

            updateStatusText(cacheStatus);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();

			updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
            CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);

            updateStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Preparing) {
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
		}
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes this activity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Returns the activity title string from resources.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        Resources res = getResources();
        return res.getString(R.string.Podcast40152_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names read from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed analytics type label for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Stops the blink timer before the activity goes away.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Loads the banner again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
