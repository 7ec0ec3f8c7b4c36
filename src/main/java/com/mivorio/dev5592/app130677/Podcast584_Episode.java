/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * labels, a cache or download status line and menus for playing, streaming, downloading and
 * deleting the episode. In onStart it binds to the audio playback service and the audio cache
 * service and registers three local broadcast receivers; onStop undoes all of these. trackIndex
 * selects the episode on screen, and most decisions compare it and our playlist with the playback
 * service's playlist and currentTrackIndex. Commands go to the services by direct method calls
 * while a service is bound, or else as intents through startService. Broadcasts from the services
 * move the seek bar, switch play and pause, and refresh the status text and menus.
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
 * Besides trackIndex, the state that matters is the pair of service references, the bound and
 * pending flags next to them, and the view fields, which are looked up lazily and partly cleared
 * in onStop.
 */
public class Podcast584_Episode extends MivorioActivity
{
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String TRACK_INDEX_BUNDLE_KEY = "Track";
	/**
	 * Context menu item ids. addMenuItem uses them both as the new item's id and to detect an item
	 * that is already present, and onContextItemSelected switches on them. Any id not listed there
	 * is passed to the superclass.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu to gate the download entries. Nothing
	 * in this class assigns it, so those entries depend only on cache state.
	 */
	private static boolean downloadEnabled = true;
	private static final MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate looks up the activity index. It is used only to build the analytics
	 * category in showTrack.
	 */
	int podcastId = -1;
	/**
	 * audioBindPending is set when bindService is issued, and audioServiceBound is set in
	 * onServiceConnected. onStart skips binding if either is set, and onStop unbinds if either is
	 * set, so each bind is matched by one unbind.
	 */
	private boolean audioServiceBound;
	private boolean audioBindPending;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Same pairing as the audio flags, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Index into playlist of the episode on screen, or -1 before one is chosen. getCurrentFile,
	 * isCurrentPlaying and the receivers compare against it.
	 */
	private int trackIndex = -1;
	private ProgressBar downloadProgress;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private View buttonsView;
	/**
	 * Flipped on every blinker tick, so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Options menu items, captured in onCreateOptionsMenu. They stay null until the menu exists,
	 * which is why every updater checks them for null first.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShare = true;
	/**
	 * Play mode handed to playTrack by the play button and by CONTEXT_PLAY. onStart overwrites the
	 * STREAM default with the user's preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on the thread that constructs the activity. It is used only to restore the status
	 * text 4500 ms after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for the controls. applyTint(-1) keeps it when the theme has no toolbar theme
	 * attribute.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Called once the playback service connects. If the binder's reference yields no service, the
	 * method returns and the connection stays marked as unbound.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
		{
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			if (audioService == null) return;
			audioServiceBound = true;
			updateSeekBarState();
			// There are three cases. If the service has no playlist, ours is handed over. If the
			// service holds a different playlist, ours replaces it only while that playlist is not
			// Preparing, Playing or Paused, so playback from elsewhere is not cut off. If the
			// service holds the same playlist, we adopt the service's instance so that current
			// index and playback state agree.
			if (playlist != null)
			{
				// If not already playing our playlist, set our playlist into the AudioService
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (!playlist.isSamePlaylist(servicePlaylist))
				{
					// The check reads the playbackState of the service's playlist, not the
					// service's own state field.
					if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// Someone has been playing us. So sync our playlist to
					// the service.
					playlist = servicePlaylist;
				}

				// The option menu was maybe created prior to restoring our state
				// and binding to the service, so refresh the menu with updated
				// info now available.
				supportInvalidateOptionsMenu();

				// When the playlist's current index is the shown track and the service is paused
				// on that same item, the blinking timer is stopped.
				if (audioService != null)
				{
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							// See if the current track is the one we're showing
							final AudioItem selectedItem = playlist.getCurrentItem();
							if (selectedItem != null && selectedItem.isSameAs(audioService.getCurrentItem()))
							{
								stopTimer();
							}
						}
					}
				}
			}
			else
			{
				// This activity has no playlist yet. It adopts the service's playlist only when
				// the player type is 2 and the playlist names this activity. For example, an
				// activityClassName equal to getClass().getName() matches, and so does any
				// ownerName contained in that class name. The playlist's current track is then
				// shown.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						final String className = getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears both fields so that every later audioService null check treats the service as
		// gone.
		public void onServiceDisconnected(final ComponentName componentName)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Once the cache connects, it selects the shared cache file and loads the per-podcast file
		// unless it is already marked. It then shows the shown item's state, restores its
		// remembered position and refreshes the menu items. cacheBound is set even if the
		// reference yields null.
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast584_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// Restore the remembered position unless this track is
						// the one currently loaded in the audio service.
						boolean playing = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						// If the service is on this exact track, its live position takes priority
						// over the stored one, and updateSeekBarState or progressUpdater supplies
						// it instead.
						if (!playing)
						{
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(final ComponentName componentName)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Each tick toggles the current time label. startTimer and stopTimer start and stop it, and
	 * startTimer does nothing until currentTimeView has been looked up.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once per second. It moves the seek bar only while the service holds our
	 * playlist on trackIndex. It reposts itself only while the service is playing, so a pause or
	 * stop ends the chain until updateSeekBarState posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistActive && audioService.currentTrackIndex == trackIndex)
					{
						int position = audioService.getPosition();
						// A position of zero or less shows the start of the track rather than a
						// formatted negative time.
						if (position > 0)
						{
							seekBar.setProgress(position);
							showCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar lazily. The field is cleared in onStop and reassigned every time
	 * updateSeekBarState runs.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState state)
	{
		// If there is a valid state from the cache set, use that status.
		// Otherwise, use the default state provided by the caller.
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getState(fileUri);
		}
		// The cache state wins unless it is NONE. For example, with the cache reporting DOWNLOADED
		// and the caller passing PLAYING, DOWNLOADED is shown. With the cache unbound or reporting
		// NONE, PLAYING is shown.
		return cacheState != CacheItem.CacheState.NONE ?
			cacheState :
			state;
	}

	/**
	 * Sets the tint for the controls, then applies it to the play and pause icons and to five text
	 * labels.
	 */
	private void applyTint(int color)
	{
		// A color of -1 means none was given, so the foreground color comes from the theme's
		// toolbar theme. If that attribute resolves to 0, tintColor keeps its previous value.
		if (color == -1)
		{
			// Check if the toolbar theme sets a foreground color.
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				// Found it, so now fetch the color
				android.content.res.Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this, toolbarThemeAttr);
				int fg = ThemeUtils.extractColor(toolbarTheme);
				tintColor = fg;
			}
		}
		else
		{
			tintColor = color;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN keeps the icon's alpha shape and replaces its color with the tint.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	private void bindAudioService(Intent serviceIntent)
	{
		// startService always delivers the intent, so the service receives the PLAY command even
		// when it is already bound.
		startService(serviceIntent);
		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// onServiceConnected will not run again for an existing binding, so the seek bar is
			// refreshed here instead.
			updateSeekBarState();
		}
	}

	private static void addMenuItem(ContextMenu menu, int menuId, int resId)
	{
		// Add the context menu item it if it hasn't been already added, since
		// several views are registered for the same context menu.
		if (menu.findItem(menuId) == null)
		{
			menu.add(0, menuId, 0, resId);
		}
	}

	private void showCacheStatus(CacheItem.CacheState state)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY clear the line. Every other state, NONE included, shows its
			// description text.
			switch (state)
			{
				case STOPPED:
				case READY:
					statusView.setText("");
					break;
				default:
					statusView.setText(state.getDescription(this));
					break;
			}
		}
	}

	private void showDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is visible only while progress < max. For example, 40 of 100 shows it and
			// 100 of 100 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * When pause is true, the pause button is shown and the whole buttons area acts as a pause
	 * click. When it is false, the play button and play handler are used.
	 */
	private void setPlayPauseVisible(boolean pause)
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
			buttonsView.setOnClickListener(pause ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(!pause ? View.VISIBLE : View.GONE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false while the cache is unbound. Otherwise it returns true for any state other than
	 * the four listed, such as NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(final String fileUri)
	{
		if (audioCacheService == null) return false;
		final CacheItem.CacheState state = audioCacheService.getState(fileUri);
		return (state != CacheItem.CacheState.QUEUED &&
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED &&
			state != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Does nothing unless trackIndex is valid. The playlist goes to the service with autoplay
	 * before PLAY is sent. Local items and remote live streams play directly. A cacheable non-stream item plays
	 * from the cache when downloaded, streams when type is STREAM, and otherwise is downloaded
	 * with autoplay. Each path first saves the seek bar position to the cache so playback resumes
	 * there.
	 */
	private void playTrack(PlayerType type)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The PLAY intents below carry only a track index, so the playlist is set on the bound
			// service first. If the service is not yet bound, this step is skipped and the intent
			// is still sent.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files and remote live streams go straight to the player without touching
				// the cache download logic.
				if (item.isLocalFile() || (item.isRemote() && item.isLiveStream()))
				{
					Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

					// Start playback at the position shown by the seek bar.
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					// Storing the starting point here lets restoreProgress and updateSeekBarState
					// show the same position later.
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekTo);
					}

					showCacheStatus(CacheItem.CacheState.PLAYING);
					bindAudioService(playIntent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri))
						{
							// For an already downloaded item, the status reads STREAMING only when
							// the service's current item is this file and it reports streaming.
							// Otherwise it reads PLAYING.
							Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// Update the status given that we have something playable
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING :
								CacheItem.CacheState.PLAYING);
							bindAudioService(playIntent);
						}
						else if (type == PlayerType.STREAM)
						{
							// For streaming, the choice is reversed: PLAYING only when the service
							// is on this file playing a local copy, otherwise STREAMING.
							Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// Update the status given that we have something playable
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
								CacheItem.CacheState.PLAYING :
								CacheItem.CacheState.STREAMING);
							bindAudioService(playIntent);
						}
						else
						{
							// Download it and set autoPlay
							if (canDownload(item.uri))
							{
								// If canDownload is false, for example because the item is already
								// queued or downloading, nothing happens and no message is shown.
								// Otherwise a missing uri, unavailable storage or a refused
								// download ends here, the last two with a toast.
								String downloadFileUri = item.uri;
								if (downloadFileUri != null && downloadFileUri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										int seekTo = getSeekPosition();
										audioCacheService.setProgress(item.uri, seekTo);

										// The second argument requests autoplay once the download
										// completes.
										if (!audioCacheService.download(downloadFileUri, true))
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
					}
					else
					{
						// On this path there is no intent fallback when the cache is unbound,
						// unlike the download menu entries.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void showTrack(final int index)
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// trackIndex is set before any view is filled, so getCurrentFile, isCurrentPlaying
				// and the cache lookups below all refer to the new item.
				trackIndex = index;
				String title = item.title;
				String source = item.description;
				String formattedDate = "";
				if (item.date != null && item.date.length() > 0)
				{
					// A parsable date is shown relative to now, rounded to minutes and
					// abbreviated. An unparsable one is shown exactly as stored.
					final Date date = DateParser.parse(item.date);
					final Date now = new Date();
					if (date != null)
					{
						formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						formattedDate = item.date;
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Uses a one-based position. For example, index 2 in a 10-item playlist passes
					// 3 and 10 to the x_of_y string.
					String x_of_y = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(x_of_y);
						trackText.setVisibility(TextView.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(TextView.GONE);
					}
				}
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(formattedDate);
						dateView.setVisibility(TextView.VISIBLE);
					}
				}
				else
				{
					if (dateView != null)
					{
						dateView.setVisibility(TextView.GONE);
					}
				}
				TextView textView = (TextView)findViewById(R.id.description_text);
				if (textView != null)
				{
					// Only a null description is replaced. An empty one is shown as empty.
					if (source == null)
					{
						source = getString(R.string.no_description);
					}
					textView.setText(source);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// The heading, the divider line and the artist text are shown or hidden together.
				if (!item.artist.isEmpty())
				{
					if (artistHeading != null)
						artistHeading.setVisibility(LinearLayout.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(LinearLayout.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(item.artist);
						artistText.setVisibility(LinearLayout.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(LinearLayout.GONE);
					if (artistLine != null)
						artistLine.setVisibility(LinearLayout.GONE);
					if (artistText != null)
						artistText.setVisibility(LinearLayout.GONE);
				}

				// Show the cached status of the item and hide the download
				// progress unless it's still downloading.
				updateCacheStatus(item.uri);
				// The progress bar stays visible only for an item that is still DOWNLOADING.
				final CacheItem.CacheState state = getCacheStatus(item.uri);
				if (state != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Set the duration if we know it...
				if (item.duration > 0)
				{
					// item.duration is in seconds and the seek bar counts milliseconds, so 1800 s
					// gives a max of 1800000. A duration of 0 leaves the earlier max in place.
					showTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Show the previous position remembered by the cache
				resetSeekBar();
				// resetSeekBar zeroes the bar first, and restoreProgress then overrides it only
				// when a positive position is stored.
				restoreProgress(item.uri);

				updateGotoItem();
				updateMenuItems();
				// Matches the buttons, blinking and status to the service once the new item is in
				// place.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// The event category carries the activity name looked up from podcastId, and the
				// label is the episode title.
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds our playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(final String fileUri)
	{
		if (audioCacheService == null) return false;
		return audioCacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's own current index, not the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(final String fileUri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(fileUri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True only when the service holds our playlist and its currentTrackIndex is the shown track.
	 */
	private boolean isCurrentPlaying()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so when getCurrentFile returns "" no broadcast is treated
	 * as ours.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}

	private CacheItem.CacheState getCacheStatus(String fileUri)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getState(fileUri);
		}
		return cacheState;
	}

	/**
	 * Pauses only when the service is on the shown track. It marks the file PAUSED in the cache
	 * before sending the PAUSE intent.
	 */
	private void pausePlayback()
	{
		boolean playing = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
		if (playing)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return (seekBar.getProgress());
		}
		return 0;
	}

	private void showStatusText(String format)
	{
		// Display the message in the status text view
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(format);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers compare
	 * incoming uris against this value.
	 */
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
		return "";
	}

	/**
	 * Does nothing while the cache is unbound, so the earlier text stays.
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
		{
			final CacheItem.CacheState state = audioCacheService.getState(fileUri);
			showCacheStatus(state);
		}
	}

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

	private void restoreProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileUri);
			// A stored position of 0 or less is ignored, so callers that need a clean bar call
			// resetSeekBar first.
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					showCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private void updateGotoItem()
	{
		if (gotoItem != null)
		{
			boolean visible = gotoItem.isVisible();
			// The item is visible when the service holds our playlist and the playlist's current
			// index differs from the shown track. The menu is invalidated only when visibility
			// actually changes.
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (visible != newVisible)
			{
				gotoItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void showTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void updateMenuItems()
	{
		boolean changed = false;
		// A cacheable item is remote and not yet downloaded. For example, a remote item in state
		// DOWNLOADING hides Download, because canDownload is false, and shows Cancel. Here Cancel
		// follows DOWNLOADING only, while onPrepareOptionsMenu also counts QUEUED.
		if (audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFile();
			boolean itemCacheable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri))
			{
				itemCacheable = true;
			}
			if (downloadItem != null)
			{
				final boolean visible = downloadItem.isVisible();
				final boolean canDownload = itemCacheable && canDownload(fileUri);
				if (visible != canDownload)
				{
					downloadItem.setVisible(canDownload);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean canCancel = itemCacheable && isDownloading(fileUri);
				if (visible != canCancel)
				{
					cancelDownloadItem.setVisible(canCancel);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				final boolean visible = deleteItem.isVisible();
				// Delete depends only on whether the file is downloaded, even for items that are
				// not cacheable.
				final boolean canDelete = audioCacheService.isDownloaded(getCurrentFile());
				if (visible != canDelete)
				{
					deleteItem.setVisible(canDelete);
					changed = true;
				}
			}
		}
		else
		{
			// Without the cache or a playlist, all three items are hidden.
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		// Invalidating makes onPrepareOptionsMenu recompute every item. It is skipped when nothing
		// changed.
		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void showCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// If the service is not on the shown track, the play button is shown, blinking stops
			// and no status is changed.
			if (!isCurrentPlaying())
			{
				setPlayPauseVisible(false);
				stopTimer();
				return;
			}
			setPlayPauseVisible(audioService.isPlaying());
			final AudioService.PlaybackState state = audioService.getPlaybackState();
			// Playing, Stopped and Preparing start the blinker, and Paused stops it. Playing and
			// Stopped show the cache state when it is known, otherwise PLAYING or STOPPED.
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBarState();
				startTimer();
				showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopTimer();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				// After a stop, the bar is zeroed and then set back to the position remembered in
				// the cache, if any.
				resetSeekBar();
				restoreProgress(getCurrentFile());
				startTimer();
				showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				// Buffering is shown only for a remote item that has no downloaded copy, or when
				// the cache is unbound.
				startTimer();
				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						if (playlistItem.isRemote())
						{
							if (audioCacheService == null ||
								!audioCacheService.isDownloaded(playlistItem.uri))
							{
								showStatusText(getString(R.string.buffering));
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
		showCurrentTime("0:00");
	}

	/**
	 * Does nothing at all while audioService is null, including installing the seek listener, so
	 * it is repeated from onServiceConnected.
	 */
	private void updateSeekBarState()
	{
		// The seek bar is looked up again on every call, replacing any cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean intersects = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
				// When the service is active on our playlist and track, duration and position come
				// from the service. Otherwise the position comes from the cache, or 0 if nothing
				// is stored.
				if (audioService.isActive() && intersects)
				{
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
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
					// Keep the position updated while playing.
					if (audioService.isPlaying())
					{
						// Restarts the one-second progressUpdater chain only while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					AudioItem item = null;
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && item != null)
					{
						int progress = audioCacheService.getProgress(item.uri);
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							showCurrentTime(TimeFormatter.formatMillis(progress));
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
				// A user drag seeks the service only when it is on this track. The time label and
				// stored cache progress are always updated, so a later play starts from the
				// dragged point through getSeekPosition.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean intersects = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
							if (intersects)
							{
								audioService.seekTo(progress);
							}
							showCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFile(), progress);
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
				// The pause button is shown only when the service is playing this exact track.
				setPlayPauseVisible(audioService.isPlaying() && intersects);
			}
		}
	}

	private void stopTimer()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	private void startTimer()
	{
		// Blinking starts only after currentTimeView has been found by showCurrentTime, which
		// keeps the blinker from toggling a missing view.
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Podcast584_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Podcast Episode");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * The checker is static and so is shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CONTEXT_PLAY:
			{
				playTrack(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast584");
				return true;
			}

			case CONTEXT_STREAM:
			{
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast584");
				return true;
			}

			case CONTEXT_DOWNLOAD:
			{
				// Uses the bound cache directly. Otherwise a DOWNLOAD intent without autoplay
				// starts the cache service.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return (true);
			}

			case CONTEXT_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Each call takes a fresh request code so this PendingIntent is not merged
						// with earlier ones that differ only in extras.
						final int code = RequestCodes.next();
						// The pending intent is handed to the cache to start playback of this
						// track after the download, in both the bound and the unbound path.
						final PendingIntent autoplayIntent = Podcast584.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, code);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast584");
					}
				}
				return (true);
			}

			case CONTEXT_CANCEL_DOWNLOAD:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return (true);
			}

			case CONTEXT_PAUSE:
			{
				// pausePlayback checks the same condition again.
				if (isCurrentPlaying())
				{
					pausePlayback();
				}
				return (true);
			}

			case CONTEXT_STOP:
			{
				if (isPlaylistActive())
				{
					// STOP applies to whatever track of our playlist the service is on, not only
					// the shown one.
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return (true);
			}

			case CONTEXT_REWIND:
			{
				if (isPlaylistActive())
				{
					// Rewind seeks the service and zeroes the stored progress of the playlist's
					// current item, which may differ from the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// The shown bar is reset only when the service is on the shown track.
					// Otherwise it keeps the shown episode's own position.
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return (true);
			}

			case CONTEXT_DELETE:
			{
				// When bound, deletion is a direct call. Otherwise a DELETE intent carries the uri
				// to the cache service.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
					return (true);
				}
				Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
				return true;
			}

			default:
				break;
		}
		return (super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast584_activity_title);

		// Inflates the episode controls into the stub. NO_ID lets the inflated root keep the id
		// from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// The play button, pause button and buttons area share one context menu, which is why
			// addMenuItem skips duplicates.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// The index is looked up from this podcast's activity class name and is used only in
		// analytics labels.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast584");
		}

		if (savedInstanceState != null)
		{
			// The restored index is shown here only if a playlist already exists. Otherwise
			// onStart fetches the shared playlist and shows it.
			trackIndex = savedInstanceState.getInt(TRACK_INDEX_BUNDLE_KEY);
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// This local trackIndex shadows the field. showTrack assigns the field only when the index
		// finds an item.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast584_PlaylistManager.getSharedPlaylist();
				showTrack(trackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Uses the theme-derived tint until onToolbarSwatchReady supplies colors.
		applyTint(-1);
	}

	/**
	 * The menu is rebuilt from the current state on every long press, and only while the cache is
	 * bound and a playlist exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null)
		{
			boolean canCache = false;
			AudioItem item = playlist.getItem(trackIndex);
			// For a remote item not yet downloaded, the choices are download, cancel, stream,
			// pause and stop, with no plain Play. Any other item gets Play, Pause and Stop.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile()))
			{
				canCache = true;
			}
			if (canCache)
			{
				// For example, a remote item in state NONE with the service idle gets Download and
				// play, Download and Stream.
				if (downloadEnabled)
				{
					if (canDownload(getCurrentFile()))
					{
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered while the item is QUEUED or DOWNLOADING.
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				boolean isStreamable = false;
				String fileUri = getCurrentFile();
				if (audioCacheService != null)
				{
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded, playing or paused.
					CacheItem.CacheState state = audioCacheService.getState(fileUri);
					isStreamable = (
						state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING &&
							state != CacheItem.CacheState.PAUSED);
				}
				if (isStreamable)
				{
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isCurrentPlaying is false, so the condition short-circuits and
				// Play is always added without touching audioService.
				if (audioService == null)
				{
					if (!isCurrentPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears once the bar is past zero, whether or not the service is on this
			// track.
			if (seekBar != null)
			{
				boolean canRewind = (seekBar.getProgress() > 0);
				if (canRewind)
				{
					addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered for any downloaded file, in both branches.
			if (audioCacheService.isDownloaded(getCurrentFile()))
			{
				addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so updateMenuItems and updateGotoItem can toggle them later without
		// a Menu argument.
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is forced into the toolbar as an action with its icon. When showShare is false,
		// the item is removed from the menu.
		if (showShare)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				// Always show the share item as an action
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Calls the superclass overload that also takes the inflater and a flag, instead of the
		// single-argument form.
		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The blinking timer is stopped before the activity is destroyed.
		stopTimer();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			// A new intent replaces the playlist with the shared one when that exists. An intent
			// without TRACK_INDEX leaves the shown track unchanged.
			Playlist sharedPlaylist = Podcast584_PlaylistManager.getSharedPlaylist();
			if (sharedPlaylist != null)
			{
				playlist = sharedPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current track. A toast reports when there is no current
				// index or no playlist.
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.download:
			{
				// Same as the context menu Download entry: a direct call when bound, else an
				// intent without autoplay.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				break;
			}
			case R.id.preferences:
			{
				// Launch the preferences as a new activity
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;
			}

			case R.id.stop:
			{
				// Identical to CONTEXT_STOP.
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			}

			case R.id.rewind:
			{
				// Identical to CONTEXT_REWIND, including resetting the stored progress of the
				// playlist's current item.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				break;
			}

			case R.id.share:
			{
				// Setup the initial text and title
				String text = "";
				// The title falls back to the activity title and is replaced by the episode
				// details when an item is shown.
				String title = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// The details are appended in parentheses, artist then album then date,
						// joined by commas. For example, artist "A" with a parsable date and no
						// album gives "Title (A, <date>)". A date that does not parse is left out.
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						// The shared text is the decorated title, a space and the episode uri,
						// passed as the argument of the listening_to string.
						text += title + " ";
						text += audioItem.uri;
					}
					title = text;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				break;
			}

			default:
				return (super.onOptionsItemSelected(item));
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoItem != null)
		{
			// Goto is visible when the service holds our playlist and its current index is set and
			// differs from the shown track.
			if (playlist != null && audioService != null)
			{
				final boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoItem.setVisible(false);
			}
		}
		// Download, Cancel and Delete are also gated by downloadEnabled here, unlike in
		// updateMenuItems.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFile();
			boolean itemCacheable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// The cacheable rule is the same as in updateMenuItems: remote and not yet downloaded.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri))
			{
				itemCacheable = true;
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(itemCacheable && canDownload(fileUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(itemCacheable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The index is saved after the superclass state, under the key onCreate reads it from.
		outState.putInt(TRACK_INDEX_BUNDLE_KEY, trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The shared playlist is fetched only if none is held, so one adopted from the service is
		// kept.
		if (playlist == null)
		{
			playlist = Podcast584_PlaylistManager.getSharedPlaylist();
		}
		if (playlist != null)
		{
			// The saved trackIndex takes priority over the launching intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}
		// The preference is reread each time, so changes made in PodcastPreferences apply on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioBindPending)
		{
			audioBindPending = true;
			// The audio service is bound but not started here. It is started later by
			// bindAudioService when something is played.
			Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(downloadIntent);
			// The cache service is both started and bound. BIND_IMPORTANT raises its priority
			// while bound.
			bindService(downloadIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// When the cache stayed bound, the same cache files are selected again as on first
			// connection.
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast584_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, keeping registration paired.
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

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null)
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
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// After onStop audioService is null, so this returns without changes, and
		// onServiceConnected calls it again once bound.
		updateSeekBarState();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is asked to save before the reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbinding happens whether the bind completed or is still pending, and both flags are
		// reset so the next onStart binds again.
		if (audioServiceBound || audioBindPending)
		{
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
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusView = null; // In case we've come back from being stopped, we should reacquire this
		// Cleared so updateSeekBarState and getSeekBar find the view again after a restart.
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 leaves the control and header backgrounds as they are. The tint is still
		// applied, and a textColor of -1 falls back to the theme.
		if (color != -1)
		{
			this.toolbarColor = color;
			final View playControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playControls != null)
			{
				playControls.setBackgroundColor(toolbarColor);
			}
			final View header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Pauses only when the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Uses the preferred play mode from onStart, as CONTEXT_PLAY does.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast584");
		}
	}

	/**
	 * Handles cache broadcasts. Every action except LOADED acts only when the broadcast's uri
	 * equals the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// LOADED refreshes the menu only for the two cache files that the connection code
			// selects and loads.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				// The cache has been loaded, so refresh the menu items.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast584_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// A download starting for the shown file changes which of Download and Cancel is
				// offered.
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A completed download and a file already in cache are handled the same way.
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						// When the download completes, the player's position is stored with the
						// DOWNLOADED state. When the audio service is not on this track the
						// position stays -1, so only the state is set.
						if (audioCacheService != null && playlist != null)
						{
							// For example, while the service plays this track at 42000 ms, the
							// cache stores 42000 with DOWNLOADED. Otherwise it stores only the
							// DOWNLOADED state.
							int progress = -1;
							if (isCurrentPlaying())
							{
								progress = audioService.getPosition();
							}
							if (progress != -1)
							{
								audioCacheService.setProgressAndState(uriString, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(uriString, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						// The deleted message stays for 4500 ms before the playback or cache state
						// replaces it.
						showStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// The runnable reads the service and cache fields when it runs, so a
							// service disconnected in the meantime falls through to the cache
							// state or leaves the text unchanged.
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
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
										else if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getState(getCurrentFile()));
										}
									}
									else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getState(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						// The toast is shown immediately, alongside the status text.
						Toast.makeText(Podcast584_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Cancellation shows CANCELLED and restores Download in the menu. The progress bar
				// is hidden by the FileDownloader receiver.
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				// An error message from the cache is shown verbatim inside the error_message
				// string. Without one, the ERROR state description is shown.
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, msg));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						// Uses the FILE extra instead of FROM_URI. The STATUS value must be the
						// exact name of a CacheState constant, because valueOf throws for any
						// other string.
						String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (stateName != null)
						{
							// Update the UI based on the new state of the item being viewed
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
							showCacheStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles playback service broadcasts: state changes, position updates, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				// stateName is used only inside the matching branch, and there it must be a
				// PlaybackState constant name.
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerMode = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// The broadcast applies only when its player type is 2, our playlist's current
				// index is the shown track and the broadcast item is that current item. Otherwise
				// the screen falls back to the not-playing view.
				if (playerMode == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Each state is handled as in syncPlaybackState, except that Stopped does not
					// restore the cached position.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBarState();
						startTimer();
						String fileUri = getCurrentFile();
						CacheItem.CacheState cacheState = resolveCacheStatus(fileUri, CacheItem.CacheState.PLAYING);
						showCacheStatus(cacheState);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopTimer();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startTimer();
						String fileUri = getCurrentFile();
						CacheItem.CacheState cacheState = resolveCacheStatus(fileUri, CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startTimer();
						if (playlist != null)
						{
							final AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null)
							{
								if (playlistItem.isRemote())
								{
									if (audioCacheService == null ||
										!audioCacheService.isDownloaded(playlistItem.uri))
									{
										showStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// Goto visibility is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// We're not playing our file, so ensure we reflect that
					// we're not playing
					resetSeekBar();
					// The blinker is started even here. startTimer still needs currentTimeView to
					// have been found.
					setPlayPauseVisible(false);
					startTimer();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is applied only when the broadcast's file is the shown one. A
				// missing SEEK_POSITION extra counts as 0.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null)
					{
						// Each reported position is also stored in the cache, so reopening the
						// episode resumes there.
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The now playing text isn't shown on this screen.
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to another track only when the service holds our
				// playlist.
				final int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistActive())
				{
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// Any service error shows ERROR on this screen while bound, without checking which
				// file failed.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
						// A total of 0 or less counts as unknown. For example, a TOTAL_BYTES extra
						// that is missing gives 0 and takes the bytes-only branch.
						final boolean dataSizeKnown = (totalBytes > 0L);
						if (dataSizeKnown)
						{
							showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through toProgressUnits before reaching the bar,
							// which hides itself once progress reaches max.
							showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						}
						else
						{
							// With an unknown total, only the byte count is shown and the progress
							// bar is left as it was.
							showStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Unlike the cache receiver's CANCELLED, this one also hides the progress bar.
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Mirrors the cache receiver's error handling, and also hides the progress bar.
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (uriString.equals(getCurrentFile()))
					{
						String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, msg));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
