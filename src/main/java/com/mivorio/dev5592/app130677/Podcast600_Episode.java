/*
 * Shows one episode from a shared playlist and controls its playback and offline caching. onStart
 * loads the playlist from Podcast600_PlaylistManager and shows the track chosen by saved state or
 * by the launching intent. It then binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of this. Clicks and menu choices either call
 * the bound services directly or send them intents. The receivers turn service broadcasts into
 * status text, seek bar position, download progress and menu visibility, and most of them first
 * check that the broadcast names the URI of the track at trackIndex.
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
 * Plays audio episode.
 */
public class Podcast600_Episode extends MivorioActivity
{
	// Context menu item ids
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/**
	 * Static, so the setting is shared by every instance. When it is false, the download entries
	 * are left out of both the context menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * A single checker shared by all instances; isParentReachable passes it this activity and a
	 * fixed key.
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist shown here. When the audio service already holds an equal playlist, the
	 * service's instance replaces this one, so later reads of the current index and playback state
	 * see the service's copy.
	 */
	private Playlist playlist;

	// Data specified in Intent
	int podcastId = -1;

	// Menu items
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Data members
	private int trackIndex = -1;
	/**
	 * Set by onToolbarSwatchReady only when a real toolbar colour arrives, and used as the
	 * background of the controls and the header.
	 */
	private int toolbarColor;
	private boolean showShareAction = true;
	/**
	 * Starts as STREAM, but onStart replaces it with the user's default play mode before the play
	 * button can use it.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore that follows a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the text views. It keeps this initial value when
	 * applyThemeColor cannot resolve a theme colour.
	 */
	private int controlColor = 0xdfffffff;
	/**
	 * Kept as fields so that setPlayPauseVisibility can switch buttonsView's click handler between
	 * the play and pause actions.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Player controls and other views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	private View buttonsView;
	
	// Audio service
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private boolean audioServiceBound;
	/**
	 * Set before bindService so that a second onStart before the connection arrives does not bind
	 * again. onStop unbinds whenever this flag or audioServiceBound is set.
	 */
	private boolean audioBindPending;
	private AudioServiceReceiver audioReceiver;	
	
	// File downloader
	private FileDownloaderReceiver downloadReceiver;

	// Audio cache service
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	/**
	 * Same role as audioBindPending, but for the cache service connection.
	 */
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Created in the constructor around a runnable that toggles the current time view. startBlink
	 * and stopBlink drive it while playback is paused.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Flipped on every blink tick, so the time view alternates between hidden and shown.
	 */
	private boolean timeVisible;
	
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Uses the playerType field, which holds the default play mode that onStart read from
			// preferences.
			playEpisode(playerType);
			
