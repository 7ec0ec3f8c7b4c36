/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services: AudioService plays the shared Playlist, and AudioCacheService keeps per-URI cache
 * state, saved position and downloads. onStart loads the playlist, shows the track at trackIndex,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds the services and unregisters the receivers. The connection callbacks decide whether the
 * activity's playlist or the service's one is used. Service callbacks and broadcasts feed a few
 * helpers that redraw the seek bar, play/pause buttons, status line and menu items, mostly
 * filtered to the displayed track's URI.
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

public class Podcast40150_Episode extends MivorioActivity
{
	/**
	 * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and the context menu offers neither download-and-play nor
	 * download-only.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Activity index of this podcast. onCreate looks it up once while it is still -1, and it is
	 * later used in the Show Track analytics label.
	 */
	int podcastId = -1;
	/**
	 * Position of the displayed episode in playlist; -1 means no episode is shown yet. showTrack
	 * sets it only for an index that has an item, and onSaveInstanceState saves it under Track
	 * across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareOption = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	/**
	 * Container of both buttons. Its click listener is swapped between play and pause, so a tap
	 * anywhere on it does the action that matches the visible button.
	 */
	private View buttonsView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	/**
	 * Play mode used by the play button and the context Play item. It is STREAM until onStart
	 * replaces it with the saved preference. Only STREAM makes playWithMode stream a remote
	 * episode that is not downloaded; any other mode downloads it instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceConnected becomes true only after a non-null AudioService arrives in
	 * onServiceConnected. serviceBindRequested marks a bindService call, so onStart does not bind
	 * twice and onStop still unbinds a binding that never connected.
	 */
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	/**
	 * Same pair of flags for the cache service. cacheServiceBound is set even when the binder
	 * yields no service object.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private int toolbarColor;
	/**
	 * Created on the thread that builds the activity, so the delayed runnable posted from the
	 * DELETED broadcast runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Visibility that the next blink tick applies to the current time label; it flips after each
	 * tick.
	 */
	private boolean blinkVisible;
	/**
	 * Tint for the play and pause icons and text colour of the header labels. This default stays
	 * until applyToolbarColor finds a theme colour or receives a swatch colour.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * These stay null until onCreateOptionsMenu inflates the menu, so every visibility update
	 * checks each one before using it.
	 */
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
	private LocalBroadcastManager broadcastManager;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Episode list this screen shows. It may be the same object the audio service plays, because
	 * onServiceConnected adopts the service's instance when both describe the same playlist.
	 */
	private Playlist playlist;
	
