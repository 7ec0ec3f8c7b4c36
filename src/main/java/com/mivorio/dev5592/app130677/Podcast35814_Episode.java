/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, delete and share it. onStart picks up the playlist and track, binds an AudioService
 * for playback and an AudioCacheService for downloads and saved positions, and registers three
 * local broadcast receivers. onStop saves the cache and undoes all of that. Service broadcasts and
 * a one-second progress poller drive the status text, seek bar, play/pause buttons and menu
 * visibility. User actions go back out as service calls or service intents. Most checks compare
 * this screen's playlist and trackIndex with the service's playlist and track, so events for other
 * tracks are ignored.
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
 * Detail activity for a single episode, identified by the pair of playlist and trackIndex. Both
 * fields must be set before any URL, cache or sync logic here can do anything useful.
 */
public class Podcast35814_Episode extends MivorioActivity
{
	/**
	 * Stays -1 until onCreate looks it up with AppUtils.getActivityIndex. It is only used to build
	 * the analytics category in showTrack.
	 */
	int podcastId = -1;
	
	/**
	 * Starts null. It is filled from Podcast35814_PlaylistManager or adopted from the bound
	 * AudioService, which may replace it with the service's own instance of the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * -1 means no track is shown. Only showTrack assigns it, and only after the playlist returns
	 * an item for the index. It is saved and restored under the key "Track".
	 */
	private int trackIndex = -1;

	/**
	 * Static, so it is shared by every instance of this activity. Nothing in this class changes
	 * it. When false, the options menu hides the download, cancel and delete items, and the
	 * context menu offers no download entries.
	 */
	private static boolean downloadEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Overwritten in every onStart from PodcastPreferences.getDefaultPlayMode. The play button and
	 * context item 15 pass it to startPlayback, which downloads instead of streaming for a
	 * non-STREAM type when the file is not yet cached.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgress;

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
    /**
     * Fallback tint used when applyToolbarColor(-1) cannot resolve a toolbar colour from the
     * theme.
     */
    private int toolbarColor = 0xdfffffff;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast35814_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()	{ return true; }

	/**
	 * Bound to the play button and, while not playing, to the whole buttons area. It starts
	 * playback with the user's default player type and records a Play analytics event.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playerType);

			final String title = "Podcast35814";
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", title);
		}
	}
	
	private final PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Bound to the pause button and, while playing, to the buttons area. updateControlButtons
	 * swaps these two listeners.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	
	
	/**
	 * Looks the view up lazily because onStop clears the field. Callers test getSeekBar() != null
	 * and then use the seekBar field directly, which works because this method stores the view it
	 * finds.
	 */
	private SeekBar getSeekBar()			{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	
	
	/**
	 * Holds the last background colour received from the toolbar palette.
	 */
	private int swatchColor;

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A bgColor of -1 means no swatch is available, so the backgrounds are left alone. The
		// text colour is still applied below, and -1 there makes applyToolbarColor fall back to
		// the theme.
		if (bgColor != -1)
		{
			swatchColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(swatchColor);
		}
		applyToolbarColor(textColor);
	}


	/**
	 * Returns the cache's state unless it is NONE or the cache service is unbound, and then
	 * returns the default instead. For example, DOWNLOADED with default PLAYING gives DOWNLOADED,
	 * while an unbound service with default STOPPED gives STOPPED.
	 */
	private CacheItem.CacheState cacheStateOrDefault(String filename, CacheItem.CacheState defaultState)	{
		CacheItem.CacheState state = (audioCacheService != null) ? audioCacheService.getState(filename) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : defaultState;
	}
	