			// Google Analytics
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast600");
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// pausePlayback does nothing unless the service is playing this screen's track.
			pausePlayback();
		}
	}

	/**
	 * Gets the seek bar object.
	 */
	private SeekBar getSeekBar()
	{
        // Looked up lazily because onStop sets seekBar to null, so after a restart the view is
        // found again on first use.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

		return seekBar;
	}

	/**
	 * Gets the cache item state for an audio file.  If the audio cache service
	 * has a state set for the file, the state is returned.  Otherwise, returns
	 * the alternate state.
	 */
	private CacheItem.CacheState getCacheStatusOr(String fromUri, CacheItem.CacheState alternateState)
	{
		// Starting from NONE means an unbound cache service falls through to the alternate state.
		// For example, a stored DOWNLOADED wins even while playback is running, but a stored NONE
		// gives back the passed PLAYING.
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getState(fromUri);
		}

		if (cacheState != CacheItem.CacheState.NONE)
		{
			return cacheState;
		}

		return alternateState;
	}

	/**
	 * Sets the color used for controls.  If -1, a default color is used.
	 */
	private void applyThemeColor(int color)
	{
		// -1 means the caller has no colour to offer, so the toolbar theme's colour is used
		// instead. If the theme attribute resolves to 0, controlColor keeps whatever value it
		// already had.
		if (color == -1)
		{
			// Get color for toolbar text
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resId));
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}

		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null)
		{
			// SRC_IN paints controlColor through the icon's own alpha, so the icon keeps its shape
			// and only its colour changes.
			iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null)
		{
			iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * Handle audio cache service events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// Only the two cache files this activity selects in its cache connection trigger a
			// menu refresh; loads of other cache files are ignored.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast600_cache.dat")))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// getCurrentFile returns an empty string when no track is shown, so requiring a
				// non-empty URI stops an empty extra from matching that case.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateDownloadMenu();
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					// Records the completed download. When the audio service is on this track, the
					// playback position is stored along with the state so a later screen can
					// restore it.
					if (audioCacheService != null && playlist != null)
					{
						// currentTime stays -1 when the audio service is not on this track, and then
						// only the DOWNLOADED state is stored, without a position.
						int currentTime = -1;
						// isPlayingCurrentTrack checks that audioService is non-null, so the
						// getPosition call that follows cannot run on a missing service.
						if (isPlayingCurrentTrack())
						{
							currentTime = audioService.getPosition();
						}

						if (currentTime != -1)
						{
							audioCacheService.setProgressAndState(fromUri, currentTime, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// The "deleted" message stays up for 4.5 seconds. After that the status
						// goes back to the service's playing or paused state, or failing that to
						// the cache state, and the menus are recomputed.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getState(getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getState(getCurrentFile()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast600_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// A non-empty error text from the service is shown inside the
						// error_message string; otherwise the generic ERROR description is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
			{
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusName != null)
					{
						// Enum valueOf throws IllegalArgumentException for a name that is not a
						// CacheState constant, so the service must send exact constant names.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
						setStatusText(state);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handle file downloader events.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

					// A known total size gives the "x of y" text and a determinate bar. An unknown
					// size (0 or less) gives only the byte count received so far and leaves the
					// bar untouched.
					if (totalBytes > 0)
					{
						String msg = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(msg);

						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max, for example when the
							// final PROGRESS broadcast reports progressBytes equal to totalBytes.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String msg = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(msg);
					}

					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}
	
	/**
	 * Handle audio service events.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				// This local int hides the playerType field. The value 2 is the same player type
				// this activity puts in its own START and PLAY intents.
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// All five checks must pass: the service uses this activity's player type, a
				// playlist is loaded, the broadcast names an item, the playlist's current index is
				// this screen's track, and that item matches the broadcast's item. Any other
				// broadcast leaves the screen showing the idle controls.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Playing shows the pause button; every other state shows the play button.
					setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

					CacheItem.CacheState statusItem;

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						// updateSeekBar reads the live duration and position and restarts the
						// one-second progress poll.
						updateSeekBar();
						stopBlink();
						statusItem = getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						// While paused the current time blinks, and the status is always PAUSED
						// whatever state the cache holds.
						startBlink();
						statusItem = CacheItem.CacheState.PAUSED;
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						statusItem = getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem itemByTrack = playlist.getItem(trackIndex);
							if (itemByTrack != null)
							{
								if (itemByTrack.isRemote())
								{
									// "Buffering" only applies to a remote item that is not yet in
									// the cache. This branch returns early, so neither the status
									// text nor the menu is touched while preparing.
									if (audioCacheService == null || !audioCacheService.isDownloaded(itemByTrack.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						return;
					}
					else
					{
						return;
					}

					setStatusText(statusItem);

					// Only a switch to Playing refreshes the "go to current track" item, because
					// that is when the playlist's current index can have moved.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateMenuVisibility();
					}
				}
				else
				{
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// Check file before setting time
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// isCurrentFile rejects a null or empty extra before comparing it with this
				// screen's URI.
				if (isCurrentFile(fromUri))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (audioCacheService != null)
					{
						// The position is stored per URI so that restoreSeekProgress can put the
						// bar back after the activity restarts or the track is shown again.
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(intentAction))
			{
				// This local hides the trackIndex field, which is why the comparison below
				// qualifies the field with the outer class.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);

				// The screen follows the service to a new track only while the service plays this
				// playlist, and skips the work when that track is already shown.
				if (trackIndex != Podcast600_Episode.this.trackIndex && isPlayingThisPlaylist())
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(intentAction))
			{
				if (audioService != null)
				{
					// The error is shown only while bound. It is not checked against this screen's
					// track.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Override to handle parent activity.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity classes come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The check is delegated to the shared static checker.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast600_activity_title);
	}

	/**
	 * The connections and the blink timer are built once per instance. unbindService needs the
	 * same ServiceConnection object that was passed to bindService, so these fields must not be
	 * replaced.
	 */
	public Podcast600_Episode()
	{
		super();

		audioService = null;
		audioServiceBound = false;
		audioBindPending = false;

		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// If the binder's reference yields null, the connection is ignored and
				// audioServiceBound stays false.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				if (audioService == null)
				{
					return;
				}
				audioServiceBound = true;

				// Update seek bar
				updateSeekBar();

				// Playlist provided?
				if (playlist != null)
				{
					// There are four cases. If the service has an empty playlist, ours is given to
					// it. If it holds the same playlist, we adopt its instance. If it holds
					// another playlist that is preparing, playing or paused, that playlist is left
					// alone. In every other case ours replaces it.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0)
					{
						// No current playlist set on the service, so set it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(currentPlaylist))
					{
						// Playlist same as current playlist. Replace current playlist with provided playlist in case anything has changed.
						playlist = currentPlaylist;
					}
					else if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused)
					{
						// Playlist different and the service is busy with it; leave it alone.
					}
					else
					{
						// Replace current playlist with provided playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilding the options menu lets onPrepareOptionsMenu show or hide "go to
					// current track" for the playlist just settled.
					supportInvalidateOptionsMenu();

					// Update play state if current track is current and paused
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}								

					return;
				}

				// Playlist not provided. Use the service's current playlist if this class created it,
				// so this activity can display status.

				// Get the current playlist
				Playlist currentPlaylist = audioService.getPlaylist();

				// If the current playlist has items and was generated by this class,
				// then set it as the connected playlist so we can display status on this activity.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Adopting the service's playlist lets a screen opened without a playlist
					// still show its status. It requires either an exact class name match or that
					// the class name contain the playlist's ownerName.
					String ourClassName = getClass().getName();
					if (ourClassName.equals(currentPlaylist.activityClassName) || ourClassName.contains(currentPlaylist.ownerName))
					{
						// Save current playlist as the one associated with this activity
						playlist = currentPlaylist;

						// Update activity in case it doesn't reflect the current track
						showTrack(playlist.getCurrentIndex());
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Clearing the reference makes every later null check treat the audio service as
				// gone until the next bind.
				audioServiceBound = false;
				audioService = null;
			}
		};
		
		cacheBound = false;
		cacheBindPending = false;

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;

				if (audioCacheService != null)
				{
					// Get the cache controller for general audio files
					audioCacheService.setCurrentFile("audio_cache.dat");
					// The general cache file is selected first, and then this podcast's own cache
					// file is requested. A LOADED broadcast for either file later refreshes the
					// download menu.
					audioCacheService.loadCacheFileIfNotMarked("Podcast600_cache.dat");
					
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							updateStatus(item.uri);
							// Stored progress is restored only when the audio service is not on
							// this track; otherwise updateSeekBar shows the live position instead.
							if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
							{
								restoreSeekProgress(item.uri);
							}
						}

						updateDownloadMenu();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				audioCacheService = null;
			}
		};

		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// timeVisible starts false, so the first tick hides the time and the second
					// shows it again. stopBlink makes it visible regardless of where the toggle
					// stands.
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}				
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All three receivers register with this local manager, so they receive only broadcasts
		// sent inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast600_activity_title);

		// Add controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The episode controls layout is inflated into the music_controls stub.
			viewStub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				// If inflation yields nothing, the stub is hidden so it takes no space.
				viewStub.setVisibility(View.GONE);
			}
		}

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play or pause button opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

		if (podcastId == -1)
		{
			// The index looked up here feeds AppUtils.getActivityName in showTrack's analytics
			// event.
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast600");
		}

        if (savedInstanceState != null)
        {
            // The restored index stays in trackIndex. onStart then loads the playlist and shows
            // this track, taking it over the intent's TRACK_INDEX.
            trackIndex = savedInstanceState.getInt(EXTRA_TRACK);

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

		if (playlist != null && trackIndex == -1)
		{
			// Get track index from intent
			Intent intent = getIntent();
			if (intent != null)
			{
				// The intent's TRACK_INDEX extra chooses the episode, and -1 means none was given.
				int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast600_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}		

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Starts with the theme colour; onToolbarSwatchReady may apply a palette colour later.
		applyThemeColor(-1);
	}

	/**
	 * Fill the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu has only its header, because every
		// option depends on cache state or the track.
		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		// Get menu options
		AudioItem item = playlist.getItem(trackIndex);
		
		// Remote episodes not yet cached get the download, cancel, stream, pause and stop choices.
		// Cached or local episodes fall to the branches below.
		if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile()))
		{
			if (Podcast600_Episode.downloadsEnabled && canDownload(getCurrentFile()))
			{
				addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile()))
			{
				addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Streaming is offered only when the cache state is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
			boolean enableStream = false;
			String fromUri = getCurrentFile();
			if (audioCacheService != null)
			{
				CacheItem.CacheState status = audioCacheService.getState(fromUri);
				if (
					status != CacheItem.CacheState.STREAMING &&
					status != CacheItem.CacheState.DOWNLOADING &&
					status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING &&
					status != CacheItem.CacheState.PAUSED)
				{
					enableStream = true;
				}
			}

			if (enableStream)
			{
				addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			}

			// isPlayingCurrentTrack is evaluated first and is false when audioService is null, so
			// isPlaying is only called on a bound service.
			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null)
		{
			// With no service bound, isPlayingCurrentTrack is false, so the condition
			// short-circuits and Play is always added.
			if (!isPlayingCurrentTrack() || !audioService.isPlaying())
			{
				addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
			}
		}
		else
		{
			if (!isPlayingCurrentTrack() || !audioService.isPlaying())
			{
				addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
			}

			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind appears only when the bar has moved past zero.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete is offered for any cached copy, whichever branch above was taken.
		if (audioCacheService.isDownloaded(getCurrentFile()))
		{
			addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Add a menu item if a menu item with the context does not exist.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId)
	{
		// The findItem check keeps an id from being added twice when the superclass or an earlier
		// branch has already added it.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
		}
	}

	@Override
	public void onDestroy()
	{
		// Stopping the blink first leaves no blink timer running against this activity after it is
		// destroyed.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Cache specific menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		// The item references are kept so that onPrepareOptionsMenu, updateDownloadMenu and
		// updateMenuVisibility can toggle them later without searching the menu again.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// With sharing switched off, the share item is removed rather than hidden.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// "Go to current track" shows only when the service holds this playlist, has a
				// current index, and that index differs from the one shown. For example, current 3
				// with trackIndex 5 shows it, and current 5 hides it.
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();

				gotoCurrentItem.setVisible(playing && current != -1 && current != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);		
			}
		}

		// Downloads enabled?
		if (!Podcast600_Episode.downloadsEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String fromUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Only a remote item that is not yet cached can be downloaded or cancelled.
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(fromUri);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(fromUri));
			}
			if (cancelDownloadItem != null)
			{
				// Here cancel shows for both QUEUED and DOWNLOADING, the same test the context
				// menu uses.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case MENU_ITEM_DOWNLOAD_AND_PLAY :
				if (playlist == null)
				{
					return true;
				}
				AudioItem track = playlist.getItem(trackIndex);
				if (track == null)
				{
					return true;
				}

				// A new request code for each request keeps this PendingIntent from matching an
				// earlier one for another track.
				int requestCode = RequestCodes.next();
				
				PendingIntent autoPlayIntent = Podcast600.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
				if (audioCacheService != null)
				{
					// When the download finishes, the cache service is handed the pending intent
					// that plays this track.
					audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
				}
				else
				{
					// When the cache service is not bound, the same request goes out as an intent
					// that starts the service, carrying the autoplay pending intent as an extra.
					Intent cache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cache.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					cache.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
					cache.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(cache);
				}
				// Cases ending in break reach the analytics call after the switch; cases that
				// return skip it.
				break;

			case MENU_ITEM_DOWNLOAD :
				if (audioCacheService != null)
				{
					// Starts a download with its second argument false, and no playback is
					// requested afterwards.
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent cache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cache.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					cache.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(cache);
				}
				return true;
			
			case MENU_ITEM_CANCEL_DOWNLOAD :
				if (audioCacheService != null)
				{
					// Cancel is silently skipped when the cache service is not bound; there is no
					// intent fallback.
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case MENU_ITEM_STREAM :
				playEpisode(PlayerType.STREAM);
				break;

			case MENU_ITEM_PLAY :
				playEpisode(playerType);
				break;

			case MENU_ITEM_PAUSE :
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;

			case MENU_ITEM_STOP :
				if (isPlayingThisPlaylist())
				{
					// Stop goes out as an intent to AudioService, and only while the service holds
					// this playlist.
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case MENU_ITEM_REWIND :
				if (!isPlayingThisPlaylist())
				{
					return true;
				}

				// The seek applies to whichever track the service is on. The stored progress reset
				// below uses the playlist's current item for the same reason.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					AudioItem itemByTrack = playlist.getCurrentItem();
					if (itemByTrack != null)
					{
						audioCacheService.setProgress(itemByTrack.uri, 0);
					}
				}				
				
				// The visible bar is reset only when the service's track is the one shown here.
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;
				
			case MENU_ITEM_DELETE :
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			default :
				return super.onContextItemSelected(item);
		}

		// Only STREAM, PLAY and a successful DOWNLOAD_AND_PLAY get this far, so only they are
		// recorded as a play event.
		getActivityTitleForAnalytics();
		// The event is recorded under a fixed category, action and label, whichever of those three
		// choices led here.
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast600");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.download:
				if (audioCacheService != null)
				{
					// This mirrors the context menu's Download choice.
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent cache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cache.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					cache.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(cache);
				}
				return true;
			
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.stop:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// This mirrors the context menu's Rewind choice.
			case R.id.rewind:
				if (!isPlayingThisPlaylist())
				{
					return true;
				}

				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					AudioItem itemByTrack = playlist.getCurrentItem();
					if (itemByTrack != null)
					{
						audioCacheService.setProgress(itemByTrack.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				return true;

			case R.id.goto_current_track:
			{
				int msgId;
				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, so a toast explains why nothing
					// changed.
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
						return true;
					}
					msgId = R.string.no_current_track;
				}
				else
				{
					msgId = R.string.error_no_playlist;
				}
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.share:
			{
				String message = "";

				// The activity title is the fallback text when no playlist is loaded.
				String podcast = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean foundArtist = (artist != null && artist.length() > 0);
						boolean foundAlbum = (album != null && album.length() > 0);
						boolean foundDate = (date != null && date.length() > 0);
						// Any of artist, album or date adds a parenthesised suffix. For example,
						// title "Ep 1", artist "Ann", no album and a parseable date give "Ep 1
						// (Ann, <short date>)". A date that cannot be parsed is left out, but the
						// parentheses remain.
						if (foundArtist || foundAlbum || foundDate)
						{
							title += " (";

							if (foundArtist)
							{
								title += artist;

								// Append album
								if (foundAlbum)
								{
									title += ", " + album;
								}

								// Append date
								if (foundDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (foundAlbum)
							{
								title += album;

								if (foundDate)
								{
									// Append date
									Date d = DateParser.parse(date);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (foundDate)
							{
								// Append date
								Date d = DateParser.parse(date);
								if (d != null)
								{
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							// Append closing parenthesis
							title += ")";
						}

						// The shared text is the decorated title, a space, then the episode URI.
						message = title + " ";
						message += audioItem.uri;
					}
					// Whenever a playlist is loaded, message replaces the activity title,
					// including when it was left empty because the item was missing.
					podcast = message;
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The text is wrapped in the listening_to string and sent to any app that accepts
				// plain text.
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcast));
				startActivity(share);
				return true;
			}

			case R.id.preferences:
				// Opens the podcast preferences screen, which supplies the default play mode that
				// onStart reads.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);

			Playlist check = Podcast600_PlaylistManager.getCurrentPlaylist();
			if (check != null)
			{
				// The current playlist is kept when the manager has none.
				playlist = check;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        // Saved so that onCreate can restore the shown episode after the activity is recreated.
        savedInstanceState.putInt(EXTRA_TRACK, trackIndex);
	}

	private static final String EXTRA_TRACK = "Track";

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist is fetched only once; a playlist adopted from the service survives stop and
		// start cycles.
		if (playlist == null)
		{
			playlist = Podcast600_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int index = -1;
			// An index already held, from saved state or an earlier start, takes precedence over
			// the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				index = trackIndex;
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Connect to play service
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioBindPending)
		{
			audioBindPending = true;
			
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The bind intent carries the same player type value that the STATE_CHANGED handler
			// checks for.
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;		
			
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding keeps it running after onStop unbinds, so
			// downloads can continue in the background.
			startService(intent);

			// BIND_IMPORTANT raises the cache service's priority for as long as this activity is
			// bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Get the cache controller for general audio files
			audioCacheService.setCurrentFile("audio_cache.dat");
			// When still bound from before, the cache files are selected again, because another
			// screen may have switched them while this one was stopped.
			audioCacheService.loadCacheFileIfNotMarked("Podcast600_cache.dat");
		}
		
		// Create receiver to handle playback changes
		if (audioReceiver == null)
		{
			// Matches the broadcasts handled by AudioServiceReceiver. Each receiver is registered
			// only when its field is null, and onStop clears the field.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		// Create receiver to handle downloading
		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		// Create receiver to handle status changes
		if (cacheReceiver == null)
		{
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
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Brings the bar and the play or pause buttons up to date with whatever service state is
		// already known.
		updateSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the reference is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceBound || audioBindPending)
		{
			// Either flag means bindService was called, so unbinding is needed even if the
			// connection never arrived.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}		
		
		// The views are forgotten so that the next use looks them up again.
		statusView = null;
		seekBar = null;		
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int colorToolbar, int colorStatusBar)
	{
		// -1 means no palette colour was found, so the backgrounds keep their layout colours.
		if (colorToolbar != -1)
		{
			this.toolbarColor = colorToolbar;

			LinearLayout v;
			v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null)
			{
				v.setBackgroundColor(toolbarColor);
			}
			v = (LinearLayout)findViewById(R.id.episode_header);
			if (v != null)
			{
				v.setBackgroundColor(toolbarColor);
			}
		}

		// The status bar colour tints the controls; -1 falls back to the theme colour inside
		// applyThemeColor.
		applyThemeColor(colorStatusBar);
	}

	private void startAudioIntent(Intent intent)
	{
		// The intent is sent with startService first so the command runs at once. If not yet
		// bound, the same intent then starts a bind; otherwise the seek bar is refreshed right
		// away.
		startService(intent);

		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

    /**
	 * Starts playing an episode.
	 */
	private void playEpisode(PlayerType playerType)
	{
		// An invalid index leaves playback untouched.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		// Hand this playlist to the service
		if (audioService != null)
		{
			// The service gets this playlist before the PLAY intent so that TRACK_INDEX refers to
			// it, replacing whatever playlist the service held.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}

		// Local files and assets play directly without consulting the cache.
		if (item.isLocalFile() || item.isAsset())
		{
			// Play file from device
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			// Playback starts from the bar's current position, which is also stored so the cache
			// remembers where this episode resumed.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
			{
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		// Live streams and non-remote items that are not local files or assets are not played from
		// here.
		if (item.isLiveStream() || !item.isRemote())
		{
			return;
		}

		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isDownloaded(item.uri))
		{
			// Play downloaded file
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// The status shows STREAMING when the service is already streaming this same file, and
			// PLAYING otherwise.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (playerType == PlayerType.STREAM)
		{
			// Stream file
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// The reverse test: the status shows PLAYING when the service is already playing this
			// file from local storage, and STREAMING otherwise.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioIntent(intent);
			return;
		}

		// Download the file before playing it
		if (canDownload(item.uri))
		{
			String fromUri = item.uri;
			if (fromUri != null && fromUri.length() > 0)
			{
				// Download-then-play needs external storage. The second argument is true here,
				// while the menu Download actions pass false.
				if (StorageUtils.isExternalStorageAvailable())
				{
					audioCacheService.setProgress(item.uri, getSeekPosition());
					if (!audioCacheService.download(fromUri, true))
					{
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		// No playlist or no valid track gives an empty URI, and callers that compare URIs guard
		// against that.
		return "";
	}

	private int getSeekPosition()
	{		
		int seekPosition = 0;
		if (getSeekBar() != null)
		{
			// The bar's progress is in the units the audio service reports for its positions, and
			// it goes straight into SEEK_TO.
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private boolean canDownload(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		
		CacheItem.CacheState status = audioCacheService.getState(file);		
		// A file that is queued, downloading, already cached or playing cannot start another
		// download. Any other state, including NONE, allows one.
		if (
			status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING ||
			status == CacheItem.CacheState.DOWNLOADED ||
			status == CacheItem.CacheState.PLAYING)
		{
			return false;
		}
		
		return true;
	}

	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrack()
	{
		// Looks only at the playlist's own current index, without asking the service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlayingCurrentTrack()
	{
		// Requires both the same playlist and the service's track index to equal this screen's
		// track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		return audioCacheService.getState(file) == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getState(file);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	private CacheItem.CacheState getCacheState(String file)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getState(file);
		}
		return CacheItem.CacheState.NONE;
	}
	
	private void pausePlayback()
	{
		if (!isPlayingCurrentTrack())
		{
			return;
		}

		if (audioCacheService != null)
		{
			// PAUSED is stored in the cache before the PAUSE intent is sent, so the stored state
			// does not wait for the service's broadcast.
			audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
		}

		startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}
	
	private void updateSeekBar()
	{
		// The bar is looked up on every call, so a view recreated after onStop is picked up.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService != null)
		{
			boolean match = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			// Live duration and position are used only when the service is prepared and on this
			// track; otherwise the bar shows the cache's stored progress.
			if (audioService.isPrepared() && match)
			{
				seekBar.setMax(audioService.getDuration());

				// Get seek position (or 0 if sound hasn't been buffered yet)
				int currentTime = audioService.getPosition();
				String currentTimeString = "0:00";
				// A position of 0 or less shows "0:00", which covers audio that has not buffered
				// yet.
				if (currentTime > 0)
				{
					seekBar.setProgress(currentTime);
					currentTimeString = TimeFormatter.formatMillis(currentTime);
				}
				else
				{
					seekBar.setProgress(0);  
				}
				setCurrentTime(currentTimeString);			

				// Get total time
				int totalTime = audioService.getDuration();
				String totalTimeString = "0:00";
				if (totalTime > 0)
				{
					totalTimeString = TimeFormatter.formatMillis(totalTime);
				}
				setTotalTime(totalTimeString);

				if (audioService.isPlaying())
				{
					// The one-second poll starts only while playing, and progressUpdater stops
					// rescheduling itself once playback ends.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
			    AudioItem itemByTrack = null;
				if (playlist != null)
				{
					itemByTrack = playlist.getItem(trackIndex);					
				}               
			
   				if (audioCacheService != null && itemByTrack != null)
				{
					int currentTime = audioCacheService.getProgress(itemByTrack.uri);
					String currentTimeString = "0:00";			
					if (currentTime > 0)
            		{
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.formatMillis(currentTime);
					} 
					else
                	{
					    seekBar.setProgress(0);  
					}
					setCurrentTime(currentTimeString);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// The listener is reinstalled on each call and reacts only to the user's drags. For
			// example, a drag to 30000 while another track plays does not seek the player; it only
			// updates the label and the stored progress for this episode.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// Seek the player only if it is playing this track
						boolean seekNow = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (seekNow)
						{
							audioService.seekTo(progress);
						}

						// Update time
						setCurrentTime(TimeFormatter.formatMillis(progress));

						// Update cache
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// The pause button shows only when the service is playing this very track.
			setPlayPauseVisibility(audioService.isPlaying() && match);
		}
	}
	
	private void updateStatus(String file)
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getState(file));
		}
	}
	
	private void setStatusText(CacheItem.CacheState state)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY clear the text instead of describing the state.
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
			{
				statusView.setText(state.getDescription(this));
			}
			else
			{
				statusView.setText("");
			}
		}
	}

	private void setStatusMessage(String msg)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(msg);
		}
	}
	
	private void updateDownloadMenu()
	{
		boolean changed = false;
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null)
		{
			// Get file for menu item
			String fromUri = getCurrentFile();
			
			// Get audio item and determine if menus should be displayed
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(fromUri);
			
			// Set download menu visibility
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				// The options menu is rebuilt only when some item's visibility actually changes,
				// which avoids needless redraws on frequent progress broadcasts.
				boolean newVisible = isDownloadable && canDownload(fromUri);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			// Set cancel download menu visibility
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel shows only for DOWNLOADING, unlike onPrepareOptionsMenu, which also
				// includes QUEUED.
				boolean newVisible = isDownloadable && isDownloading(fromUri);
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			// Set delete menu visibility
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isDownloaded(getCurrentFile());				
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}			
		}
		else
		{
			// Hide menus
			
			if (downloadItem != null && downloadItem.isVisible())
			{
				// Without the cache service or a playlist, every download-related item is hidden.
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(invalidate);
				changed = true;
			}			
		}

		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Sets the total time text.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Sets the current time text.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Restores the last seek bar position.
	 * 
	 * @param fromUri
	 */
	private void restoreSeekProgress(String fromUri)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(fromUri);
			// Only a positive stored position moves the bar, so 0 leaves it at the reset position.
			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	/**
	 * Hides the download progress bar.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets visibility of play/pause buttons and their click targets.
	 */
	private void setPlayPauseVisibility(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			// Tapping the whole button area pauses while playing and plays otherwise, matching the
			// visible button.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Sets the current audio item to display information for on this activity.
	 * 
	 * @param trackIndex
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}		
		// An out-of-range index returns here, before trackIndex is changed, so the old episode
		// stays shown.
		AudioItem current = playlist.getItem(trackIndex);
		if (current == null)
		{
			return;
		}

		// Store new index 
		this.trackIndex = trackIndex;

		// Get info from AudioItem
		String title = current.title;
		String description = current.description;

		// Build long date from date string
		String longDate = "";
		if (current.date != null && current.date.length() > 0)
		{
			Date d = DateParser.parse(current.date);
			Date today = new Date();
			if (d != null)
			{
				// A parseable date is shown relative to now, such as "3 days ago". A date that
				// cannot be parsed is shown as its raw text.
				longDate = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				longDate = current.date;
			}
		}
		
		// Display title
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}

		// Display track and date
		{
			// Display track and total number of episodes
			TextView trackView = (TextView)findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null)
			{
				// The index is zero-based, so index 0 in a 12-item playlist shows the values 1 and
				// 12.
				String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				if (trackView != null)
				{
					trackView.setText(trackString);
					trackView.setVisibility(View.VISIBLE);
				}
			}
			else if (trackView != null)
			{
				trackView.setVisibility(View.GONE);
			}

			// Display publish date
			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (longDate != null && longDate.length() > 0)
			{
				if (dateView != null)
				{
					dateView.setText(longDate);
					dateView.setVisibility(View.VISIBLE);
				}
			}
			else if (dateView != null)
			{
				dateView.setVisibility(View.GONE);
			}
		}

		// Display description. If there is no description, display a message
		TextView episodeView = (TextView)findViewById(R.id.description_text);
		if (episodeView != null)
		{
			if (description == null)
			{
				// A null description is replaced by the no_description message. An empty
				// description is shown as it is.
				description = getString(R.string.no_description);
			}
			episodeView.setText(description);
		}

		// Display artist
		{
			// Hide the artist heading, divider and text if there is no artist text
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View artistAlbumDivider = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);

			String artistAndAlbum = current.artist;

			// An empty artist hides the heading, divider and text together.
			if (artistAndAlbum.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistAlbumDivider != null)
				{
					artistAlbumDivider.setVisibility(View.VISIBLE);
				}				
				if (artistText != null)
				{
					artistText.setText(artistAndAlbum);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistAlbumDivider != null)
				{
					artistAlbumDivider.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
		}
		
		// Update status
		updateStatus(current.uri);

		// Hide download progress bar?
		if (getCacheState(current.uri) != CacheItem.CacheState.DOWNLOADING)
		{
			// The progress bar stays visible only while this episode is downloading.
			hideDownloadProgress();
		}

		// Display total time
		if (current.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(current.duration));
			if (getSeekBar() != null)
			{
				// The duration is multiplied by 1000, so 95 gives a bar maximum of 95000, matching
				// the scale used for positions elsewhere.
				seekBar.setMax(current.duration * 1000);				
			}
		}

		// Restore progress bar
		resetSeekBar();
		// Resetting first means that an episode with no stored progress shows 0:00 instead of the
		// previous episode's position.
		restoreSeekProgress(current.uri);

		// Hide go to current track menu if this track is current
		updateMenuVisibility();
		
		// The menus are recomputed for the new URI, since download state is tracked per file.
		updateDownloadMenu();
		
		if (audioService != null)
		{
			// Only needed when bound; without a service, the cache state shown above stands.
			syncWithService();
		}

		// Google Analytics		
		{
			getActivityTitleForAnalytics();
			// The event category includes the podcast name looked up from podcastId, and the label
			// is the episode title.
			Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
		}
	}

	private void updateMenuVisibility()
	{
		if (gotoCurrentItem != null)
		{
			boolean oldVisible = gotoCurrentItem.isVisible();
			// The item is shown only when the service plays this playlist, a track is shown, and
			// the playlist's current track is a different one.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
			
			if (oldVisible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);

				supportInvalidateOptionsMenu();
			}
		}		
	}

	/**
	 * Mirrors the STATE_CHANGED handling in AudioServiceReceiver for this screen's track; while the
	 * service is on another track, play is shown without blinking. Keep the two in step when
	 * changing either.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			// When the service is on another track, the screen shows the play button without
			// blinking and does not update its status.
			final boolean ourTrack = isPlayingCurrentTrack();
			setPlayPauseVisibility(audioService.isPlaying() && ourTrack);
			if (!ourTrack)
			{
				stopBlink();
				return;
			}

			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();
				setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				// Once stopped, the bar returns to the stored progress so the next play resumes
				// from there.
				restoreSeekProgress(getCurrentFile());
				stopBlink();
				setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlink();

				if (playlist != null)
				{
					AudioItem itemByTrack = playlist.getItem(trackIndex);
					if (itemByTrack != null)
					{
						if (itemByTrack.isRemote())
						{
							if (audioCacheService == null || !audioCacheService.isDownloaded(itemByTrack.uri))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{				
				// Stops polling once the service is neither playing nor paused.
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

					// The bar is updated only for this screen's track, but polling still continues
					// while another track plays.
					if (isPlaying)
					{
						int currentPosition = audioService.getPosition();
						String currentTime;

						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							currentTime = TimeFormatter.formatMillis(currentPosition);
						}
						else
						{
							seekBar.setProgress(0);
							currentTime = "0:00";
						}

						setCurrentTime(currentTime);
					}
					
					if (audioService.isPlaying())
					{
						// Reschedules itself only while playing, so a pause stops the one-second
						// updates.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Starts blinking the current time (while paused).
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			// Starts the BlinkTimer built in the constructor around the time-toggle runnable.
			blinkTimer.start();
		}
	}
	
	/**
	 * Stops blinking and leaves the current time visible.
	 */
	private void stopBlink()
	{
		// Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
		// leaves the time showing.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
