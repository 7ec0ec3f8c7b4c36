/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it through a bound audio playback service and a bound audio cache service. onStart
 * picks the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters them, so every service reference here may be
 * null at any time. Playback, cache and download events arrive as broadcasts and are applied only
 * when they concern the track on this page, identified by trackIndex and the URI from
 * getCurrentFileUrl. The seek bar doubles as the resume point: its progress in milliseconds is
 * stored per URI in the cache service and sent as the start position whenever playback begins.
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1619443086_af8070665e_Episode extends MivorioActivity
{
	/**
	 * Index of this podcast's activity, resolved in onCreate through AppUtils.getActivityIndex and
	 * -1 until then; loadTrack passes it to AppUtils.getActivityName to label its analytics event.
	 */
	int pageId = -1;
	/**
	 * Static, so shared by every instance; when false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items and onCreateContextMenu leaves out download and download-and-play.
	 */
	private static boolean showDownloadOptions = true;
	
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Index in the playlist of the episode shown here, with -1 meaning none is loaded; loadTrack
	 * sets it only after finding an item, onCreate restores it from saved state, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Cached view, found lazily by getSeekBar and resetProgress, looked up again on every
	 * updateSeekBar and cleared in onStop.
	 */
	private SeekBar seekBar;
	/**
	 * Playlist shown here; once onServiceConnected adopts the service's instance, its current
	 * index reflects live playback.
	 */
	private Playlist playlist;
	/**
	 * Background colour given to the controls and header when the toolbar swatch reports a text
	 * colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean showShareAction = true;
	/**
	 * Mode used by the play button and MENU_PLAY; STREAM until onStart reads the user's default
	 * from PodcastPreferences, and any other value makes playWithMode download a remote episode
	 * instead of streaming it.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Runs the delayed status restore after a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the header texts; applyToolbarColor replaces it with a
	 * colour from the theme or the swatch.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;

	/**
	 * Options items captured in onCreateOptionsMenu; they stay null until the menu is inflated, so
	 * every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * Plays this page's track in the current playerMode and records a Play analytics event.
	 */
	class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1619443086_af8070665e");
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();
	private ImageButton playButton;
	class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton pauseButton;
	/**
	 * Container around both buttons; setControlsPlaying swaps its click listener between play and
	 * pause, so a tap anywhere on it toggles playback.
	 */
	private View buttonsView;
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1619443086_af8070665e_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}
	/**
	 * serviceBound turns true only after onServiceConnected gets a live service; bindRequested
	 * marks a bind in flight so onStart does not bind twice, and onStop unbinds when either flag
	 * is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service in a reference that may already be cleared, in which
			// case the connection stays unbound.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if(audioService == null)
			{
				return;
			}
			serviceBound = true;
			updateSeekBar();

			// Reconcile this page's playlist with the one queued in the service: an empty queue
			// takes ours, an equal one replaces our instance so index and state are shared, and a
			// different one is replaced only when it is not preparing, playing or paused, so
			// another list's active playback keeps running.
			if(playlist != null)
			{
				Playlist queuedList = audioService.getPlaylist();
				if(queuedList == null || queuedList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// 2 is the player type this screen writes whenever it hands the service a
					// playlist, and the value it filters on in STATE_CHANGED broadcasts and when
					// adopting a playlist below.
					audioService.playerType = 2;
				}
				else
				{
					if(playlist.isSamePlaylist(queuedList))
					{
						playlist = queuedList;
					}
					else if(!(queuedList.playbackState == AudioService.PlaybackState.Preparing || queuedList.playbackState == AudioService.PlaybackState.Playing || queuedList.playbackState == AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Menu items such as goto_current_track depend on the service, so the menu is
				// rebuilt now that it is available.
				supportInvalidateOptionsMenu();

				// If the service is paused on this very track, start the blinking time label that
				// marks a pause.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						hideBlink();
					}
				}
			}
			else
			{
				// No playlist of our own yet: adopt the service's non-empty list only if it was
				// played with type 2 and belongs to this activity class, or to an owner whose name
				// appears in the class name, then show its current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String name = Podcast_1619443086_af8070665e_Episode.this.getClass().getName();
					if(name.equals(currentPlaylist.activityClassName) || name.contains(currentPlaylist.ownerName))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the reference so every caller sees the service as gone; bindRequested stays
			// set.
			serviceBound = false;
			audioService = null;
		}
	};
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// cacheServiceBound is set even when the reference is empty, so onStart does not bind
			// again while this connection is held.
			cacheServiceBound = true;
			if(audioCacheService != null)
			{
				// Selects the shared cache file and loads this podcast's own cache file unless it
				// is already marked loaded; onStart repeats this when the service is already
				// bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast_1619443086_af8070665e_cache.dat");
				if(playlist != null)
				{

					AudioItem item = playlist.getItem(trackIndex);

					if(item != null)
					{
						updateCacheStatus(item.uri);

						// The saved position is restored only when the service is not on this
						// track, otherwise the live position set by updateSeekBar would be
						// overwritten.
						boolean isPlaying = false;
						if(audioService != null)
						{
							if(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
							{
								isPlaying = true;
							}
						}

						 if(!isPlaying) restoreSeekPosition(item.uri);
					}
					refreshMenu();
				}
			}
		}
	
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Runnable driven by BlinkTimer that alternates the current-time label between visible and
	 * invisible; hideBlink starts the timer and showBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run()
		{
			if(currentTimeText != null)
			{
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Visibility applied on the next blink tick, then flipped for the one after.
	 */
	private boolean timeVisible;

	/**
	 * Registered in onStart and unregistered and nulled in onStop, so each receiver is registered
	 * at most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Local broadcast manager from onCreate; all three receivers go through it, so only broadcasts
	 * sent inside this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Finds the seek bar on first use and caches it; callers then use the seekBar field directly
	 * after a non-null check.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Returns the cache state for the file, or ifNone when the cache service is unbound or reports
	 * NONE. For example, while a downloaded file plays the label shows DOWNLOADED, but with no
	 * cache record it falls back to PLAYING.
	 */
	private CacheState resolveCacheState(String filename, CacheState ifNone)
	{
		CacheState state = audioCacheService != null ? audioCacheService.getState(filename) : CacheState.NONE;
		if(state == CacheState.NONE)
			return ifNone;
		return state;
	}
	/**
	 * A value of -1 means resolve the tint from the toolbar_theme attribute; if that attribute
	 * resolves to 0 the previous tint, initially 0xDFFFFFFF, is kept. The chosen tint then goes to
	 * the play and pause icons and the five header texts, and views missing from the layout are
	 * skipped.
	 */
	private void applyToolbarColor(int toolbarIconColor)
	{
		if(toolbarIconColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(resId != 0)
			{
				toolbarIconColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resId));
				this.toolbarIconColor = toolbarIconColor;
			}
		}
		else
		{
			this.toolbarIconColor = toolbarIconColor;
		}

		ImageView img;
		img = (ImageView)findViewById(R.id.play);
		if(img != null)
			img.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if(img != null)
			img.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) tv.setTextColor(this.toolbarIconColor);
		tv = (TextView)findViewById(R.id.status_text);
		if(tv != null) tv.setTextColor(this.toolbarIconColor);
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) tv.setTextColor(this.toolbarIconColor);
		tv = (TextView)findViewById(R.id.track_text);
		if(tv != null) tv.setTextColor(this.toolbarIconColor);
		tv = (TextView)findViewById(R.id.date_text);
		if(tv != null) tv.setTextColor(this.toolbarIconColor);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarTextColor, int toolbarIconColor)
	{
		if(toolbarTextColor != -1)
		{
			toolbarColor = toolbarTextColor;
			LinearLayout layout;

			layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(toolbarIconColor);
	}

	/**
	 * Sends the command through startService so the service keeps running beyond this binding, and
	 * binds if not yet bound; when already bound the seek bar is synced now, otherwise
	 * onServiceConnected does it.
	 */
	private void startAudio(Intent audioIntent)
	{
		startService(audioIntent);
		if(!serviceBound)
		{
			bindRequested = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	//-- Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Adds the item only if no item with that id is present yet, so an id offered twice appears
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int itemName)
	{
		if(menu.findItem(id) == null)
		{
			menu.add(0, id, 0, itemName);
		}
	}
	private TextView statusText;
	/**
	 * STOPPED and READY show an empty label and every other state shows its own description; the
	 * view is cached in statusText, which onStop clears.
	 */
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if(statusText != null)
		{
			if(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getDescription(this));
			}
		}
	}
	/**
	 * Shows pause while playing and play otherwise, and points the shared buttons container at the
	 * matching listener; views are looked up once and cached.
	 */
	private void setControlsPlaying(boolean isPlaying)
	{
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if(playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Starts playback of this page's track. The service first gets this playlist as type 2 and is
	 * activated. Local files and assets play at once; live streams and non-remote items are not
	 * played from here. A remote item plays from the cache when downloaded, streams in STREAM
	 * mode, and in any other mode is downloaded instead when canDownload allows. Every play intent
	 * carries the seek bar position as SEEK_TO, which is also saved to the cache as the resume
	 * point.
	 */
	private void playWithMode(PlayerType playMode)
	{
		// Nothing happens without a playlist or for an index the playlist rejects, such as -1
		// before any track is loaded.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if(item == null)
			{
				return;
			}

			if(item.isLocalFile() || item.isAsset())
			{
				Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				int progress = getSeekPosition();
				audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
				// The resume position is recorded before starting, so the cache and the service
				// agree on where playback begins.
				if(audioCacheService != null)
					audioCacheService.setProgress(item.uri, progress);
				showCacheStatus(CacheState.PLAYING);
				startAudio(audioIntent);
			}
			else if(item.isLiveStream() || !item.isRemote())
			{
				//-- Nothing to play from here
			}
			else
			{
				if(audioCacheService != null)
				{
					if(audioCacheService.isDownloaded(item.uri))
					{
						Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						int progress = getSeekPosition();
						audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
						audioCacheService.setProgress(item.uri, progress);
						// The label says STREAMING only when the service is already on this file
						// and streaming it, and PLAYING otherwise.
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
						startAudio(audioIntent);
					}
					else
					{
						if(playMode == PlayerType.STREAM)
						{
							Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int progress = getSeekPosition();
							audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.uri, progress);
							// Reverse test of the branch above: if the service is already on this
							// file and playing it from local storage the label says PLAYING,
							// otherwise STREAMING.
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
							startAudio(audioIntent);
						}
						else
						{
							// In download mode nothing happens while the file is queued,
							// downloading, downloaded or playing; otherwise the current position
							// is saved and download(fromUri, true) is requested, and a false
							// result or missing external storage is reported by toast.
							if(canDownload(item.uri))
							{
								String fromUri = item.uri;
								if(fromUri != null && fromUri.length() > 0)
								{
									if(StorageUtils.isExternalStorageAvailable())
									{
										audioCacheService.setProgress(item.uri, getSeekPosition());
										boolean downloadStarted = audioCacheService.download(fromUri, true);
										if(!downloadStarted)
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
				}
				else
				{
					// Remote items need the cache service to choose between cached play, streaming
					// and download, so without it nothing plays and a toast says so.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound and the file is not QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; NONE, CANCELLED or ERROR, for example, allow a new download.
	 */
	private boolean canDownload(String filename)
	{
		if(audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getState(filename);
		return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}
	/**
	 * Shows the item at the given index and makes it this page's track; an index for which getItem
	 * returns null leaves the page unchanged. It fills title, counter, date, description and
	 * artist, refreshes cache status, seek bar and menus, syncs the controls with the service and
	 * logs a Show Track event.
	 */
	private void loadTrack(int trackIndex)
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if(item != null)
			{
				this.trackIndex = trackIndex;
				 
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// A parsable date shows as a relative span at minute resolution with abbreviated
				// units, a date DateParser cannot parse is shown as given, and an empty one hides
				// the date line.
				if(item.date != null && item.date.length() > 0)
				{
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if(parsedDate != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = item.date;
					}
				}

				TextView tv;

				tv = (TextView)findViewById(R.id.title_text);
				if(tv != null)
					tv.setText(title);

				tv = (TextView)findViewById(R.id.track_text);
				if(this.trackIndex != -1 && playlist != null)
				{
					// The counter is one-based: index 4 in a 10-item playlist fills the x_of_y
					// string with 5 and 10.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(tv != null)
					{
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				tv = (TextView)findViewById(R.id.date_text);
				if(dateText != null && dateText.length() > 0)
				{
					if(tv != null)
					{
						tv.setText(dateText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				tv = (TextView)findViewById(R.id.description_text);
				if(tv != null)
				{
					// A missing description is replaced by the no_description string.
					if(description == null)
					{
						description = getString(R.string.no_description);
					}
					tv.setText(description);
				}

				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				tv = (TextView)findViewById(R.id.artist_text);
				// An empty artist hides the heading, the divider line and the text together;
				// otherwise all three are shown.
				if(item.artist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(item.artist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				updateCacheStatus(item.uri);

				// A progress bar left from a previous track is hidden unless this track is
				// downloading, in which case the next PROGRESS broadcast updates it.
				if(getCacheStatus(item.uri) != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Durations are in seconds while the seek bar works in milliseconds, so a 1500
				// second episode gets a maximum of 1500000; a duration of 0 keeps the previous
				// maximum.
				if(item.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if(getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Reset first so the old track's position does not linger, then apply this track's
				// saved position from the cache when it is above 0.
				resetProgress();
				restoreSeekPosition(item.uri);

				updateMenuVisibility();
				refreshMenu();
				// Brings play/pause, blinking and status in line with what the service is doing
				// right now.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, pageId) + ")", "Show Track", title);
			}
		}
	}
	/**
	 * True when the service's playlist equals ours, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String filename)
	{
		if(audioCacheService == null)
		{
			return false;
		}

		return audioCacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's current index, shared with the service once adopted, with this
	 * page's track.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		if(audioCacheService == null)
		{
			return false;
		}
	
		CacheItem.CacheState status = audioCacheService.getState(filename);
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}
	/**
	 * Applies playback broadcasts from the audio service: state changes, position ticks, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String audioState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// The state is applied only for type-2 playback of this page's track, checked both
				// by index and by the broadcast item; any other state change resets this page to a
				// stopped look with play showing.
				if(playerType == 2 && playlist != null && item != null && (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())))
				{
					setControlsPlaying(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing);
					if(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						showBlink();
						
						// The status prefers the cache's own state for the file, such as
						// DOWNLOADED, and falls back to PLAYING.
						showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Paused)
					{
						// Paused: the time label starts blinking and the status says PAUSED.
						hideBlink();
							
						showCacheStatus(CacheState.PAUSED);
					}
					else if(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Stopped)
					{
						// Stopped: the position returns to zero and the label stops blinking; the
						// status falls back to STOPPED, which shows empty.
						resetProgress();
						showBlink();
						
						showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Preparing)
					{
						showBlink();
						if(playlist != null)
						{
							AudioItem trackItem = playlist.getItem(trackIndex);
							if(trackItem != null)
							{
								// Preparing a remote file that is not downloaded means it is being
								// streamed, so buffering is shown; a downloaded or local file adds
								// no text.
								if(trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)))
								{
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}

					// Playing can change whether goto_current_track applies, so its visibility is
					// checked again.
					if(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing)
						updateMenuVisibility();
				}
				else
				{
					resetProgress();
					setControlsPlaying(false);
					showBlink();
				}
			}
			else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Ticks for other files are ignored; for this file the seek bar, time label and
				// cached resume position follow the service, all in milliseconds.
				if(isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if(audioCacheService != null)
					{
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				// The page follows the service to another track, but only when the service is
				// playing this page's playlist and the index differs from the one shown.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if(trackIndex != Podcast_1619443086_af8070665e_Episode.this.trackIndex && isPlaylistActive())
					loadTrack(trackIndex);
			}
			else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if(audioService != null)
				{
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Writes free text into the status label, such as buffering or an error message, instead of
	 * going through the state-to-text mapping of showCacheStatus.
	 */
	private void showStatus(String status)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null)
			statusText.setText(status);
	}

	/**
	 * Applies cache-service broadcasts; every action except LOADED is filtered to the URI of this
	 * page's track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if(filename != null)
				{
					// LOADED matters only for the two cache files this screen asks to load, after
					// which download and delete visibility may change.
					if(filename.equals("audio_cache.dat") || filename.equals("Podcast_1619443086_af8070665e_cache.dat"))
					{
						refreshMenu();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						refreshMenu();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						hideDownloadProgress();
						refreshMenu();

						showCacheStatus(CacheState.DOWNLOADED);

						// When the download finishes while this track is playing, the live
						// position is stored with the DOWNLOADED state in one call so the resume
						// point is kept; otherwise only the state is set.
						if(fromUri != null && audioCacheService != null && playlist != null)
						{
							int progress = -1;
							if(isPlayingCurrent())
								progress = audioService.getPosition();
		
							if(progress != -1)
							{
								audioCacheService.setProgressAndState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						showStatus(context.getString(R.string.status_deleted));

						// The deleted notice stays for 4500 ms, then the status is worked out
						// again: PLAYING or PAUSED if the service reports so, otherwise the
						// cache's state for the file, and the menu is refreshed.
						if(handler != null)
						{
							handler.postDelayed(new Runnable() {
								public void run()
								{
									if(audioService != null)
									{
										if(audioService.isPlaying())
										{
											showCacheStatus(CacheState.PLAYING);
										}
										else if(audioService.isPaused())
										{
											showCacheStatus(CacheState.PAUSED);
										}
										else if(audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
										}
									}
									else if(audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
									}
									refreshMenu();
								}
							}, 4500);
						}

						Toast toast = Toast.makeText(Podcast_1619443086_af8070665e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						showCacheStatus(CacheState.CANCELLED);

						refreshMenu();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							showStatus(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheState.ERROR);
						}
						refreshMenu();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if(file != null && file.length() > 0)
				{
					if(file.equals(getCurrentFileUrl()))
					{
						String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if(statusText != null)
						{
							// The STATUS extra carries the name of a CacheState constant, turned
							// back into the constant with valueOf.
							CacheState status = CacheState.valueOf(statusText);

							showCacheStatus(status);

							refreshMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * True when the service holds our playlist and its current track index equals this page's;
	 * stricter than isPlaylistActive.
	 */
	private boolean isPlayingCurrent()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Null and zero-length names are rejected before comparing with getCurrentFileUrl, which
	 * yields a zero-length name when no item is loaded.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()));
	}
	
	private CacheItem.CacheState getCacheStatus(String filename)
	{
		if(audioCacheService != null)
		{
			return audioCacheService.getState(filename);
		}
		
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Pauses only when the service is on this page's track of this playlist; the cache is marked
	 * PAUSED first, then the PAUSE command is sent through startService.
	 */
	private void pausePlayback()
	{
		if(audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))
		{
			if(audioCacheService != null)
			{
				audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}
	
			startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Current seek bar progress in milliseconds, or 0 without a seek bar; playWithMode uses it as
	 * the start position.
	 */
	private int getSeekPosition()
	{
		int progress = 0;

		if(getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		
		return progress;
	}

	/**
	 * URI of this page's item, used as the key for the cache and for matching broadcasts; empty
	 * when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUrl()
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) return item.uri;
		}
		return "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// Request code for the PendingIntent that the cache service is given to
						// start playback once the download completes.
						int requestCode = RequestCodes.next();

						PendingIntent playOnFinish = Podcast_1619443086_af8070665e.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, playOnFinish);
						}
						else
						{
							// Without a bound cache service the same request goes as a DOWNLOAD
							// intent carrying AUTOPLAY and the pending intent.
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playOnFinish);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}

			case MENU_DOWNLOAD:
			{
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_CANCEL_DOWNLOAD:
			{
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case MENU_STREAM:
			{
				playWithMode(PlayerType.STREAM);
				break;
			}

			case MENU_PLAY:
			{
				playWithMode(playerMode);
				break;
			}

			case MENU_PAUSE:
			{
				if(isPlayingCurrent())
				{
					pausePlayback();
				}
				return true;
			}

			case MENU_STOP:
			{
				if(isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Rewinds the service's current item to 0 and clears its saved progress; the seek bar
			// resets only when this page shows that item.
			case MENU_REWIND:
			{
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if(getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			case MENU_DELETE:
			{
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		
		// Reached only through break: download-and-play with an item found, stream and play, so
		// only these log the Play event.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1619443086_af8070665e");

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1619443086_af8070665e_activity_title);

		// The controls come from a ViewStub; NO_ID lets the inflated root keep the id from its own
		// layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			 stub.setLayoutResource(R.layout.episode_controls);
			 stub.setInflatedId(View.NO_ID);
			 View stubInflated = stub.inflate();
			 if(stubInflated == null)
			 {
				 stub.setVisibility(View.GONE);
			 }
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		if(pageId == -1)
		{
			pageId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e");
		}

		if(savedInstanceState != null)
		{
			// Restores the index saved in onSaveInstanceState; onStart then loads that track.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1619443086_af8070665e_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the playlist manager when none is held; the track is the saved
		// or current index, or else the intent's TRACK_INDEX.
		if(playlist == null)
			playlist = Podcast_1619443086_af8070665e_PlaylistManager.getLoadedPlaylist();

		if(playlist != null)
		{
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; startAudio starts it when playback
		// begins.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after this screen
		// unbinds.
		if(!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if(cacheServiceBound)
		{
			// Already bound: select the cache files again, as onServiceConnected would.
			if(audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast_1619443086_af8070665e_cache.dat");
			}
		}

		// Receivers are created and registered only when null; onStop unregisters and nulls them,
		// so each start registers once.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver  = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(cacheReceiver == null)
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
			if(cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Syncs seek bar and controls if the service is already bound; otherwise it finds no
		// service and onServiceConnected repeats it.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the index so onCreate can restore it; -1 when no track was loaded.
		outState.putInt("Track", this.trackIndex);
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if(serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if(cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}

		// These two lazily found views are cleared so they are looked up again after the next
		// start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Shows byte-level download progress, cancellation and errors from the file downloader for
	 * this page's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						
						// With a known total the label shows downloaded and total sizes and the
						// bar is scaled by toProgressUnits, hiding once progress reaches max; an
						// unknown total of 0 shows only the bytes so far and leaves the bar as it
						// is.
						if(totalBytes > 0)
						{
							showStatus(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int max = TimeFormatter.toProgressUnits(totalBytes);
							if(downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	
							if(downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress<max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							showStatus(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
	
						refreshMenu();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();

						refreshMenu();
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							showStatus(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}

						hideDownloadProgress();

						refreshMenu();
					}
				}
			}
		}
	}
	/**
	 * Reads the service's current state directly, after a track is loaded, and applies the same
	 * display rules as the STATE_CHANGED handler. Stopped also restores the saved resume position
	 * after the reset. When the service is on another track, the controls show play and the time
	 * stops blinking.
	 */
	private void syncPlaybackState()
	{
		if(audioService != null)
		{
			final boolean ourTrack = isPlayingCurrent();
			setControlsPlaying(audioService.isPlaying() && ourTrack);
			if(!ourTrack)
			{
				showBlink();
				return;
			}
			AudioService.PlaybackState svcState = audioService.getPlaybackState();
			if(svcState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				showBlink();
				
				showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
			}
			else if(svcState == AudioService.PlaybackState.Paused)
			{
				hideBlink();
					
				showCacheStatus(CacheState.PAUSED);
			}
			else if(svcState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				restoreSeekPosition(getCurrentFileUrl());
				showBlink();
				
				showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
			}
			else if(svcState == AudioService.PlaybackState.Preparing)
			{
				showBlink();
				if(playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null)
					{
						if(trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)))
						{
							showStatus(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Zeroes the seek bar and time label; the saved cache progress is left untouched.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
					
		setCurrentTimeText("0:00");
	}

	/**
	 * Shows the resume position saved for the file; 0 or less leaves the display as it is, for
	 * example after resetProgress.
	 */
	private void restoreSeekPosition(String filename)
	{
		if(audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(filename);
			if(seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	/**
	 * Shows the cached state of the file; nothing happens while the cache service is unbound.
	 */
	private void updateCacheStatus(String filename)
	{
		if(audioCacheService != null)
		{
			showCacheStatus(audioCacheService.getState(filename));
		}
	}

	private TextView currentTimeText;

	private void setCurrentTimeText(String text)
	{
		if(currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);

		if(currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Refreshes seek bar, time labels and play/pause from the service, and does nothing when the
	 * service is unbound or the seek bar is missing. If the service is prepared and on this page's
	 * track, maximum and position come from the player and a 1000 ms poll starts while playing;
	 * otherwise the saved cache progress is shown. The user seek listener is installed each time.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		boolean isPlaying = false;
		if(seekBar != null && audioService != null)
		{
			isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if(audioService.isPrepared())
			{
				if(isPlaying)
				{
					seekBar.setMax(audioService.getDuration());
					int currentProgress = audioService.getPosition();
					String currentTimeText;

					if(currentProgress > 0)
					{
						seekBar.setProgress(currentProgress);
						currentTimeText = TimeFormatter.formatMillis(currentProgress);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTimeText(currentTimeText);

					int maxProgress = audioService.getDuration();
					String totalTimeText;
					if(maxProgress > 0)
					{
						totalTimeText = TimeFormatter.formatMillis(maxProgress);
					}
					else
					{
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					// progressUpdater keeps posting itself every second while the service plays.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Not our track: show this track's saved resume position instead of the
					// service's live one.
					boolean trackAvailable = false;
					AudioItem item = null;
					if(playlist != null) item = playlist.getItem(trackIndex);

					if(audioCacheService != null)
					{
						if(item != null)
						{
							trackAvailable = true;

							int progress = audioCacheService.getProgress(item.uri);
							String timeText;
							if(progress > 0)
							{
								seekBar.setProgress(progress);
								timeText = TimeFormatter.formatMillis(progress);
							}
							else
							{
								seekBar.setProgress(0);
								timeText = "0:00";
							}
							setCurrentTimeText(timeText);
						}
					}
					if(!trackAvailable)
					{
						seekBar.setProgress(0);
					}
				}
			}
			else
			{
				boolean trackAvailable = false;
				AudioItem item = null;
				if(playlist != null) item = playlist.getItem(trackIndex);

				if(audioCacheService != null)
				{
					if(item != null)
					{
						trackAvailable = true;

						int progress = audioCacheService.getProgress(item.uri);
						String timeText;
						if(progress > 0)
						{
							seekBar.setProgress(progress);
							timeText = TimeFormatter.formatMillis(progress);
						}
						else
						{
							seekBar.setProgress(0);
							timeText = "0:00";
						}
						setCurrentTimeText(timeText);
					}
				}
				if(!trackAvailable)
				{
					seekBar.setProgress(0);
				}
			}

			// User drags seek the service only when it is on this track; otherwise the new
			// position is only stored in the cache, and playWithMode later sends it as SEEK_TO.
			// Changes made by code are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if(fromUser)
					{
						if(audioService != null)
						{
							boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
							if(isPlaying)
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.formatMillis(progress));

							if(audioCacheService != null)
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			setControlsPlaying(audioService.isPlaying() && isPlaying);
		}
	}
	private TextView totalTimeText;
	private void setTotalTimeText(String text)
	{
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if(totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Polls the service position once a second; it stops posting itself once the service is not
	 * playing, and leaves the bar alone while the service is on another track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			boolean isPlaying = false;
			
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

				if(isPlaying)
				{
					int seekPosition = audioService.getPosition();
					if(seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Shows goto_current_track only when the service plays this playlist but on another track; the
	 * menu is invalidated only when the visibility actually changes.
	 */
	private void updateMenuVisibility()
	{
		if(gotoTrackItem != null)
		{
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if(isVisible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Works out download, cancel and delete visibility for this page's file and invalidates the
	 * menu only if something changed, since it runs on every progress and cache broadcast.
	 * Download needs a remote file not yet downloaded that canDownload accepts, cancel needs
	 * DOWNLOADING, delete needs a downloaded file. Without the cache service or playlist all three
	 * are hidden.
	 */
	private void refreshMenu()
	{
		boolean needInvalidateOptionsMenu = false;

		if(audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);

			boolean enableDownloadButtons = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);

			if(downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = enableDownloadButtons && canDownload(filename);
				if(isVisible != shouldBeVisible)
				{
					needInvalidateOptionsMenu = true;
					downloadItem.setVisible(shouldBeVisible);
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = enableDownloadButtons && isDownloading(filename);
				if(isVisible != shouldBeVisible)
				{
					needInvalidateOptionsMenu = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
			}
			if(deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileUrl());
				if(isVisible != shouldBeVisible)
				{
					needInvalidateOptionsMenu = true;
					deleteItem.setVisible(shouldBeVisible);
				}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				needInvalidateOptionsMenu = true;
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				needInvalidateOptionsMenu = true;
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				needInvalidateOptionsMenu = true;
				deleteItem.setVisible(false);
			}
		}

		if(needInvalidateOptionsMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			boolean enableDownloadButtons = item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl());
			if(enableDownloadButtons)
			{
				if(showDownloadOptions && canDownload(getCurrentFileUrl()))
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String audioFileUrl = getCurrentFileUrl();
				boolean enableStreamingButton = false;
				if(audioCacheService != null)
				{
					CacheState status = audioCacheService.getState(audioFileUrl);
					
					enableStreamingButton = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
				}

				if(enableStreamingButton)
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

				if(isPlayingCurrent() && audioService.isPlaying()) addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if(audioService == null)
			{
				if(!isPlayingCurrent() || !audioService.isPlaying()) addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				if(!isPlayingCurrent() || !audioService.isPlaying()) addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				if(isPlayingCurrent() && audioService.isPlaying()) addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}

			if(seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			if(audioCacheService.isDownloaded(getCurrentFileUrl())) addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Starts the blink timer; used when playback is paused.
	 */
	private void hideBlink()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stops blinking and leaves the time label visible; skipped when the label has not yet been
	 * found by setCurrentTimeText.
	 */
	private void showBlink()
	{
		if(blinker != null)
		{
			if(currentTimeText != null)
			{
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	private ProgressBar downloadProgress;
	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrackItem = playlist.getCurrentIndex();
				boolean shouldBeVisible = (isPlaylistActive && currentTrackItem != -1 && currentTrackItem != trackIndex);
				gotoTrackItem.setVisible(shouldBeVisible);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if(showDownloadOptions && audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);

			boolean enableDownloadButtons = (item != null && item.isRemote()) && !audioCacheService.isDownloaded(filename);
			if(downloadItem != null)
			{
				downloadItem.setVisible(enableDownloadButtons && canDownload(filename));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(enableDownloadButtons && isQueuedOrDownloading(filename));
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		}
		else
		{
			if(downloadItem != null) downloadItem.setVisible(false);
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if(deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast_1619443086_af8070665e_PlaylistManager.getLoadedPlaylist();
			if(newPlaylist != null) playlist = newPlaylist;

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if(track != -1)
			{
				loadTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch(item.getItemId())
		{
			// Jumps the page to the playlist's current track, or explains by toast why there is
			// none.
			case R.id.goto_current_track:
				int messageResId = 0;

				if(playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if(currentTrack != -1)
					{
						loadTrack(currentTrack);
						return true;
					}
					else
					{
						messageResId = R.string.no_current_track;
					}
				}
				else
				{
					messageResId = R.string.error_no_playlist;
				}

				Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
				toast.show();

				return true;

			case R.id.preferences:
				intent = new Intent(Podcast_1619443086_af8070665e_Episode.this, PodcastPreferences.class);
				break;

			case R.id.rewind:
			{
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if(getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			case R.id.stop:
			{
				if(isPlaylistActive())
				{
					Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}

				return true;
			}

			case R.id.delete:
			{
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(audioIntent);
				}

				return true;
			}
			case R.id.cancel_download:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
			return true;
			case R.id.download:
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(startIntent);
				}
			return true;
			case R.id.share:
			{
				// The share text is the title with any artist, album and parsed date in
				// parentheses, followed by the item URI; artist A and album B give "Title (A, B)
				// uri", and an unparsable date is left out. Without a playlist the activity title
				// is shared.
				String shareString = "";
				String itemTitle = getTitle().toString();
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						String title = audioItem.title;
						String itemArtist = audioItem.artist;
						String itemAlbum = audioItem.album;
						String itemDate = audioItem.date;

						boolean shouldIncludeArtist = (itemArtist != null && itemArtist.length() > 0);
						boolean shouldIncludeAlbum = (itemAlbum != null && itemAlbum.length() > 0);
						boolean shouldIncludeDate = (itemDate != null && itemDate.length() > 0);

						if(shouldIncludeArtist || shouldIncludeAlbum || shouldIncludeDate)
						{
							String details = title + " (";
							if(shouldIncludeArtist)
							{
								details += itemArtist;
								if(shouldIncludeAlbum)
									details += ", " + itemAlbum;
								if(shouldIncludeDate)
								{
									Date parsedDate = DateParser.parse(itemDate);
									if(parsedDate != null)
										details += ", " + DateUtils.formatDateTime(Podcast_1619443086_af8070665e_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if(shouldIncludeAlbum)
							{
								details += itemAlbum;
								if(shouldIncludeDate)
								{
									Date parsedDate = DateParser.parse(itemDate);
									if(parsedDate != null)
										details += ", " + DateUtils.formatDateTime(Podcast_1619443086_af8070665e_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if(shouldIncludeDate)
							{
								Date parsedDate = DateParser.parse(itemDate);
								if(parsedDate != null)
									details += DateUtils.formatDateTime(Podcast_1619443086_af8070665e_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							title = details + ")";
						}

						shareString = title + " " + audioItem.uri;
					}
					itemTitle = shareString;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		return true;
	}

	@Override
	public void onDestroy()
	{
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
