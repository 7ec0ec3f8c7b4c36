/*
 * Shows one podcast episode from a playlist and keeps its playback controls, seek bar, time
 * labels, status text, download progress and menus in step with a bound audio playback service and
 * a bound audio cache service. onStart picks the playlist and track, fills the views through
 * loadTrack, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds, unregisters and drops cached view references. The connection callbacks reconcile
 * the activity's playlist with the one held by the playback service and restore saved positions.
 * The receivers react to playback, cache and download events, and handle only those whose file URI
 * equals getCurrentFileUrl(). Play requests go through playWithMode, which sends a PLAY intent to
 * the service or starts a download depending on where the item lives and on the play mode.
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

public class Podcast_1608317087_063f2adfab_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance; it gates the download entries in both the context
	 * menu and onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared checker that isParentReachable queries with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
	 * created, so every user null-checks them.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The view fields below are looked up lazily on first use; onStop clears statusText and
	 * seekBar so the next use finds them again.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Obtained in onCreate and used to register the receivers in onStart and unregister them in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Receiver fields are non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * The playlist whose item at trackIndex this screen shows; it may be swapped for the service's
	 * own instance when both describe the same playlist, so later isSamePlaylist and
	 * getCurrentIndex calls reflect what the service plays.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet; loadTrack sets it only once it finds an item at the
	 * requested index, and onSaveInstanceState persists it under "Track".
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	/**
	 * When true the share item is pinned to the toolbar, otherwise it is removed from the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Mode used by the play button and the context menu Play entry; onStart reloads it from
	 * PodcastPreferences, so a preference change takes effect on the next start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Main-thread handler used to restore the status text a few seconds after a deletion message.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time label each time it runs.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is shown or hidden according to timeVisible before the flag flips, so
			// successive runs alternate; stopBlinking later forces the label visible again.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * audioBindRequested is set before bindService is called so onStart does not bind a second
	 * time while the connection is pending; onStop clears both flags.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean audioBindRequested;

	private boolean cacheBindRequested;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Set only by the connection callbacks; they say whether the matching service field may hold a
	 * live reference.
	 */
	private boolean audioBound;
	private boolean cacheBound;

	private boolean timeVisible;

	/**
	 * Foreground colour for the control icons and labels; this initial value is kept when
	 * applyToolbarColor cannot resolve a toolbar theme.
	 */
	private int statusColor = -536870913;

	/**
	 * One instance of each listener is reused; updatePlayPauseButtons swaps which one the buttons
	 * container calls.
	 */
	private Podcast_1608317087_063f2adfab_Episode.PlayClickListener playClickListener = new PlayClickListener();
	private Podcast_1608317087_063f2adfab_Episode.PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Index of this activity looked up in onCreate; loadTrack uses it to label its analytics
	 * event.
	 */
	int activityId = -1;
	
	/**
	 * Runs when the playback service binds: it records the service, refreshes the seek bar, then
	 * either hands the activity's playlist to the service or adopts the service's playlist,
	 * depending on which one is set and what the service is doing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference whose get() may yield null, in
			// which case the activity stays unbound and nothing is updated.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null)
				return;

			audioBound = true;

			// Called before the playlist is reconciled, so it compares against the playlist the
			// activity had when binding.
			updateSeekBar();

			if (playlist != null) {
				// There is a playlist associated with the activity. Check if it's a different
				// playlist than
				// the one stored in the audio service or if it's the same playlist.
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// There is no current playlist stored in the service. Start the requested playlist.
					audioService.setPlaylist(playlist);
					// The value 2 tags the service playlist as belonging to this kind of player;
					// the STATE_CHANGED receiver and the adoption branch below only act when the
					// type is 2.
					audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(servicePlaylist)) {
					// The requested playlist is the same as was already being played so keep the same playlist.
					playlist = servicePlaylist;
				}
				else if(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
					// A different playlist is active in the service; leave it untouched.
				}
				else {
					// A different playlist is stored in the service and it is not being played.
					// Associate the new playlist with the service (it will overwrite the existing one).
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The service is now available, so onPrepareOptionsMenu has to recompute the go-to
				// and download items.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// Example: the screen shows track 3, and the service holds the same item at
					// index 3 while paused; the elapsed-time label then starts blinking as it did
					// before the activity was reopened.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();

						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
			}
			else {
				// There isn't a playlist associated with the activity.
				// It is possible that there is a playlist stored in the service.
				// Check if such a playlist exist and if the track index maps to the
				// current activity.
				final Playlist servicePlaylist = audioService.getPlaylist();

				// Adopts the service playlist only when it is non-empty, tagged with player type
				// 2, and owned by this activity, matched by exact class name or by the class name
				// containing ownerName; loadTrack then moves trackIndex to the service's current
				// index.
				if (servicePlaylist != null) {
					if (servicePlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String classname = getClass().getName();
							if (classname.equals(servicePlaylist.activityClassName) || classname.contains(servicePlaylist.ownerName)) {
								playlist = servicePlaylist;

								// Update all relevant controls to show the current item.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioBindRequested stays true, so onStart does not rebind until onStop has reset the
			// flags.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service binds: it selects the cache files, shows the cached state and
	 * saved position of the shown track, and refreshes the download menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Marked bound even when get() yields null, so onStart will not bind again until
			// onStop.
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and loads the file kept for this podcast; the
				// LOADED branch of the cache receiver watches for exactly these two names.
				audioCacheService.setCurrentFile("audio_cache.dat");

				audioCacheService.loadCacheFileIfNotMarked("Podcast_1608317087_063f2adfab_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Shows the cache state of the shown track as status text before any
						// playback state arrives.
						updateCacheStatus(audioItem.uri);

						if (audioService == null) {
							// Without a playback service no live position exists, so the saved
							// position can be shown without conflict.
							restoreCacheProgress(audioItem.uri);
						}
						else {
							// Only restore cache progress if the current track isn't playing.
							if (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
								restoreCacheProgress(audioItem.uri);
							}
						}
					}

					// Menu visibility depends on the cache state, which was unknown before the
					// service connected.
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Lazy lookup; callers that get a non-null result may use the field directly afterwards.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			// ---Find the SeekBar---
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1608317087_063f2adfab_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			{
				LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
				if (musicControls != null) {
					musicControls.setBackgroundColor(toolbarColor);
				}
			}

			{
				LinearLayout musicControls = (LinearLayout) findViewById(R.id.episode_header);
				if (musicControls != null) {
					musicControls.setBackgroundColor(toolbarColor);
				}
			}
		}

		applyToolbarColor(titleTextColor);
	}

	/**
	 * Colors the icons and texts in the layout belonging to the activity.
	 */
	private void applyToolbarColor(int titleTextColor) {
		{
			// -1 is the marker for no swatch foreground; if the toolbar theme attribute resolves
			// to 0, statusColor keeps its earlier value.
			if (titleTextColor == -1) {
				// Extract a foreground color from the current theme and use that color.
				int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
				if (theme != 0) {
					statusColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theme));
				}
			}
			else
			{
				// Use the foreground color extracted from the toolbar.
				statusColor = titleTextColor;
			}
		}

		{
			ImageView playButtonView = (ImageView) findViewById(R.id.play);
			if (playButtonView != null) {
				// SRC_IN keeps the icon's shape and replaces its pixels with statusColor.
				playButtonView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
			if (pauseButtonView != null) {
				pauseButtonView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView) findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(statusColor);
			}
		}
		{
			TextView textView = (TextView) findViewById(R.id.status_text);
			if (textView != null) {
				textView.setTextColor(statusColor);
			}
		}
		{
			TextView textView = (TextView) findViewById(R.id.time_total);
			if (textView != null) {
				textView.setTextColor(statusColor);
			}
		}
		{
			TextView textView = (TextView) findViewById(R.id.track_text);
			if (textView != null) {
				textView.setTextColor(statusColor);
			}
		}
		{
			TextView textView = (TextView) findViewById(R.id.date_text);
			if (textView != null) {
				textView.setTextColor(statusColor);
			}
		}
	}

	/**
	 * Brings the controls in line with the service without waiting for a broadcast, and follows
	 * the same per-state steps as the STATE_CHANGED receiver. It does nothing without a bound
	 * service.
	 */
	private void syncPlaybackState() {
		if (audioService == null)
			return;

		// ourTrack needs the same playlist and the service's index equal to trackIndex; when it
		// fails, the play button shows and blinking stops, whatever the service is doing with
		// another track.
		boolean ourTrack = isCurrentPlaying();
		updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
		if (!ourTrack) {
			stopBlinking();
			return;
		}

		final AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			// Update the progress indicator.
			updateSeekBar();

			stopBlinking();

			// A cache state such as DOWNLOADED is shown as is; only when the cache reports NONE
			// does PLAYING stand in.
			CacheItem.CacheState newCacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);

			setStatusText(newCacheState);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			// Make the time current label blink.
			startBlinking();

			setStatusText(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			// The bar goes to zero first and the saved position is applied after, so a track with
			// no saved position stays at zero.
			resetPlaybackUi();
			restoreCacheProgress(getCurrentFileUrl());

			stopBlinking();

			CacheItem.CacheState newCacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);

			setStatusText(newCacheState);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// The buffering message is shown only for remote items that are not fully
					// downloaded, or when the cache service is not bound.
					if (item.isRemote() && (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false)) {
						// Only show message if file isn't cached.
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call rather than through getSeekBar, and does nothing
	 * until the bar exists and the playback service is bound.
	 */
	private void updateSeekBar() {
		// ---Find the SeekBar---
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

			boolean isPrepared = audioService.isPrepared();

			if (isPrepared && sameTrack) {
				// Max and progress are both in milliseconds as reported by the service; a position
				// of 0 or below takes the branch that writes "0:00".
				seekBar.setMax(audioService.getDuration());

				int pos = audioService.getPosition();

				if (pos > 0) {
					seekBar.setProgress(pos);

					String elapsedText = TimeFormatter.formatMillis(pos);
					setTimeCurrent(elapsedText);
				}
				else {
					seekBar.setProgress(0);

					setTimeCurrent("0:00");
				}

				int duration = audioService.getDuration();
				String durationText = "0:00";

				if (duration > 0) {
					durationText = TimeFormatter.formatMillis(duration);
				}

				setTimeTotal(durationText);

				// Check if the audio is currently playing
				if (audioService.isPlaying()) {
					// Re-schedule a progress check in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// When this track is not the one prepared in the service, the saved cache position
				// is shown instead; the bar's max is left as loadTrack set it from the item
				// duration.
				AudioItem audioItem;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				else {
					audioItem = null;
				}

				if (audioCacheService != null && audioItem != null) {
					int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);

						String elapsedText = TimeFormatter.formatMillis(position);
						setTimeCurrent(elapsedText);
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each call. Only user drags act: the service seeks only
			// when it is on this track, but the label and the saved cache position change in any
			// case, so a later play starts from the dragged position through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
							if (sameTrack) {
								// Progress was changed by the user.
								audioService.seekTo(progress);
							}

							setTimeCurrent(TimeFormatter.formatMillis(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}
				}
			});

			// Pause shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Compares against the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Null or empty names never match, so an empty URL from getCurrentFileUrl cannot match an
	 * empty extra.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null
				&& fileName.length() > 0
				&& fileName.equals(getCurrentFileUrl());
	}

	/**
	 * True only when the service holds the same playlist and its current track index is the one
	 * shown here.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Returns false without a bound cache service.
	 */
	private boolean isQueuedOrDownloading(String urlString) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getState(urlString);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String urlString) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getState(urlString);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Same playlist is enough; the service may be on any track of it.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Without a cache service nothing can be downloaded; otherwise any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows it, so NONE, STREAMING or PAUSED do.
	 */
	private boolean canDownload(String urlString) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getState(urlString);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Needs the label to have been looked up; forcing it visible ensures a label hidden mid-blink
	 * does not stay hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Polls the service once a second while it plays so the bar and elapsed label advance between
	 * POSITION_CHANGED broadcasts.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return; // Seekbar isn't initialized or no audio service started yet.

			// Progress is refreshed only for this track, but the loop keeps running while the
			// service plays any track of any playlist.
			if (audioService.isPlaying() || audioService.isPaused()) {
				// Current track is playing or paused. Update progress.
				boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if (sameTrack) {
					int pos = audioService.getPosition();

					if (pos > 0) {
						seekBar.setProgress(pos);

						String elapsedText = TimeFormatter.formatMillis(pos);
						setTimeCurrent(elapsedText);
					}
					else {
						seekBar.setProgress(0);

						setTimeCurrent("0:00");
					}
				}

				// Check if the audio is currently playing
				if (audioService.isPlaying()) {
					// Re-schedule a progress check in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * STOPPED and READY clear the text; every other state shows its description.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				CharSequence text = cacheState.getDescription(this);
				statusText.setText(text);
			}
		}
	}

	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The bar is visible only while progress is below max; for example 40 of 100 shows it, 100 of
	 * 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);

			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, which
	 * isCurrentFile treats as matching nothing.
	 */
	private String getCurrentFileUrl() {
		String fileUrl = "";

		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				fileUrl = audioItem.uri;
			}
		}

		return fileUrl;
	}

	/**
	 * Sets the label indicating how long into the audio file the playback is.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Sets the label indicating the total length of the audio file being played.
	 */
	private void setTimeTotal(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Clears only the position and elapsed label; the total time and the bar's max are kept.
	 */
	private void resetPlaybackUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeCurrent("0:00");
	}

	/**
	 * Acts only when the service is on this track: the cache state becomes PAUSED first, then the
	 * PAUSE action is delivered through startService.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (sameTrack) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Only positive saved positions, in milliseconds, are applied; 0 or below leaves the bar
	 * unchanged.
	 */
	private void restoreCacheProgress(String fileUrl) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(fileUrl);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);

					String elapsedText = TimeFormatter.formatMillis(position);
					setTimeCurrent(elapsedText);
				}
			}
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state and rebuilds the
	 * menu only when a visibility actually changes. Example: a remote episode not downloaded, with
	 * state NONE, shows download and hides cancel and delete.
	 */
	private void refreshMenuItems() {
		if (audioCacheService != null && playlist != null) {
			String urlString = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that are not yet downloaded.
			boolean visible = item != null && item.isRemote() && audioCacheService.isDownloaded(urlString) == false;

			boolean anyVisibilityChanged = false;
			if (downloadItem != null) {
				boolean isDownloadVisible = downloadItem.isVisible();

				boolean expectedVisibility = visible && canDownload(urlString);

				if (isDownloadVisible != expectedVisibility) {
					anyVisibilityChanged = true;
					downloadItem.setVisible(expectedVisibility);
				}
			}

			if (cancelDownloadItem != null) {
				boolean isDownloadVisible = cancelDownloadItem.isVisible();

				// Unlike onPrepareOptionsMenu, this check shows cancel only while the state is
				// DOWNLOADING, not while QUEUED.
				boolean expectedVisibility = visible && isDownloading(urlString);

				if (isDownloadVisible != expectedVisibility) {
					anyVisibilityChanged = true;
					cancelDownloadItem.setVisible(expectedVisibility);
				}
			}

			if (deleteItem != null) {
				boolean isDeleteVisible = deleteItem.isVisible();

				// Delete follows the downloaded flag alone, whether or not the item is remote.
				boolean expectedVisibility = audioCacheService.isDownloaded(getCurrentFileUrl());

				if (isDeleteVisible != expectedVisibility) {
					anyVisibilityChanged = true;
					deleteItem.setVisible(expectedVisibility);
				}
			}

			if (anyVisibilityChanged) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			// Without a cache service or playlist, all three items are hidden.
			boolean anyVisibilityChanged = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					anyVisibilityChanged = true;
					downloadItem.setVisible(false);
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					anyVisibilityChanged = true;
					cancelDownloadItem.setVisible(false);
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					anyVisibilityChanged = true;
					deleteItem.setVisible(false);
				}
			}

			if (anyVisibilityChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates the view labels that shows track info: Title, track number (i.e {@code "1/10"}), release date).
	 * 
	 * @param index Index of the track to show.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			// Info not loaded (yet).
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			// Info not loaded (yet).
			return;
		}

		// Set only after an item exists, so an invalid index leaves the previously shown track and
		// trackIndex unchanged.
		trackIndex = index;
		String title = audioItem.title;
		String trackInfo = "";
		String descriptionText = audioItem.description;
		String dateText = "";

		if (audioItem.date != null && audioItem.date.length() > 0) {
			// The pubDate part is populated. Format it relative to now.
			Date releaseDate = DateParser.parse(audioItem.date);

			Date now = new Date();

			if (releaseDate != null) {
				// The date is shown relative to now with minute resolution and abbreviated units
				// and months.
				dateText = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				// We failed to parse the date. Just show it.
				dateText = audioItem.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null) {
			// The label is one-based: trackIndex 0 in a ten-item playlist passes 1 and 10 to the
			// format.
			trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (textView != null) {
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);

		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// Only a null description is replaced; an empty one is shown as it is.
			if (descriptionText == null) {
				descriptionText = getString(R.string.no_description);
			}

			textView.setText(descriptionText);
		}

		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View topLine = (View) findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		String artistString = audioItem.artist;

		if (artistString != null && artistString.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}

			if (topLine != null) {
				topLine.setVisibility(View.VISIBLE);
			}

			if (textView != null) {
				textView.setText(artistString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}

			if (topLine != null) {
				topLine.setVisibility(View.GONE);
			}

			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// The state is read before the status text is set; the download bar is hidden unless this
		// track is downloading, so progress left over from another track disappears.
		CacheItem.CacheState state = getCacheItemStatus(audioItem.uri);
		updateCacheStatus(audioItem.uri);

		if (state != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Item durations are in seconds while the bar works in milliseconds: 90 s gives a max of
		// 90000. A duration of 0 leaves the old total and max in place.
		if (audioItem.duration > 0) {
			setTimeTotal(TimeFormatter.formatSeconds(audioItem.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Restore cache progress. restoreCacheProgress leaves the bar alone for a saved 0, so it is
		// reset first and a fresh episode starts at zero.
		resetPlaybackUi();
		restoreCacheProgress(audioItem.uri);

		// The menus are updated before syncPlaybackState, which can still replace the restored
		// position with the service's live one.
		updateGoToCurrentItem();

		refreshMenuItems();

		syncPlaybackState();

		getActivityTitleForAnalytics();
		// Records that a track was shown, labelled with the activity name and the track title.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
	}

	/**
	 * The go-to item shows only when the service is bound, a track is loaded, the service holds
	 * this playlist and the playlist's current index differs from the shown track; the menu is
	 * rebuilt only on a change.
	 */
	private void updateGoToCurrentItem() {
		if (goToCurrentItem != null) {
			boolean wasVisible = goToCurrentItem.isVisible();
			final boolean makeVisible;

			if (audioService != null && trackIndex != -1) {
				if (isPlayingPlaylist()) {
					if (!isCurrentTrack()) {
						makeVisible = true;
					}
					else {
						// The currently played item is also the current item.
						makeVisible = false;
					}
				}
				else {
					// The current activity doesn't relate to the playlist being played.
					makeVisible = false;
				}
			}
			else {
				// No audio service running.
				makeVisible = false;
			}

			boolean changed = (wasVisible != makeVisible);
			if (changed) {
				goToCurrentItem.setVisible(makeVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Delivers the intent, then binds if not yet bound so onServiceConnected refreshes the views;
	 * when already bound no callback will come, so the seek bar is refreshed directly.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBindRequested = true;

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the container runs the action that
	 * button stands for.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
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

	/**
	 * NONE stands in when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheItemStatus(String fileUrl) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fileUrl);
		}

		return CacheItem.CacheState.NONE;
	}

	/**
	 * Does nothing without a bound cache service, leaving the status text as it was.
	 */
	private void updateCacheStatus(String fileUrl) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(fileUrl);

			setStatusText(state);
		}
	}

	/**
	 * The replacement is used only when the cache reports NONE. Example: with no cache service the
	 * state is NONE and STOPPED is returned; with DOWNLOADED in the cache, DOWNLOADED is returned.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState replacementStatus) {
		CacheItem.CacheState currentState;

		if (audioCacheService != null) {
			currentState = audioCacheService.getState(fileUrl);
		}
		else {
			currentState = CacheItem.CacheState.NONE;
		}

		if (currentState == CacheItem.CacheState.NONE) {
			currentState = replacementStatus;
		}

		return currentState;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles playback broadcasts from the audio service; registered in onStart and removed in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				final AudioItem latestItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// Applies only when the broadcast has player type 2, a current item, the
				// playlist's current index is the shown track and that item matches the
				// broadcast's item; any other broadcast resets this screen to the idle play state.
				if (playerType == 2 && playlist != null && latestItem != null && playlist.getCurrentIndex() == trackIndex && latestItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws on a missing or unknown state name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();

						stopBlinking();

						CacheItem.CacheState newCacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);

						setStatusText(newCacheState);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// Make the time current label blink.
						startBlinking();

						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetPlaybackUi();

						stopBlinking();

						CacheItem.CacheState newCacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);

						setStatusText(newCacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote() && (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false)) {
									// Only show message if file isn't cached.
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to item is reconsidered only when playback starts.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				}
				else {
					resetPlaybackUi();

					// Show the play button.
					updatePlayPauseButtons(false);

					stopBlinking();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

				// The position is shown and also saved in the cache, so it survives the activity
				// and the service.
				if (isCurrentFile(fileName)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);

						String elapsedText = TimeFormatter.formatMillis(seekPos);
						setTimeCurrent(elapsedText);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPos);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text has changed; nothing to update here.
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// AudioService is now playing another track than the activity was originally bound to.
				// Update UI to match the new track.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field, which is reached through the outer
				// instance; a new track is loaded only when it differs and the service plays this
				// playlist.
				if (trackIndex != Podcast_1608317087_063f2adfab_Episode.this.trackIndex && isPlayingPlaylist()) {
					loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// The error shows only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts; apart from LOADED, each branch acts only when the
	 * broadcast's URI equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache file has been loaded.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null) {
					// Matches the two cache file names chosen in onStart and in the connection
					// callback.
					boolean itemsAreBeingLoaded = (filename.equals("audio_cache.dat") || filename.equals("Podcast_1608317087_063f2adfab_cache.dat"));
					if (itemsAreBeingLoaded) {
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						hideDownloadProgress();

						refreshMenuItems();

						setStatusText(CacheItem.CacheState.DOWNLOADED);

						// The DOWNLOADED state is saved in the cache; when the service is playing
						// this track, its current position is saved along with it.
						if (audioCacheService != null && playlist != null) {
							// -1 means no position of this track is known, so only the state is written.
							int pos = -1;

							if (isCurrentPlaying()) {
								pos = audioService.getPosition();
							}

							if (pos != -1) {
								audioCacheService.setProgressAndState(from, pos, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								// Update state: downloaded.
								audioCacheService.setState(from, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						showStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							// Restore the regular status text after a delay.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null) {
											setStatusText(audioCacheService.getState(getCurrentFileUrl()));
										}
									}
									else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getState(getCurrentFileUrl()));
										}
									}

									refreshMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast_1608317087_063f2adfab_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);

						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}

						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The cache status of a file has changed.
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

				if (from != null && from.length() > 0 && from.equals(getCurrentFileUrl())) {
					String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusString != null) {
						// valueOf throws if the status name is not a CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						setStatusText(status);

						refreshMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles file downloader broadcasts for the shown track: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

						// With a known total both the text and the bar are updated, the byte
						// counts passing through toProgressUnits; with total 0 only the byte count
						// is shown and the bar is left as is.
						if (total > 0) {
							showStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							showDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
						}
						else {
							showStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);

						hideDownloadProgress();

						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}

						hideDownloadProgress();

						refreshMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Click Listener to handle the play button being clicked
	 */
	final class PlayClickListener implements View.OnClickListener {
		// ---start playing the audio---
		@Override
		public void onClick(View view) {
			// Uses the play mode read from preferences in onStart.
			playWithMode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1608317087_063f2adfab");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Needs a valid trackIndex. Local and asset items play at once; remote items, live streams
	 * excepted, play from the cache if downloaded, stream in STREAM mode, or otherwise start a
	 * download; without the cache service a remote item only raises a toast.
	 */
	private void playWithMode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Hands the activity's playlist to the service before any PLAY intent, replacing
				// what the service held, and tags it with player type 2.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setActive(true);
			}

			final AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar position in milliseconds, which is also
					// saved in the cache.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					}

					setStatusText(CacheItem.CacheState.PLAYING);

					startAudioService(intent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							// Play the cached file.
							final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(audioItem.uri, seekPosition);

							CacheItem.CacheState state = CacheItem.CacheState.PLAYING;

							// If the service is already streaming this same file, the status reads
							// STREAMING instead of PLAYING.
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
							}

							setStatusText(state);

							startAudioService(intent);
						}
						else {
							if (playerType == PlayerType.STREAM) {
								// Play track using cache service (online).
								final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);

								audioCacheService.setProgress(audioItem.uri, seekPosition);

								CacheItem.CacheState state = CacheItem.CacheState.STREAMING;

								if (audioService != null) {
									// If the service is already playing this file from local
									// storage, the status reads PLAYING instead of STREAMING.
									if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
										state = CacheItem.CacheState.PLAYING;
									}
								}

								setStatusText(state);

								startAudioService(intent);
							}
							else {
								// Start download.
								if (canDownload(audioItem.uri)) {
									String fromUrl = audioItem.uri;
									if (fromUrl != null && fromUrl.length() > 0) {
										// The download needs external storage; the seek position
										// is saved first so a later play resumes from it.
										if (StorageUtils.isExternalStorageAvailable()) {
											audioCacheService.setProgress(audioItem.uri, getSeekPosition());

											boolean startedOk = audioCacheService.download(fromUrl, true);

											if (startedOk == false) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * 0 when the seek bar cannot be found, so playback starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;

		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let refreshMenuItems and updateGoToCurrentItem toggle items after the
		// menu exists.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater,menu,true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the long-press menu for the play, pause and button views from the current cache
		// and playback state; addMenuItem keeps ids unique.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean visible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()) == false;
			if (visible) {
				// Build context menu.
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				final String urlString = getCurrentFileUrl();
				boolean showWebStreamCommand = false;

				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getState(urlString);

					// Streaming is offered only when the track is not already streaming,
					// downloading, downloaded, playing or paused.
					showWebStreamCommand = state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING &&
							state != CacheItem.CacheState.PAUSED;
				}

				if (showWebStreamCommand) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else {
				// Branch for local items and downloaded remote items: play shows unless this track
				// is playing, pause and stop only when the service is on this track.
				if (audioService == null) {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else {
					boolean isPlaying = audioService.isPlaying();

					if (!isCurrentPlaying() || !isPlaying) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaying() && isPlaying) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the bar is past zero.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered for any downloaded file, whichever branch above ran.
			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not already present, so repeated calls cannot create
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId) {
		MenuItem item = menu.findItem(itemId);

		if (item == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, labelId);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1608317087_063f2adfab_activity_title);

		{
			// Inflates the episode controls into the stub; NO_ID lets the inflated root keep its
			// own id from the layout.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.episode_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			// The play and pause buttons and their container all open the context menu on long
			// press.
			playButton.setOnClickListener(playClickListener);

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
			activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab");
		}
		
		if (savedInstanceState != null) {
			// The restored index is loaded in onStart, which calls loadTrack whenever trackIndex
			// is not -1.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int ix = launchIntent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1608317087_063f2adfab_PlaylistManager.getCurrentPlaylist();

				loadTrack(ix);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Tints the controls with the theme colour until onToolbarSwatchReady supplies toolbar
		// colours.
		applyToolbarColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the intent lets onStart read the new TRACK_INDEX later; an index of -1
			// keeps the shown track.
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1608317087_063f2adfab_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int ix = intent.getIntExtra("TRACK_INDEX", -1);
			if (ix != -1) {
				loadTrack(ix);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track index.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The track is loaded before the services bind, so the status and menus use fallback
		// values until the connection callbacks refresh them.
		if (playlist == null) {
			playlist = Podcast_1608317087_063f2adfab_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int index = -1;
			if (trackIndex != -1) {
				index = trackIndex;

				loadTrack(index);
			}
			else {
				Intent launchIntent = getIntent();
				if (launchIntent != null) {
					index = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds at most once per start; the START action with player type 2 only goes with the
		// bind, and playWithMode sends PLAY through startService later.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");

				audioCacheService.loadCacheFileIfNotMarked("Podcast_1608317087_063f2adfab_cache.dat");
			}
		}

		// All three receivers use the local broadcast manager, so they only hear broadcasts sent
		// inside this app's process.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Podcast_1608317087_063f2adfab_Episode.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new Podcast_1608317087_063f2adfab_Episode.FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast_1608317087_063f2adfab_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Does nothing here until the playback service has connected, because audioService is
		// still null.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while audioCacheService still refers to the bound
		// service.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// A pending bind is also cancelled, so a late connection cannot arrive after stop; the
		// flags reset so the next onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		// The view references are dropped so later uses look the views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep toggling the label once the activity goes
		// away.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared: go-to shows when the service holds this
		// playlist, it has a current index and that index is not the shown track.
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				final boolean isCurrentTrack = (currentTrackIndex == trackIndex);

				goToCurrentItem.setVisible(isPlay && currentTrackIndex != -1 && !isCurrentTrack);
			}
			else {
				goToCurrentItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean visible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()) == false;

			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(getCurrentFileUrl()));
			}

			if (cancelDownloadItem != null) {
				// Here cancel shows for a queued download as well as a running one.
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(getCurrentFileUrl()));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		}
		else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
		// Seeks the service to zero and saves zero for the playlist's current item, which may be
		// another track; the bar resets only when the service is on the shown track.
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				// If the service is playing the same track as the activity shows
				// then update the seek bar.
				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);

					setTimeCurrent("0:00");
				}
			}

			return true;
		case R.id.stop:
			// STOP is sent only when the service holds this playlist.
			if (isPlayingPlaylist()) {
				// Action: Stop playback.
				i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}

			return true;
		case R.id.goto_current_track:
			// Shows the track the playlist marks as current, or a toast when it has none or there
			// is no playlist.
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);

					return true;
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);

			startActivity(i);

			return true;
		case R.id.share: {
			// Builds "title (album, artist, date) uri" from whatever parts exist; for example
			// title "Ep", artist "B" and no album or date gives "Ep (B) uri", while no extras give
			// "Ep uri". An unparsable date is dropped. Without a playlist the activity title is
			// shared instead.
			String pageText = "";
			String appName = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String albumText = audioItem.album;
					String artistText = audioItem.artist;
					String releaseDateText = audioItem.date;

					boolean hasAlbumName = (albumText != null && albumText.length() > 0);
					boolean hasArtistName = (artistText != null && artistText.length() > 0);
					boolean hasReleaseDateName = (releaseDateText != null && releaseDateText.length() > 0);

					if (hasAlbumName || hasArtistName || hasReleaseDateName) {
						pageText = title + " (";
						if (hasAlbumName) {
							pageText += albumText;

							if (hasArtistName) {
								pageText += ", " + artistText;
							}

							if (hasReleaseDateName) {
								Date date = DateParser.parse(releaseDateText);
								if (date != null) {
									pageText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasArtistName) {
							pageText += artistText;

							if (hasReleaseDateName) {
								Date date = DateParser.parse(releaseDateText);
								if (date != null) {
									pageText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasReleaseDateName) {
							Date date = DateParser.parse(releaseDateText);
							if (date != null) {
								pageText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						pageText += ")";
					}
					else {
						pageText = title;
					}

					pageText += " ";
					pageText += audioItem.uri;
				}

				appName = pageText;
			}

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
			startActivity(sharingIntent);

			return true;
		}
		case R.id.delete:

			// Deletes directly when the cache service is bound, otherwise starts it with a DELETE
			// action for the shown URL.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			}
			else {
				i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
				startService(i);
			}

			return true;
		case R.id.cancel_download:

			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}

			return true;
		case R.id.download:
			// Without a bound cache service, the service is started with a DOWNLOAD action and
			// AUTOPLAY false.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			}
			else {
				// Start cache service and start downloading.
				i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
				i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(i);
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent i;

		// Handles the entries added by onCreateContextMenu; deletion and downloads fall back to
		// service intents when the cache service is not bound.
		switch (menuItem.getItemId()) {
		case MENU_DELETE:

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			}
			else {
				i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
				startService(i);
			}

			return true;
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// The pending intent built for this track is handed over with the download,
					// through startDownload or the AUTOPLAY_INTENT extra, for autoplay.
					int requestCode = RequestCodes.next();

					PendingIntent playPendingIntent = Podcast_1608317087_063f2adfab.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUrl(), false, true, playPendingIntent);
					}
					else {
						// Start cache service and start downloading.
						i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
						i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);

						i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(i);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1608317087_063f2adfab");
				}
			}

			return true;
		case MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			}
			else {
				// Start cache service and start downloading.
				i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
				i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(i);
			}

			return true;
		case MENU_CANCEL_DOWNLOAD:

			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}

			return true;
		case MENU_STREAM:
			// Streams regardless of the preferred play mode.
			playWithMode(PlayerType.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1608317087_063f2adfab");

			return true;
		case MENU_PLAY:

			// Uses the preferred play mode, as the play button does.
			playWithMode(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1608317087_063f2adfab");

			return true;
		case MENU_PAUSE:

			// Only pauses when the service is on the shown track.
			if (isCurrentPlaying()) {
				pausePlayback();
			}

			return true;
		case MENU_STOP:

			if (isPlayingPlaylist()) {
				// Action: Stop playback.
				i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}

			return true;
		case MENU_REWIND:
			if (isPlayingPlaylist()) {
				// Same as the toolbar rewind: zero is saved for the playlist's current item, and
				// the bar resets only for the shown track.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				// If the service is playing the same track as the activity shows
				// then update the seek bar.
				if (getSeekBar() != null) {
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);

						setTimeCurrent("0:00");
					}
				}
			}

			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Item ids for the context menu, added by onCreateContextMenu with Menu.NONE as group and
	 * dispatched in onContextItemSelected.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

}
