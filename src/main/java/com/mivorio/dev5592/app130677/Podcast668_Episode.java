/*
 * Shows one podcast episode from a shared playlist and drives its playback and download controls.
 * In onStart it binds the audio service (playback) and the cache service (download state and saved
 * positions), and it registers three local broadcast receivers that push state, position, track
 * and download events back into the views; onStop undoes all of this. loadTrack is the central
 * path: it sets currentTrack, fills the header views, restores the saved position from the cache,
 * then calls syncWithService to align buttons, blinking time and status text with the service.
 * "Our track" checks compare the playlist with the service's playlist and the service's track
 * index with currentTrack. Commands go straight to a bound service or, when it is unbound, arrive
 * as action intents through startService.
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

public class Podcast668_Episode extends MivorioActivity {
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop; together
     * with serviceBindRequested it keeps onStart from binding twice.
     */
    private boolean serviceBound;

	/**
	 * Playlist index of the episode on screen; -1 until loadTrack accepts an index, and saved
	 * under "Track" across recreation.
	 */
	private int currentTrack = -1;
	/**
	 * Resolved once in onCreate and used only to label the analytics event sent by loadTrack.
	 */
	int categoryId = -1;
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every use checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily by setStatusText and cleared in onStop so the next start looks it up again.
	 */
	private TextView statusTextView;
	private ProgressBar downloadProgressBar;
	/**
	 * Tint for the controls until applyControlColor replaces it with a theme or swatch color.
	 */
	private int controlColor = 0xdfffffff;
	
	/**
	 * Static switch that gates the download, cancel and delete menu entries and the download
	 * context items.
	 */
	private static boolean downloadEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Single listener instances so updatePlayPauseButtons can swap buttonsView between play and
	 * pause behaviour.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private AudioService audioService;
    /**
     * Set before bindService is called so a connection still pending is not requested again;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested;
    
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager,
     * from onStart until onStop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Taken from Podcast668_PlaylistManager, but may be swapped for the service's own instance
	 * when isSamePlaylist says they match.
	 */
	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private int toolbarColor;
	private boolean showShareAction = true;
	/**
	 * Overwritten in every onStart from PodcastPreferences, so the field initializer only matters
	 * before the first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Flipped on each blinker tick so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean titleVisible;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Prefers the cache service's state for the file and falls back to the given playback state
	 * when the cache reports NONE or is unbound; for example, with the cache unbound and Playing,
	 * the status shows PLAYING.
	 */
	private CacheState resolveCacheState(String currentFile,
			CacheState statePlaying) {
		CacheState resolvedState;
		if (audioCacheService != null) {
			resolvedState = audioCacheService.getState(currentFile);
		} else {
			resolvedState = CacheState.NONE;
		}
		if (resolvedState == CacheState.NONE) {
			resolvedState = statePlaying;
		}
		return resolvedState;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast668_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * A swatch value of -1 means no color was found, so the backgrounds keep their theme color;
	 * the text color is still applied, and its own -1 makes applyControlColor fall back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor,
			int swatchTextColor) {
		// Do not update the controls if no valid color could be retrieved
		if (swatchBackgroundColor != -1) {
			this.toolbarColor = swatchBackgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(swatchTextColor);
	}

	/**
	 * With -1 the toolbar theme's color is used; if the theme attribute resolves to 0 the previous
	 * controlColor is kept. SRC_IN tints only the icon's opaque pixels of the play and pause
	 * buttons, and the five text views receive the same color.
	 */
	private void applyControlColor(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
				controlColor = textColor;
			}
		} else {
			controlColor = textColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * Starting the service keeps it alive after unbinding; if already bound, onServiceConnected
	 * will not fire again, so the seek bar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already present so a menu filled by the superclass or a repeated call gets no
	 * duplicate entries.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id,
			int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, stringId);
		}
	}

    /**
     * Reconciles the local playlist with whatever the audio service already holds, then refreshes
     * the seek bar and menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a reference; if it no longer points to a service the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            
			updateSeekBar();
			
			// Three cases: the service has no playlist, so ours is handed over; it holds the same
			// playlist, so its instance is adopted to share index and state; it holds another one,
			// which is replaced only when it is idle.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Replace the local playlist with the service version
						playlist = servicePlaylist;
					} else {
						// Don't replace a playlist that is currently being played or prepared
						if (servicePlaylist.playbackState != PlaybackState.Preparing
								&& servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
							// Otherwise hand this playlist to the service
							audioService.setPlaylist(playlist);
							// Same player type value this activity sends as PLAYER_TYPE and that
							// AudioServiceReceiver requires before reacting to a state change.
							audioService.playerType = 2;
						}
				    }
				}
				// The go-to-current-track item depends on the service's playlist, which is only
				// known now.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// When the service is paused on the same item shown here, the time display
					// stops blinking.
					if (playlist.getCurrentIndex() == currentTrack) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
								stopBlinking();
							}
						}
					}
				}
			} else {
				// Without a local playlist, the service's playlist is taken over only when it uses
				// the same player type and its ownerName equals or is contained in this class
				// name; its current track is then displayed.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					// Only a non-empty playlist is considered for takeover.
					if (audioService.getPlayerType() == 2) {
						String thisClassName = Podcast668_Episode.this.getClass().getName();
						if (thisClassName.equals(servicePlaylist.ownerName) || thisClassName.contains(servicePlaylist.ownerName)) {
							// Take over this other playlist
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared so every later use of audioService sees null and takes its
            // unbound path.
            serviceBound = false;
            audioService = null;
        }
    };
	
    /**
     * After connecting, selects the cache files for this screen and then refreshes status, stored
     * position and menu for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
				// Both file names are also the ones AudioCacheServiceReceiver accepts in its
				// LOADED broadcast.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast668_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						updateStatusFromCache(audioItem.uri);
						boolean showingPlaybackProgress = false;
						if (audioService != null) {
							// When the service is playing this very track, its live position wins
							// over the stored one, so the cached value is not restored.
							showingPlaybackProgress = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
						}
						if (!showingPlaybackProgress) {
							restoreSeekProgress(audioItem.uri);
						}
					}
					// Download, cancel and delete visibility can only be computed once the cache
					// state is known.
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
     * Each tick toggles the current-time view; startBlinking and stopBlinking control the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The visibility set here comes from the previous tick, so the view alternates on
				// each run.
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
    });

	/**
	 * Reschedules itself every 1000 ms only while the service is playing; pausing, unbinding, or
	 * onStop clearing seekBar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {

					boolean showingPlaybackProgress = false;
					// The live position is shown only when the service is playing this playlist at
					// the shown index; otherwise the loop keeps running without touching the bar.
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
						showingPlaybackProgress = true;
					}
					if (showingPlaybackProgress) {
						int progress = audioService.getPosition();
						// Example: a position of 65000 ms is passed to the bar as is and formatted
						// by TimeFormatter.formatMillis; zero or less shows "0:00".
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    
    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    @Override
    public void onBackPressed() {
		// finish is called before the superclass handler, which would otherwise handle the back
		// press its own way.
		finish();
		super.onBackPressed();
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	Intent downloadIntent;
    	// Ids 11 to 19 are the ones added in onCreateContextMenu. Cases that return skip the
    	// analytics below; only cases that break reach it.
    	switch (item.getItemId()) {
	    	case 11:
	    		if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						// A fresh request code for each request keeps this PendingIntent from
						// matching one built earlier with another code.
						int resultCode = RequestCodes.next();
						PendingIntent playbackIntent = Podcast668.buildPendingPlayIntent(this, playlist, currentTrack, audioItem.title, resultCode);
						
						// Bound: the cache service is called directly with autoplay. Unbound: the
						// same request travels as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY
						// and the play intent to fire when done.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, playbackIntent);
						} else {
							downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playbackIntent);
							startService(downloadIntent);
						}
						break;
					}
	    		}
	    		return true;
			// Download without playing; the AUTOPLAY extra is false in the intent path.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
	    	// Cancel only works while the cache service is bound; no intent fallback exists.
	    	case 13:
	    		if (audioCacheService != null) {
	    			audioCacheService.cancelDownload(getCurrentFile());
				}
	    		return true;
	    	// Stream ignores the preferred mode, while Play uses playMode from preferences.
	    	case 14:
	    		startPlayback(PlayerType.STREAM);
	    		break;
	    	case 15:
	    		startPlayback(playMode);
	    		break;
	    	// Pausing is sent only when the service is on this track.
	    	case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
	    		return true;
	    	// STOP is sent only when the service is running this playlist, whichever track it is
	    	// on.
	    	case 17:
	    		if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
	    		}
	    		return true;
	    	// isPlaylistActive guarantees audioService is non-null here. The service seeks to 0
	    	// and the stored position is zeroed; the bar resets only when the service is on the
	    	// shown track.
	    	case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
	    		return true;
	    	// Bound: delete through the cache service; unbound: a DELETE intent with FROM_URI.
	    	case 19:
				if (audioCacheService != null) {
					// Deleting a local cached file
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(downloadIntent);
				}
	    		return true;
	    	default:
				return super.onContextItemSelected(item);
    	}
    	
    	// Reached after Stream, Play or a started download-and-play, all counted as a play event.
    	getActivityTitleForAnalytics();
    	Analytics.trackEvent("Podcast Episode", "Play", "Podcast668");
    	return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Used by onStart and onStop to register and unregister the three receivers.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
    	setToolbarTitle(R.string.Podcast668_activity_title);
    	
    	// The control bar is inflated from a stub into episode_controls; if inflation yields
    	// nothing the stub is hidden.
    	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    	if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
    	}
    	
    	if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering play, pause and the button row lets a long press open the menu built in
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
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Only resolved while still unset.
		if (categoryId == -1) {
			categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast668");
		}
		
		// Restores the shown index saved in onSaveInstanceState; it is loaded here only when a
		// playlist is already present.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if  (currentTrack != -1) {
					loadTrack(currentTrack);
				}
			}
		}
		
		// With no track chosen yet, the shared playlist is taken and the TRACK_INDEX extra, -1
		// when absent, goes to loadTrack.
		if (playlist != null) {
			if (currentTrack == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		
					playlist = Podcast668_PlaylistManager.getSharedPlaylist();
					
					loadTrack(trackIndex);
				}
			}
		}

    	// Load delayed ads
    	final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdLoader.loadBanner(this, adLayout);
    	
    	// Volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// Start with the color of the toolbar theme; onToolbarSwatchReady may override it.
    	applyControlColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The menu is rebuilt on each long press, so its items reflect the cache and playback
    	// state at that moment.
    	super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		// Only the header is shown while the cache service is unbound or there is no playlist.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Ensure we are attached
		if (audioCacheService == null) {
			return;
		}
		
		// Ensure we have a playlist to play
		if (playlist == null) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(currentTrack);
		// Remote and not yet downloaded: offer download, cancel, stream, pause and stop. Otherwise
		// the file is local or cached: offer play, pause and stop.
		if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
			// Show "Download and play" and "Download"
			if (downloadEnabled) {
				// canDownload excludes queued, downloading, downloaded and playing states.
				if (canDownload(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
			}
			// Cancel is listed while the file is queued or downloading.
			if (isQueuedOrDownloading(getCurrentFile())) {
				// Show "Cancel download"
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Stream is offered unless the cache reports STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED; a QUEUED file, for example, gets both Stream and Cancel.
			boolean isPlayable = false;
			if (audioCacheService != null) {
				CacheState state = audioCacheService.getState(getCurrentFile());
				if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && 
					state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED) {
					isPlayable = true;
				}
			}
			if (isPlayable) {
				// "Stream and play"
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}
			// isCurrentTrackPlaying is false when audioService is null, so the second call is
			// reached only with a bound service.
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				// Show "Pause"
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				// Show "Stop"
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Show "Play" unless the current track is playing
			if (audioService == null) {
				// With no service, isCurrentTrackPlaying is false, so the condition short-circuits
				// to true and Play is always added.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				// Play is offered unless this track is playing; Pause only while it plays; Stop
				// while it plays or is paused.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// Show "Pause"
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					// Show "Stop"
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Show "Rewind" if the track is not rewound
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind appears only when the bar is past zero.
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete appears for any file the cache reports as downloaded, remote or not.
		if (audioCacheService.isDownloaded(getCurrentFile())) {
			// Show "Delete (local)"
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The items are captured for later visibility updates from onPrepareOptionsMenu,
		// updateMenuItems and updateMenuVisibility.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With sharing on, the share item is pinned to the action bar with its icon; otherwise it
		// is removed.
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
		
		// The superclass overload receives the inflater and a flag and decides the return value.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
	public void onDelayedAdLoad() {
		// The banner is loaded again when the superclass signals a delayed ad load.
		super.onDelayedAdLoad();
		
    	final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdLoader.loadBanner(this, adLayout);
	}

	@Override
    public void onDestroy() {
    	// Stops the blink timer so it does not keep running after the activity is gone.
    	stopBlinking();
    	super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the intent lets onStart read this TRACK_INDEX later instead of the old
			// one.
			setIntent(intent);
			
			// Check if we received a new playlist
			Playlist newPlaylist = Podcast668_PlaylistManager.getSharedPlaylist();
			// The old playlist is kept if the manager has none.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX leaves the shown track as it is.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Jumps to the playlist's current index, or shows a toast when there is no current track
		// or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		// Opens the podcast preferences screen.
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.stop:
			// STOP is sent only when the service runs this playlist.
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		// Same steps as context item 18: seek the service to 0, zero the stored position, and
		// reset the bar if this track is the one loaded.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		// Bound: the cache deletes directly; unbound: a DELETE intent carries FROM_URI.
		case R.id.delete:
			if (audioCacheService != null) {
				// Deleting a local cached file
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		// Cancel works only while the cache service is bound.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		// Download only, no autoplay.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		// Builds "title (artist, album, date) uri" from the shown item. Example: title "Ep 5",
		// artist "A", no album, parsable date gives "Ep 5 (A, <short date>) <uri>"; with none of
		// the three it is "Ep 5 <uri>".
		case R.id.share:
			String musicTitle = "";
			// Falls back to the activity title only when there is no playlist; with a playlist but
			// no item, the shared title is empty.
			String playingTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					musicTitle = audioItem.title;
					boolean hasArtist;
					boolean hasAlbum;
					boolean hasDate;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String publicationDate = audioItem.date;
					hasArtist = artist != null && artist.length() > 0;
					hasAlbum = album != null && album.length() > 0;
					hasDate = publicationDate != null && publicationDate.length() > 0;
					// Parentheses are added only when artist, album or date is present; the date
					// is appended only when DateParser returns a value.
					if (hasArtist || hasAlbum || hasDate) {
						musicTitle = musicTitle + " (";
						if (hasArtist) {
							musicTitle = musicTitle + artist;
							if (hasAlbum) {
								musicTitle = musicTitle + ", " + album;
							}
							if (hasDate) {
								// The date is formatted with abbreviated month and weekday and no
								// time.
								Date published = DateParser.parse(publicationDate);
								if (published != null) {
									musicTitle = musicTitle + ", " + DateUtils.formatDateTime(this, published.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							musicTitle = musicTitle + album;
							if (hasDate) {
								Date published = DateParser.parse(publicationDate);
								if (published != null) {
									musicTitle = musicTitle + ", " + DateUtils.formatDateTime(this, published.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date published = DateParser.parse(publicationDate);
							if (published != null) {
								musicTitle = musicTitle + DateUtils.formatDateTime(this, published.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						musicTitle = musicTitle + ")";
					}
					// The episode URI always follows the title part.
					musicTitle = musicTitle + " " + audioItem.uri;
				}
				playingTitle = musicTitle;
			}
			// A plain-text ACTION_SEND lets any app that accepts text receive the listening_to
			// message.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playingTitle));
			startActivity(shareIntent);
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
		// Run on each invalidate. Go-to-current-track is visible only when the service runs this
		// playlist and its current index is set and differs from the shown track.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(activePlaylist && currentPlaylistTrack != -1
						&& currentPlaylistTrack != currentTrack);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Download entries need downloads enabled, a bound cache and a playlist; otherwise all
		// three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(currentTrack);
			boolean isRemoteFile = audioItem != null && audioItem.isRemote();
			if (downloadItem != null) {
				// Download is offered for a remote file that is not yet cached and is not queued,
				// downloading or playing.
				downloadItem.setVisible(isRemoteFile && !audioCacheService.isDownloaded(currentFile) && canDownload(currentFile)); 
			}
			if (cancelDownloadItem != null) {
				// Cancel is visible while the uncached remote file is queued or downloading.
				cancelDownloadItem.setVisible(isRemoteFile && !audioCacheService.isDownloaded(currentFile) && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate to restore the shown episode after recreation.
		savedInstanceState.putInt("Track", currentTrack);
	}
    
    @Override
	public void onStart() {
		// Loads the playlist before binding, so onServiceConnected can reconcile it, then binds
		// services and registers receivers.
		super.onStart();

		// Load the shared playlist and show the requested track
		if (playlist == null) {
			// The playlist is only fetched when none is held, so one adopted from the service
			// survives a restart.
			playlist = Podcast668_PlaylistManager.getSharedPlaylist();
		}
		
		// A track already shown is redisplayed; otherwise the intent's TRACK_INDEX is used if
		// present.
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start so a changed preference applies when returning from the preferences
		// screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, not started; startAndBindService starts it when
		// playback is requested.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound; BIND_IMPORTANT asks for the binding to be
		// treated with the client's importance.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent audioCacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(audioCacheIntent);
			bindService(audioCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// Already bound: the cache files are selected again, as on a fresh connection.
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast668_cache.dat");
			}
		}

		// Each receiver is created and registered only when absent; LocalBroadcastManager delivers
		// only broadcasts sent within this process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver!= null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver!= null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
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
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter); 
			}
		}

		// On a first start audioService is usually still null, so this returns early;
		// onServiceConnected calls it again.
		updateSeekBar();
	}
    
    private boolean isPlaylistActive() {
    	// True when the service holds this playlist, whichever track it is on.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Used as the SEEK_TO extra when playback starts; 0 when no seek bar exists.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private boolean isCurrentFile(String currentFile) {
		// Null and empty names never match, so the "" returned by getCurrentFile for a missing
		// item matches no broadcast.
		return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
	}

	/**
	 * Only DOWNLOADING counts here, unlike isQueuedOrDownloading, which also accepts QUEUED.
	 */
	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(currentFile);
		return state == CacheState.DOWNLOADING;
	}
	
	/**
	 * NONE when the cache is unbound, so callers treat an unbound cache as having no state.
	 */
	private CacheState getCacheState(final String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fileName);
		} else {
			return CacheState.NONE;
		}
	}

	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(currentFile);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}
	
	/**
	 * An unbound cache means no download can be offered.
	 */
	private boolean canDownload(String currentFile) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(currentFile);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
	}

	/**
	 * URI of the shown item, or "" when there is no playlist or item; all cache lookups and
	 * broadcast filters key on this value.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}
	
	@Override
	public void onStop() {
    	super.onStop();
    	
    	// The cache is saved first, while audioCacheService still points at the bound service.
    	AudioCacheService.requestSaveCache(this, audioCacheService);

    	// Unbinds even if only a request is pending, then resets both flags so the next onStart
    	// binds afresh.
    	if (serviceBound || serviceBindRequested) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    		audioService = null;
    	}
    	if (cacheServiceBound || cacheBindRequested) {
    		unbindService(cacheServiceConnection);
    		cacheServiceBound = false;
    		cacheBindRequested = false;
    		audioCacheService = null;
    	}
    	
    	// Receivers are removed here to match their registration in onStart.
    	if (audioServiceReceiver != null) {
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	
    	if (fileDownloaderReceiver != null) {
    		localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	
    	if (audioCacheReceiver != null) {
    		localBroadcastManager.unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver = null;
    	}
    	
    	statusTextView = null;
    	// Clearing seekBar also ends the progressUpdater loop on its next run.
    	seekBar = null;
    }
    
    @SuppressWarnings("incomplete-switch")
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		
		boolean ourTrack = isCurrentTrackPlaying();
		// The pause button is shown only when the service is playing this very track.
		boolean isPlaying = audioService.isPlaying() && ourTrack;
		updatePlayPauseButtons(isPlaying);
		if (!ourTrack) {
			stopBlinking();
			return;
		}
		
		PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == null) {
			return;
		}
		
		// Playing refreshes the bar; Stopped zeroes it and then restores the stored position;
		// Paused holds the display; Preparing shows "buffering" only for a remote file that is not
		// cached.
		switch(playbackState) {
		case Playing:
			updateSeekBar();
			startBlinking();
			setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			break;
		case Stopped:
			resetSeekBar();
			// Reset comes first because restoreSeekProgress writes only when a stored position is
			// greater than zero.
			restoreSeekProgress(getCurrentFile());
			startBlinking();
			setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			break;
		case Paused:
			stopBlinking();
			setStatusText(CacheState.PAUSED);
			break;
		case Preparing:
			startBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					boolean isRemoteFile = audioItem.isRemote();
					if (isRemoteFile) {
						if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			break;
		}
	}
	
	private void startBlinking() {
		// Needs the time view; the view is made visible so blinking starts from the shown state.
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
	
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Uses the preferred mode and records a play event.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast668");
		}
	}
	
	private class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	
	private void pausePlayback() {
		// Pauses only when the service is on this track; the cache is marked PAUSED before the
		// PAUSE intent is sent.
		boolean isPlaying = audioService != null && playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) : false;
		if (isPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
			}
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}
	
	private boolean isCurrentTrackPlaying() {
		// True whenever the service holds this playlist at the shown index, even if paused or
		// stopped; callers add isPlaying or isPaused where they need the actual state.
		return audioService != null && playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) : false;
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the button row toggles to match.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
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
	
	private void startPlayback(PlayerType mode) {
		// Does nothing for a missing playlist or an invalid index. The service receives the
		// playlist before the PLAY intent so TRACK_INDEX refers to it.
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem audioItem = playlist.getItem(currentTrack);
		if (audioItem == null) {
			return;
		}
		
		// Local files and assets play directly; the current bar position is sent as SEEK_TO and
		// stored in the cache.
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			// The file is available locally, play it directly
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekProgress);
			}
			setStatusText(CacheState.PLAYING);
			startAndBindService(audioIntent);
			return;
		}
		
		// Live streams and non-remote items that are neither local nor assets are not started from
		// here.
		if (audioItem.isLiveStream() || !audioItem.isRemote()) {
			return;
		}
		
		// Remote playback needs the cache to know whether a downloaded copy exists.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A cached copy plays in place of the remote file, whatever the mode.
		if (audioCacheService.isDownloaded(audioItem.uri)) {
			// Play the downloaded copy
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
			audioCacheService.setProgress(audioItem.uri, seekProgress);
			// STREAMING is shown only if the service is already streaming this same file;
			// otherwise PLAYING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheState.STREAMING : CacheState.PLAYING);
			startAndBindService(audioIntent);
			return;
		}
		
		// Stream mode plays the remote URI; the status says PLAYING only when the service is
		// already playing this file from local storage.
		if (mode == PlayerType.STREAM) {
			// Stream the remote file
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekProgress = getSeekProgress();
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
			audioCacheService.setProgress(audioItem.uri, seekProgress);
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
					? CacheState.PLAYING : CacheState.STREAMING);
			startAndBindService(audioIntent);
			return;
		}
		
		// Any other mode downloads first; the true argument asks for playback after download,
		// where the download-only paths pass false.
		if (canDownload(audioItem.uri)) {
			// Download the file, then play it
			String fileUrl = audioItem.uri;
			if (fileUrl != null && fileUrl.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// The position is stored before the download so playback can resume from it.
					audioCacheService.setProgress(audioItem.uri, getSeekProgress());
					if (!audioCacheService.download(fileUrl, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Shown when external storage is unavailable; when canDownload is false nothing
				// happens.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void updateSeekBar() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean showingPlaybackProgress = false;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
			showingPlaybackProgress = true;
		}
		// Live values are used when the service is prepared and on this track. Example: duration
		// 1800000 ms sets the max and the total text; position 65000 ms sets the bar and current
		// text.
		if (audioService.isPrepared() && showingPlaybackProgress) {
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			String progressText;
			if (progress > 0) {
				seekBar.setProgress(progress);
				progressText = TimeFormatter.formatMillis(progress);
			} else {
				seekBar.setProgress(0);
				progressText = "0:00";
			}
			setCurrentTimeText(progressText);
			int totalTime = audioService.getDuration();
			progressText = "0:00";
			if (totalTime > 0) {
				progressText = TimeFormatter.formatMillis(totalTime);
			}
			setTotalTimeText(progressText);
			
			// Starts the one-second refresh loop only while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			// Otherwise the stored position from the cache is shown, or zero when cache or item is
			// missing.
			int progress;
			AudioItem audioItem = playlist != null ? playlist.getItem(currentTrack) : null;
			if (audioCacheService != null && audioItem != null) {
				progress = audioCacheService.getProgress(audioItem.uri);
				String progressText;
				if (progress > 0) {
					seekBar.setProgress(progress);
					progressText = TimeFormatter.formatMillis(progress);
				} else {
					seekBar.setProgress(0);
					progressText = "0:00";
				}
				setCurrentTimeText(progressText);
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// The listener is installed again on each call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
				// Only user drags act. The service seeks only when it is on this track, but the
				// time text and stored position always change, so the next play starts there
				// through getSeekProgress.
				if (fromTouch && audioService != null) {
					boolean showingPlaybackProgress = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
						showingPlaybackProgress = true;
					}
					if (showingPlaybackProgress) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
		});
		// Play or pause is chosen from the service only when it shows this track; otherwise play
		// is shown.
		boolean isPlaying = showingPlaybackProgress ? audioService.isPlaying() : false;
		updatePlayPauseButtons(isPlaying);
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is zeroed even when no seek bar is found.
		setCurrentTimeText("0:00");
	}
    
    /**
     * Makes trackIndex the shown episode and fills all views; an index with no item leaves
     * currentTrack and the views unchanged.
     */
    private void loadTrack(int trackIndex) {
    	if (playlist == null) {
    		return;
    	}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}

		currentTrack = trackIndex;
		String track = audioItem.title;
		String description = audioItem.description;
		
		String publishDate = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			// Parse the date string
			Date published = DateParser.parse(audioItem.date);
			// The relative text is measured against now with minute resolution, giving abbreviated
			// forms such as "5 min. ago"; an unparsable date is shown as received.
			Date now = new Date();
			if (published != null) {
				publishDate = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				// Just use the string as it was received
				publishDate = audioItem.date;
			}
		}
		
		TextView txtCurrent = (TextView) findViewById(R.id.title_text);
		if (txtCurrent != null) {
			txtCurrent.setText(track);
		}
			
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// currentTrack is zero-based, so index 4 in a playlist of 12 is shown as 5 of 12.
			String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		
		TextView daysTextView = (TextView) findViewById(R.id.date_text);
		if (publishDate != null && publishDate.length() > 0) {
			if (daysTextView != null) {
				daysTextView.setText(publishDate);
				daysTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (daysTextView != null) {
				daysTextView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description text; an empty string is shown as is.
			descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		TextView txtGroup = (TextView) findViewById(R.id.artist_heading);
		View viewGroup = findViewById(R.id.artist_line);
		TextView txtGroupDetail = (TextView) findViewById(R.id.artist_text);
		String groupName = audioItem.artist;
		// The artist heading, line and text are shown or hidden together.
		if (groupName != null && groupName.length() > 0) {
			if (txtGroup != null) {
				txtGroup.setVisibility(View.VISIBLE);
			}
			if (viewGroup != null) {
				viewGroup.setVisibility(View.VISIBLE);
			}
			if (txtGroupDetail != null) {
				txtGroupDetail.setText(groupName);
				txtGroupDetail.setVisibility(View.VISIBLE);
			}
		} else {
			if (txtGroup != null) {
				txtGroup.setVisibility(View.GONE);
			}
			if (viewGroup != null) {
				viewGroup.setVisibility(View.GONE);
			}
			if (txtGroupDetail != null) {
				txtGroupDetail.setVisibility(View.GONE);
			}
		}
		
		updateStatusFromCache(audioItem.uri);
		// The download bar stays only while the cache reports DOWNLOADING; PROGRESS broadcasts
		// show it again.
		if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		// The item duration is in seconds and the bar in milliseconds: 90 s gives a max of 90000.
		// With no duration the previous max and total text remain.
		if (audioItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Reset then restore, so the bar shows the stored position or 0:00 and never the previous
		// track's value.
		resetSeekBar();
		restoreSeekProgress(audioItem.uri);
		
		updateMenuVisibility();
		updateMenuItems();
		// Runs last so service state overrides the cache status shown above when the service is on
		// this track.
		syncWithService();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", track);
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
	 * Changes only items whose visibility actually differs and invalidates the menu once at the
	 * end, if anything changed.
	 */
	private void updateMenuItems() {
		boolean menuStateChanged = false;
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem;
			final String currentFile = getCurrentFile();
			audioItem = playlist.getItem(currentTrack);
			boolean isRemoteFile = audioItem != null && audioItem.isRemote();
			if (downloadItem != null) {
				boolean show = isRemoteFile && !audioCacheService.isDownloaded(currentFile) && canDownload(currentFile);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					menuStateChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Cancel is shown here only while DOWNLOADING.
				boolean show = isRemoteFile && !audioCacheService.isDownloaded(currentFile) && isDownloading(currentFile);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					menuStateChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean show = audioCacheService.isDownloaded(getCurrentFile());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					menuStateChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuStateChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuStateChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuStateChanged = true;
			}
		}
		if (menuStateChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Writes only a stored position greater than zero; callers reset first to get 0:00 otherwise.
	 */
	private void restoreSeekProgress(String fileName) {
		int progress;
		if (audioCacheService != null) {
			progress = audioCacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private SeekBar getSeekBar() {
		// Lazily looks up the bar; onStop clears it so the view is found again after restart.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void updateStatusFromCache(String fileName) {
		if (audioCacheService != null) {
			// Does nothing while the cache is unbound, so the previous status stays.
			CacheState state = audioCacheService.getState(fileName);
			setStatusText(state);
		}
	}
	
	private void setCurrentTimeText(String time) {
		// Both time setters look up their view once and ignore a missing view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

    /**
     * Handles audio service broadcasts by action: state change, position, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
            	
                // Gets the status from the Intent's extended data
                String trackStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");

                // Both PLAYER_TYPE and CURRENT_ITEM must match this screen; defaults 0 and null
                // send every mismatch to the reset path.
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// Acts only when the playlist's current index is the shown track and the broadcast
				// item is the playlist's current item; any other event resets the controls to idle
				// with a blinking time.
				if (playerType == 2 && playlist != null && audioItem != null) {
					boolean playlistIsCurrentPlaylist = playlist.getCurrentIndex() == currentTrack;
			        // Check if the audio service is currently playing the current item in this playlist
					boolean itemIsPlaying = audioItem.isSameAs(playlist.getCurrentItem());
					if (!(playlistIsCurrentPlaylist && itemIsPlaying)) {
			            // If not, reset the controls
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
						return;
			        }
				} else {
					// The event is not about this track; reset the controls
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
					return;
				}
                
            	// The STATE extra holds a PlaybackState name; the switch mirrors syncWithService.
            	PlaybackState state = PlaybackState.valueOf(trackStatus);
            	updatePlayPauseButtons(state == PlaybackState.Playing);
            	
            	switch(state) {
            	case Playing:
            		updateSeekBar();
            		startBlinking();
            		setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            		break;
            	case Stopped:
        			resetSeekBar();
        			startBlinking();
        			setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            		break;
            	case Paused:
                    stopBlinking();
            		setStatusText(CacheState.PAUSED);
            		break;
            	case Preparing:
                    startBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							boolean isRemoteFile = item.isRemote();
							if (isRemoteFile) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
            		break;
            	}
            	// Once playback starts, the go-to-current-track item is refreshed.
            	if (PlaybackState.valueOf(trackStatus) == PlaybackState.Playing) {
                    updateMenuVisibility();
            	}
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the shown file's position is applied; it updates the bar, the time text and
                // the stored cache position.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fileName)) {
                	int progress = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                	if (getSeekBar() != null) {
                		seekBar.setProgress(progress);
                		setCurrentTimeText(TimeFormatter.formatMillis(progress));
                	}
                    if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, progress);
					}
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service to its new track only when it is playing this playlist and
            	// the index differs from the shown one.
            	int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
            	if (trackIndex != currentTrack && isPlaylistActive()) {
            		loadTrack(trackIndex);
            	}
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
            	// Errors show only while the service is bound.
            	if (audioService != null) {
            		setStatusText(CacheState.ERROR);
            	}
            }
        }
    }
    
    @Override
    protected void setContentView() {
    	// Content layout for this episode screen.
    	setContentView(R.layout.audio_episode_main);
    }

	private void setStatusText(final CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// STOPPED and READY show an empty status; every other state shows its own description.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getDescription(this));
			}
		}
	}
	
	private void setStatusText(final String text) {
		// Free-text status, used for buffering, byte counts, errors and the deleted notice.
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}
	
    /**
     * Handles downloader broadcasts only for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	if (fromUri.equals(getCurrentFile())) {
		            	long bytesRead = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
		            	long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
		            	// A known total shows "x of y" and a progress bar; an unknown total of 0
		            	// shows only the bytes read.
		            	if (totalBytes > 0L) {
		            		setStatusText(TimeFormatter.formatProgress(context, bytesRead, totalBytes,
		            				context.getString(R.string.downloading_x_of_y_bytesize)));
		            		// Byte counts pass through toProgressUnits before serving as the bar's
		            		// int progress and max.
		            		int progressValue = TimeFormatter.toProgressUnits(bytesRead);
		            		int maxValue = TimeFormatter.toProgressUnits(totalBytes);
		            		if (downloadProgressBar == null) {
		            			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		            		}
		            		if (downloadProgressBar != null) {
			                	downloadProgressBar.setMax(maxValue);
			                	downloadProgressBar.setProgress(progressValue);
			                	// The bar hides once progress reaches its max.
			                	downloadProgressBar.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE );
		            		}
		            	} else {
		            		setStatusText(TimeFormatter.formatBytes(context, bytesRead,
		            				context.getString(R.string.downloading_x_bytesize)));
		            	}
		            	updateMenuItems();
	            	}
            	}
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	        		setStatusText(CacheState.CANCELLED);
	        		hideDownloadProgress();
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            		if (errorMessage != null && errorMessage.length() > 0) {
            			setStatusText(context.getString(R.string.error_message, errorMessage));
            		} else {
            			setStatusText(CacheState.ERROR);
            		}
            		hideDownloadProgress();
            		updateMenuItems();
            	}
            }
        }
    }
    
    /**
     * Handles cache service broadcasts; most act only for the shown file and refresh the menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Both a finished download and a file already in the cache mark it DOWNLOADED and hide
            // the download bar.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
            		setStatusText(CacheState.DOWNLOADED);
					// The playback position is stored together with the DOWNLOADED state. Unless
					// the audio service is on this track, -1 marks "unknown" and only the state
					// is set.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						// isCurrentTrackPlaying guarantees audioService is non-null when its
						// position is read.
						int progress;
						if (isCurrentTrackPlaying()) {
							progress = audioService.getPosition();
						} else {
							progress = -1;
						}
						if (progress != -1) {
							audioCacheService.setProgressAndState(fromUri, progress, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
            	}
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
            	// Refreshes the menu only for the two cache files selected on connect.
            	if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast668_cache.dat"))) {
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
            	// Shows the deleted notice, then after 4500 ms restores the status from the
            	// service, or from the cache when the service is idle or unbound.
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
             	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
             		setStatusText(context.getString(R.string.status_deleted));
             		if (handler != null) {
             			handler.postDelayed(new Runnable() {

							@Override
							public void run() {
			             		if (audioService != null) {
			             			if (audioService.isPlaying()) {
			             				setStatusText(CacheState.PLAYING);
			             			} else if (audioService.isPaused()) {
			             				setStatusText(CacheState.PAUSED);
									} else if (audioCacheService != null) {
				             			setStatusText(audioCacheService.getState(getCurrentFile()));
			             			}
								} else if (audioCacheService != null) {
                     			setStatusText(audioCacheService.getState(getCurrentFile()));
                     		}
                     		updateMenuItems();
							}
             				
             			}, 4500L);
             		}
         			// A toast confirms the deletion right away, before the delayed status update.
         			Toast.makeText(Podcast668_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
             	}
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	// A cancelled cache download shows CANCELLED; the download bar is not hidden here.
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		setStatusText(CacheState.CANCELLED);
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            	// A non-empty error message is shown in the error_message template; otherwise the
            	// generic ERROR state is shown.
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            		if (errorMessage != null && errorMessage.length() > 0) {
            			setStatusText(context.getString(R.string.error_message, errorMessage));
            		} else {
            			setStatusText(CacheState.ERROR);
            		}
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// STATUS carries a CacheState name for the shown file and replaces the status
            	// text.
            	String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
	            	String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
	            	if (statusText != null) {
	            		CacheState state = CacheState.valueOf(statusText);
	            		
	            		setStatusText(state);
	            		updateMenuItems();
	            	}
            	}
            }
        }
    }

	/**
	 * Go-to-current-track is shown when the service runs this playlist and its current index
	 * differs from the shown track; the menu is invalidated only on change.
	 */
	private void updateMenuVisibility() {
    	if (goToCurrentTrackItem != null) {
    		boolean visible = goToCurrentTrackItem.isVisible();
    		boolean enableGotoCurrent = audioService != null && currentTrack != -1 && isPlaylistActive() && !isCurrentTrack();
    		if (visible != enableGotoCurrent) {
    			goToCurrentTrackItem.setVisible(enableGotoCurrent);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }

	private boolean isCurrentTrack() {
		// Compares the playlist's current index with the shown track; false without a playlist.
		return playlist != null ? playlist.getCurrentIndex() == currentTrack : false;
	}

}