	// Toggles the current time display on each tick
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is found lazily, so ticks before the first time update do nothing.
			// Starting with blinkVisible false, the first tick hides the time, the second shows
			// it, and so on.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
			// The binder carries a reference to the service. If it no longer yields one, the
			// activity stays unconnected and nothing below runs.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
        	audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null)
            {
            	return;
            }
			serviceConnected = true;
			// Draws position and duration straight away, before the playlists are reconciled
			// below.
			updateSeekBar();
			if (playlist != null)
			{
				// Decides which playlist both sides use. An empty service gets this one. A
				// different playlist replaces the service's only when the service is not
				// preparing, playing or paused. An equal one makes this activity adopt the
				// service's instance, so its current index and playback state are read live.
				Playlist playerPlaylist = audioService.getPlaylist();
				if ((playerPlaylist == null) || (playerPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this activity sends in every PLAY and START
					// intent and the value it tests for in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				}
				else if (!playlist.isSamePlaylist(playerPlaylist))
				{
					// A busy player keeps its own playlist while the screen still shows this one.
					// isPlaylistActive then stays false, so goto, stop and rewind do nothing.
					if ((playerPlaylist.playbackState != AudioService.PlaybackState.Preparing)
						&& (playerPlaylist.playbackState != AudioService.PlaybackState.Playing)
						&& (playerPlaylist.playbackState != AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					playlist = playerPlaylist;
				}
				// The menu depends on the service's playlist, so it is rebuilt once the service is
				// known.
				supportInvalidateOptionsMenu();
				// The blink resumes for a paused position only when the service is paused on this
				// very track. The item identity check guards against an index that matches but
				// belongs to a different list.
				if ((audioService != null) 
					&& (playlist.getCurrentIndex() == trackIndex) 
					&& (audioService.state == AudioService.PlaybackState.Paused))
				{
					AudioItem current = playlist.getCurrentItem();
					if ((current != null) 
						&& current.isSameAs(audioService.getCurrentItem()))
					{
						startProgressBlink();
					}
				}
			}
			else
			{
				// With no playlist of its own, the activity takes over the service's playlist only
				// if it is non-empty, uses player type 2 and has an owner matching this class
				// name. It then shows the service's current track.
				Playlist playerPlaylist = audioService.getPlaylist();
				if ((playerPlaylist != null)
					&& (playerPlaylist.size() > 0)
					&& (audioService.getPlayerType() == 2)
					)
				{
					String className = Podcast40150_Episode.this.getClass().getName();
					 if (className.equals(playerPlaylist.activityClassName)
						 || className.contains(playerPlaylist.ownerName))
					 {
						 playlist = playerPlaylist;
						 showTrack(playlist.getCurrentIndex());
					 }
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
			// Clearing audioService makes every helper that checks it treat playback as unknown.
			// serviceBindRequested stays set, so onStop still unbinds.
			serviceConnected = false;
        	audioService = null;
        }
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			// Marked bound before the null check, so onStop unbinds even when no service object
			// came through.
			cacheServiceBound = true;
			if (audioCacheService != null)
			{
				// Selects the shared cache file and loads this podcast's cache file unless it is
				// already marked. The LOADED broadcast for either name later refreshes the menus.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast40150_cache.dat");
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					boolean trackIsPlaying = false;
					if (current != null)
					{
						updateStatusFor(current.uri);
						
						// For the track the player holds, the position already drawn from the
						// service is left alone. Only other tracks get the position saved in the
						// cache.
						if  ((audioService != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (audioService.currentTrackIndex == trackIndex)
							)
						{
							trackIsPlaying = true;
						}
						
						if (!trackIsPlaying)
						{
							restoreDownloadProgress(current.uri);
						}
					}
					// Download, cancel and delete depend on cache state, which is only known from
					// this point on.
					updateMenuItems();
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
			cacheServiceBound = false;
        	audioCacheService = null;
        }
	};
	
	private void startAudioService(Intent serviceIntent)
	{
        // startService delivers the intent's action to the service even when it is already bound.
        // A binding is added only when no connection exists, and onServiceConnected then calls
        // updateSeekBar itself.
        startService(serviceIntent);
		if (!serviceConnected)
		{
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The status line mirrors the cache's state for the URI. Nothing changes while the cache
	 * service is unbound.
	 */
	private void updateStatusFor(String fileKey)
	{
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getState(fileKey);
			setStatusText(status);
		}
	}
	
	/**
	 * Prefers the cache's own state over the player's. With DOWNLOADED in the cache, a playing
	 * episode still shows DOWNLOADED; NONE or an unbound cache yields the fallback, for example
	 * PLAYING.
	 */
	private CacheState resolveCacheState(String fileKey, CacheState fallback)
	{
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
		{
			status = audioCacheService.getState(fileKey);
		}
		return status != CacheState.NONE ? status : fallback;
	}
	
	/**
	 * Looked up lazily and kept in the field. A layout without the bar makes this a no-op.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows an episode's saved position on the seek bar and the time label; the value goes through
	 * formatMillis. A stored value of 0 or less leaves the bar untouched, so callers that need a
	 * clean bar reset it first.
	 */
	private void restoreDownloadProgress(String key)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(key);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Shows goto-current only when the service plays this activity's playlist on a track other
	 * than the displayed one. The menu is invalidated only on a real change, so repeated state
	 * broadcasts do not rebuild it each time.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean changed = false;
			boolean visible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = ((audioService != null) 
				&& (trackIndex != -1)
				&& isPlaylistActive() && !isCurrentTrack());
			if (visible != shouldBeVisible)
			{
				gotoCurrentItem.setVisible(shouldBeVisible);
				changed = true;
			}
			if (changed)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Both time labels are looked up once and kept. A missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * True when the service plays the very playlist shown here. Stop, rewind and the TRACK_CHANGED
	 * follow-up only act in that case.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Compares against the playlist's own current index, which is the service's index once the
	 * instance has been adopted.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isDownloading(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getState(fromUri);
		return (status == CacheState.DOWNLOADING);
	}
	
	/**
	 * Uses the service's track index rather than the playlist's. A true result implies
	 * audioService is non-null, which later callers rely on when they call isPlaying.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null) 
			&& (playlist != null)
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& (audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Used for the cancel item in the options and context menus. The updateMenuItems refresh uses
	 * isDownloading instead, which does not include QUEUED.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getState(fromUri);
		return (status == CacheState.QUEUED) 
			|| (status == CacheState.DOWNLOADING);
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * and every receiver require a non-empty URI first, so an empty current URL never matches a
	 * broadcast.
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentFile(String fromUri)
	{
		return (fromUri != null) 
			&& (fromUri.length() > 0) 
			&& fromUri.equals(getCurrentFileUrl());
	}
	
	/**
	 * A URI is downloadable unless the cache already has it queued, downloading, downloaded or
	 * playing. Any other state, including NONE, allows it, while an unbound cache allows nothing.
	 */
	private boolean isDownloadable(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getState(fromUri);
		switch (status)
		{
			case QUEUED:
			case DOWNLOADING:
			case DOWNLOADED:
			case PLAYING:
				return false;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * NONE stands both for a URI the cache does not know and for an unbound cache.
	 */
	private CacheState getCacheStatus(String fromUri)
	{
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
		{
			status = audioCacheService.getState(fromUri);
		}
		return status;
	}
	
	/**
	 * Keeps the three cache items in step with cache state outside the menu preparation pass. Each
	 * item's visibility is compared as 0 or 1 with its target, and the menu is invalidated only
	 * when one differs. Without a cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean refreshMenu = false;
		if ((audioCacheService == null) || (playlist == null))
		{
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
			if (refreshMenu)
			{
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String currentUri = getCurrentFileUrl();
		AudioItem audioItem = playlist.getItem(trackIndex);
		// Download and cancel apply only to remote episodes not yet in the cache; delete depends
		// on the cache alone.
		boolean showDownload = (audioItem != null)
			&& audioItem.isRemote()
			&& !audioCacheService.isDownloaded(currentUri);
		int visible, visibleUrl;
		if (downloadItem != null)
		{
			visible = downloadItem.isVisible() ? 1 : 0;
			visibleUrl = showDownload && isDownloadable(currentUri) ? 1 : 0;
			if (visible != visibleUrl)
			{
				downloadItem.setVisible(showDownload && isDownloadable(currentUri));
				refreshMenu = true;
			}
		}
		if (cancelDownloadItem != null)
		{
			visible = cancelDownloadItem.isVisible() ? 1 : 0;
			visibleUrl = showDownload && isDownloading(currentUri) ? 1 : 0;
			if (visible != visibleUrl)
			{
				cancelDownloadItem.setVisible(showDownload && isDownloading(currentUri));
				refreshMenu = true;
			}
		}
		if (deleteItem != null)
		{
			visible = deleteItem.isVisible() ? 1 : 0;
			visibleUrl = audioCacheService.isDownloaded(getCurrentFileUrl()) ? 1 : 0;
			if (visible != visibleUrl)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
				refreshMenu = true;
			}
		}
		if (refreshMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null))
		{
			// Pauses only when the service is on this exact track of this playlist; otherwise the
			// tap does nothing. The cache state is set to PAUSED before the PAUSE intent reaches
			// the service.
			boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == this.trackIndex);
			if (playingCurrentTrack)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setState(getCurrentFileUrl(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", 
						null, getApplicationContext(), AudioService.class));
			}
		}
	}
	
	/**
	 * Seek bar progress is the resume point sent with every PLAY intent. It is 0 when the bar is
	 * missing.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Exactly one of the two buttons is visible. For example, isPlaying true hides play, shows
	 * pause and routes taps on the container to pausePlayback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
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
	
	private void startProgressBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * Both stopping the timer and restoring visibility need currentTimeView, which
	 * setCurrentTimeText finds lazily. Forcing VISIBLE keeps a blink that ended on a hidden tick
	 * from leaving the time invisible.
	 */
	private void stopProgressBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets position 0 and the label 0:00. It does not touch the total time or the cache's saved
	 * progress.
	 */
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
		String timeText = "0:00";
		setCurrentTimeText(timeText);
	}
	
	/**
	 * Applies the service state to this screen the same way the STATE_CHANGED receiver does, for
	 * when a track is shown without a broadcast. A track the service is not on just gets the play
	 * button and a steady time label.
	 */
	private void syncWithService()
	{
		if (audioService == null)
		{
			return;
		}
		if (!isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(false);
			stopProgressBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		CacheState newStatus = null;
		// Playing takes a fresh position from the service and the cache-derived status. Paused
		// makes the time blink. Stopped goes back to 0 and then the saved position. Preparing
		// shows a buffering note only for remote episodes not yet cached.
		if (state == PlaybackState.Playing)
		{
			updateSeekBar();
			stopProgressBlink();
			newStatus = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
		}
		else if (state == PlaybackState.Paused)
		{
			startProgressBlink();
			newStatus = CacheState.PAUSED;
		}
		else if (state == PlaybackState.Stopped)
		{
			resetProgress();
			restoreDownloadProgress(getCurrentFileUrl());
			stopProgressBlink();
			newStatus = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
		}
		else if (state == PlaybackState.Preparing)
		{
			stopProgressBlink();
			if (playlist != null)
			{
				AudioItem current = playlist.getItem(trackIndex);
				if (current != null
					&& current.isRemote()
					&& ((audioCacheService == null) || !audioCacheService.isDownloaded(current.uri))
					)
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
			// Returning here keeps the buffering text from being overwritten by a cache status.
			return;
		}
		if (newStatus != null)
		{
			setStatusText(newStatus);
		}
	}
	
	private void updateSeekBar()
	{
		// Looks the seek bar up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null))
		{
			return;
		}
		boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			&& (audioService.currentTrackIndex == trackIndex);
		// Only a prepared player on this track supplies max, position and duration. The max uses
		// the same unit as getPosition, since both go through formatMillis; a duration of 95000
		// gives a bar ending at 95000 and the label formatMillis(95000).
		if (audioService.isPrepared() && isCurrent)
		{
			seekBar.setMax(audioService.getDuration());
			String timeText;
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0)
			{
				seekBar.setProgress(currentPosition);
				timeText = TimeFormatter.formatMillis(currentPosition);
			}
			else
			{
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTimeText(timeText);
			int duration = audioService.getDuration();
			if (duration > 0)
			{
				timeText = TimeFormatter.formatMillis(duration);
			}
			else
			{
				timeText = "0:00";
			}
			setTotalTimeText(timeText);
			if (audioService.isPlaying())
			{
				// Starts the once-per-second refresh; progressUpdater reposts itself while
				// playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			// Any other track shows the position saved in the cache, so a seek made while that
			// track was not playing is kept.
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if ((audioCacheService != null) && (audioItem != null))
			{
				int progress = audioCacheService.getProgress(audioItem.uri);
				String timeText;
				if (progress > 0)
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
			else
			{
				seekBar.setProgress(0);
			}
		}
		// The listener is installed on every call. Only touches count, so progress set by code
		// neither seeks nor saves.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromTouch)
			{
				if (fromTouch && (audioService != null))
				{
					boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (audioService.currentTrackIndex == trackIndex);
					// Seeks the player only when this is its track. For any other episode, a drag
					// just moves the saved resume point, which playWithMode later sends as
					// SEEK_TO.
					if (isCurrent)
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(getCurrentFileUrl(), progress);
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
		// Reuses isCurrent from above, which keeps the pause button off when the service plays
		// another track.
		boolean buttonState = audioService.isPlaying() && isCurrent;
		updatePlayPauseButtons(buttonState);
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Runs while the player is playing or paused but reposts only while playing, so a
			// pause ends the loop after one last update. A tick that finds seekBar null does not
			// repost.
			if ((seekBar != null) && (audioService != null)
				&& (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex);
				if (isCurrent)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						String timeText = "0:00";
						setCurrentTimeText(timeText);
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private void showTrack(int index)
	{
		// Redraws the whole screen for the item at index; an index with no item leaves everything,
		// trackIndex included, unchanged. trackIndex is set first because every helper called
		// later reads it. The seek bar is reset before saved progress is restored and the player
		// state is synced.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				if ((item.date != null) && (item.date.length() > 0))
				{
					// A parsed date shows as an abbreviated span relative to now, at minute
					// resolution. A date string that does not parse is shown as it is.
					Date episodeDate = DateParser.parse(item.date);
					Date now = new Date();
					if (episodeDate != null)
					{
						date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), now.getTime(), 
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						date = item.date;
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// Track numbers are one-based for display: index 2 in a 10-item list passes 3
					// and 10 to the x_of_y string.
					String trackStr = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackStr);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null)
				{
					trackView.setVisibility(View.GONE);
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null)
				{
					dateView.setVisibility(View.GONE);
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					if (description == null)
					{
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = (View) findViewById(R.id.artist_line);
				TextView artistNameView = (TextView) findViewById(R.id.artist_text);
				String artistName = item.artist;
				if (artistName != null && artistName.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistNameView != null)
					{
						artistNameView.setText(artistName);
						artistNameView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistNameView != null)
					{
						artistNameView.setVisibility(View.GONE);
					}
				}
				// The download bar stays only while this episode is downloading, so a bar left
				// over from another episode disappears.
				updateStatusFor(item.uri);
				CacheState state = getCacheStatus(item.uri);
				if (state != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				// Item durations are in seconds and the bar works in milliseconds. A duration of
				// 1800 gives the label formatSeconds(1800) and a max of 1800000. A duration of 0
				// leaves max and label as they were.
				if (item.duration > 0)
				{
					String timeText = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(timeText);
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				// An episode without saved progress starts at zero, not at the previous one's position.
				resetProgress();
				restoreDownloadProgress(item.uri);
				updateGotoMenuItem();
				updateMenuItems();
				// syncWithService runs last, so when this track is playing the player's position
				// and status override those set above.
				syncWithService();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" 
					+ AppUtils.getActivityName(this, podcastId)
					+ ")", "Show Track", title);
			}
		}
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * setInflatedId(View.NO_ID) keeps the inflated controls' own id. The stub is hidden if inflation
	 * yields no view.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast40150_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing either button or the container opens the menu built in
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
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast40150");
		}
        if (savedInstanceState != null)
        {
			// Restores the shown index; onStart redraws that track once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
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
				playlist = Podcast40150_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		AdLoader.loadBanner(this, 
			(LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor take the icon colour from the toolbar theme.
		applyToolbarColor(-1);
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		// An existing playlist, possibly the service's adopted instance, is kept across stop and
		// start.
		if (playlist == null)
		{
			playlist = Podcast40150_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// An earlier or restored index takes precedence over the launching intent's
			// TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}
		// Reread on every start, so a change made in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, not started. It is started when a PLAY intent goes
		// through startAudioService.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", 
				null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. An already bound service just reselects the cache files.
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", 
				null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, 
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast40150_cache.dat");
			}
		}
		// onStop nulls the receivers, so each start registers a fresh set exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
		if (audioCacheServiceReceiver == null)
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
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Draws from a service that is already connected. When binding is still pending, the
		// connection callback draws later.
		updateSeekBar();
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
	public void onStop()
	{
		super.onStop();
		// The cache is saved before the references below are cleared.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbinding also covers a bind that was requested but never connected. Resetting both
		// flags lets the next onStart bind again.
		if (serviceConnected || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the lazy lookups call findViewById again after restart.
		statusTextView = null;
		seekBar = null;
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
		// Only the index is saved; the playlist itself is fetched again from
		// Podcast40150_PlaylistManager.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls in onStart see the new TRACK_INDEX. A null
			// playlist from the manager keeps the current one, and an index of -1 shows nothing
			// new.
			this.setIntent(intent);
			Playlist playlist = Podcast40150_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				this.playlist = playlist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Starts the displayed episode in the given mode. Local files and assets play directly. A
	 * remote episode that is not a live stream plays from the cache when downloaded, streams in
	 * STREAM mode and is otherwise downloaded; a live remote item matches neither branch, so
	 * nothing starts. Each PLAY intent carries the seek bar position as SEEK_TO, and that value is
	 * also stored as the cache's saved progress.
	 */
	private void playWithMode(PlayerType playMode)
	{
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		if (audioService != null)
		{
			// The service gets this playlist before the PLAY intent, even if it was playing
			// another one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
		{
			return;
		}
		if (audioItem.isLocalFile() || audioItem.isAsset())
		{
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", 
				null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int progress = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
			if (audioCacheService != null)
			{
				audioCacheService.setProgress(audioItem.uri, progress);
			}
			setStatusText(CacheState.PLAYING);
			startAudioService(intent);
		}
		else if (!audioItem.isLiveStream() && audioItem.isRemote())
		{
			if (audioCacheService != null)
			{
				CacheState newStatus;
				if (audioCacheService.isDownloaded(audioItem.uri))
				{
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", 
						null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
					audioCacheService.setProgress(audioItem.uri, progress);
					// The status reads STREAMING only when the service is already streaming this
					// same file; otherwise it reads PLAYING.
					if ((audioService != null) 
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming())
					{
						newStatus = CacheState.STREAMING;
					}
					else
					{
						newStatus = CacheState.PLAYING;
					}
					setStatusText(newStatus);
					startAudioService(intent);
				}
				else if (playMode == PlayerType.STREAM)
				{
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", 
						null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
					audioCacheService.setProgress(audioItem.uri, progress);
					// The reverse choice: PLAYING only when the service already plays this file
					// from a local copy, otherwise STREAMING.
					if ((audioService != null) 
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isPlayingLocalFile())
					{
						newStatus = CacheState.PLAYING;
					}
					else
					{
						newStatus = CacheState.STREAMING;
					}
					setStatusText(newStatus);
					startAudioService(intent);
				}
				else
				{
					// In download mode nothing happens when the episode is already queued,
					// downloading or playing. The seek position is stored before download is
					// called with true, whereas the download-only actions pass false.
					if (isDownloadable(audioItem.uri))
					{
						String sourceUrl = audioItem.uri;
						if ((sourceUrl != null) && (sourceUrl.length() > 0))
						{
							// External storage must be present. Failures only show a toast and
							// change no state.
							if (StorageUtils.isExternalStorageAvailable())
							{
								audioCacheService.setProgress(audioItem.uri, getSeekPosition());
								if (!audioCacheService.download(sourceUrl, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, 
										Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, 
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			else
			{
				// Without a bound cache the activity cannot tell whether a remote episode is
				// downloaded, so it does not play it.
				Toast.makeText(this, R.string.error_unable_to_access_cache, 
					Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown or invalidated and sets every item from scratch,
		// overriding what updateMenuItems and updateGotoMenuItem toggled. Goto appears when the
		// service plays this playlist, its current index is set, and that index differs from the
		// displayed track.
		if (gotoCurrentItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrack = (currentTrackIndex == trackIndex);
				gotoCurrentItem.setVisible(isPlaylistActive 
					&& (currentTrackIndex != -1)
					&& !isCurrentTrack);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		// Same rules as updateMenuItems, except that cancel also shows for a QUEUED download.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownload = (audioItem != null)
				&& audioItem.isRemote()
				&& !audioCacheService.isDownloaded(currentUri);
			if (downloadItem != null)
			{
				downloadItem.setVisible(showDownload && isDownloadable(currentUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References are kept so later state changes can toggle visibility without rebuilding the
		// menu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When enabled, share is pinned to the toolbar with its own icon; otherwise it is removed.
		if (this.showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String currentUrl;
		Intent intent;
		switch (item.getItemId())
		{
			// Download only. With the cache unbound, the request goes as a DOWNLOAD intent with
			// AUTOPLAY false, which also starts the service.
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancel has no intent fallback, so while the cache is unbound the tap does nothing.
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.preferences:
				{
					Intent newIntent = new Intent(this, PodcastPreferences.class);
					startActivity(newIntent);
				}
				return true;
			// Rewinds the player's current track, whichever track is displayed. That track's saved
			// progress becomes 0, but the seek bar resets only when the displayed track is the
			// playing one.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem current = playlist.getCurrentItem();
							if (current != null)
							{
								audioCacheService.setProgress(current.uri, 0);
							}
						}
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			// STOP goes through startService, so it reaches the service without a binding. It is
			// ignored when the service plays another playlist.
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent serviceIntent = new Intent(
						"com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current index. An index of -1 means nothing
				// is current and gives a toast.
				if (playlist != null)
				{
					int newTrackIndex = playlist.getCurrentIndex();
			    	if (newTrackIndex != -1)
			    	{
						showTrack(newTrackIndex);
			    	}
			    	else
			    	{
				    	Toast.makeText(this, R.string.no_current_track, 
				    		Toast.LENGTH_LONG).show();
			    	}
				}
				else
				{
			    	Toast.makeText(this, R.string.error_no_playlist, 
			    		Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds the title, an optional parenthesis and the URI. The parenthesis joins the
				// parts present with commas in artist, album, date order: title Ep, album Season,
				// a parseable date D and no artist give Ep (Season, D) uri. A date that does not
				// parse is left out, which for a date-only item leaves (). Without a playlist the
				// activity title is shared; with a playlist but no item, an empty string.
				String message = "";
				currentUrl = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artistName = audioItem.artist;
						String albumName = audioItem.album;
						String episodeDate = audioItem.date;
						boolean hasArtistName = (artistName != null) && (artistName.length() > 0);
						boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);
						boolean hasEpisodeDate = (episodeDate != null) && (episodeDate.length() > 0);
						message = title;
						if (hasArtistName || hasAlbumName || hasEpisodeDate)
						{
							message += " (";
							if (hasArtistName)
							{
								message += artistName;
								if (hasAlbumName)
								{
									message += ", " + albumName;
								}
								if (hasEpisodeDate)
								{
									Date date = DateParser.parse(episodeDate);
									if (date != null)
									{
										message += ", " 
											+ DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbumName)
							{
								message += albumName;
								if (hasEpisodeDate)
								{
									Date date = DateParser.parse(episodeDate);
									if (date != null)
									{
										message += ", " 
											+ DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasEpisodeDate)
							{
								Date date = DateParser.parse(episodeDate);
								if (date != null)
								{
									message += DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						message += " ";
						message += audioItem.uri;
					}
					currentUrl = message;
				}
				// The text is wrapped in listening_to and sent as a plain-text ACTION_SEND, so the
				// system lets the user pick the receiving app.
				intent = new Intent(Intent.ACTION_SEND);
				String messageText = getString(R.string.listening_to, currentUrl);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// Item ids 11 to 19 match those added in onCreateContextMenu. Cases that return skip
		// analytics. The cases that break (download-and-play with an item, stream, play) fall
		// through to the Play event at the end.
		switch (item.getItemId())
		{
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Podcast40150.buildPlayPendingIntent builds the PendingIntent for this
						// playlist and track, with a request code from RequestCodes.next(). It
						// goes to the cache with autoplay set, either directly or as the
						// AUTOPLAY_INTENT extra.
						int autoplayId = RequestCodes.next();
						PendingIntent pendingIntent = Podcast40150.buildPlayPendingIntent(this, playlist, trackIndex, 
							audioItem.title, autoplayId);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached only without a playlist or item, so no event is logged.
				return true;
			case 12:
				// Download only
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				// Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case 14:
				// Stream
				playWithMode(PlayerType.STREAM);
				break;
			case 15:
				// Play
				playWithMode(playerType);
				break;
			case 16:
				// Pause
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			case 17:
				// Stop
				if (isPlaylistActive())
				{
					Intent serviceIntent = new Intent(
						"com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case 18:
				// Rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem current = playlist.getCurrentItem();
							if (current != null)
							{
								audioCacheService.setProgress(current.uri, 0);
							}
						}
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19:
				// Delete downloaded file
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only from the cases that break above.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast40150");
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}
		// Entries depend on cache and player state at long-press time. With the cache unbound or
		// no playlist, only the header is set.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && (playlist != null))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownload = (audioItem != null)
				&& audioItem.isRemote()
				&& !audioCacheService.isDownloaded(getCurrentFileUrl());
			// A remote episode not yet cached gets download, cancel, stream, pause and stop
			// entries. A local, asset or already cached episode gets play instead of download and
			// stream. Both get rewind and delete when they apply.
			if (showDownload)
			{
				if (downloadEnabled
					&& isDownloadable(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean showStream = false;
				CacheState status;
				if (audioCacheService != null)
				{
					String uri = getCurrentFileUrl();
					status = audioCacheService.getState(uri);
					// Stream is offered unless the episode is already streaming, downloading,
					// downloaded, playing or paused; for example it is offered for NONE or QUEUED.
					switch (status)
					{
						case STREAMING:
						case DOWNLOADING:
						case DOWNLOADED:
						case PLAYING:
						case PAUSED:
							break;
						default:
							showStream = true;
							break;
					}
					if (showStream)
					{
						addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
					}
				}
				// isPlayingCurrentTrack is true only with a non-null audioService, so isPlaying is
				// never called on null here.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() 
					&& (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					// With no service, isPlayingCurrentTrack is false. The condition holds by
					// short-circuit, so Play is always added without calling isPlaying.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() 
						&& (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Reads the seek bar field, which is null after onStop until updateSeekBar or
			// getSeekBar runs again; rewind is then not offered.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentFileUrl()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

    /**
     * Adds an item only when its id is absent, so repeated checks cannot duplicate an entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(0, itemId, 0, stringId);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the blink timer that a paused state may have started.
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	private void setStatusText(CacheState status)
	{
		if (statusTextView == null)
		{
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null)
		{
			// STOPPED and READY clear the line; every other state shows its own description.
			if ((status == CacheState.STOPPED) 
				|| (status == CacheState.READY)
				)
			{
				statusTextView.setText("");
			}
			else
			{
				statusTextView.setText(status.getDescription(this));
			}
		}
	}
	
	/**
	 * Free text for buffering, byte counts and error details that no CacheState describes.
	 */
	private void setStatusMessage(String message)
	{
		if (statusTextView == null)
		{
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null)
		{
			statusTextView.setText(message);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, 
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	private final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// Plays in the preferred mode and logs a Play event on every tap, whether or not
			// playback started.
			playWithMode(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast40150");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	private void applyToolbarColor(int swatchResColor)
	{
		// -1 takes the colour from the toolbar_theme attribute; a theme id of 0 means the
		// attribute is not set, and iconColor keeps its value. Any other value is used as the
		// colour directly.
		if (swatchResColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				android.content.res.Resources.Theme context = ThemeUtils.resolveTheme(this, themeId);
				iconColor = ThemeUtils.extractColor(context);
			}
		}
		else
		{
			iconColor = swatchResColor;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			// SRC_IN tints the icon's shape with iconColor.
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(iconColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setTextColor(iconColor);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(iconColor);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null)
		{
			trackView.setTextColor(iconColor);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null)
		{
			dateView.setTextColor(iconColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast40150_activity_title);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		// -1 means no toolbar colour: the backgrounds stay as they are, but the title colour is
		// still applied.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}
		// A titleColor of -1 makes applyToolbarColor fall back to the theme colour.
		applyToolbarColor(titleColor);
	}
	
    public class AudioServiceReceiver extends BroadcastReceiver
	{
       @Override
       public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   // Runs on the main thread, since LocalBroadcastManager delivers there.
		   if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
		   {
			   String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
			   int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
			   AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
			   // Acts only when the broadcasting player uses type 2 and its current item is the
			   // displayed one, by index and by isSameAs. A state for any other track resets this
			   // screen to idle. STATE must be a PlaybackState name, or valueOf throws.
			   if ((playerType == 2)
				   && (playlist != null)
				   && (currentItem != null)
				   && (playlist.getCurrentIndex() == trackIndex)
				   && currentItem.isSameAs(playlist.getCurrentItem())
				   )
			   {
					updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
					CacheState newStatus = null;
					PlaybackState playbackState = PlaybackState.valueOf(state);
					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						stopProgressBlink();
						newStatus = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						startProgressBlink();
						newStatus = CacheState.PAUSED;
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						// Unlike syncWithService, a stop here does not restore the cache's saved
						// position.
						resetProgress();
						stopProgressBlink();
						newStatus = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						stopProgressBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null)
								&& item.isRemote()
								&& ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri))
								)
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
						return;
					}
					if (newStatus != null)
					{
						setStatusText(newStatus);
					}
					// Goto is rechecked only when playback starts.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopProgressBlink();
				}
				return;
			}
			
			if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions for other files are ignored. For this file the value moves the bar and
				// label and becomes the cache's saved progress.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(file))
				{
					int progress = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, progress);
					}
				}
				return;
			}
			
			// This screen does not display now-playing text, so the action is consumed without
			// effect.
			if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			
			if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex shadows the field. The screen follows the player to a new
				// track only when the player is on this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if ((trackIndex != Podcast40150_Episode.this.trackIndex) && isPlaylistActive())
				{
					showTrack(trackIndex);
				}
				return;
			}
			
			if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the service is bound, and without checking which
				// track failed.
				if (audioService != null)
				{
					setStatusText(CacheState.ERROR);
				}
				return;
			}
		}
	}
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
       @Override
       public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   
		   // Refreshes the menus when either cache file selected in onServiceConnected or onStart
		   // finishes loading.
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
		   {
			   String cacheFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
			   if (cacheFilename != null)
			   {
				   if (cacheFilename.equals("audio_cache.dat")
					   || cacheFilename.equals("Podcast40150_cache.dat"))
				   {
					   updateMenuItems();
				   }
			   }
			   return;
		   }
		   
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
		   {
			   String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			   if ((fromUri != null) && (fromUri.length() > 0))
			   {
				   if (fromUri.equals(getCurrentFileUrl()))
				   {
					   updateMenuItems();
				   }
			   }
			   return;
		   }
		   
		   // Both a finished download and an item already cached mark this episode DOWNLOADED and
		   // store the player's position through cacheFileDownloaded.
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
			   || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
			   )
		   {
			   String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			   if ((fromUri != null) && (fromUri.length() > 0))
			   {
				   if (fromUri.equals(getCurrentFileUrl()))
				   {
					   hideDownloadProgress();
					   updateMenuItems();
					   setStatusText(CacheState.DOWNLOADED);
					   cacheFileDownloaded(fromUri);
				   }
			   }
			   return;
		   }
		   
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
		   {
			   String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			   if ((fromUri != null) && (fromUri.length() > 0))
			   {
				   if (fromUri.equals(getCurrentFileUrl()))
				   {
					   // The deleted message stays for 4500 ms. The runnable then restores the
					   // status, PLAYING or PAUSED from the player or otherwise the cache's state,
					   // and refreshes the menus.
					   setStatusMessage(context.getString(R.string.status_deleted));
					   if (handler != null)
					   {
						   Runnable codeRunner = new Runnable()
						   {
							   public void run()
							   {
								   if (audioService != null)
								   {
									   if (audioService.isPlaying())
									   {
										   setStatusText(CacheState.PLAYING);
									   }
									   else if (audioService.isPaused())
									   {
										   setStatusText(CacheState.PAUSED);
									   }
									   else
									   {
										   if (audioCacheService != null)
										   {
											   setStatusText(
												   audioCacheService.getState(getCurrentFileUrl())
											   );
										   }
									   }
								   }
								   else
								   {
									   if (audioCacheService != null)
									   {
										   setStatusText(
											   audioCacheService.getState(getCurrentFileUrl())
										   );
									   }
								   }
								   updateMenuItems();
							   }
						   };
						   handler.postDelayed(codeRunner, 4500);
					   }
					   Toast.makeText(Podcast40150_Episode.this, 
						   context.getString(R.string.downloaded_file_deleted), 
						   Toast.LENGTH_LONG).show();
				   }
			   }
			   return;
		   }
		   
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
		   {
			   String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			   if ((fromUri != null) && (fromUri.length() > 0))
			   {
				   if (fromUri.equals(getCurrentFileUrl()))
				   {
					   setStatusText(CacheState.CANCELLED);
					   updateMenuItems();
				   }
			   }
			   return;
		   }
		   
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
		   {
			   String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			   if ((fromUri != null) && (fromUri.length() > 0))
			   {
				   if (fromUri.equals(getCurrentFileUrl()))
				   {
					   String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					   if ((message != null) && (message.length() > 0))
					   {
						   setStatusMessage(context.getString(R.string.error_message, message));
					   }
					   else
					   {
						   setStatusText(CacheState.ERROR);
					   }
					   updateMenuItems();
				   }
			   }
			   return;
		   }
		   
		   // This action carries the uri under FILE, not FROM_URI. STATUS must be a CacheState
		   // name, or valueOf throws.
		   if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		   {
			   String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
			   if ((fromUri != null) && (fromUri.length() > 0))
			   {
				   if (fromUri.equals(getCurrentFileUrl()))
				   {
					   String sStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					   if (sStatus != null)
					   {
						   CacheState status = CacheState.valueOf(sStatus);
						   setStatusText(status);
						   updateMenuItems();
					   }
				   }
			   }
			   return;
		   }
		}
	}
	
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
       @Override
       public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
		   {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// With a known total, the text shows downloaded of total, and both values
						// go through TimeFormatter.toProgressUnits, so bar position and max share
						// one scale. With a total of 0, only the downloaded size is shown and the
						// bar is left alone.
						long downloaded = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						if (total > 0)
						{
							String statusMessage = TimeFormatter.formatProgress(context, downloaded, total, 
								context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(statusMessage);
							int progress = TimeFormatter.toProgressUnits(downloaded);
							int maxValue = TimeFormatter.toProgressUnits(total);
							downloadProgress(progress, maxValue);
						}
						else
						{
							String statusMessage = TimeFormatter.formatBytes(context, downloaded, 
								context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(statusMessage);
						}
						// Menus are refreshed on each progress event; updateMenuItems invalidates
						// only when a visibility actually changes.
						updateMenuItems();
					}
				}
				return;
		   }
		   
		   if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
		   {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						setStatusText(CacheState.CANCELLED);
						// A cancelled or failed download hides the bar, which otherwise stays at
						// its last value.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				return;
		   }
		   
		   if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
		   {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							setStatusText(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				return;
		   }
		}
	}
	
    /**
     * The bar hides itself once progress reaches max: 512 of 1024 shows it, 1024 of 1024 hides it.
     */
    private void downloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Stores the service's current position with the DOWNLOADED state, so playback from the cached
     * copy can resume there. Unless the service is playing or paused on this track, only the state
     * is set.
     */
    private void cacheFileDownloaded(String sourceUrl)
	{
		if (sourceUrl == null)
		{
			return;
		}
		if ((audioCacheService == null) || (playlist == null))
		{
			return;
		}
		int seekPos = -1;
		CacheState newStatus = CacheState.DOWNLOADED;
		// isPlayingCurrentTrack ensures audioService is set before its state and position are
		// read.
		if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
		{
			seekPos = audioService.getPosition(); 
		}
		if (seekPos != -1)
		{
			audioCacheService.setProgressAndState(sourceUrl, seekPos, newStatus);
		}
		else
		{
			audioCacheService.setState(sourceUrl, newStatus);
		}
	}

	@Override
	protected void setContentView()
	{
		// audio_episode_main is the layout that every findViewById lookup in this class searches.
		setContentView(R.layout.audio_episode_main);
	}
	
}
