/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * elapsed and total times, a status line and download, cache and share menus. onStart binds to
 * AudioService for playback and to AudioCacheService for downloads and per-URI saved progress,
 * registers three local broadcast receivers, and onStop undoes all of that. trackIndex selects the
 * shown item. Repeated "current" checks compare the playlist and the service's track index to
 * decide whether the service's live position or the cache's stored progress drives the seek bar.
 * showTrack is the central refresh, and the receivers keep the view in step afterwards.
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

import java.util.Date;

public class Podcast36894_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack uses it to
	 * build the analytics category name.
	 */
	int podcastId = -1;
	/**
	 * Visibility that the blink runnable applies on its next tick. It is flipped after each tick,
	 * so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible;

	/**
	 * Looks the view up lazily and caches it. Returns null when the layout has no such view, so
	 * every caller null-checks the result.
	 */
	private TextView getCurrentTimeText() {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		return currentTimeText;
	}

	/**
	 * Does nothing when the layout lacks the total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (getTotalTimeText() != null) {
			getTotalTimeText().setText(text);
		}

	}

	private TextView getTotalTimeText() {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		return totalTimeText;
	}

	/**
	 * -1 means no track is shown. Only showTrack changes it, and only after playlist.getItem
	 * returned a non-null item. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;

	/**
	 * Can be swapped for the service's own playlist instance in onServiceConnected when both
	 * describe the same playlist, so the current index and playback state are read from one shared
	 * object.
	 */
	private Playlist playlist;

	/**
	 * These four menu items are cached from onCreateOptionsMenu and stay null until the options
	 * menu is inflated. updateMenuItems and updateGotoCurrentItem toggle them directly.
	 */
	private MenuItem gotoCurrentMenuItem;

	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	/**
	 * Static and shared by all instances. When false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items, and the context menu offers no download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Each listener is shared by its button and by the buttons container. updatePlayPauseButtons
	 * swaps which one the container uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Keep a reference to the broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Broadcast receivers for download and cache status updates
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * cacheServiceBound becomes true only once the connection arrives. cacheServiceStarted is set
	 * as soon as onStart requests the bind. Together they stop a second bind, and onStop clears
	 * both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	private AudioCacheService audioCacheService;

	/**
	 * Decides whether onCreateOptionsMenu keeps the share item as an always-shown action or
	 * removes it.
	 */
	private boolean showShareOption = true;
	/**
	 * Starts as STREAM and is reloaded from PodcastPreferences on every onStart. The play button
	 * and context item 15 use it to choose between streaming and caching first.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Static, so one checker serves every instance. isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private ProgressBar downloadProgress;

	private SeekBar seekBar;

	private TextView currentTimeText;

	private TextView totalTimeText;

	private TextView statusText;

	/**
	 * Created with the activity on the main thread. The DELETED handler uses it to restore the
	 * normal status 4.5 seconds later.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set when a bind to AudioService is requested, before any connection exists. playerBound
	 * below is set only once the connection arrives. onStart and onStop test both flags.
	 */
	private boolean serviceBound;

	private boolean playerBound;

	private AudioService audioService;

	/**
	 * When the service connects, reconciles its playlist with this activity's playlist, then
	 * refreshes the seek bar, the menu and the blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through serviceReference. A null get() means the
			// service is gone, so the connection is ignored and playerBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference
					.get();
			if (audioService == null) {
				return;
			} // service does not exist

			playerBound = true; // we are now bound

			// Runs before the playlists are reconciled, so it compares against the playlist the
			// activity already holds.
			updateSeekBar();

			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours, marked with player
				// type 2.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Adopts the service's instance so that later getCurrentIndex and
						// playbackState reads match what the service changes.
						playlist = currentPlaylist;
					} else {
						// A different playlist is replaced only while the service is not
						// Preparing, Playing or Paused, so active playback of another playlist is
						// not cut off.
						if (currentPlaylist.playbackState != PlaybackState.Preparing
								&& currentPlaylist.playbackState != PlaybackState.Playing
								&& currentPlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The goto-current item depends on audioService, which has only now become
				// available.
				supportInvalidateOptionsMenu();
				if (audioService != null) {

					// When the service is paused on the shown track, blinking stops so the elapsed
					// time stays steady.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}

			} else {
				// The activity holds no playlist yet. It adopts the service's playlist when that
				// playlist is player type 2 and belongs to this class, either by exact class name
				// or by the class name containing ownerName, and then shows the service's current
				// track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					int requestedPlayerType = audioService.getPlayerType();
					if (requestedPlayerType == 2) {
						String ourClass = getClass().getName();
						if (ourClass.equals(currentPlaylist.activityClassName)
								|| ourClass.contains(currentPlaylist.ownerName)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the reference so no later code calls a dead service. The bind flags are reset in
		// onStop.
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service connects, loads this podcast's cache file and shows the shown track's
	 * cache status and stored progress.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference
					.get();
			cacheServiceBound = true; // we are now bound

			if (audioCacheService != null) {
				// Selects the shared cache file first, then loads the per-podcast file. The LOADED
				// broadcast for either filename later refreshes the menu items.
				audioCacheService.setCurrentFile("audio_cache.dat");

				String cacheFilename = "Podcast36894_cache.dat";
				audioCacheService.loadCacheFileIfNotMarked(cacheFilename);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// Stored progress is applied only when the service is not on this exact
						// track of this playlist. Otherwise the live position set by updateSeekBar
						// would be overwritten.
						if (audioService == null
								|| (!(playlist.isSamePlaylist(audioService
										.getPlaylist()) && audioService.currentTrackIndex == trackIndex))) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Lazy lookup. It is re-run after onStop, because onStop nulls the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The timer's runnable reads the currentTimeText field rather than the getter, so it does
	 * nothing until the view has been looked up once.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});

	/**
	 * Stops the toggling but does not reset visibility, so the text keeps whichever state the last
	 * tick left it in.
	 */
	private void stopBlink() {
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	/**
	 * Needs currentTimeText to be looked up already. The text is forced visible right after the
	 * timer starts.
	 */
	private void startBlink() {
		if (blinkHelper != null && currentTimeText != null) {
			blinkHelper.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service every 1000 ms while it plays and moves the seek bar only when the shown
	 * track is the service's track. Rescheduling stops once playback is paused or stopped, or once
	 * seekBar has become null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {

				boolean current = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;
				if (current) {
					int position = audioService.getPosition();
					// A non-positive position shows 0:00 instead of a formatted zero or negative
					// time.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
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

	/**
	 * Always looks the seek bar up again, because onStop clears the field. With a prepared service
	 * on the shown track it shows live position and duration. Otherwise it shows the cache's
	 * stored progress. In both cases it installs the drag listener and updates the buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

			boolean current = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;

			// The max is set from the service only in this branch. Otherwise the max stays at the
			// value showTrack derived from the track's own duration.
			if (audioService.isPrepared() && current) {
				int totalDuration = audioService.getDuration();
				getSeekBar().setMax(totalDuration);

				int position = audioService.getPosition();
				if (position > 0) {
					getSeekBar().setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					getSeekBar().setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the one-second polling loop in progressUpdater.
					getSeekBar().postDelayed(progressUpdater, 1000);
				}
			} else {

				// The service is elsewhere or not prepared, so the progress saved for this URI is
				// shown. Without a cache service or item, the bar goes to zero and the time text
				// is left as it was.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						getSeekBar().setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						getSeekBar().setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					getSeekBar().setProgress(0);
				}
			}

			getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// Only user drags count. A drag seeks the service only if it is on the shown
					// track, but the position is always saved for the shown URI, so the next
					// startPlayback resumes there through getSeekProgress.
					if (fromUser && audioService != null) {

						boolean current = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (current) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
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

			// The pause button is shown only when the service is playing this very track.
			boolean playing = audioService.isPlaying() && current;
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Brings the buttons, blink and status in line with the service. When the service is on
	 * another track, this view shows the play button and blinks.
	 */
	private void updateStateFromService() {
		if (audioService == null) {
			return;
		}

		if (!isTrackPlaying()) {
			updatePlayPauseButtons(false);
			startBlink();
			return;
		}

		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			// Example: a DOWNLOADED cache state wins over the PLAYING default, so the status then
			// shows the downloaded description.
			setStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			stopBlink();

			setStatus(CacheItem.CacheState.PAUSED);

		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			// The seek bar is reset to 0:00 and then the stored progress is reapplied, if there is
			// any, so the resume point stays visible after a stop.
			restoreProgress(getCurrentFileUri());
			startBlink();
			setStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// Shows buffering only for a remote item that is not yet in the cache. Local
					// files and cached files keep their current status.
					if (currentItem.isRemote() && 
							(audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Example: with no cache service, or with the item in state NONE, a call with PLAYING returns
	 * PLAYING. With the item DOWNLOADING, it returns DOWNLOADING.
	 */
	private CacheItem.CacheState getCacheStateOrDefault( String fileUri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE; 
		if (state == CacheItem.CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}

	/**
	 * Skips ids already in the menu, for example ones added by the superclass, so no entry appears
	 * twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its localized description.
	 */
	private void setStatus(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED
					|| state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDescription(this));
			}
		}
	}

	/**
	 * Free text, used for buffering, download progress and error messages.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			getSeekBar().setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Makes exactly one of the play and pause buttons visible, and points the container's click at
	 * the matching listener so a tap on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}

	}

	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The mode comes from preferences. STREAM plays a remote file right away, and any
			// other mode downloads it to the cache first.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast36894");
		}

	}

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}

	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * False without a cache service, and false while the URI is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other state allows a download.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheState = audioCacheService.getState(url);
		return cacheState != CacheItem.CacheState.QUEUED
				&& cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED
				&& cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Hands the playlist to the service, then chooses the path by item type. Local files and
	 * assets play at once. Remote non-live items play from the cache when downloaded. Otherwise
	 * they stream, or in another mode they are queued for download. Other items get only the
	 * playlist handover.
	 */
	private void startPlayback(PlayerType playerType) {
		// An invalid index, including -1 when no track is shown, leaves everything unchanged.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekTo;
			// seekTo is assigned inline so the service starts at the same position that is stored.
			// Example: with the seek bar at 90000, playback starts at 1:30 and the progress saved
			// for the URI is 90000.
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo = getSeekProgress());
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}

			setStatus(CacheItem.CacheState.PLAYING);

			startAndBindService(playIntent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCacheService != null) {
				if (audioCacheService.isDownloaded(item.uri)) {
					Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
							null, getApplicationContext(),
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
							2);
					int seekTo;
					playIntent.putExtra(
							"com.mivorio.dev5592.app130677.extra.SEEK_TO",
							seekTo = getSeekProgress());
					audioCacheService
							.setProgress(item.uri, seekTo);

					// Shows STREAMING if the service is already streaming this same file, and
					// PLAYING otherwise.
					setStatus(audioService != null
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING
							: CacheItem.CacheState.PLAYING);

					startAndBindService(playIntent);
				} else {
					if (playerType == PlayerType.STREAM) {
						Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
								null, getApplicationContext(),
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
								2);
						int seekTo;
						playIntent.putExtra(
								"com.mivorio.dev5592.app130677.extra.SEEK_TO",
								seekTo = getSeekProgress());
						audioCacheService
								.setProgress(item.uri, seekTo);

						// Here the preference is reversed: PLAYING only if the service already
						// plays this file from a local copy, and STREAMING otherwise.
						setStatus(audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING
								: CacheItem.CacheState.STREAMING);

						startAndBindService(playIntent);
					} else {
						// Cache the file and play it from the cache once downloaded
						String url = item.uri;
						// canDownload drops URIs that are already queued, downloading, downloaded
						// or playing. Empty URIs and missing external storage end the attempt, the
						// latter with a toast.
						if (!canDownload(url)) {
							return;
						}

						if (url == null || url.length() == 0) {
							return;
						}

						if (!StorageUtils.isExternalStorageAvailable()) {
							Toast.makeText(
									this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
							return;
						}

						// The resume point is saved before the download is queued, so later
						// playback from the cache starts at the seek bar's position.
						audioCacheService.setProgress(item.uri,
								getSeekProgress());
						if (!audioCacheService.download(url, true)) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starting the service keeps it alive beyond this binding. It is bound only when no connection
	 * exists yet. Otherwise the existing connection only needs a seek bar refresh.
	 */
	private void startAndBindService(Intent playIntent) {
		startService(playIntent);

		if (!playerBound) {
			serviceBound = true;
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Falls back to 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}

	/**
	 * Pauses only when the service is on the shown track. The cache state is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {

		if (audioService == null || playlist == null) {
			return;
		}

		boolean current = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;

		if (!current) {
			return;
		}

		if (audioCacheService != null) {
			audioCacheService.setState(getCurrentFileUri(),
					CacheItem.CacheState.PAUSED);
		}

		Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}

	/**
	 * Requires only that the service holds this playlist. It can stop a different track of the
	 * same playlist.
	 */
	private void stopPlayback() {
		if (!isPlaylistPlaying()) {
			return;
		}

		Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
				getApplicationContext(), AudioService.class);
		startService(stopIntent);
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Seeks the service's current track to 0 and clears the stored progress of the playlist's
	 * current item. The seek bar is reset only when the shown track is that track.
	 */
	private void rewind() {
		if (!isPlaylistPlaying()) {
			return;
		}

		audioService.seekTo(0);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getCurrentItem();
			if (item != null) {
				audioCacheService.setProgress(item.uri, 0);
			}
		}

		if (getSeekBar() != null) {
			if (isTrackPlaying()) {
				getSeekBar().setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * The same "current" test used throughout. It is also true while paused or stopped.
	 */
	private boolean isTrackPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * NONE stands in for "unknown" when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String fileUri) {
		return audioCacheService != null ? audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent activity class names from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids match those added in onCreateContextMenu. Cases that break (11, 14 and 15) fall
		// through to the analytics event after the switch. All others return directly.
		switch (item.getItemId()) {
		case 11: { // DOWNLOAD AND PLAY
			if (playlist == null) {
				return true;
			}

			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem == null) {
				return true;
			}

			// A new request code from RequestCodes.next() is used for the play PendingIntent,
			// which goes to the cache service with the autoplay flag set to true.
			int requestCode = RequestCodes.next();

			PendingIntent playIntent = Podcast36894.createPlayPendingIntent(
					this, playlist, trackIndex, playlistItem.title, requestCode);
			if (audioCacheService != null) {

				audioCacheService.startDownload(
						getCurrentFileUri(), false, true, playIntent);
			} else {
				// Without a bound cache service, the same download request is sent as a
				// started-service intent carrying the URI, the autoplay flag and the
				// PendingIntent.
				Intent downloadIntent = new Intent(
						"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFileUri());
				downloadIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
				downloadIntent
						.putExtra(
								"com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
								playIntent);

				startService(downloadIntent);
			}

			break;
		}
		case 12: { // DOWNLOAD
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent downloadIntent = new Intent(
						"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFileUri());
				downloadIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);

				startService(downloadIntent);
			}

			return true;
		}
		case 13: { // CANCEL DOWNLOAD
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}

			return true;
		}
		case 14: { // PLAY (STREAMING)
			startPlayback(PlayerType.STREAM);
			break;
		}
		case 15: { // PLAY (DEFAULT MODE)
			startPlayback(playMode);
			break;
		}
		case 16: { // PAUSE
			// Pause is allowed only on the shown track, and stop and rewind only on the same
			// playlist. The helpers repeat these checks.
			if (!isTrackPlaying()) {
				return true;
			}

			pausePlayback();
			return true;
		}
		case 17: { // STOP
			if (!isPlaylistPlaying()) {
				return true;
			}

			stopPlayback();
			return true;
		}
		case 18: { // REWIND
			if (!isPlaylistPlaying()) {
				return true;
			}

			rewind();
			return true;
		}
		case 19: { // DELETE

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent(
						"com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				deleteIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFileUri());

				startService(deleteIntent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// The return value is unused. Only the event with fixed strings is recorded.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast36894");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager is fetched before anything else, because onStart registers the
		// receivers with it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36894_activity_title);
		
		// The controls layout is inflated into the stub. An inflated id of View.NO_ID leaves the
		// inflated root with its own id from the layout.
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// Swaps in the episode controls layout. If inflation returns null, the stub is hidden.
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.episode_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			if (playerControlsStub.inflate() == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each control also gets a context menu, so a long press opens the menu that
		// onCreateContextMenu builds.
		if (playButton != null) {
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
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once, on first creation.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast36894");
		}

		// Restores the shown index. onStart, which loads the playlist, then shows that index
		// again.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}

		}

		// Only with a playlist and no restored index: reloads the playlist from the manager and
		// shows the intent's TRACK_INDEX.
		if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {

				int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36894_PlaylistManager.getCurrentPlaylist();

				showTrack(extraIndex);
			}

		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * -1 means the color comes from the toolbar theme attribute. If the attribute does not
	 * resolve, currentColor keeps its earlier value. The color tints the play and pause icons and
	 * five text views.
	 */
	private void applyToolbarColor(int color) {
		
		if (color == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeAttr));
				currentColor = color;
			}
		}
		else {
			currentColor = color;
		}
		

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(currentColor);
		}

		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(currentColor);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(currentColor);
		}

		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(currentColor);
		}

		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(currentColor);
		}

	}

	/**
	 * The header is always set. Entries need both the cache service and the playlist. Local or
	 * downloaded items get play, pause and stop. Remote, not-downloaded items get download,
	 * cancel, stream, pause and stop. Rewind and delete follow for both kinds.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem currentItem = playlist.getItem(trackIndex);
		// True when the item is missing, is not remote, or is already downloaded.
		if (currentItem == null
				|| (currentItem == null || !currentItem.isRemote())
				|| audioCacheService.isDownloaded(getCurrentFileUri())) {
			// Without an audio service, isTrackPlaying is false, so the condition short-circuits
			// and only play is offered.
			if (audioService == null) {

				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15,
							R.string.audio_context_menu_play);
				}

			} else {

				if (!isTrackPlaying() || !audioService.isPlaying()) {
					// If this is not the current track, allow playing it
					addMenuItemIfMissing(menu, 15,
							R.string.audio_context_menu_play);
				}

				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItemIfMissing(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

		} else {

			// The download entries need the static switch and a URI that is not already queued,
			// downloading, downloaded or playing.
			if (downloadEnabled && canDownload(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, 11,
						R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12,
						R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}

			String url = getCurrentFileUri();
			boolean canStream = true;
			// Streaming is offered unless the URI is already streaming, downloading, downloaded,
			// playing or paused. Without a cache service it is always offered.
			if (audioCacheService != null) {
				CacheItem.CacheState cacheState = audioCacheService.getState(url);
				canStream = cacheState != CacheItem.CacheState.STREAMING
						&& cacheState != CacheItem.CacheState.DOWNLOADING
						&& cacheState != CacheItem.CacheState.DOWNLOADED
						&& cacheState != CacheItem.CacheState.PLAYING
						&& cacheState != CacheItem.CacheState.PAUSED;
			}
			if (canStream) {
				addMenuItemIfMissing(menu, 14,
						R.string.audio_context_menu_stream);
			}

			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16,
						R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17,
						R.string.audio_context_menu_stop);
			}
		}

		// Reads the field directly, so rewind is missing while seekBar is null after onStop until
		// updateSeekBar runs again.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, 18,
					R.string.audio_context_menu_rewind);
		}

		// audioCacheService is non-null here because the method returned earlier when it was null.
		if (audioCacheService.isDownloaded(getCurrentFileUri())) {
			addMenuItemIfMissing(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Cancellation applies to downloads that are waiting as well as running.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(fileUri);
		return cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keeps these items so their visibility can be changed later without a Menu reference.
		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareOption) {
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

		// Uses the superclass's three-argument overload rather than the platform method.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only preferences and share assign an intent and break. Every other case returns, so
		// startActivity receives a non-null intent.
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.preferences: {
			intent = new Intent(this, PodcastPreferences.class);
			break;
		}
		case R.id.rewind: {
			if (!isPlaylistPlaying()) {
				return true;
			}

			rewind();
			return true;
		}

		case R.id.stop: {
			if (!isPlaylistPlaying()) {
				return true;
			}

			// Sends STOP directly rather than calling stopPlayback. The guard is the same.
			Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP",
					null, getApplicationContext(),
					AudioService.class);
			startService(stopIntent);

			return true;
		}

		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent downloadIntent = new Intent(
						"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFileUri());
				downloadIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);

				startService(downloadIntent);
			}

			return true;
		}

		case R.id.goto_current_track: {

			String toastMessage = null;
			if (playlist != null) {
				// -1 means the playlist has no current track, and a toast says so.
				int playListCurrentIndex = playlist.getCurrentIndex();
				if (playListCurrentIndex != -1) {
					showTrack(playListCurrentIndex);
					return true;
				} else {
					toastMessage = getString(R.string.no_current_track);
				}
			} else {
				toastMessage = getString(R.string.error_no_playlist);
			}

			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG)
					.show();
			return true;
		}

		case R.id.cancel_download: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}

			return true;
		}

		case R.id.delete: {

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent(
						"com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				deleteIntent.putExtra(
						"com.mivorio.dev5592.app130677.extra.FROM_URI",
						getCurrentFileUri());

				startService(deleteIntent);
			}

			return true;
		}

		case R.id.share: {

			// Builds "title (artist, album, date) uri" from the parts present. Example: title "T",
			// artist "A", empty album and a parseable date give "T (A, <abbreviated date>) "
			// followed by the URI. A date that cannot be parsed is dropped from the text.
			String message = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String publishedDate = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = publishedDate != null && publishedDate.length() > 0;

					if (hasArtist || hasAlbum || hasDate) {
						trackTitle += " (";
						Date parsed;
						if (hasArtist) {
							trackTitle += artist;
							if (hasAlbum) {
								trackTitle += ", " + album;
							}
							if (hasDate) {
								parsed = DateParser.parse(publishedDate);
								if (parsed != null) {
									trackTitle += ", "
											+ DateUtils.formatDateTime(this,
													parsed.getTime(), DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackTitle += album;
							if (hasDate) {
								parsed = DateParser.parse(publishedDate);
								if (parsed != null) {
									trackTitle += ", "
											+ DateUtils.formatDateTime(this,
													parsed.getTime(), DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {

							parsed = DateParser.parse(publishedDate);
							if (parsed != null) {
								String dateTime = DateUtils.formatDateTime(this,
										parsed.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								trackTitle += dateTime;
							}
						}
						trackTitle += ")";
					}

					message = trackTitle + " ";
					message += audioItem.uri;
				}
				// With a playlist, the shared text replaces the activity title. Without one, the
				// activity title is shared.
				title = message;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// Formats the chosen text into the listening_to string resource.
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));

			intent = shareIntent;
			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current is visible when the service holds this playlist and the playlist's current
		// index is neither -1 nor the shown index.
		if (gotoCurrentMenuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());				
				int currentTrackIndex = playlist.getCurrentIndex();
				visible = current && currentTrackIndex != -1
						&& currentTrackIndex != trackIndex;
			}
			gotoCurrentMenuItem.setVisible(visible);
		}

		// Download items need the static switch and a bound cache service. Otherwise all three are
		// hidden.
		if (!downloadEnabled || audioCacheService == null) {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}

		} else {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

			// Download and cancel apply only to remote items not yet downloaded. Download also
			// needs canDownload, and cancel needs QUEUED or DOWNLOADING. Delete shows whenever the
			// file is downloaded.
			boolean newCacheVisible = item != null && item.isRemote()
					&& item.isRemote() && !audioCacheService.isDownloaded(fileUri);

			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(newCacheVisible && canDownload(fileUri));
			}

			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(newCacheVisible && isQueuedOrDownloading(fileUri));
			}

			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unlike isQueuedOrDownloading, this ignores QUEUED. updateMenuItems uses it for the cancel
	 * item.
	 */
	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(fileUri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops the timer so its runnable no longer runs against this activity.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stores the intent so a later onStart reads the same TRACK_INDEX. The playlist is
			// replaced only when the manager has one.
			setIntent(intent);
			Playlist newPlaylist = Podcast36894_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (extraIndex != -1) {
				showTrack(extraIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);

		// Restored in onCreate, then shown by onStart.
		toSave.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast36894_PlaylistManager.getCurrentPlaylist();
		}

		// The shown index takes priority. Otherwise the intent's TRACK_INDEX is used, and -1 shows
		// nothing.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (extraIndex != -1) {
						showTrack(extraIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences
				.getDefaultPlayMode(this);

		// Only binds here. The service is started later by startAndBindService when playback
		// begins.
		if (!(playerBound || serviceBound)) {
			serviceBound = true;
			Intent bindIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
					null, getApplicationContext(),
					AudioService.class);

			bindIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
					2);
			bindService(bindIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound with BIND_IMPORTANT. If it is already
		// connected, only the cache files are reloaded.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent bindIntent = new Intent(
					"com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(bindIntent);
			bindService(bindIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			String cacheFilename = "Podcast36894_cache.dat";
			audioCacheService.loadCacheFileIfNotMarked(cacheFilename);
		}

		// Each receiver is created and registered once per start, and onStop unregisters it and
		// nulls the field. All are local broadcasts, limited to this app.
		if (audioServiceReceiver == null) {
			// Create a new filter
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// Create a new filter
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");

			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// Create a new filter
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");

			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");

			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Runs last, after the playlist and track are set, so the seek bar reflects the shown
		// track.
		updateSeekBar();
	}

	private void setCurrentTimeText(String currentTime) {
		if (getCurrentTimeText() != null) {
			getCurrentTimeText().setText(currentTime);
		}
	}

	/**
	 * Fills every view for the chosen track, then refreshes status, cache progress, the menus and
	 * the playback state. An index without an item leaves trackIndex and the views unchanged.
	 */
	private void showTrack(int selectedIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem track = playlist.getItem(selectedIndex);
		if (track == null) {
			return;
		}

		trackIndex = selectedIndex;

		String trackName = track.title;
		String publishedDate = "";
		String publisherName = track.artist != null ? track.artist : "";
		String description = track.description;
		String progressText = "";

		if (track.date != null && track.date.length() > 0) {
			Date oldDate = DateParser.parse(track.date);
			Date currentTime = new Date();
			if (oldDate != null) {
				// Relative time at minute resolution, abbreviated. A date that DateParser cannot
				// parse is shown as the raw string.
				publishedDate = DateUtils.getRelativeTimeSpanString(
						oldDate.getTime(), currentTime.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				publishedDate = track.date;
			}
		}

		TextView artistText;

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(trackName);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// One-based. Example: index 2 in a playlist of 10 passes 3 and 10 to the x_of_y
			// string.
			progressText = getString(R.string.x_of_y,
					Integer.valueOf(trackIndex + 1),
					Integer.valueOf(playlist.size()));
			if (trackTextView != null) {
				trackTextView.setText(progressText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (publishedDate != null && publishedDate.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(publishedDate);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		TextView artistTextView = (TextView) findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		artistText = (TextView) findViewById(R.id.artist_text);
		if (publisherName.length() > 0) {
			if (artistTextView != null) {
				artistTextView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(publisherName);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateStatus(track.uri);

		CacheItem.CacheState cacheState = getCacheState(track.uri);
		// Any other state hides the download progress bar. It stays up only while DOWNLOADING.
		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The duration is in seconds and the seek bar works in milliseconds. Example: 1800 gives a
		// max of 1,800,000. Non-positive durations leave the previous max and total text.
		if (track.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null) {
				getSeekBar().setMax(track.duration * 1000);
			}
		}

		// The bar is reset before stored progress is reapplied, so a track with no saved progress
		// shows 0:00.
		resetSeekBar();
		restoreProgress(track.uri);

		updateGotoCurrentItem();
		updateMenuItems();
		// Runs last, so the service's live state can override the stored progress.
		updateStateFromService();
		
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
				"Show Track", trackName);

	}

	/**
	 * Applies only positive progress, so zero or a missing entry leaves the seek bar as it is.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			if (progress > 0 && getSeekBar() != null) {
				getSeekBar().setProgress(progress);
				setCurrentTimeText(
						TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateStatus(String fileUri) {

		// Without a cache service the status text is left as it is.
		if (audioCacheService != null) {
			setStatus(audioCacheService.getState(fileUri));
		}
	}

	/**
	 * Returns "" when no item is shown. The receivers ignore empty incoming URIs, so "" never
	 * matches a broadcast.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}

		return "";
	}

	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0
				&& fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Receives playback state, position, track and error broadcasts from the
	 * audio service and updates the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Dispatches on action. Every action except STATE_CHANGED acts only when the broadcast
			// concerns the shown file or the same playlist.
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED"
					.equals(action)) {
				String playbackStateString = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// Relevant only for player type 2, with the playlist's current index on the shown
				// track and the broadcast's item the same as the playlist's current item.
				boolean current = playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem());

				if (current) {
					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant.
					PlaybackState playbackState = PlaybackState
							.valueOf(playbackStateString);

					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						setStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
						updateGotoCurrentItem();
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						setStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem displayedItem = playlist.getItem(trackIndex);
							if (displayedItem != null) {
								if (displayedItem.isRemote() && 
										(audioCacheService == null || !audioCacheService.isDownloaded(displayedItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					// A state change for another track or player resets this view to stopped: zero
					// progress, the play button, blinking.
					resetSeekBar();

					updatePlayPauseButtons(false /* playing */);
					startBlink();
				}
			}
			
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Updates the view and saves the position in the cache, so the resume point
				// persists after the activity stops.
				String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						getSeekBar().setProgress(position);
						setCurrentTimeText(
								TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, position);
					}
				}
			}
			
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to update
			}
			
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// The local variable shadows the field, so the field is reached through the outer
				// instance. The view follows the service only within the same playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast36894_Episode.this.trackIndex && isPlaylistPlaying()) {
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR"
					.equals(action)) {
				// Shows ERROR only while an audio service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * This class will receive notifications on updates to the file it handles
	 * 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Either cache filename counts, because onServiceConnected and onStart load both.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String gDataFilename = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				
				if (gDataFilename != null && 
						(gDataFilename.equals("audio_cache.dat") ||
						gDataFilename.equals("Podcast36894_cache.dat"))) {
					
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					updateMenuItems();

				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				// Both DOWNLOADED and ALREADY_IN_CACHE mark the shown file as downloaded and hide
				// the progress bar.
				if (file != null && file.length() > 0
						&& file.equals(getCurrentFileUri())) {
					hideDownloadProgress();

					updateMenuItems();
					setStatus(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// Records the player's current position with the DOWNLOADED state, so
						// playback from the cache resumes where the stream was. Unless the service
						// is on this track (-1), only the state changes and the stored progress is kept.
						int seekPosition = -1;
						if (isTrackPlaying()) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							audioCacheService.setProgressAndState(file, seekPosition, 
									CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(file, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {

					// The deleted message stays for 4.5 seconds. Then the status is recomputed:
					// PLAYING or PAUSED from the service if it reports one, otherwise the cache
					// state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatus(audioCacheService.getState(getCurrentFileUri()));
										}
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

					Toast.makeText(
							Podcast36894_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG)
							.show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					// Cancellation only changes status and menus. The download progress bar is
					// hidden by the downloader's own CANCELLED broadcast.
					setStatus(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {

					String errorMessage = intent
							.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

					// A non-empty error message is shown inside the error_message string.
					// Otherwise the generic ERROR description is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();

				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentFileUri())) {
					String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (stateString != null) {
						// The STATUS extra must be the exact name of a CacheState constant.
						CacheItem.CacheState newState = CacheItem.CacheState.valueOf(stateString);
						setStatus(newState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * This class will receive notifications on updates to the file it handles
	 * 
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra(
							"com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES",
							0);

					long totalBytes = intent.getLongExtra(
							"com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

					// With a known total, shows "x of y" and a progress bar, which hides once
					// progress reaches the total. An unknown total (0) shows only the bytes
					// received so far.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter
								.formatProgress(
										context,
										progressBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts are converted by the same method, so the progress and
						// max of the bar share one scale.
						int progress = TimeFormatter
								.toProgressUnits(progressBytes);
						int total = TimeFormatter
								.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(
									progress < total ? View.VISIBLE
											: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter
								.formatBytes(
										context,
										progressBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}

			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();

					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fileUri = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {

					String errorMessage = intent
							.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();

					updateMenuItems();

				}
			}
		}
	}

	/**
	 * Changes an item's visibility only when its new value differs and invalidates the options
	 * menu only if something changed. Without a cache service or playlist, it hides all three
	 * items.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean newCacheVisible = item != null && item.isRemote()
					&& item.isRemote() && !audioCacheService.isDownloaded(fileUri);

			if (downloadMenuItem != null) {
				boolean beforeDownloaded = downloadMenuItem.isVisible();
				boolean nowDownloaded = newCacheVisible && canDownload(fileUri);
				if (beforeDownloaded != nowDownloaded) {
					downloadMenuItem.setVisible(newCacheVisible && canDownload(fileUri));
					invalidate = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				boolean beforeVisible = cancelDownloadMenuItem.isVisible();
				// Uses isDownloading, so a QUEUED file shows no cancel item here, while
				// onPrepareOptionsMenu shows one.
				boolean nowVisible = newCacheVisible && isDownloading(fileUri);
				if (beforeVisible != nowVisible) {
					cancelDownloadMenuItem.setVisible(newCacheVisible && isDownloading(fileUri));
					invalidate = true;
				}
			}

			if (deleteMenuItem != null) {
				boolean beforeVisible = deleteMenuItem.isVisible();
				boolean nowVisible = audioCacheService.isDownloaded(getCurrentFileUri());
				if (beforeVisible != nowVisible) {
					deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
					invalidate = true;
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				invalidate = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36894_activity_title);
	}

	/**
	 * Visible when a service is bound, a track is shown, the service holds this playlist and the
	 * shown track is not the playlist's current one. The menu is invalidated only on change.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentMenuItem != null) {
			boolean before = gotoCurrentMenuItem.isVisible();
			boolean now = audioService != null && trackIndex != -1
					&& isPlaylistPlaying() && !isOnCurrentTrack();
			if (before != now) {

				gotoCurrentMenuItem.setVisible(now);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares with the playlist's own current index, not the service's currentTrackIndex.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null
				&& playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a null field means it is not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	@Override
	public void onStop() {
		super.onStop();

		// Runs before the reference is cleared below, so it receives the service while it is still
		// bound. The reference may be null if the connection never arrived.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Either flag means a bind was requested, so unbinding is needed even if the connection
		// never arrived.
		if (playerBound || serviceBound) {
			unbindService(audioServiceConnection);
			playerBound = false;
			serviceBound = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// drop the view references; they are looked up again when needed
		statusText = null;
		// A null seekBar also ends the progressUpdater loop on its next tick.
		seekBar = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Initial tint, kept until a theme or swatch color is resolved by applyToolbarColor.
	 */
	private int currentColor = -0x20000001;
	private int toolbarColor;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
	
		// -1 means no primary color is given, and the backgrounds are left unchanged. The
		// secondary color is always forwarded, where -1 again means the theme color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			// After the stub inflates it leaves the hierarchy, so this id finds a view only if the
			// inflated layout carries that id.
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
			playerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(secondaryColor);
	}
}