	/**
	 * A colour of -1 asks for the theme's toolbar colour. If the theme attribute cannot be
	 * resolved, the previous toolbarColor is kept. Any other value is stored and used directly.
	 */
	private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attr));
                toolbarColor = color;
            }
        }
        else
        {
            toolbarColor = color;
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the tint, so the play and
        // pause glyphs match the toolbar text colour.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(toolbarColor);

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(toolbarColor);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(toolbarColor);

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(toolbarColor);

        TextView cTv = (TextView)findViewById(R.id.date_text);
        if (cTv != null)
            cTv.setTextColor(toolbarColor);
    }


	/**
	 * Maps an AudioService state onto the controls. The caller has already checked that the state
	 * belongs to this screen's track.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState ps)
	{
		// The buttons are updated first for every state, so Preparing, Paused and Stopped all show
		// the play button.
		updateControlButtons(ps == AudioService.PlaybackState.Playing);

		if (ps == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			String filename = getCurrentUrl();
			// While playing, a specific cache state such as STREAMING or DOWNLOADED is preferred
			// over the generic PLAYING label.
			CacheItem.CacheState cacheState = cacheStateOrDefault(filename, CacheItem.CacheState.PLAYING);
			updateStatusView(cacheState);
		} else if (ps == AudioService.PlaybackState.Paused) {
			// Paused makes the current-time text blink until another state calls stopBlinking.
			startBlinking();
			updateStatusView(CacheItem.CacheState.PAUSED);
		} else if (ps == AudioService.PlaybackState.Stopped) {
			// Stopped moves the seek bar back to 0:00. Unlike syncWithService, this path does not
			// restore the cached position.
			resetProgress();
			stopBlinking();
			String filename = getCurrentUrl();
			CacheItem.CacheState cacheState = cacheStateOrDefault(filename, CacheItem.CacheState.STOPPED);
			updateStatusView(cacheState);
		} else if (ps == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// The buffering message is shown only for remote items that the cache has not
					// downloaded, since local or cached files start without network buffering.
					if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Receives playback events from AudioService through the local broadcast manager. It is
	 * registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// The state is applied only when the player type is 2, this screen's playlist is
				// on trackIndex, and the broadcast's item matches that playlist's current item. In
				// every other case the controls fall back to a not-playing look, so another
				// track's playback resets this screen's progress display.
				if (playerType == 2 && playlist != null && (current != null) && (playlist.getCurrentIndex() == trackIndex) && current.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException when the extra is missing.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					onPlaybackStateChanged(playbackState);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						// Once playback starts, the go-to-current-track item may need to appear or
						// disappear.
						updateGotoItem();
					}
				}
				else
				{
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions are in milliseconds and filtered by this track's URI. Each one is also
				// stored in the cache, so the position can be restored after the screen is
				// recreated or the track changes.
				if (isCurrentFile(filename))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(filename, seekPosition);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when it is playing this screen's
				// playlist and the index actually changed. This avoids redrawing for its own
				// broadcast.
				if (newTrackIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// The error state is shown only while the audio service is bound.
				if (audioService != null)
				{
					updateStatusView(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Receives byte-level download progress, cancellation and errors from the file downloader,
	 * keeping only events whose source URI equals the current track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long size = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// A positive total size allows a "x of y" message and a determinate bar.
					// Without it, only the downloaded byte count is shown and the bar is not
					// touched.
					if (size > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same toProgressUnits conversion, so they stay
						// comparable. The bar hides itself once value reaches max, that is, when
						// the download is complete.
						int value = TimeFormatter.toProgressUnits(progress);
						int max = TimeFormatter.toProgressUnits(size);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Progress can move the cache state into DOWNLOADING, which changes whether
					// download or cancel should be offered.
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))
				{
					// Cancellation clears the status, hides the bar and lets the download item
					// reappear.
					updateStatusView(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))
				{
					String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown verbatim inside
					// error_message. Otherwise the generic ERROR description is used.
					if (message != null && message.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						updateStatusView(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	private FileDownloaderReceiver fileDownloaderReceiver;

	
	
	/**
	 * Polls the service once a second while it is playing. It reposts itself on the seek bar only
	 * while isPlaying is true, so pausing or stopping ends the chain, and setupSeekBar starts it
	 * again. A null seekBar or service also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// The position is copied only when the service is on this exact playlist and
				// track. The loop itself keeps running while anything plays, so the screen picks
				// up later if the service switches to this track.
				boolean locationSynced = (playlist != null) && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
				if (locationSynced)
				{
					int seekPosition = audioService.getPosition();
					// A position of zero or less is shown as 0:00 instead of being formatted.
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	

	/**
	 * Finds the seek bar itself because this is called from receivers after onStop may have
	 * cleared the field.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	

	/**
	 * Connection to AudioService. The connected path reconciles which playlist the service and
	 * this screen should share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through a reference that can be empty. In that case the
			// method returns early, leaving audioBound false so a later onStart may bind again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;

			audioBound = true;
			setupSeekBar();
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no playlist is simply given this screen's playlist and
				// player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist, this screen adopts the service's instance, so current
					// index and playback state read from one shared object.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						AudioService.PlaybackState ps = servicePlaylist.playbackState;
						// A different playlist is replaced only when it is not preparing, playing
						// or paused. This keeps playback started elsewhere from being interrupted
						// just by opening this screen.
						if (!(ps == AudioService.PlaybackState.Preparing || ps == AudioService.PlaybackState.Playing || ps == AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The options menu depends on whether the playlist is active, so it is rebuilt
				// once the service is known.
				supportInvalidateOptionsMenu();
				
				// Restores the paused blink when the service is paused on the very item this
				// screen shows.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem current = playlist.getCurrentItem();
					if (current != null && current.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}	
				}
			}
			else
			{
				// With no playlist of its own, this screen adopts the service's playlist if it
				// belongs here. That holds when the stored activity class name matches exactly or
				// the owner name appears in this class name. The screen then shows the service's
				// current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size()>0 && audioService.getPlayerType() == 2)
				{
					String activityName = Podcast35814_Episode.this.getClass().getName();
					if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}			
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// After a disconnect every audioService check treats the service as absent until the
			// next bind.
			audioBound = false;
			audioService = null;
		}
	};


	
	/**
	 * Connection to AudioCacheService. Once connected, the screen shows the current track's cache
	 * state and saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// Selects the shared cache file and then asks the service to load this podcast's
				// cache file. onStart repeats the same two calls when the service is already
				// bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast35814_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.uri);
						// The saved position is restored only when the service is not on this
						// track. When it is, setupSeekBar and progressUpdater supply the live
						// position instead.
						boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
						if (!isCurrent)
							restoreCachedProgress(audioItem.uri);
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * startService keeps the audio service alive after this activity unbinds. Binding happens only
	 * once; audioBindPending stops onStart from binding again before the connection callback
	 * arrives.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}	
	}
	
	/**
	 * Forces the time view back to visible, so stopping never leaves it hidden on an off tick.
	 * Nothing happens if the view has not been looked up yet.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	// Toggles the current time view on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run() {
				// Each tick shows or hides the time view and flips statusBlinkOn. Starting from
				// false, the first tick hides it and the next one shows it.
				if (currentTimeView != null)	{
					currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
					statusBlinkOn = !statusBlinkOn;
				}
			}
	});
	
	private boolean statusBlinkOn;


	/**
	 * STOPPED and READY clear the status line. Every other state shows its getDescription text.
	 */
	private void updateStatusView(CacheItem.CacheState state)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusView.setText("");
			else				
				statusView.setText(state.getDescription(this));
		}
	}	
	
	

	/**
	 * The item is shown when the service is bound, a track is shown, this playlist is the active
	 * one, and its current index differs from trackIndex. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoItem()	{
		if (gotoCurrentItem != null)
		{
			boolean handled = false;
			boolean visible = audioService != null && (trackIndex != -1) && isPlaylistActive() &&
				(!isCurrentTrack());
			if (gotoCurrentItem != null && gotoCurrentItem.isVisible() != visible)	{
				gotoCurrentItem.setVisible(visible);
				handled = true;
			}
			if (handled)
				supportInvalidateOptionsMenu();
		}
	}
	

	private void setStatusMessage(String string)	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(string);
	}	
	
	/**
	 * Receives cache events: file loaded, download started or finished, deleted, cancelled, failed
	 * or state changed. All except LOADED are filtered by the current track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// A cache file load can change which items count as downloaded, but only the two
				// files this screen uses are of interest.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast35814_cache.dat")))	{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))	{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))	{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))	{
					hideDownloadProgress();
					updateMenuItems();
					updateStatusView(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null)	{
						// Without a player on this track there is no position (-1), so only the
						// DOWNLOADED state is stored and the saved progress is left as it was.
						int localProgress = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
						if (localProgress != -1)
							audioCacheService.setProgressAndState(fromUrl, localProgress, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);
					}
				}	
			}	
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))
				{
					// The deleted message is temporary. After 4.5 seconds the status is
					// recomputed, preferring the service's playing or paused state over the cache
					// state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())	{
										updateStatusView(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())	{
										updateStatusView(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)	{
										updateStatusView(audioCacheService.getState(getCurrentUrl()));
									}
								}
								else if (audioCacheService != null)	{
									updateStatusView(audioCacheService.getState(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					// Context is the receiver's argument, but the toast is attached to this
					// activity.
					Toast toast = Toast.makeText(Podcast35814_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			}	
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))
				{
					updateStatusView(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}	
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl()))
				{
					String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)	{
						setStatusMessage(context.getString(R.string.error_message, message));
					}	else	{
						updateStatusView(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}	
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl()))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					// valueOf throws IllegalArgumentException for an unknown state name. A missing
					// extra gives null, and the update is skipped.
					CacheItem.CacheState state = statusName != null ? CacheItem.CacheState.valueOf(statusName) : null;
					if (state != null)
					{
						updateStatusView(state);
						updateMenuItems();
					}
				}
			}
		}
	}
	private AudioCacheServiceReceiver audioCacheReceiver;
	

	
	private boolean isDownloading(String filename)	{
		if (audioCacheService == null)
			return false;
		return (audioCacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True for QUEUED or DOWNLOADING. The options menu uses this to show the cancel item, while
	 * updateMenuItems uses the narrower isDownloading.
	 */
	private boolean isQueuedOrDownloading(String filename)	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState state = audioCacheService.getState(filename);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * False while the cache service is unbound. Otherwise a download is allowed for any state
	 * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, CANCELLED or ERROR
	 * give true.
	 */
	private boolean canDownload(String filename)	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState state = audioCacheService.getState(filename);
		return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING);
	}


	/**
	 * audioBound is set in onServiceConnected and audioBindPending when bindService is called.
	 * onStop unbinds when either flag is set, then clears both.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private AudioService audioService;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Created in onCreate, before onStart registers receivers with it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns the URI of the shown item. With no playlist or an invalid index it returns an empty
	 * string, which the receivers' non-empty checks on incoming URIs never match.
	 */
	private String getCurrentUrl()	{
		if (playlist != null)	{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	private boolean isCurrentFile(String filename)	{
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUrl());
	}

	private CacheItem.CacheState getCacheStatus(String filename)	{
		return audioCacheService != null ? audioCacheService.getState(filename) : CacheItem.CacheState.NONE;
	}

	private void updateCacheStatus(String filename)	{
		if (audioCacheService != null)
			updateStatusView(audioCacheService.getState(filename));
	}	
	
	/**
	 * Looks the bar up on demand, because hiding may be requested before any progress event has
	 * found it.
	 */
	private void hideDownloadProgress()	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The seek bar's progress is in milliseconds and serves as the resume point sent to the
	 * service as SEEK_TO.
	 */
	private int getSeekPosition()	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Pauses only when the service is on this playlist and track, marking the cache entry PAUSED
	 * before sending the PAUSE intent.
	 */
	private void pausePlayback()	{
		boolean locationSynced = audioService != null && playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
		if (locationSynced)	{
			if (audioCacheService != null)	{
				audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}	
	}
	
	private boolean isPlayingCurrentTrack()	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Chooses among three paths. Local files and assets play directly. Remote items play from
	 * cache if downloaded, otherwise they stream or download depending on type. Live streams and
	 * an invalid trackIndex do nothing.
	 */
	private void startPlayback(PlayerType type)	{
		if (playlist != null && playlist.isValidIndex(trackIndex))	{
			if (audioService != null)	{
				// The playlist is installed in the service before the PLAY intent, so the intent's
				// TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)	{
				if (item.isLocalFile() || item.isAsset())	{
					Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					// The starting position is stored first, so the cache keeps the resume point
					// even if playback fails.
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					updateStatusView(CacheItem.CacheState.PLAYING);
					startAudioService(service);	
					return;
				}
				else if (!item.isLiveStream() && item.isRemote())	{
					if (audioCacheService != null)	{
						if (audioCacheService.isDownloaded(item.uri))	{
							Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The label is STREAMING only when the service is already on this file
							// and streaming it.
							boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
							updateStatusView(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioService(service);	
							return;
						}	else	{
							if (type == PlayerType.STREAM)	{
								Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// For a stream request, the status reads PLAYING only when the
								// service is already playing this file locally.
								boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
								updateStatusView(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(service);	
								return;
							}	else	{
								// A non-stream request downloads when canDownload allows it. If it
								// does not, for example while QUEUED, the method ends without
								// starting anything.
								if (canDownload(item.uri))	{
									String filename = item.uri;
									if (filename != null && filename.length() > 0)	{
										if (StorageUtils.isExternalStorageAvailable())	{
											int seekPosition = getSeekPosition();
											audioCacheService.setProgress(item.uri, seekPosition);
											// The second argument is true here, while the options
											// and context menu downloads pass false and send
											// AUTOPLAY false when the service is unbound.
											if (!audioCacheService.download(filename, true))	{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}	
										}	else	{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
									return;	
								}
							}
						}
					}	else	{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}


	/**
	 * Shows exactly one of play or pause, and points the buttons area's click listener at the
	 * opposite action. While playing, a tap there pauses.
	 */
	private void updateControlButtons(boolean playing)	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE: View.GONE);
	}
	
	
	private void setCurrentTime(String currentTime)	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	
	private void setTotalTime(String totalTime)	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	/**
	 * Pulls the current state from the service instead of waiting for a broadcast. It mirrors
	 * onPlaybackStateChanged, except that Stopped also restores the cached position.
	 */
	private void syncWithService() {
		if (audioService != null)	{
		
			final boolean ourTrack = isPlayingCurrentTrack();
			updateControlButtons(audioService.isPlaying() && ourTrack);
			// When the service is on another track this screen only stops blinking, leaving the
			// progress restored by showTrack in place.
			if (!ourTrack) {
				stopBlinking();
				return;
			}

			AudioService.PlaybackState ps = audioService.getPlaybackState();
			if (ps == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				String filename = getCurrentUrl();
				CacheItem.CacheState cacheState = cacheStateOrDefault(filename, CacheItem.CacheState.PLAYING);
				updateStatusView(cacheState);
			} else if (ps == AudioService.PlaybackState.Paused) {
				startBlinking();
				updateStatusView(CacheItem.CacheState.PAUSED);
			} else if (ps == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreCachedProgress(getCurrentUrl());
				stopBlinking();
				String filename = getCurrentUrl();
				CacheItem.CacheState cacheState = cacheStateOrDefault(filename, CacheItem.CacheState.STOPPED);
				updateStatusView(cacheState);
			} else if (ps==AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	

	/**
	 * Active means the bound service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Compares with the playlist's current index, not with the service's own track index.
	 */
	private boolean isCurrentTrack()	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Skips ids already present so an entry is never added twice, for example one added by the
	 * superclass.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, title);
	}	

	

	/**
	 * Keeps references to the goto, download, cancel and delete items, because updateMenuItems and
	 * onPrepareOptionsMenu toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With sharing enabled, the share item is forced into the toolbar with its share icon.
		// Otherwise it is removed from the menu.
		if (this.shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
		int id = item.getItemId();
		switch (id)
		{
		case R.id.download:
			{
				// While bound, the download is requested directly. Otherwise a DOWNLOAD intent
				// starts the cache service with the URL and autoplay off.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
			
		case R.id.cancel_download:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
			
		case R.id.delete:
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUrl());
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
			}
			return true;
			
		// Seeks the service to the start and clears the saved position of the playlist's current
		// item. The visible seek bar is reset only when that item is the one shown here.
		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)	{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())	{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		// STOP is sent only when the service holds this playlist, so another screen's playback is
		// not stopped.
		case R.id.stop:
			if (isPlaylistActive())	{
				startService(new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;
			
		// Jumps to the playlist's current index. If that index is -1 or the playlist is missing, a
		// toast explains why.
		case R.id.goto_current_track:
			{
				int i;
				if (playlist != null)
				{
					int _trackIndex = playlist.getCurrentIndex();
					if (_trackIndex != -1)
					{
						showTrack(_trackIndex);
						return true;
					}
					else
					{
						i = R.string.no_current_track;
					}
				}
				else
				{
					i = R.string.error_no_playlist;
				}
				Toast toast = Toast.makeText(this, i, Toast.LENGTH_LONG);
				toast.show();
		}
			return true;

		case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;

		// Builds "title (artist, album, date) uri". For example, artist A and album B with no date
		// give "T (A, B) uri", and title alone gives "T uri". Without a playlist only the screen
		// title is shared.
		case R.id.share:
			{
				String shareString = "";
				
				String activityTitle = getTitle().toString();
	
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String audioTitle = audioItem.title;
						String audioArtist = audioItem.artist;
						String albumName = audioItem.album;
						String date = audioItem.date;
						
						final boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
						final boolean hasAlbum = albumName != null && albumName.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate)
						{
							shareString += audioTitle + " (";
							if (hasArtist)
							{
								shareString += audioArtist;
								if (hasAlbum)
									shareString += ", " + albumName;
								if (hasDate)
								{
									// A date that DateParser cannot read is left out instead of
									// being shown raw.
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										shareString += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAlbum)
							{
								shareString += albumName;
								if (hasDate)
								{
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										shareString += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasDate)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									shareString += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							shareString += ")";
						}
						else
						{
							shareString = audioTitle;
						}
						
						shareString += " ";
						String source = audioItem.uri;
						shareString += source;
					}
				}
				else
				{
					shareString = activityTitle;
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
				startActivity(shareIntent);
			}
			return true;
						
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Entries depend on whether
	 * the item is remote and uncached, and on the service's state for this track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,  view,  menuInfo);
		
		if (menu == null)
			return;
			
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist only the header is set. This also guarantees a
		// non-null cache service for the delete check at the end.
		if (audioCacheService == null || playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		
		// This branch covers remote items that are not yet cached, offering download, cancel and
		// stream in addition to pause and stop.
		if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl()))
		{
			if (downloadEnabled && canDownload(getCurrentUrl()))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUrl()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getState(getCurrentUrl()) : CacheItem.CacheState.NONE;
			// Streaming is offered only when the item is not already streaming, downloading,
			// downloaded, playing or paused. For example, NONE or CANCELLED allow it.
			boolean canPlay = status != CacheItem.CacheState.STREAMING &&
					status != CacheItem.CacheState.DOWNLOADING &&
					status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING &&
					status != CacheItem.CacheState.PAUSED;
			if (canPlay)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		else
		{
			// This branch covers local or already cached items: play unless this track is playing,
			// plus pause and stop when it is.
			if (audioService == null)
			{
				if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind is useful only once the seek bar has moved past zero.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		if (audioCacheService.isDownloaded(getCurrentUrl()))
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}


	/**
	 * Handles the numeric ids added in onCreateContextMenu. Any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case 11:
			{
				if (playlist == null)
					return true;

				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;
				
				// The notification's PendingIntent reopens this episode. Its request code comes
				// from RequestCodes.next, because the platform treats PendingIntents with
				// different request codes as separate.
				final int requestCode = RequestCodes.next();
				final String notificationTitle = audioItem.title;
				final PendingIntent pendingIntent = Podcast35814.pendingPlayIntent(this, playlist, trackIndex, notificationTitle, requestCode);
				if (audioCacheService != null)
				{
					// This is download-and-play: autoplay is passed as true together with the
					// pending intent, unlike the plain download under id 12.
					audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast35814");
			}
			break;
			
		case 12:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUrl(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;
			
		case 13:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
			}
			break;
			
		// Id 14 forces streaming whatever the default play mode is, while id 15 uses the default.
		case 14:
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast35814");
			break;

		case 15:
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast35814");
			break;

		// Pause is forwarded only when the service is on this track, matching the check inside
		// pausePlayback.
		case 16:
			if (isPlayingCurrentTrack())	{
				pausePlayback();
			}
			break;

		case 17:
			if (isPlaylistActive())	{
				startService(new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;

		case 18:
			if (isPlaylistActive())	{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)	{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())	{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
			
		case 19:
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUrl());
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Recomputes the visibility of download, cancel and delete, and invalidates the menu only when
	 * something changed. This keeps the many receiver calls from redrawing the toolbar for
	 * nothing.
	 */
	private void updateMenuItems()	{
		
		boolean itemVisibilityChanged = false;
		if (audioCacheService != null && playlist != null)	{
			String filename = getCurrentUrl();
			boolean audioFile = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isRemote())
				{
					// audioFile is true only for a remote item that is not cached yet. Download
					// and cancel apply only then, while delete depends only on a cached copy
					// existing.
					audioFile = !audioCacheService.isDownloaded(filename);
				}
			}
	
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = audioFile && canDownload(filename);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					itemVisibilityChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = audioFile && isDownloading(filename);
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					itemVisibilityChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isDownloaded(getCurrentUrl());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					itemVisibilityChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				itemVisibilityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				itemVisibilityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				itemVisibilityChanged = true;
			}
		}
					
		if (itemVisibilityChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Runs on every menu invalidation and sets visibility directly. Unlike updateMenuItems, it
	 * also honours downloadEnabled and uses the wider queued-or-downloading test for cancel.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)	{
			if (playlist != null && audioService != null)	{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// For example, a current index of 3 with trackIndex 1 shows the item, while a
				// current index of 1 or -1 hides it.
				gotoCurrentItem.setVisible(
					playlistActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex)
				);
			}	else	{
				gotoCurrentItem.setVisible(false);
			}	
		}
		
		if (!downloadEnabled || audioCacheService == null || playlist == null)	{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}	else	{
			String filename = getCurrentUrl();
			boolean audioFile = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)	{
				if (item.isRemote())	{
					audioFile = !audioCacheService.isDownloaded(filename);
				}
			}
	
			if (downloadItem != null)	{
				downloadItem.setVisible(audioFile && canDownload(filename));
			}
			if (cancelDownloadItem != null)	{
				cancelDownloadItem.setVisible(audioFile && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null)	{
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUrl()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets up the controls and the first track shown. Binding and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast35814_activity_title);
		// The stub is inflated with the episode controls. An inflated id of -1, which is
		// View.NO_ID, lets the inflated layout keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub  != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View container = stub.inflate();
			if (container == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Registering these views for context menus makes a long press open the menu built in
		// onCreateContextMenu.
		if (playButton == null)	{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)	{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)	{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)	{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)	{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)	{
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1)	{
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast35814");
		}

		// The saved track is shown here only if a playlist is already present. Otherwise onStart
		// shows it once the playlist is loaded.
		if (savedInstanceState != null)	{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1)	{
			Intent intent = getIntent();
			if (intent != null)	{
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist newPlaylist = Podcast35814_PlaylistManager.getCurrentPlaylist();
				playlist = newPlaylist;

				showTrack(intentTrackIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 applies the theme's toolbar colour until a palette swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray()	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()	{
		return parentChecker.isReachable(this, "material");
	}



	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		final View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, (LinearLayout)contentAdLayout);
	}

	/**
	 * A new intent replaces the playlist only when the manager returns one. The track changes only
	 * for a TRACK_INDEX other than -1.
	 */
	@Override
	public void onNewIntent(Intent intent)	{
		if (intent != null)	{
			setIntent(intent);

			Playlist newPlaylist = Podcast35814_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}


	/**
	 * Ignores an index the playlist cannot resolve, leaving trackIndex unchanged. After setting
	 * it, the method fills the text views, resets and restores progress, then syncs the menus and
	 * controls with both services.
	 */
	private void showTrack(int newTrackIndex)
	{
		if (playlist == null)
			return;

		final AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null)
			return;

		trackIndex = newTrackIndex;
		final String title = audioItem.title;
		final String description = audioItem.description;
		String dateText = "";
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			final Date luDate = DateParser.parse(audioItem.date);
			final Date now = new Date();
			// Shows a relative time with one-minute resolution, such as "5 min. ago". An
			// unparsable date is shown as its raw string.
			if (luDate != null)
				dateText = DateUtils.getRelativeTimeSpanString(luDate.getTime(), now.getTime(), 1000L * 60L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateText = audioItem.date;
		}
		
		TextView title_text = (TextView)findViewById(R.id.title_text);
		if (title_text != null)
		{
			title_text.setText(title);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The shown position is one-based, so trackIndex 0 in a playlist of 5 gives x_of_y the
			// values 1 and 5.
			String track_text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(track_text);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
			{
				trackTextView.setVisibility(View.GONE);
			}
		}
		
		
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}
		
		
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null)
		{
			String description_text;
			// A null description shows the no_description text. An empty one is shown as it is.
			if (description == null)
			{
				description_text = getString(R.string.no_description);
			}
			else
			{
				description_text = description;
			}
			descriptionTextView.setText(description_text);
		}
		
		String artist_text = audioItem.artist;
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artist_text.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText(artist_text);
				artistTextView.setVisibility(View.VISIBLE);				
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		updateCacheStatus(audioItem.uri);		
		CacheItem.CacheState cacheStatus = getCacheStatus(audioItem.uri);
		// The download bar stays visible only while this item is actively downloading.
		if (cacheStatus != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// The duration is in seconds while the seek bar works in milliseconds. For example, 1800
		// seconds gives a maximum of 1,800,000. A duration of zero leaves the previous maximum and
		// total time.
		if (audioItem.duration > 0)	{
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null)	{
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Clearing first and then restoring means a track with no saved position shows 0:00
		// instead of the previous track's time.
		resetProgress();
		restoreCachedProgress(audioItem.uri);

		updateGotoItem();
		updateMenuItems();
		// This runs last, so a live service state overrides the cached position and status set
		// above.
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}


	/**
	 * A saved position of zero or less leaves the seek bar where it is.
	 */
	private void restoreCachedProgress(String filename)	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(filename);
			if (seekPosition > 0)
			{
				if (getSeekBar() != null)	{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
			}
		}	
	}	


	/**
	 * Looks the seek bar up fresh each time, since onStop clears the field. Nothing happens until
	 * the audio service is bound.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean locationSynced = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			// The live duration and position are used only when the service is prepared and on
			// this track. Otherwise the cached position, or zero, is shown.
			if (audioService.isPrepared() && locationSynced)
			{
				seekBar.setMax(audioService.getDuration());
				
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int length = audioService.getDuration();
				setTotalTime(length > 0 ? TimeFormatter.formatMillis(length) : "0:00");
				
				if (audioService.isPlaying())
				{
					// Starts the one-second polling chain, which only continues while playback
					// does.
					seekBar.postDelayed(progressUpdater, 1000L);	
				}
			}
			else
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null)
				{
					int seekPosition = audioCacheService.getProgress(audioItem.uri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			
			// Only user drags act. They seek the service when it is on this track, and always
			// update the time label and the cached position, so a track that is not playing still
			// remembers where the user left it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null)
								audioCacheService.setProgress(getCurrentUrl(), progress);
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
			
			// The pause button shows only when the service is playing this exact track.
			updateControlButtons(audioService.isPlaying() && locationSynced);
		}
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the same track after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Restores the playlist and track, then binds both services and registers the receivers. The
	 * bound and pending flags prevent binding twice when onStart runs again without an onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)	{
			playlist = Podcast35814_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)	{
			if (trackIndex != -1)	{
				showTrack(trackIndex);
			}	else	{
				Intent startIntent = getIntent();
				if (startIntent != null)	{
					int startTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (startTrackIndex != -1)
						showTrack(startTrackIndex);
				}
			}
		}
	
		// The default play mode is reread on every start, so changes made in the preferences
		// screen take effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed.
		// startAudioService also starts it when playback begins.
		if (!audioBound && !audioBindPending)
		{
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it outlives the binding. BIND_IMPORTANT
		// raises its priority while this activity is bound.
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast35814_cache.dat");
		}
	
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so the pairs stay balanced.
		if (audioServiceReceiver == null)	{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}	

		if (fileDownloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}	
		
		if (audioCacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}	
		
		// Called last, so the seek bar reflects any service that is already connected.
		setupSeekBar();
	}

	/**
	 * Reverses onStart. It saves the cache, unbinds both services, unregisters the receivers and
	 * clears cached views, so later lookups find fresh ones.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The save is requested before unbinding, while the service reference may still be set.
		// The reference can also be null here.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// A bind still in progress is unbound too, because bindService was already called for it.
		if (audioBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioBound = false;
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

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}	
		
		// Clearing these fields makes the lazy lookups find the views again after the next start.
		statusView = null;
		seekBar = null;
	}

}
