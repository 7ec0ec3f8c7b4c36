/*
 * Shows one podcast episode from a playlist and connects it to a playback service and a download
 * cache service. onStart takes the playlist from Podcast39979_PlaylistManager and the track from
 * saved state or the launch intent, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. Broadcasts are matched against
 * the shown track's URI and then update the status text, download bar, seek bar, play/pause
 * buttons and menus. Playback always goes through playEpisode, which picks a local, cached,
 * streamed or download-first path. Seek bar values are milliseconds throughout.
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

// ============================================================================
// Public class Podcast39979_Episode
// ----------------------------------------------------------------------------
/**
 * Podcast episode activity.
 *
 */
// ============================================================================
public class Podcast39979_Episode extends MivorioActivity
{
	/**
	 * Runs for the pause button, and for the buttons area while showPlayingState reports playing.
	 * pausePlayback does nothing unless the service is on this activity's playlist and on the
	 * shown track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	// ========================================================================
	// Final class PlayClickListener
	// ------------------------------------------------------------------------
	/**
	 * Play button onclick listener
	 *
	 */
	// ========================================================================
	final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays with playMode, which onStart reads from PodcastPreferences. Before the first
		 * onStart it is still STREAM. Each click also records an analytics play event.
		 */
		public final void onClick(View v)
		{
			playEpisode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast39979");
		}
	}

	// ========================================================================
	// Public class AudioCacheServiceReceiver
	// ------------------------------------------------------------------------
	/**
	 * Audio cache service broadcast receiver.
	 * <p>
	 * This class defines the functions which are called if the associated event is triggered.
	 * It is usually connected with a context and receives events of a specific intent where
	 * the context is attached to.
	 * </p>
	 *
	 */
	// ========================================================================
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// ====================================================================
		// @see android.content.BroadcastReceiver#onReceive
		// --------------------------------------------------------------------
		/**
		 * React on receiving a broadcast from the {@link AudioCacheService}.
		 */
		public void onReceive(Context context, Intent intent)
		{
			// Each action branch returns as soon as it is handled. Except for LOADED, every branch
			// ignores events whose URI is missing, empty or different from the shown track's URI,
			// so downloads of other episodes never touch this screen.
			String from_uri;
			String action = intent.getAction();
			// Only the two cache file names this activity selects in cacheConnection and onStart
			// cause a menu refresh. Other loaded files are ignored.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast39979_cache.dat")))
				{
					updateMenuItems();
				}
				return;
			}
			// This branch only refreshes menu visibility. Byte progress arrives separately through
			// FileDownloaderReceiver's PROGRESS action.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
				return;
			}
			// A finished download and a file already in the cache are treated the same: the
			// progress bar is hidden, the downloaded status is shown and the state is written back
			// to the cache service.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if ((from_uri != null) && (cacheService != null) && (playlist != null))
						{
							int position;
							// A position is kept only when the service is on this playlist and on
							// this track and is playing or paused. In every other case the
							// sentinel -1 is used.
							if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
							{
								position = audioService.getPosition();
							}
							else
							{
								position = -1;
							}
							// -1 stands for the service not playing or pausing this episode. In that case only the state
							// changes and the saved progress is left as it was; otherwise the
							// service's current position is stored along with the state.
							if (position != -1)
							{
								cacheService.setProgressAndState(from_uri, position, CacheState.DOWNLOADED);
							}
							else
							{
								cacheService.setState(from_uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
				return;
			}
			// The deleted text is shown at once. A delayed task then replaces it with the live
			// status.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						showStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// 4500 ms is how long the deleted notice stays on screen before the
							// delayed task overwrites it.
							final long delay = 4500L;
							handler.postDelayed(new Runnable()
								{
									public void run()
									{
										// The check order is playing, then paused, then the stored
										// cache state. The task reads audioService and
										// cacheService only when it runs, so a service that was
										// unbound in the meantime is skipped and not used.
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												showCacheStatus(CacheItem.CacheState.PLAYING);
											}
											else if (audioService.isPaused())
											{
												showCacheStatus(CacheItem.CacheState.PAUSED);
											}
											else if (cacheService != null)
											{
												showCacheStatus(cacheService.getState(getCurrentUri()));
											}
										}
										else if (cacheService != null)
										{
											showCacheStatus(cacheService.getState(getCurrentUri()));
										}
										updateMenuItems();
									}
								},
								delay);
						}
						// The toast does not wait for the delay. It appears together with the
						// status text, even when no handler is available.
						Toast.makeText(Podcast39979_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
				return;
			}
			// A non-empty error message from the cache service is shown inside
			// R.string.error_message. Without one, only the generic ERROR status text is shown.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries its URI in the FILE extra, not in FROM_URI like the other
				// cache actions.
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						CacheState status;
						String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (statusText != null)
						{
							// CacheState.valueOf needs the exact enum constant name and throws
							// IllegalArgumentException for any other string. A missing STATUS
							// extra skips the update.
							status = CacheState.valueOf(statusText);

							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
				return;
			}
		}
	}

	// ========================================================================
	// Public class AudioServiceReceiver
	// ------------------------------------------------------------------------
	/**
	 * Audio service broadcast receiver class
	 */
	// ========================================================================
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// ====================================================================
		// @see android.content.BroadcastReceiver#onReceive
		// --------------------------------------------------------------------
		/**
		 * React on receiving a broadcast from the {@link AudioService}.
		 */
		// --------------------------------------------------------------------
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The new state is applied only when the service reports player type 2, the playlist's
			// current index is the shown track and the broadcast item matches the playlist's
			// current item. Anything else resets the view: with track 3 shown while track 5 plays,
			// the seek bar returns to 0:00, the play button shows and the time starts blinking.
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					showPlaybackState(PlaybackState.valueOf(extra));
					if (PlaybackState.valueOf(extra) == PlaybackState.Playing)
					{
						// Playing can mean the service moved to another track of this playlist, so
						// the visibility of the go-to-current-track item is rechecked.
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					showPlayingState(false);
					startTimeBlink();
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(filename))
				{
					// The position is in milliseconds, the same unit as the seek bar maximum. It
					// is also stored in the cache service so that a later visit can restore it.
					int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						showCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (cacheService != null)
					{
						cacheService.setProgress(filename, pos);
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// This action is in the filter but has no effect here.
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local trackIndex shadows the field. The field is reached through the outer
				// instance on the next line, and the shown track is switched only when it differs
				// and this activity's playlist is the one the service holds.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast39979_Episode.this.trackIndex && isPlaylistActive())
				{
					showTrack(trackIndex);
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// Any playback error shows the ERROR cache status, without checking which
					// track failed.
					showCacheStatus(CacheState.ERROR);
				}
				return;
			}
		}
	}

	// ========================================================================
	// Public class FileDownloaderReceiver
	// ------------------------------------------------------------------------
	/**
	 * File downloader service broadcast receiver class
	 */
	// ========================================================================
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		// ====================================================================
		// @see android.content.BroadcastReceiver#onReceive
		// --------------------------------------------------------------------
		/**
		 * React on receiving a broadcast from the file downloader.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String from_uri;
			String action = intent.getAction();
			// With a known total, the text shows "x of y" and the progress bar is filled. With a
			// total of zero or less, only the bytes received so far are shown and the bar is left
			// untouched.
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						if (total > 0)
						{
							String status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							showStatusText(status);
							// ProgressBar takes int values, so both byte counts go through
							// toProgressUnits first. Max and progress must stay on the same scale.
							int progressBytes = TimeFormatter.toProgressUnits(progress);
							int totalBytes = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalBytes);
								downloadProgress.setProgress(progressBytes);
								// The bar stays visible only while progress is below the total.
								// For example, 5 of 10 units keeps it visible and 10 of 10 hides
								// it.
								downloadProgress.setVisibility((progressBytes < totalBytes) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String status = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
							showStatusText(status);
						}
						// updateMenuItems runs on every progress event, but it invalidates the
						// options menu only when an item's visibility actually changes, so
						// frequent events stay cheap.
						updateMenuItems();
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						// A cancelled download both shows the CANCELLED status and hides the bar.
						// The cache receiver's CANCELLED branch does not hide the bar.
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				from_uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (from_uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				return;
			}
		}
	}

	// Context menu item ids
	private static final int MENU_FILE_DOWNLOAD_PLAY = 11;
	/**
	 * Context menu ids are only added in onCreateContextMenu and only dispatched in
	 * onContextItemSelected. They have to stay distinct from each other.
	 */
	private static final int MENU_FILE_DOWNLOAD = 12;
	private static final int MENU_FILE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_AUDIO_PLAY_STREAM = 14;
	private static final int MENU_AUDIO_PLAY_SMART = 15;
	private static final int MENU_AUDIO_PAUSE = 16;
	private static final int MENU_AUDIO_STOP = 17;
	private static final int MENU_AUDIO_REWIND = 18;
	private static final int MENU_AUDIO_DELETE_DOWNLOADED_FILE = 19;

	/**
	 * Static, so every instance shares it. It gates the download entries in both the context menu
	 * and the options menu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Resolved in onCreate through AppUtils when still -1. It is used only to name the section in
	 * the analytics event sent from showTrack.
	 */
	int sectionIndex = -1;
	/**
	 * Index of the shown episode in playlist, with -1 while none is shown. Only showTrack changes
	 * it after creation, and only to an index whose item exists. It is saved under the "Track"
	 * key.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Can be swapped for the service's own Playlist object when both describe the same playlist.
	 * After that, index changes made by the service are visible here directly.
	 */
	private Playlist playlist;
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Together with audioBindRequested this ensures one bind per start. onStop unbinds when either
	 * flag is set and then clears both.
	 */
	private boolean audioConnected;
	private AudioService audioService;
	private boolean audioBindRequested;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * it and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Views are looked up lazily and cached. onStop clears statusText and seekBar, so they are
	 * looked up again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Captured in onCreateOptionsMenu and null until then. Every method that changes their
	 * visibility checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Tint used for the play and pause icons and for the header texts. applyColorTheme replaces it
	 * with the toolbar theme colour or with a given colour.
	 */
	private int iconColor = 0xDFFFFFFF;

	private LocalBroadcastManager broadcastManager;

	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Created with the looper of the thread that builds the activity. It runs the delayed status
	 * refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the current time and then flips timeBlinkOn, so successive ticks
	 * alternate between visible and invisible. It does nothing until currentTimeText has been
	 * looked up.
	 */
	private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				if (currentTimeText != null)
				{
					int visibility;
					if (timeBlinkOn)
					{
						visibility = View.VISIBLE;
					}
					else
					{
						visibility = View.INVISIBLE;
					}
					currentTimeText.setVisibility(visibility);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});

	private boolean timeBlinkOn;
	/**
	 * Posted on the seek bar's message queue. It updates the bar only while the service is on this
	 * playlist and this track. It reschedules itself one second later only while playing, so a
	 * pause, a stop or a missing seek bar ends the loop.
	 */
	private final Runnable progressUpdater = new Runnable()
		{

			public void run()
			{
				if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isPlaylistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentTrack = isPlaylistActive && (audioService.currentTrackIndex == Podcast39979_Episode.this.trackIndex);
					if (isCurrentTrack)
					{
						int pos = audioService.getPosition();
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							showCurrentTime(TimeFormatter.formatMillis(pos));
						}
						else
						{
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}
					// Only schedule another run while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		};

	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection audioConnection = new ServiceConnection()
		{

			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder hands out a reference that may be empty. In that case nothing is
				// marked connected and no other state changes.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				if (audioService == null)
				{
					return;
				}
				audioConnected = true;
				updateSeekBar();

				// Playlist reconciliation: if the service holds the same playlist, its instance is
				// adopted; if it holds another one but is not preparing, playing or paused, ours
				// replaces it; if it is busy with that other one, the service is left alone. An
				// empty service always receives ours.
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
						}
						else if ((servicePlaylist.playbackState != PlaybackState.Preparing) && (servicePlaylist.playbackState != PlaybackState.Playing) && (servicePlaylist.playbackState != PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so that onPrepareOptionsMenu can recompute the
					// go-to-track item against the service that is now known.
					supportInvalidateOptionsMenu();
					if (audioService != null)
					{
						// If the service is already paused on this very item, blinking is stopped
						// so that the paused time stays steady.
						if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused))
						{
							AudioItem item = playlist.getCurrentItem();
							if (item != null)
							{
								if (item.isSameAs(audioService.getCurrentItem()))
								{
									stopTimeBlink();
								}
							}
						}
					}
				}
				else
				{
					// With no playlist of our own, the service's playlist is taken only for player
					// type 2 and only when its class name equals this activity's name or contains
					// ownerName.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
					{
						String ourClass = Podcast39979_Episode.this.getClass().getName();
						if (ourClass.equals(servicePlaylist.activityClassName) || ourClass.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			// Only the fields are cleared. The binding flags are reset in onStop.
			public final void onServiceDisconnected(ComponentName name)
			{
				audioConnected = false;
				audioService = null;
			}

		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{

			// cacheBound becomes true even when the reference is empty, so onStart will not bind
			// again while this binding exists.
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;

				if (cacheService != null)
				{
					// Selects the shared cache file and loads the podcast cache file. onStart
					// repeats these two calls when the service is already bound.
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.loadCacheFileIfNotMarked("Podcast39979_cache.dat");
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							refreshCacheStatus(item.uri);
						}

						boolean isCurrentTrack = false;
						if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
						{
							isCurrentTrack = true;
						}
						// Saved progress is restored only when the service is not on this track.
						// For the current track, updateSeekBar and progressUpdater show the live
						// position.
						if (!isCurrentTrack && item != null)
						{
							restoreSeekProgress(item.uri);
						}
						updateMenuItems();
					}
				}
			}

			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheService = null;
			}

		};

	/**
	 * Adds an entry only if its id is absent, so several branches can request the same id without
	 * creating duplicate menu entries.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title)
	{
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Returns false without a cache service. Otherwise any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED and ERROR all do.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(uri);
		boolean result = ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING));
		return result;
	}

	/**
	 * -1 asks for the colour of the toolbar_theme attribute. If that attribute cannot be resolved,
	 * iconColor keeps its previous value. Icons are tinted with SRC_IN, which keeps their shape
	 * and replaces their colour.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attrId));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView v;
		v = (TextView) findViewById(R.id.time_current);
		if (v != null)
		{
			v.setTextColor(iconColor);
		}
		v = (TextView) findViewById(R.id.status_text);
		if (v != null)
		{
			v.setTextColor(iconColor);
		}
		v = (TextView) findViewById(R.id.time_total);
		if (v != null)
		{
			v.setTextColor(iconColor);
		}
		v = (TextView) findViewById(R.id.track_text);
		if (v != null)
		{
			v.setTextColor(iconColor);
		}
		v = (TextView) findViewById(R.id.date_text);
		if (v != null)
		{
			v.setTextColor(iconColor);
		}
	}

	/**
	 * Reports NONE when no cache service is bound, so callers do not need a null check.
	 */
	private CacheItem.CacheState getCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			return cacheService.getState(uri);
		}
		else
		{
			return CacheItem.CacheState.NONE;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39979_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the current seek bar progress in milliseconds, or 0 when the view is absent.
	 * playEpisode passes it as the SEEK_TO start point.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Every broadcast filter and menu action uses this URI for the shown track. When no playlist
	 * or item is available, it returns an empty value.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Only DOWNLOADING counts here. isQueuedOrDownloading also counts QUEUED. updateMenuItems uses
	 * this method, while onPrepareOptionsMenu and the context menu use the other.
	 */
	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(uri);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isCurrentFile(String filename)
	{
		return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentUri()));
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Compares the playlist's own current index with the shown track. The service's index is not
	 * consulted.
	 */
	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * Despite its name, this is true whenever the service holds this playlist and sits on the
	 * shown index, whatever its playback state. Callers add isPlaying or isPaused checks
	 * themselves.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean result = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
		return result;
	}

	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(uri);
		return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling, so the activity closes even if the
		// superclass would handle back in some other way.
		finish();
		super.onBackPressed();
	}

	/**
	 * Each action mirrors the options menu. With a bound cache service the service is called
	 * directly; without one, an explicit intent to AudioCacheService carries the same URI and
	 * flags.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		String uri;
		Intent intent;
		PendingIntent playIntent;
		switch (item.getItemId())
		{
		case MENU_FILE_DOWNLOAD_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// The play pending intent travels with the download request, either as a
					// startDownload argument or as the AUTOPLAY_INTENT extra.
					int pendingIntentCode = RequestCodes.next();
					playIntent = Podcast39979.createPlayPendingIntent(Podcast39979_Episode.this, playlist, trackIndex, audioItem.title, pendingIntentCode);
					if (cacheService != null)
					{
						cacheService.startDownload(getCurrentUri(), false, true, playIntent);
					}
					else
					{
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						uri = getCurrentUri();
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast39979");
				}
			}
			return true;
		case MENU_FILE_DOWNLOAD:
			if (cacheService != null)
			{
				cacheService.download(getCurrentUri(), false);
			}
			else
			{
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				uri = getCurrentUri();
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case MENU_FILE_CANCEL_DOWNLOAD:
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case MENU_AUDIO_PLAY_STREAM:
			playEpisode(PlayerType.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast39979");
			return true;
		case MENU_AUDIO_PLAY_SMART:
			playEpisode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast39979");
			return true;
		case MENU_AUDIO_PAUSE:
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}
			return true;
		case MENU_AUDIO_STOP:
			if (isPlaylistActive())
			{
				intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Seeks the service to 0 and clears the stored progress of the playlist's current item.
		// The seek bar is reset only when the shown track is the service's current one.
		case MENU_AUDIO_REWIND:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if ((cacheService != null) && (playlist != null))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case MENU_AUDIO_DELETE_DOWNLOADED_FILE:
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else
			{
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				uri = getCurrentUri();
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", uri);
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the episode controls into the stub, then connects play, pause and the buttons area
	 * to click listeners and context menus. The track itself is usually displayed in onStart,
	 * where the playlist is first loaded.
	 */
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39979_activity_title);
		
		ViewStub escontrolsStub = (ViewStub) findViewById(R.id.music_controls);
		if (escontrolsStub != null)
		{
			escontrolsStub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			escontrolsStub.setInflatedId(View.NO_ID);
			View escontrolsBar = escontrolsStub.inflate();
			if (escontrolsBar == null)
			{
				escontrolsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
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
		if (sectionIndex == -1)
		{
			sectionIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast39979");
		}
		// Restores the index written under "Track" by onSaveInstanceState. onStart then shows that
		// index and does not use the intent's index.
		if (icicle != null)
		{
			trackIndex = icicle.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39979_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// The banner is loaded here and again in onDelayedAdLoad, each time into contentAdLayout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		applyColorTheme(-1);
	}

	/**
	 * Nothing beyond the header is added without a cache service and a playlist. For a remote
	 * episode that is not downloaded, the menu offers download, cancel, stream, pause and stop as
	 * states allow. Otherwise it offers play, pause and stop. Rewind appears when the seek bar is
	 * past 0, and delete appears when a file is cached.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((cacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isRemote() && !cacheService.isDownloaded(getCurrentUri()))
			{
				if (downloadsEnabled && canDownload(getCurrentUri()))
				{
					addMenuItemIfMissing(menu, MENU_FILE_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENU_FILE_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItemIfMissing(menu, MENU_FILE_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				CacheItem.CacheState status;
				boolean okToShow = (cacheService != null);
				if (okToShow)
				{
					status = cacheService.getState(uri);
					// Streaming is offered only while the state is none of STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING and PAUSED.
					okToShow = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED);
				}
				if (okToShow)
				{
					addMenuItemIfMissing(menu, MENU_AUDIO_PLAY_STREAM, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_AUDIO_PLAY_SMART, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play is offered unless the service is actively playing this track. Pause
					// needs it to be playing, and stop accepts playing or paused.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_AUDIO_PLAY_SMART, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Uses the cached seekBar field without a lookup, so rewind is missing whenever the
			// field is still null.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItemIfMissing(menu, MENU_AUDIO_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItemIfMissing(menu, MENU_AUDIO_DELETE_DOWNLOADED_FILE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * The four items are kept for later visibility changes made by onPrepareOptionsMenu,
	 * updateMenuItems and updateGotoTrackItem. Share is either always shown in the action bar with
	 * its icon or removed.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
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
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	public void onDestroy()
	{
		stopTimeBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent newIntent)
	{
		// setIntent makes later getIntent calls see the new intent. The playlist is replaced only
		// when the manager has one, and the track is shown only for an index other than -1.
		if (newIntent != null)
		{
			setIntent(newIntent);
			Playlist newPlaylist = Podcast39979_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String uri;
		Intent intent;
		// Cases that return do not start an activity. Share and preferences break out so that the
		// shared startActivity at the end launches the intent they built.
		switch (item.getItemId())
		{
		case R.id.download:
			if (cacheService != null)
			{
				cacheService.download(getCurrentUri(), false);
			}
			else
			{
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				uri = getCurrentUri();
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else
			{
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				uri = getCurrentUri();
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", uri);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
		{
			// Shows the playlist's current index, if any. Otherwise a toast explains whether the
			// current track or the whole playlist is missing.
			int currentTrack = -1;
			int errorMessage = 0;
			if (playlist != null)
			{
				currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1)
				{
					showTrack(currentTrack);
					return true;
				}
				errorMessage = R.string.no_current_track;
			}
			else
			{
				errorMessage = R.string.error_no_playlist;
			}
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
			toast.show();
			return true;
		}
		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if ((cacheService != null) && (playlist != null))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive())
			{
				intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
		{
			// The share text is title, then an optional " (" artist, album, date ")" group, then a
			// space and the URI. For example, artist "A" with a parsable date and no album gives
			// "Ep (A, <date>) uri". A date that cannot be parsed adds nothing inside the group.
			// Without a playlist, the activity title is shared.
			String listeningTo = getTitle().toString();
			if (playlist != null)
			{
				String shareText = "";
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean hasDate = (date != null) && (date.length() > 0);
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasAlbum = (album != null) && (album.length() > 0);

					final String fmt = " (";
					if (hasArtist || hasAlbum || hasDate)
					{
						title += fmt;
						if (hasArtist)
						{
							title += artist;
							if (hasAlbum)
							{
								title += ", " + album;
							}
							if (hasDate)
							{
								Date dt = DateParser.parse(date);
								if (dt != null)
								{
									title += ", " + DateUtils.formatDateTime(Podcast39979_Episode.this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum)
						{
							title += album;
							if (hasDate)
							{
								Date dt = DateParser.parse(date);
								if (dt != null)
								{
									title += ", " + DateUtils.formatDateTime(Podcast39979_Episode.this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate)
						{
							Date dt = DateParser.parse(date);
							if (dt != null)
							{
								title += DateUtils.formatDateTime(Podcast39979_Episode.this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					title += " ";
					title += audioItem.uri;
					shareText = title;
				}
				listeningTo = shareText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
			break;
		}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	public void onPause()
	{
		super.onPause();
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			// The go-to item is visible only when the service holds this playlist and the playlist
			// has a current index other than the shown one.
			if ((playlist != null) && (audioService != null))
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && (cacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote episodes that are not yet cached. Delete
			// depends only on the file being cached.
			boolean isDownloadablePodcast = ((item != null) && item.isRemote() && !cacheService.isDownloaded(uri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadablePodcast && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadablePodcast && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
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

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	public void onResume()
	{
		super.onResume();
	}

	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Written after super so that onCreate can read the shown index back under "Track".
		bundle.putInt("Track", trackIndex);
	}

	public void onStart()
	{
		super.onStart();

		// The manager's playlist is taken only on the first start. Later starts keep the instance
		// that may have been adopted from the service.
		if (playlist == null)
		{
			playlist = Podcast39979_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int newIndex;
			if (trackIndex != -1)
			{
				newIndex = trackIndex;
				showTrack(newIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1)
					{
						showTrack(newIndex);
					}
				}
			}
		}

		// The play mode is re-read on every start, so a change made in PodcastPreferences applies
		// on return to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// audioBindRequested blocks a second bind while the first one is pending.
		// startAndBindAudio sets the same flag when it binds.
		if (!audioConnected && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it, until it stops itself.
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast39979_cache.dat");
			}
		}

		// Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach these receivers.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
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
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// On a first start audioService is still null and this does nothing. onServiceConnected
		// calls it again once the service is available.
		updateSeekBar();
	}

	public void onStop()
	{
		super.onStop();
		// Runs before cacheService is cleared, so the save request still gets the bound instance
		// when there is one.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (audioConnected || audioBindRequested)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these view references forces a fresh lookup after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Acts only when the service is on this playlist and on the shown track. The cache state is
	 * set to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		boolean isPlaylistActive = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		boolean isCurrentTrack = isPlaylistActive && (audioService.currentTrackIndex == trackIndex);

		if (isCurrentTrack)
		{
			if (cacheService != null)
			{
				cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Needs a playlist and a valid index, and first hands the playlist to the service. Local files
	 * and assets play directly. Remote non-live items need the cache service and then play from
	 * the cache, stream in STREAM mode, or else start a download when canDownload allows. A live
	 * stream matches no branch and starts nothing.
	 */
	private void playEpisode(PlayerType playerType)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				Intent intent;
				if (item.isLocalFile() || item.isAsset())
				{
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setProgress(item.uri, seekPosition);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBindAudio(intent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (cacheService != null)
					{
						if (cacheService.isDownloaded(item.uri))
						{
							intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							CacheState status = CacheItem.CacheState.PLAYING;
							// The status defaults to PLAYING, but shows STREAMING when the
							// service's current item is this file and the service reports
							// streaming.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								status = CacheItem.CacheState.STREAMING;
							}
							showCacheStatus(status);
							startAndBindAudio(intent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							CacheState status = CacheItem.CacheState.STREAMING;
							// In the streaming branch this is reversed: the status defaults to
							// STREAMING and shows PLAYING when the service is already playing this
							// file locally.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
							{
								status = CacheItem.CacheState.PLAYING;
							}
							showCacheStatus(status);
							startAndBindAudio(intent);
						}
						else if (canDownload(item.uri))
						{
							String uri;
							uri = item.uri;
							if ((uri != null) && (uri.length() > 0))
							{
								// A download is attempted only with external storage available.
								// Each failure to start is reported with its own toast.
								final boolean writable = StorageUtils.isExternalStorageAvailable();
								if (writable)
								{
									cacheService.setProgress(item.uri, getSeekPosition());
									boolean startedDownload = cacheService.download(uri, true);
									if (!startedDownload)
									{
										Toast.makeText(Podcast39979_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(Podcast39979_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(Podcast39979_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Only a positive saved position is applied. A saved 0 leaves the seek bar as it was, so
	 * callers reset it first.
	 */
	private void restoreSeekProgress(String uri)
	{
		if (cacheService != null)
		{
			int pos = cacheService.getProgress(uri);
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					showCurrentTime(TimeFormatter.formatMillis(pos));
				}
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}				
		showCurrentTime("0:00");
	}

	private void refreshCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getState(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its own description.
	 */
	private void showCacheStatus(CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if ((status == CacheState.STOPPED) || (status == CacheState.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getDescription(this));
			}
		}
	}

	private void showStatusText(String text)
	{
		if(statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void showCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	private void showTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	/**
	 * Nothing changes unless the index names an existing item. The header is filled from the item,
	 * then the status, download bar, seek range and menus are refreshed and the buttons are synced
	 * with the service.
	 */
	private void showTrack(int newIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(newIndex);
			if (item != null)
			{
				trackIndex = newIndex;
				String title = item.title;
				String description = item.description;
				String artist = item.artist;
				String dateStr = "";
				if ((item.date != null) && (item.date.length() > 0))
				{
					Date dayOfRelease = DateParser.parse(item.date);
					final Date today = new Date();
					if (dayOfRelease != null)
					{
						// The date is shown as a relative span with a one-minute minimum
						// resolution; a date that cannot be parsed is shown as given.
						dateStr = DateUtils.getRelativeTimeSpanString(dayOfRelease.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateStr = item.date;
					}
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1)
				{
					if (playlist != null)
					{
						// Track numbers are shown 1-based. Index 2 in a playlist of 10 is
						// formatted with 3 and 10.
						String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
						if (trackText != null)
						{
							trackText.setText(trackInfo);
							trackText.setVisibility(View.VISIBLE);
						}
					}
					else if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if ((dateStr != null) && (dateStr.length() > 0))
				{
					if (dateText != null)
					{
						dateText.setText(dateStr);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if (dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description == null)
					{
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				refreshCacheStatus(item.uri);

				// The download bar stays visible only when the newly shown track is itself being
				// downloaded.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				if (item.duration > 0)
				{
					showTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						// The item duration is in seconds and the seek bar uses milliseconds, so a
						// 90-second episode gets a maximum of 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The reset comes before the restore, so a track without saved progress never
				// keeps the previous track's position.
				resetProgress();
				restoreSeekProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				String appType = "Podcast";
				getActivityTitleForAnalytics();
				Analytics.trackEvent(appType + " (" + AppUtils.getActivityName(this, sectionIndex) + ")",
					"Show Track",
					title);
			}
		}
	}

	/**
	 * Used for STATE_CHANGED broadcasts. Playing and stopped states show the cache's own state
	 * when it has one; paused always shows PAUSED; preparing shows buffering only for a remote
	 * file that is not cached.
	 */
	private void showPlaybackState(PlaybackState playbackState)
	{
		CacheState status;
		String uri;
		showPlayingState(playbackState == PlaybackState.Playing);
		if (playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			startTimeBlink();
			uri = getCurrentUri();
			status = CacheItem.CacheState.PLAYING;
			status = resolveCacheStatus(uri, status);
			showCacheStatus(status);
		}
		else if (playbackState == PlaybackState.Paused)
		{
			stopTimeBlink();
			status = CacheItem.CacheState.PAUSED;
			showCacheStatus(status);
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();
			startTimeBlink();
			uri = getCurrentUri();
			status = CacheItem.CacheState.STOPPED;
			status = resolveCacheStatus(uri, status);
			showCacheStatus(status);
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			startTimeBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isRemote() && !((cacheService != null) ? cacheService.isDownloaded(item.uri) : false))
					{
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A click on the buttons area goes to the action
	 * that matches what is shown.
	 */
	private void showPlayingState(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starting the service makes it act on the intent. A bind follows only if not yet connected;
	 * when already connected, the seek bar is refreshed directly.
	 */
	private void startAndBindAudio(Intent intent)
	{
		startService(intent);
		if (!audioConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Replaces the suggested state with the cache's state unless that state is NONE. PLAYING with
	 * a cache state of STREAMING gives STREAMING; with NONE it gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState state)
	{
		if (cacheService != null)
		{
			CacheState cachedState = cacheService.getState(uri);
			if (cachedState != CacheState.NONE)
			{
				state = cachedState;
			}
		}
		return state;
	}

	private void startTimeBlink()
	{
		// Does nothing until currentTimeText has been looked up. The time is made visible at the
		// start so that blinking begins from a shown value.
		if ((timeBlinker != null) && (currentTimeText != null))
		{
			timeBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}
	}

	/**
	 * Reads the state straight from the service instead of a broadcast. It shows not playing when
	 * the service is elsewhere, and on Stopped restores the saved position after the reset.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			if (!isCurrentTrackPlaying())
			{
				showPlayingState(false);
				stopTimeBlink();
				return;
			}
			showPlayingState(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			String uri;
			CacheItem.CacheState status;
			if (playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				startTimeBlink();
				uri = getCurrentUri();
				status = CacheItem.CacheState.PLAYING;
				status = resolveCacheStatus(uri, status);
				showCacheStatus(status);
			}
			else if (playbackState == PlaybackState.Paused)
			{
				stopTimeBlink();
				status = CacheItem.CacheState.PAUSED;
				showCacheStatus(status);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetProgress();
				restoreSeekProgress(getCurrentUri());
				startTimeBlink();
				uri = getCurrentUri();
				status = CacheItem.CacheState.STOPPED;
				status = resolveCacheStatus(uri, status);
				showCacheStatus(status);
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				startTimeBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.isRemote() && !((cacheService != null) ? cacheService.isDownloaded(item.uri) : false))
						{
							showStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			// The options menu is invalidated only when the item's visibility really changes.
			boolean oldVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = false;
			if (audioService != null)
			{
				if (trackIndex != -1)
				{
					if (isPlaylistActive() && !isCurrentTrack())
					{
						newVisibility = true;
					}
				}
			}
			if (oldVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems()
	{
		boolean changed = false;
		// Without a cache service or a playlist, all three download items are hidden.
		if ((cacheService == null) || (playlist == null))
		{
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		else
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadablePodcast = ((item != null) && item.isRemote() && !cacheService.isDownloaded(uri));
			if (downloadItem != null)
			{
				boolean oldVisibility = downloadItem.isVisible();
				boolean newVisibility = isDownloadablePodcast && canDownload(uri);
				if (oldVisibility != newVisibility)
				{
					downloadItem.setVisible(newVisibility);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisibility = cancelDownloadItem.isVisible();
				// The cancel item here counts only DOWNLOADING. onPrepareOptionsMenu also counts
				// QUEUED when the menu is rebuilt.
				boolean newVisibility = isDownloadablePodcast && isDownloading(uri);
				if (oldVisibility != newVisibility)
				{
					cancelDownloadItem.setVisible(newVisibility);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean oldVisibility = deleteItem.isVisible();
				boolean newVisibility = cacheService.isDownloaded(getCurrentUri());
				if (oldVisibility != newVisibility)
				{
					deleteItem.setVisible(newVisibility);
					changed = true;
				}
			}
		}
		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void updateSeekBar()
	{
		// Always looks the view up again, because onStop clears the field. Nothing happens until
		// the audio service is connected.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean isPlaylistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = isPlaylistActive && (audioService.currentTrackIndex == trackIndex);

			// For the prepared current track, range and position come from the service. Otherwise
			// the saved progress is shown within the range set by showTrack.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					showCurrentTime(TimeFormatter.formatMillis(pos));
				}
				else
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					showTotalTime(TimeFormatter.formatMillis(duration));
				}
				else
				{
					showTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Starts the one-second progressUpdater loop only while playing.
					seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				if ((cacheService != null) && (item != null))
				{
					int pos = cacheService.getProgress(item.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						showCurrentTime(TimeFormatter.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on every call. A user drag seeks the service
			// only for the current track, but the position is always shown and stored for the
			// shown URI.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							boolean isPlaylistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean isCurrentTrack = isPlaylistActive && (audioService.currentTrackIndex == trackIndex);
							if (isCurrentTrack)
							{
								audioService.seekTo(progress);
							}
							showCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null)
							{
								cacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});
			// Shows pause only when the service is playing this very track.
			showPlayingState(audioService.isPlaying() && isCurrentTrack);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int colorTheme)
	{
		// -1 means no header colour; in that case only the theme colour is applied.
		if(headerColor != -1)
		{
			toolbarColor = headerColor;
			LinearLayout layoutBar = (LinearLayout) findViewById(R.id.music_controls);
			if (layoutBar != null)
			{
				layoutBar.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(colorTheme);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Holds the last header colour from onToolbarSwatchReady, applied to the controls bar and the
	 * episode header.
	 */
	private int toolbarColor;
}
