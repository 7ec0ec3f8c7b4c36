/*
 * Shows one podcast episode from the current playlist, lets the user play, pause, stream or
 * download it, and keeps the controls in step with a playback service and an audio cache service.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * cache, unbinds and unregisters them all again. Either service may still be unbound when UI code
 * runs, so helpers check for null and fall back to defaults or explicit service intents.
 * Broadcasts are matched against the selected track's URI before they touch the status line, seek
 * bar, play/pause buttons or menu visibility. trackIndex, playlist and the two service references
 * are the state shared by nearly every method, and showTrack redraws the whole screen for a chosen
 * index.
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
 * Detail screen for a single episode. The views it looks up come from audio_episode_main plus the
 * episode_controls layout that onCreate inflates into a view stub.
 */
public class Podcast34536_Episode extends MivorioActivity
{

	// Constants and classes for audio player
	
	private BlinkTimer blinker;
	/**
	 * Created in the instance initializer at the bottom of the class, so it exists before onStart
	 * or startAndBindAudio pass it to bindService.
	 */
	private ServiceConnection audioConnection;
	/**
	 * Null until onServiceConnected receives a live service, and reset to null in onStop and
	 * onServiceDisconnected, so every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * audioBindPending is set when bindService is requested and cleared in onStop. It stops
	 * onStart from binding a second time while a connection is still on its way. audioServiceBound
	 * is set only once a non-null service has connected.
	 */
	private boolean audioServiceBound, audioBindPending;
	/**
	 * Fetched from Podcast34536_PlaylistManager in onStart or onNewIntent, or replaced by the
	 * service's own playlist object in onServiceConnected when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown yet. showTrack changes it only when the index yields an item,
	 * and it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private View buttonsView;
	private TextView totalTimeText, currentTimeText, statusText;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	/**
	 * Created once in onCreate and used to delay the status refresh after a cached file is
	 * deleted.
	 */
	private Handler handler;
	/**
	 * Flipped on every tick of the blinker so the current time shows and hides while paused.
	 */
	private boolean blinkVisible;
	
	
	// Constants and classes for audio cache service
	
	private ServiceConnection cacheConnection;
	/**
	 * Set by cacheConnection and cleared in onStop or on disconnect. Many menu and status helpers
	 * return defaults such as NONE or false while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound, cacheBindPending;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private ProgressBar downloadProgress;
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, which is why
	 * refreshDownloadMenu and updateGotoCurrentItem check each one.
	 */
	private MenuItem downloadItem, cancelDownloadItem, deleteItem, gotoCurrentTrackItem;
	
	
	// Constants and classes for the FileDownloader service
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	
	// Constants and classes for LocalBroadcastManager
	
	private LocalBroadcastManager localBroadcastManager;
	
	// Activity ID, used for the podcast title in analytics
	
	int podcastId = -1;
	
	/**
	 * Only changes when a swatch supplies a background color other than -1.
	 */
	private int toolbarColor;
	
	// Controls whether a share button is shown in the Options menu
	
	private boolean shareEnabled = true;
	
	/**
	 * Static, so one checker is shared by all instances of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Reloaded from PodcastPreferences on each onStart. STREAM applies until then.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private static boolean downloadsEnabled = true;
	
	// Convenience method for getting a reference to the seek bar object, reduces need for redundancy
	
	private SeekBar getSeekBar()
	{
		// The lookup is cached, but onStop clears seekBar, so the next call after a restart finds
		// the view again.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	
	/**
	 * Plays in the user's preferred mode, then records a play event for analytics.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34536");
		}
	}
	
	/**
	 * -1 for either color means no color was extracted. A missing background keeps the current
	 * header colors, and a missing title color falls back to the toolbar theme in
	 * applyToolbarColor.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			// Each lookup is null-checked because the controls strip and the header are tinted
			// separately and either may be absent from the layout.
			LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
			if (linear != null)
				linear.setBackgroundColor(toolbarColor);
			linear = (LinearLayout)findViewById(R.id.episode_header);
			if (linear != null)
				linear.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * Default icon and text tint, used until a title color or a resolved toolbar theme replaces
	 * it.
	 */
	private int iconColor = 0xdfffffff;
	
	/**
	 * Chooses one tint and applies it to the play and pause icons and to the five header text
	 * views, so they stay legible on the toolbar background.
	 */
	private void applyToolbarColor(int titleColor)
	{
		if (titleColor == -1)
		{
			// if we didn't get a title color, then use the one from the toolbar theme attribute
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A zero resource id means the attribute did not resolve, and iconColor then keeps its
			// previous value.
			if (toolbarTheme != 0)
				iconColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
		}
		else
			iconColor = titleColor;
		
		// SRC_IN recolors only the opaque pixels of the icon drawables, so their shapes are kept
		// while the color changes.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(iconColor);
	}
	
	/**
	 * Pauses only when the playback service is on this screen's track (see pausePlayback).
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}


	/**
	 * Prefers the cache service's state for the file and uses defState only when that state is
	 * NONE or the service is unbound. For example, a downloaded file that starts playing keeps
	 * showing DOWNLOADED, while an uncached one shows the PLAYING default.
	 */
	private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState defState)
	{
		CacheItem.CacheState ret = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			ret = audioCacheService.getState(filename);
		if (ret == CacheItem.CacheState.NONE)
			ret = defState;
		return ret;
	}
	

	/**
	 * Context menus can be rebuilt while items with the same ids are already present, so an id is
	 * added only when it is not found.
	 */
	private static void addMenuItemIfMissing(android.view.ContextMenu menu, int id, int title)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, title);
	}

	
	/**
	 * STOPPED and READY clear the line instead of showing text. Every other state shows its own
	 * localized description.
	 */
	private void updateStatusText(CacheItem.CacheState newState)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (newState == CacheItem.CacheState.STOPPED || newState == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(newState.getDescription(this));
		}
	}
	
	/**
	 * Picks one of four paths for the selected item: play a local or asset file directly, play a
	 * cached remote file, stream a remote file, or start a download instead of playing. Nothing
	 * happens when there is no playlist or trackIndex is out of range.
	 */
	private void playWithMode(PlayerType mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The playlist and player type are handed to a bound service before the PLAY intent is
			// sent, so that intent's track index refers to this screen's list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			// A live stream, or an item that is neither local, an asset nor remote, matches no
			// branch below, so tapping play does nothing for it.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isAsset())
				{
					Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex); 
					i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// The seek bar position goes both into the PLAY intent and into the cache
					// record, so playback resumes there now and is still remembered later. With no
					// seek bar the position is 0.
					int seekTo = getSeekProgress();
					i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					updateStatusText(
							CacheItem.CacheState.PLAYING);
					startAndBindAudio(i);
					return;
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					// Remote playback depends on the cache service. Without it the user only sees
					// a toast.
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri))
						{
							// Item is cached, play from cache
							Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex); 
							i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// If the service is already streaming this very file, the status stays
							// STREAMING, because the cached copy takes over only on the next
							// start.
							updateStatusText(
									audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAndBindAudio(i);
						}
						else
						{
							// In STREAM mode an uncached file plays directly from the network
							// instead of being downloaded first.
							if (mode == PlayerType.STREAM)
							{
								// User prefers to stream audio rather than caching it
								Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex); 
								i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// The reverse check: if the service is already playing this file
								// from a local copy, PLAYING is shown rather than STREAMING.
								updateStatusText(
										audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
												CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBindAudio(i);
							}
							else
							{
								// Track not cached, initiate the download
								if (isDownloadable(item.uri))
								{
									// The item URI doubles as the cache key. An empty URI is
									// skipped without a message.
									String filename = item.uri;
									if (filename != null && filename.length() > 0)
									{
										// The saved position is recorded before the download
										// starts, so later playback of the cached file resumes
										// from the current seek point.
										if (StorageUtils.isDownloadAllowed())
										{
											audioCacheService.setProgress(item.uri, getSeekProgress());
											boolean started = audioCacheService.download(filename, true);
											if (!started)
												Toast.makeText(this,
														R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
											Toast.makeText(this,
													R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
							// A download request never plays anything right now. The DOWNLOADED
							// broadcast updates the screen later.
							return;
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * The service is always started as well as bound, so it keeps running after onStop unbinds.
	 * When it is already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed directly.
	 */
	private void startAndBindAudio(Intent i)
	{
		startService(i);
		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	/**
	 * Returns 0 when there is no seek bar, which means playback starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Returns "" when nothing is selected. The receivers reject empty filenames before comparing,
	 * so broadcasts never match an empty selection.
	 */
	private String getCurrentItemUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	/**
	 * The progress bar is shown only by the FileDownloader PROGRESS handler. Other callers hide
	 * it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Only a positive saved position is applied. A position of 0 or none leaves the seek bar where
	 * it is, which after resetProgress is 0:00.
	 */
	private void restoreSeekProgress(String filename)
	{
		if (audioCacheService != null)
		{
			int seekPos = audioCacheService.getProgress(filename);
			if (seekPos > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.formatMillis(seekPos));
			}
		}
	}
	
	/**
	 * Any state other than queued, downloading, downloaded or playing allows a download, including
	 * NONE for a file the cache has never seen. Returns false while the cache service is unbound.
	 */
	private boolean isDownloadable(String filename)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getState(filename);
		return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * Compares playlists with isSamePlaylist instead of by reference, because this screen and the
	 * service may hold different playlist objects for the same list.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Shows "go to current track" only when the service plays this playlist and its current item
	 * is not the one on screen. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean show = gotoCurrentTrackItem.isVisible();
			boolean active = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackSelected());
			if (show != active)
			{
				gotoCurrentTrackItem.setVisible(active);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Does nothing while the cache service is unbound, which leaves the status text as it was.
	 */
	private void updateCacheStatus(String filename)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getState(filename);
			updateStatusText(status);
		}
	}
	
	/**
	 * Shows free text such as errors or "buffering", while updateStatusText shows state
	 * descriptions. Both share the cached statusText view.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * Acts only when the service's playlist and track match this screen, so a paused tap cannot
	 * pause another episode. PAUSED is stored in the cache before the PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && isPlaylistActive() && audioService.currentTrackIndex == trackIndex)
		{
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}

	/**
	 * Null or empty names never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String filename)
	{
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl()));
	}
	
	/**
	 * Checks only that the service's playlist and track index match this screen. Callers test
	 * isPlaying or isPaused separately when they need the actual playback state.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null && playlist != null && isPlaylistActive() && audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Turns cache-service broadcasts into status text, menu and progress updates. Every action
	 * except LOADED is ignored unless its URI equals the selected item's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED names a cache file rather than an episode. Only the two files selected in
			// onStart and onServiceConnected refresh the download menu.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast34536_cache.dat"))
					{
						refreshDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Audio download is in progress, update the menu
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// Only the menu changes here. Byte counts arrive separately through the
				// FileDownloader PROGRESS broadcast.
				if (filename != null && filename.length() > 0)
					if (filename.equals(getCurrentItemUrl()))
						refreshDownloadMenu();
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// ALREADY_IN_CACHE is handled like a finished download, so the screen ends up in
				// the same state either way.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						// Audio file downloaded, update menu items and controls
						hideDownloadProgress();
						refreshDownloadMenu();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
						// The position can be saved only when the playback service is on this
						// track. Otherwise the earlier saved position is kept and only the state
						// becomes DOWNLOADED.
						if (audioCacheService != null && playlist != null)
						{
							// A position of -1 means the audio service is not on this track. In that
							// case only the state is stored and the saved position is left unchanged.
							int position = -1;
							if (isCurrentTrackPlaying())
								position = audioService.getPosition();
							if (position != -1)
								audioCacheService.setProgressAndState(filename, position, CacheItem.CacheState.DOWNLOADED);
							else	// no audio service, position unknown
								audioCacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						// Audio file deleted, show the status
						setStatusMessage(context.getString(R.string.status_deleted));
						// show deleted status for a few seconds, then update
						if (handler != null)
						{
							// After 4500 ms the deleted notice is replaced by the best current
							// status: PLAYING or PAUSED from the player if bound, otherwise the
							// cache state. The menu is refreshed as well.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null)
									{
										if (audioService.isPlaying())
											updateStatusText(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											updateStatusText(CacheItem.CacheState.PAUSED);
										else if (audioCacheService != null)
											updateStatusText(audioCacheService.getState(getCurrentItemUrl()));
									}
									else if (audioCacheService != null)
										updateStatusText(audioCacheService.getState(getCurrentItemUrl()));
									refreshDownloadMenu();
								}
							}, 4500);
						}

						// The toast appears at once, while the status line keeps the deleted
						// message until the delayed refresh.
						Toast.makeText(Podcast34536_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// audio download was cancelled
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// Cancel and error from the cache service both refresh the menu so the download
				// item can reappear.
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						updateStatusText(CacheItem.CacheState.CANCELLED);
						refreshDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				// error downloading file
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						// A non-empty service message is shown inside the error_message format.
						// Without one, the generic ERROR description is used.
						String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, msg));
						else
							updateStatusText(CacheItem.CacheState.ERROR);
						refreshDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file under FILE rather than FROM_URI, unlike the other
				// cache broadcasts.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						String newStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (newStatus != null)
						{
							// valueOf needs an exact CacheState constant name. Any other string
							// throws IllegalArgumentException in the receiver.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(newStatus);
							updateStatusText(status);
							refreshDownloadMenu();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles raw download progress, cancellation and errors from the downloader for the selected
	 * item only, and drives the progress bar that the cache receiver hides.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// audio download is in progress, update the status and progress bar
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						// Both byte counts default to 0 when an extra is missing.
						long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						// With an unknown total (0 or less), only the byte count is shown and the
						// progress bar is left untouched.
						if (totalSize > 0)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progress, totalSize,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							// Bytes are converted to progress units before they reach the
							// ProgressBar, whose max and progress are ints while the byte counts
							// are longs.
							int iProgress = TimeFormatter.toProgressUnits(progress);
							int iMax = TimeFormatter.toProgressUnits(totalSize);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(iMax);
								downloadProgress.setProgress(iProgress);
								// The bar hides itself once progress reaches the maximum, for
								// example when the last PROGRESS broadcast reports equal byte
								// counts.
								downloadProgress.setVisibility(iProgress < iMax ? View.VISIBLE : View.GONE);
							}
						}
						else
							setStatusMessage(TimeFormatter.formatBytes(context, progress,
									context.getString(R.string.downloading_x_bytesize)));

						refreshDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// audio download was cancelled
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				// error downloading file
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentItemUrl()))
					{
						String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, msg));
						else
							updateStatusText(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						refreshDownloadMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Forces the time view visible again, because the blink may have stopped it in its INVISIBLE
	 * phase.
	 */
	private void stopStatusBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startStatusBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Computes the visibility of the download, cancel and delete items from the cache state, and
	 * invalidates the menu only if one of them changed. Here the cancel item needs DOWNLOADING,
	 * while onPrepareOptionsMenu, which the invalidation triggers, also accepts QUEUED and checks
	 * downloadsEnabled.
	 */
	private void refreshDownloadMenu()
	{
		boolean refreshMenu = false;
		if (audioCacheService != null && playlist != null)
		{
			String filename = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// An item counts as downloadable only if it is remote and not yet in the cache. Local
			// and asset files never show download or cancel.
			boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(filename));
			if (downloadItem != null)
			{
				boolean show = downloadItem.isVisible();
				boolean enable = (downloadable && isDownloadable(filename));
				if (show != enable)
				{
					downloadItem.setVisible(enable);
					refreshMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean show = cancelDownloadItem.isVisible();
				boolean enable = (downloadable && isDownloading(filename));
				if (show != enable)
				{
					cancelDownloadItem.setVisible(enable);
					refreshMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean show = deleteItem.isVisible();
				boolean enable = (audioCacheService.isDownloaded(getCurrentItemUrl()));
				if (show != enable)
				{
					deleteItem.setVisible(enable);
					refreshMenu = true;
				}
			}
		}
		else
		{
			// Without a cache service or playlist, the state cannot be known, so all three items
			// are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		}
		if (refreshMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Used for the cancel entries, so a download that is still queued can be cancelled as well.
	 */
	private boolean isQueuedOrDownloading(String filename)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getState(filename);
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Redraws the screen for the given index: header texts, artist block, cache status, duration,
	 * saved position, menu items and playback state. An index with no item changes nothing, so the
	 * previous track stays selected.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;
				String date = "";
				// A parsable date is shown relative to now at minute resolution, with abbreviated
				// units and months. Text that does not parse is shown unchanged.
				if (item.date != null && item.date.length() > 0)
				{
					Date aDate = DateParser.parse(item.date);
					Date now = new Date();
					if (aDate != null)
						date = DateUtils.getRelativeTimeSpanString(aDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;	// not a date, just show the value
				}
				
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null)
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					// x_of_y gets a one-based position. For example, index 0 in a 12-item playlist
					// is formatted with 1 and 12.
					String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackStr);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				textView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// A null description becomes the no_description string, while an empty one is
				// shown as empty.
				if (description == null)
					description = getString(R.string.no_description);
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(description);
				
				{
					String artist = item.artist;
					View view = findViewById(R.id.artist_line);
					TextView secondaryArtistTextView = (TextView)findViewById(R.id.artist_text);
					TextView secondaryArtistHeadingView = (TextView)findViewById(R.id.artist_heading);
					// The artist heading, divider line and text are shown or hidden together,
					// based on whether the artist string is non-empty.
					if (artist.length() > 0)
					{
						if (secondaryArtistHeadingView != null)
							secondaryArtistHeadingView.setVisibility(View.VISIBLE);
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (secondaryArtistTextView != null)
						{
							secondaryArtistTextView.setText(artist);
							secondaryArtistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (secondaryArtistHeadingView != null)
							secondaryArtistHeadingView.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						if (secondaryArtistTextView != null)
							secondaryArtistTextView.setVisibility(View.GONE);
					}
				}
				
				// The progress bar is left alone only while this item is downloading. The next
				// PROGRESS broadcast then resizes it.
				updateCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Item durations are in seconds and the seek bar works in milliseconds. For
				// example, 1800 s becomes a max of 1,800,000. A duration of 0 keeps the previous
				// max and total time.
				if (item.duration > 0)
				{
					showTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// The previous track's position is cleared first, so an item with no saved
				// progress starts at 0:00 instead of inheriting it.
				resetProgress();
				restoreSeekProgress(item.uri);
				updateGotoCurrentItem();
				refreshDownloadMenu();
				// Runs last so the buttons, blink and status reflect the playback service once the
				// cache status has been written.
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				// The podcast's display name is looked up by the index that onCreate resolved.
				String podcastTitle = AppUtils.getActivityName(this, podcastId);
				Analytics.trackEvent("Podcast (" + podcastTitle + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * Unlike isQueuedOrDownloading, a QUEUED file does not count here.
	 */
	private boolean isDownloading(String filename)
	{
		if (audioCacheService == null)
			return false;
		return (audioCacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast34536_activity_title);
	}
	
	
	/**
	 * Handles the numeric ids that onCreateContextMenu adds. Cases that return true skip the
	 * analytics event at the end. Ids 14 and 15, and id 11 when an item exists, break out and are
	 * logged as plays.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The pending play intent is handed to the cache service so the episode
						// can start once its download completes.
						int pendingIntentId = RequestCodes.next();
						PendingIntent intent = Podcast34536.createPendingPlayIntent(this, playlist, trackIndex, audioItem.title,
								pendingIntentId);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentItemUrl(), false, true, intent);
						}
						else
						{
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent that carries the URI, the autoplay flag and the
							// pending intent.
							Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
							svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
							startService(svcIntent);
						}
						break;
					}
				}
				return true;
			// Plain download: autoplay is false, so finishing only updates the cache state.
			case 12:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentItemUrl(), false);
				}
				else
				{
					Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
					svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				return true;
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentItemUrl());
				return true;
			// Id 14 always streams, whatever the user's preference. Id 15 follows the preferred
			// playMode.
			case 14:
				playWithMode(PlayerType.STREAM);
				break;
			case 15:
				playWithMode(playMode);
				break;
			// Pauses only when the service's current track is this one.
			case 16:
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
			case 17:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item. The seek bar is reset only when that item is the one on screen.
			case 18:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Deletes the cached copy through the bound service, or with a DELETE intent when the
			// service is not bound.
			case 19:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentItemUrl());
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases above that break instead of returning.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast34536");
		return true;
	}
	
	
	/**
	 * Sets up the controls, click and long-press handling, and the podcast index. The services and
	 * playlist are not available yet; they arrive in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast34536_activity_title);
		
		// The controls layout is inflated into the stub. NO_ID leaves the inflated root's own id
		// in place rather than giving it another one.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		
		if (playClickListener == null)
			playClickListener = new PlayClickListener();

		if (handler == null)
			handler = new Handler();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, pause button or button area opens the context menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseClickListener == null)
			pauseClickListener = new PauseClickListener();
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// The index is resolved only once per instance and is used later for the analytics podcast
		// name.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast34536");
		
		// On a fresh instance playlist is still null here, so the restored index is only kept.
		// onStart then shows it after fetching the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
			
		// If state wasn't restored above, check the intent
		
		if (playlist != null && trackIndex == -1)
		{
			Intent i = getIntent();
			if (i != null)
			{
				int index = i.getIntExtra("TRACK_INDEX", -1);
				// Use the current playlist from the PlaylistManager
				playlist = Podcast34536_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the icons use the toolbar theme's color until a swatch supplies a title color.
        applyToolbarColor(-1);
	}
	
	
	@Override
	protected void setContentView()
	{
		// Layout whose ids (seekbar, play, pause, status_text and others) all the lookups in this
		// class rely on.
		setContentView(R.layout.audio_episode_main);
	}

	
	/**
	 * Builds the long-press menu from the current cache and playback state, using ids 11 to 19
	 * that onContextItemSelected handles. Nothing is added until both the cache service and the
	 * playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers remote items that are not cached yet. Cached and local items go
			// to the play/pause/stop branch below.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentItemUrl()))
			{
				if (downloadsEnabled)
				{
					if (isDownloadable(getCurrentItemUrl()))
					{
						addMenuItemIfMissing(menu, 
								11,
								R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12,
								R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentItemUrl()))
					addMenuItemIfMissing(menu, 13,
							R.string.audio_context_menu_cancel_download);
				String filename = getCurrentItemUrl();
				boolean enableStreaming = true;
				if (audioCacheService != null)
				{
					CacheItem.CacheState status = audioCacheService.getState(filename);
					// Streaming is offered only while the file is not already streaming,
					// downloading, downloaded, playing or paused.
					enableStreaming = (status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING
							&& status != CacheItem.CacheState.PAUSED);
				}
				if (enableStreaming)
					addMenuItemIfMissing(menu, 14,
							R.string.audio_context_menu_stream);
				// Pause needs the service to be on this track and actually playing. Stop also
				// accepts paused.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16,
							R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17,
							R.string.audio_context_menu_stop);
			}
			else	// not downloadable
			{
				// Here only play is offered, because with no service isCurrentTrackPlaying returns
				// false and the condition holds.
				if (audioService == null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				else	// audioService != null
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16,
								R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17,
								R.string.audio_context_menu_stop);
				}
			}
			// Rewind makes sense only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.isDownloaded(getCurrentItemUrl()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			
		}
	}
	

	/**
	 * Keeps references to the menu items that the refresh methods toggle later. The share item is
	 * shown as an action with the share icon, or removed when sharing is disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	
	/**
	 * Runs after each invalidate and recomputes all visibilities. Go-to-current needs the
	 * service's playlist to match and its current index to be set and differ from trackIndex.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(active && index != -1 && index != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}
		// Download items additionally require downloadsEnabled. Without it, or without the cache
		// service or playlist, all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String filename = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(filename));
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isDownloadable(filename));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentItemUrl()));
		}
		else
		{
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
	@Override
	public void onDestroy()
	{
		// Stops the blink timer so its runnable no longer toggles the time view once the activity
		// is destroyed.
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}
	
	
    @Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}
	
	
	/**
	 * Called when the activity is reused for a new episode. The playlist is replaced only if the
	 * manager has one, and an intent without TRACK_INDEX leaves the current track shown.
	 */
	@Override
	public void onNewIntent(Intent i)
	{
		if (i != null)
		{
			setIntent(i);
			Playlist newPlaylist = Podcast34536_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int index = i.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		
		switch (item.getItemId())
		{
			// Jumps to the playlist's current item, or explains with a toast why it cannot.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
						showTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
		    // Builds "title (artist, album, date) uri", omitting missing parts. For example, a
		    // title T with artist A, no album and a parsable date D gives "T (A, D) U". A date
		    // that does not parse is dropped, so an item with only such a date gives "T () U".
		    case R.id.share:
		        i = new Intent(Intent.ACTION_SEND);
		        i.setType("text/plain");
		        String trackTitle = "";
		        String activityTitle = getTitle().toString();
		        if (playlist != null)
		        {
		        	AudioItem audioItem = playlist.getItem(trackIndex);
			        if (audioItem != null)
			        {
	        			trackTitle = audioItem.title;
	        			
	        			String artist = audioItem.artist;
	        			String album = audioItem.album;
	        			String date = audioItem.date;
	        			
	        			boolean hasArtist = (artist != null && artist.length() > 0);
	        			boolean hasAlbum = (album != null && album.length() > 0);
	        			boolean hasDate = (date != null && date.length() > 0);
	        			
	        			if (hasArtist || hasAlbum || hasDate)
	        			{
	        				trackTitle += " (";
	        				if (hasArtist)
	        				{
	        					trackTitle += artist;
	        					if (hasAlbum)
	        						trackTitle += ", " + album;
	        					if (hasDate)
	        					{
	        						Date publishedDate = DateParser.parse(date);
	        						if (publishedDate != null)
	        							trackTitle += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), 
	        								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
	        				else if (hasAlbum)
	        				{
	        					trackTitle += album;
	        					if (hasDate)
	        					{
        							Date publishedDate = DateParser.parse(date);
        							if (publishedDate != null)
        								trackTitle += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), 
        									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
        					else if (hasDate)
        					{
        						Date publishedDate = DateParser.parse(date);
        						if (publishedDate != null)
        							trackTitle += DateUtils.formatDateTime(this, publishedDate.getTime(), 
        								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        					}
        					trackTitle += ")";
	        			}
	        			
	        			trackTitle += " ";
	        			trackTitle += audioItem.uri;
			        }
			        // Once a playlist exists, trackTitle is shared, and it stays empty if no item
			        // is at trackIndex. The window title is used only when there is no playlist.
			        activityTitle = trackTitle;
		        }
		        
		        i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
		        startActivity(i);
				return true;
		    // Same rewind steps as context menu id 18.
		    case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
		    	return true;
		    // Plain download with autoplay off, through the bound service or a DOWNLOAD intent.
		    case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentItemUrl(), false);
				else
				{
					Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
					svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				return true;
		    case R.id.cancel_download:
		    	if (audioCacheService != null)
		    		audioCacheService.cancelDownload(getCurrentItemUrl());
				return true;
		    case R.id.delete:
		    	if (audioCacheService != null)
		    		audioCacheService.deleteCachedFile(getCurrentItemUrl());
		    	else
		    	{
		    		Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
		    				getApplicationContext(), AudioCacheService.class);
		    		deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
		    		startService(deleteIntent);
		    	}
				return true;
			// Stop is sent only if the service is playing this screen's playlist, so another list
			// keeps playing.
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
		    case R.id.preferences:
		    	i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
    /**
     * Mirrors the playback service's broadcasts onto the buttons, seek bar and status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// A broadcast about another player type, another playlist position or another item
				// resets this screen to idle, because the player is not on the episode shown.
				if (playerType != 2 || playlist == null || currentItem == null ||
						playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
				else
				{
					// valueOf needs an exact PlaybackState constant name in the STATE extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopStatusBlink();
						// The cache state stays visible while playing when it is more specific,
						// for example STREAMING or DOWNLOADED. Otherwise PLAYING is shown.
						updateStatusText(
								resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startStatusBlink();
						updateStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopStatusBlink();
						updateStatusText(
								resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopStatusBlink();
						// "Buffering" is shown only for remote items without a cached copy. Local
						// preparation leaves the status line unchanged.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null ||
									!audioCacheService.isDownloaded(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
					// Once playback really starts, the go-to-current menu item may need to hide or
					// show.
					if (state == AudioService.PlaybackState.Playing)
						updateGotoCurrentItem();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates for other files are ignored. Matching ones move the seek bar
				// and are stored so playback can resume later.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (isCurrentFile(filename))
				{
					int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(filename, pos);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to a new track only while it plays this screen's playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive())
					showTrack(newTrackIndex);
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					updateStatusText(CacheItem.CacheState.ERROR);
			}
		}

    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and the "material" key to the shared checker, which decides if the
		// parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Looks the view up lazily and caches it for later calls.
	 */
	private void showTotalTime(String duration)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(duration);
	}
	
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// The time text is reset even when no seek bar exists.
		setCurrentTime("0:00");
	}
	
	
	/**
	 * Re-finds the seek bar every time and chooses its source. When the service is prepared and on
	 * this track, it uses the live position and duration. Otherwise it uses the cache's saved
	 * position. It also reinstalls the drag listener and the play/pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null)
			return;
		boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean active = (playlistMatches && audioService.currentTrackIndex == trackIndex);
		// An unprepared service or another track means the saved progress is the only position
		// available.
		if (!audioService.isPrepared() || !active)
		{
			// no track playing, grab position from cached file info
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			if (audioCacheService != null && item != null)
			{ 
				int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatMillis(seekPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}
		else
		{
			// current track is playing, set length and position from the audio service, don't wait for notifications
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int len = audioService.getDuration();
			if (len > 0)
				showTotalTime(TimeFormatter.formatMillis(len));
			else
				showTotalTime("0:00");
			// The one-second update loop starts only while audio is actually playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// the user changed the position using the seek bar; only seek the audio if the current
					// item is in use by the player
					if (fromUser && audioService != null)
					{
						boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean active = (playlistMatches && audioService.currentTrackIndex == trackIndex);
						if (active)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentItemUrl(), progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			
			}
		);
		// Uses the active flag computed above for the same service and track.
		boolean playing = (audioService.isPlaying() && active);
		updatePlayPauseButtons(playing);
	}
	
	
	/**
	 * Moves the seek bar once per second while this track plays. It posts itself again only while
	 * the service is playing, so pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean active = (playlistMatches && audioService.currentTrackIndex == trackIndex);
				if (active)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};
	
	
	private void setCurrentTime(String duration)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(duration);
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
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


	/**
	 * Exactly one of play or pause is visible. Tapping the surrounding button area does the
	 * opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Applies the service's current state on demand, as the STATE_CHANGED receiver does when a
	 * broadcast arrives. If the service is on another track, the buttons show play and the blink
	 * stops.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			final boolean ourTrack = isCurrentTrackPlaying();
			updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
			if (!ourTrack)
			{
				stopStatusBlink();
				return;
			}
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopStatusBlink();
				updateStatusText(
						resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startStatusBlink();
				updateStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				// Unlike the receiver, a stopped player here restores the saved position after the
				// reset, so reopening an episode shows where it left off.
				restoreSeekProgress(getCurrentItemUrl());
				stopStatusBlink();
				updateStatusText(
						resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopStatusBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null ||
							!audioCacheService.isDownloaded(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Compares the playlist's own current index, which can differ from what the service reports.
	 */
	private boolean isCurrentTrackSelected()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	private CacheItem.CacheState getCacheStatus(String filename)
	{
		if (audioCacheService != null)
			return audioCacheService.getState(filename);
		return CacheItem.CacheState.NONE;
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate, and shown in onStart once the playlist is available.
		savedInstanceState.putInt("Track", trackIndex);

	}

	
	/**
	 * Loads the playlist, shows the saved or requested track, reads the play mode, binds both
	 * services if not bound or pending, registers the broadcast receivers and syncs the seek bar.
	 * onStop undoes the bindings and receivers.
	 */
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
			playlist = Podcast34536_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent svcIntent = getIntent();
				if (svcIntent != null)
				{
					int index = svcIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}
		
		// Read on every start so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !audioBindPending)
		{
			audioBindPending = true;
			// START is only bound here, not started. Playback intents later start the service
			// through startAndBindAudio.
			Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheBindPending)
		{
			cacheBindPending = true;
			// The cache service is started as well as bound, so it survives the unbind in onStop.
			// BIND_IMPORTANT raises the service's priority while this activity is bound.
			Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(svcIntent);
			bindService(svcIntent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			// Already bound, so onServiceConnected will not run again. The cache files are
			// selected again here instead.
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast34536_cache.dat");
			}
		}
		
		// Receivers are registered only when their field is null. onStop nulls them, so each start
		// registers a fresh set.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}
		
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}
		
		// Shows saved progress at once, or does nothing until audioService connects and calls it
		// again.
		updateSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the service reference is dropped a few lines below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// A pending bind is unbound too, since bindService was already called for it, which also
		// cancels a connection that has not arrived.
		if (audioServiceBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;			
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Cleared so the next getSeekBar or updateStatusText call finds the views again.
		statusText = null;
		seekBar = null;
	}
	
	{
		// Instance initializer: runs during construction, so both connections exist before any
		// lifecycle method binds a service.
		audioConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				
				// If no service comes back, the connection is ignored and audioServiceBound stays
				// false.
				if (audioService == null)
					return;
				
				audioServiceBound = true;
				
				updateSeekBar();
				
			    if (playlist != null)
			    {
			    	Playlist currentTrackList = audioService.getPlaylist();
			    	if (currentTrackList != null && currentTrackList.size() != 0)
			    	{
			    		// For the same list, this screen adopts the service's object, so current
			    		// index and playback state are read from what the service uses.
			    		if (playlist.isSamePlaylist(currentTrackList))
			    			playlist = currentTrackList;
			    		else if (currentTrackList.playbackState != AudioService.PlaybackState.Preparing &&
			    				currentTrackList.playbackState != AudioService.PlaybackState.Playing &&
			    				currentTrackList.playbackState != AudioService.PlaybackState.Paused)
			    		{
			    			// A different playlist replaces the service's list only when that list
			    			// is not preparing, playing or paused.
			    			audioService.setPlaylist(playlist);
			    			audioService.playerType = 2;
			    		}
			    	}
			    	else
			    	{
			    		audioService.setPlaylist(playlist);
		    			audioService.playerType = 2;
			    	}
				    
				    // The options menu depends on the service, so it is rebuilt now that the
				    // service has connected.
				    supportInvalidateOptionsMenu();
				    
					// Reopening while this track is paused starts the blink at once instead of
					// waiting for the next state broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
							audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							startStatusBlink();
					}
			    }
			    else	// playlist == null
			    {
					// With no playlist of its own yet, the screen adopts the service's list if
					// this activity class or owner started it, and shows the track the service is
					// on.
					Playlist currentTrackList = audioService.getPlaylist();
					if (currentTrackList != null && currentTrackList.size() > 0 &&
							audioService.getPlayerType() == 2)
					{
						// check if current context is same as service context
						String thisClassName = getClass().getName();
						if (thisClassName.equals(currentTrackList.activityClassName) ||
								thisClassName.contains(currentTrackList.ownerName))
						{
							// already playing in this context, update UI to match
							playlist = currentTrackList;
							showTrack(playlist.getCurrentIndex());
						}
					}
			    }
			}

			public void onServiceDisconnected(ComponentName name)
			{
				audioServiceBound = false;
				audioService = null;
			}
		};
		
		cacheConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				
				cacheServiceBound = true;
				
				if (audioCacheService != null)
				{
					// Selects the shared cache file, then loads this podcast's cache file unless
					// it has already been marked as loaded.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadCacheFileIfNotMarked("Podcast34536_cache.dat");
					
					if (playlist != null)
					{
				    	// update GUI elements based on stored cache status
				    	
				    	AudioItem item = playlist.getItem(trackIndex);
				    	if (item != null)
				    	{
				    		updateCacheStatus(item.uri);
				    		// The saved position is restored only when the player is not on this
				    		// track. Otherwise updateSeekBar shows the live position.
				    		boolean isCurrentFile = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				    				&& audioService.currentTrackIndex == trackIndex);
				    		if (!isCurrentFile)
				    			restoreSeekProgress(item.uri);
				    	}
					    
					    refreshDownloadMenu();
					}
				}
			}

			public void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;
				audioCacheService = null;
			}
		};
	}

	{
		// toggles the current time display while playback is paused
		blinker = new BlinkTimer(
				new Runnable()
				{

					// Tick of the paused blink: toggles the current time between visible and
					// invisible. stopStatusBlink makes it visible again.
					public void run()
					{
						if (currentTimeText != null)
						{
			   				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			   				blinkVisible = !blinkVisible;
						}
					}
				});
	}

}
