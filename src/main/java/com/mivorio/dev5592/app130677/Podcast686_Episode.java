/*
 * Shows one episode of a playlist on a detail screen and drives its playback and caching through
 * two bound services: an audio service that plays tracks and an audio cache service that downloads
 * files and keeps a state and a saved position for each file. onStart loads the playlist, shows
 * the track at trackIndex, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters them, so the service references are null between
 * a stop and the next connection. Commands go out as service intents or direct service calls, and
 * results come back as broadcasts that update the seek bar, play/pause buttons, status text and
 * menu items. A track counts as this screen's when the service holds the same playlist and its
 * current index equals trackIndex.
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

/**
 * Detail activity for a single episode. Its fields are shared by click listeners, service
 * connections, local broadcast receivers and posted runnables, all of which Android delivers on
 * the main thread.
 */
public class Podcast686_Episode extends MivorioActivity {

	/**
	 * Stays -1 until onCreate looks up this screen's activity index, which is then used only to
	 * build the analytics label in showTrack.
	 */
	int sourceId = -1;

	/**
	 * Index of the shown episode in playlist, or -1 while none is shown. It is saved under "Track"
	 * in instance state and compared with the service's currentTrackIndex to decide whether
	 * service events concern this screen.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item; otherwise the share item is forced
	 * into the toolbar.
	 */
	private boolean showShareOption = true;
	/**
	 * Overwritten from the podcast preferences on every onStart. In playTrack, STREAM streams a
	 * remote file that is not downloaded, while any other value starts a download of it instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Posts delayed work on the main thread; used to restore the status text a few seconds after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * These four items are cached by onCreateOptionsMenu and stay null until the options menu
	 * exists, so every updater checks them for null first.
	 */
	private MenuItem goToCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * Adds the entry only when no item with this id exists yet, so calling it twice for the same
	 * id leaves one entry.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int resId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}
	/**
	 * A value of -1 means take the color from the toolbar theme attribute; if that attribute does
	 * not resolve (id 0), seekColor keeps its previous value. The chosen color then tints the play
	 * and pause icons and five text views; views missing from the layout are skipped.
	 */
	private void applyToolbarColor(int seekbarColor) {
		if (seekbarColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				android.content.res.Resources.Theme primaryColor = ThemeUtils.resolveTheme(this, toolbarThemeResId);
				seekColor = ThemeUtils.extractColor(primaryColor);
			}
		} else {
			seekColor = seekbarColor;
		}
		// apply color to various image buttons
		ImageView img;
		img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(seekColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(seekColor, PorterDuff.Mode.SRC_IN);
		}
		// apply color to various text views
		TextView txt;
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(seekColor);
		}
		txt = (TextView)findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(seekColor);
		}
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(seekColor);
		}
		txt = (TextView)findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(seekColor);
		}
		txt = (TextView)findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(seekColor);
		}
	}
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Starts playback of the shown track, or a download of it, depending on where the file is.
	 * Local files and assets play at once; remote files play from the cache when downloaded,
	 * otherwise stream when preferredPlayer is STREAM, otherwise start a download if the cache
	 * allows one. Each PLAY intent carries the seek bar position as SEEK_TO and writes the same
	 * position to the cache, so the resume point survives. Live streams fall through with no
	 * action.
	 */
	private void playTrack(PlayerType preferredPlayer) {
		// With no playlist or an index outside it, nothing happens at all, not even a status
		// change.
		if (playlist!=null && playlist.isValidIndex(trackIndex)) {
			// The playlist goes to the service before the PLAY intent, so the intent's TRACK_INDEX
			// refers to this playlist and not to whatever the service held before.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Player type 2 marks the service's playlist as belonging to this kind of screen;
				// onServiceConnected and the STATE_CHANGED receiver test for the same value.
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// file is available on the device - play immediately
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// The seek bar works in milliseconds (showTrack sets its max to duration times
					// 1000), so the bar's progress is directly a playback offset.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					// The cache service may not be bound yet; the position is then only sent with
					// the intent and not persisted.
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					// Shows PLAYING before the service reports back, so the status responds to the
					// tap at once; later broadcasts overwrite it.
					setStatusState(CacheState.PLAYING);
					// startAndBind binds only if not yet bound, so repeated plays reuse the one
					// connection.
					startAndBind(intent);
				} else if (item.isLiveStream()) {
					// missing file - nothing to play
				} else if (item.isRemote()) {
					// remote audio file
					if (audioCacheService != null) {
						// A downloaded copy takes priority over the preferred player, so a cached
						// file never streams.
						if (audioCacheService.isDownloaded(item.uri)) {
							// was downloaded, so play from cache
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// Shows STREAMING only when the service is already streaming this same
							// file, otherwise PLAYING; a null audioService short-circuits to
							// PLAYING.
							setStatusState(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBind(intent);
						} else {
							// not downloaded
							if (preferredPlayer == PlayerType.STREAM) {
								// play from stream
								Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								// Same PLAY intent as the other branches; whether the service
								// streams or plays is decided by the service from the item, not by
								// this intent.
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// The mirror of the cached case: PLAYING only when the service is
								// already playing this file from a local copy, otherwise
								// STREAMING.
								setStatusState(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBind(intent);
							} else if (isDownloadable(item.uri)) {
								// download
								String uri = item.uri;
								// A null or empty uri is skipped with no message.
								if ((uri != null) && (uri.length() > 0)) {
									// Downloads need external storage; without it only a toast is
									// shown and the cache is not touched.
									if (StorageUtils.isExternalStorageAvailable()) {
										// The position is stored before the download starts, so a
										// later play from the cache resumes at the current bar
										// position.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// A false result from the cache service only produces an
										// error toast; the status text is left as it was.
										if (!audioCacheService.download(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Reached when the file is remote but the cache service is not bound; no
						// playback is attempted.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	/**
	 * Connection to the audio service. On connect it reconciles this screen's playlist with the
	 * one the service holds, then refreshes the seek bar and menus; on disconnect it drops the
	 * reference.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service over through serviceReference; a null result aborts the
			// callback and leaves serviceBound false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService==null)
				return;
			serviceBound = true;

			// Called before the playlist reconciliation, so the seek bar reflects the service
			// state as it was on arrival.
			setupSeekBar();

			// Three cases when this screen has a playlist: the service holds nothing, so ours is
			// loaded; it holds the same playlist, so its instance is adopted and current index and
			// playback state are shared; it holds another one, which is replaced only when it is
			// not preparing, playing or paused.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// nothing playing or no playlist - load in our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Adopting the service's instance means later getCurrentIndex calls on
					// playlist report the service's position.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// service is playing our playlist
						playlist = currentPlaylist;
					} else {
						// currently playing another playlist
						if ( (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
							 (currentPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
							 (currentPlaylist.playbackState != AudioService.PlaybackState.Paused) ) {
							// stopped playing, so load in our new playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// update controls
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the service is paused on this very item, the blinking time label is
					// stopped so the paused position stays visible.
					if ( (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused) ) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
			} else {
				// our playlist is empty
				// is the service playing our kind of playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist when it is
				// of player type 2 and was created for this class, matched by full class name or
				// by containing ownerName, and then shows its current track.
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// might be our playlist...
						String className = Podcast686_Episode.this.getClass().getName();
						if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
							// this is our playlist - use it!
							Podcast686_Episode.this.playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here; audioBindPending is reset in onStop, which also
			// decides whether to unbind.
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Connection to the audio cache service. On connect it selects the cache files, then refreshes
	 * the status, the saved seek position and the download menu items for the shown track.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound becomes true even when the reference is null, so onStart will not bind
			// again until onStop resets it.
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and then loads this podcast's own cache file
				// unless it is already marked; onStart repeats the same pair when the service is
				// already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast686_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// only restore the saved position if the service isn't playing this track
						if (!isPlayingCurrentTrack()) {
							restoreSeekPosition(item.uri);
						}
					}
					updateMenuItems();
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
	 * Null until onServiceConnected and again after onStop or a disconnect; every use checks for
	 * null first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set when bindService is called and before the connection arrives, so onStart does not bind
	 * twice; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean audioBindPending;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The cache-service counterpart of audioBindPending, with the same role in onStart and onStop.
	 */
	private boolean cacheBindPending;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so each visible period gets one fresh registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The episode list being shown. It may be the very instance the audio service holds, after
	 * adoption in onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Returns the cache state of fileUrl, or defaultValue when the cache service is unbound or
	 * reports NONE. For example, a file the cache has never seen resolves to PLAYING when
	 * syncWithService passes PLAYING as the default.
	 */
	private CacheState resolveCacheState(String fileUrl, CacheState defaultValue) {
		CacheState state = CacheState.NONE;
		if (audioCacheService!=null)
			state = audioCacheService.getState(fileUrl);
		if (state != CacheState.NONE)
			return state;
		// not found - use default
		return defaultValue;
	}
	/**
	 * The service is always started so it keeps running after this screen unbinds. It is bound
	 * only once; when already bound, the connection callback will not fire again, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	/**
	 * Attached to the pause button and, while playing, to the buttons container; it only pauses
	 * when the service is on this track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	/**
	 * Plays with the preferred player type from preferences, then records a play event for
	 * analytics.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast686");
		}
	}
	/**
	 * Refreshes the seek bar and time label from the service once per second. Values are written
	 * only when the service is on this track, and the runnable reposts itself only while the
	 * service is playing, so a pause or stop ends the loop until setupSeekBar starts it again.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			// Runs only while the service is playing or paused; a stopped or unbound service ends
			// the loop without touching the bar.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean playingCurrent = (playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (playingCurrent) {
					int pos = audioService.getPosition();
					// A position of 0 or below shows the bar at 0 and the label as 0:00.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Default tint used until applyToolbarColor replaces it from the theme or the toolbar swatch.
	 */
	private int seekColor = -536870913;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * A null or empty url never matches, so broadcasts without a FILE extra are ignored even while
	 * no track is shown and getCurrentFileUrl returns an empty string.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}
	/**
	 * Checks only this screen's playlist; unlike isPlayingCurrentTrack it does not require the
	 * service to hold the same playlist.
	 */
	private boolean isCurrentTrack() {
		// see if this track is the playlist's current track
		return playlist!=null && playlist.getCurrentIndex()==trackIndex;
	}
	/**
	 * True only when the service holds this playlist and its current index equals trackIndex; this
	 * is the test for whether service state belongs to the shown episode.
	 */
	private boolean isPlayingCurrentTrack() {
		// see if this track matches the one playing in the audio service
		return (audioService!=null) && (playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	/**
	 * True when the service holds this playlist, whichever track of it is current.
	 */
	private boolean isPlaylistPlaying() {
		// see if our playlist is the one loaded in the audio service
		return (audioService!=null) && (playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * False without a cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a download, so NONE, PAUSED, STREAMING, CANCELLED and ERROR all do.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (audioCacheService==null)
			return false;
		CacheState state = audioCacheService.getState(fileUrl);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}
	/**
	 * False without a cache service; the cancel options use this so a download waiting in the
	 * queue can also be cancelled.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService==null)
			return false;
		CacheState state = audioCacheService.getState(fileUrl);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}
	private boolean isDownloading(String fileUrl) {
		if (audioCacheService==null)
			return false;
		CacheState state = audioCacheService.getState(fileUrl);
		return state == CacheState.DOWNLOADING;
	}
	/**
	 * NONE while the cache service is unbound.
	 */
	private CacheState getCacheState(String fileUrl) {
		if (audioCacheService != null)
			return audioCacheService.getState(fileUrl);
		return CacheState.NONE;
	}
	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item at
	 * trackIndex; receivers reject empty uris, so the empty value never matches a broadcast.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	/**
	 * A no-op while the cache service is unbound, so the status text keeps whatever it showed
	 * before.
	 */
	private void updateStatusFor(String fileUrl) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getState(fileUrl));
		}
	}
	/**
	 * The progress bar is looked up lazily and kept; a layout without it makes this a no-op.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	/**
	 * Reads the saved millisecond offset for fileUrl from the cache. A value of 0 or below leaves
	 * the bar untouched, which after showTrack's reset means it stays at 0.
	 */
	private void restoreSeekPosition(String fileUrl) {
		// restore our position
		if (audioCacheService != null) {
			int newPos = audioCacheService.getProgress(fileUrl);
			if (newPos > 0 && getSeekBar() != null) {
				seekBar.setProgress(newPos);
				setCurrentTime(TimeFormatter.formatMillis(newPos));
			}
		}
	}
	/**
	 * Looks the seek bar up lazily; onStop nulls the field, so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar==null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	/**
	 * Pauses only when the service is playing this track. The cache is marked PAUSED before the
	 * PAUSE intent goes out, so the stored state is already correct when the service's
	 * STATE_CHANGED broadcast arrives.
	 */
	private void pausePlayback() {
		// pause track
		if ((audioService!=null) && (playlist!=null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex==trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileUrl(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	/**
	 * Both time setters look their view up lazily and skip silently when the layout lacks it.
	 */
	private void setCurrentTime(String timeStr) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(timeStr);
		}
	}
	private void setTotalTime(String timeStr) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(timeStr);
		}
	}
	/**
	 * Exactly one of play and pause is visible, and a click on the buttons container does the
	 * opposite of the current state: pause while playing, play otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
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
	 * STOPPED and READY clear the text, so an idle track shows no status; every other state shows
	 * its description.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getDescription(this));
		}
	}
	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	/**
	 * Re-finds the seek bar and fills it from the service when the service is prepared on this
	 * track: max from duration, progress and labels from position, and the once-per-second updater
	 * when playing. Otherwise the bar shows the cached position, or 0, and keeps the max that
	 * showTrack set from the item. It then installs the drag listener and sets the play/pause
	 * buttons.
	 */
	private void setupSeekBar() {
		// set up our seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// With no audio service the method returns after the lookup, so it is run again from
		// onServiceConnected once the service arrives.
		if (seekBar != null && audioService != null) {
			final boolean playingCurrent = (playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && playingCurrent) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					this.seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// A duration of 0 or below shows 0:00 as the total time.
				setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// restore our position
				if (audioCacheService != null && item != null) {
					// The saved position is read from the shown item's uri, so each episode
					// resumes at its own offset.
					int newPos = audioCacheService.getProgress(item.uri);
					if (newPos > 0) {
						seekBar.setProgress(newPos);
						setCurrentTime(TimeFormatter.formatMillis(newPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on every call. A user drag seeks the service
			// only when it is on this track, but always updates the label and saves the progress,
			// so dragging an idle track sets where the next play starts.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean playingCurrent = (playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (playingCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			// Pause shows only when the service is playing and the playing track is this one.
			setPlayPauseVisibility((audioService.isPlaying() && playingCurrent));
		}
	}
	/**
	 * Shows the episode at index: fills title, position in list, description, date and artist,
	 * then status, download progress, seek bar and menus. An index with no item is ignored and
	 * trackIndex keeps its old value. syncWithService runs last, so live service state overrides
	 * what was restored from the cache.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		this.trackIndex = index;

		String string;
		String title;
		// A null artist becomes empty, which later hides the artist heading, rule and text
		// together.
		String artist = item.artist != null ? item.artist : "";
		String desc;
		String date;

		title = item.title;
		desc = item.description;
		date = item.date;

		// A parseable date becomes a phrase relative to now, with minute resolution and
		// abbreviated month and units; an unparseable date is shown as the raw string.
		if (date != null && date.length() > 0) {
			Date parsedDate = DateParser.parse(date);
			Date now = new Date();
			if (parsedDate != null)
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}

		// find the views
		TextView titleText = (TextView) findViewById(R.id.title_text);
		// The views are looked up on every call and each is skipped when the layout lacks it.
		TextView trackText = (TextView) findViewById(R.id.track_text);
		TextView descText = (TextView) findViewById(R.id.description_text);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// set text
		if (titleText != null) {
			titleText.setText(title);
		}
		if (trackText != null) {
			if (trackIndex != -1 && playlist != null) {
				// The position is shown one-based: index 2 in a list of 10 passes 3 and 10 to the
				// x_of_y string.
				string = getString(R.string.x_of_y, trackIndex+1, playlist.size());
				trackText.setText(string);
				trackText.setVisibility(View.VISIBLE);
			} else {
				trackText.setVisibility(View.GONE);
			}
		}
		if (descText != null) {
			// A missing description shows the no_description text instead of leaving the previous
			// episode's text in place.
			if (desc == null)
				desc = getString(R.string.no_description);
			descText.setText(desc);
		}
		if (dateText != null) {
			if (date != null && date.length() > 0) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			} else {
				dateText.setVisibility(View.GONE);
			}
		}
		// Heading, rule and text are shown or hidden together, so an episode without an artist
		// leaves no empty heading.
		if (artist.length() > 0) {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.GONE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		updateStatusFor(item.uri);
		// The download bar stays visible only while this file is downloading; any other state
		// hides it.
		if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// item.duration is in seconds and the bar works in milliseconds: a 1800 second episode
		// gives a max of 1,800,000, matching the millisecond positions the service reports. A
		// duration of 0 leaves the previous max and total time.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(1000 * item.duration); //seconds * 1000
		}
		// Reset before restore, so a new track starts at 0 unless the cache holds a saved position
		// for it.
		resetSeekBar();
		restoreSeekPosition(item.uri);
		updateGoToMenuItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
	}
	/**
	 * The go-to-current item is visible only while the service holds this playlist and its current
	 * track is not the shown one; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToMenuItem() {
		if (goToCurrentMenuItem != null) {
			boolean visible = goToCurrentMenuItem.isVisible();
			// show only while our playlist plays another track
			boolean show = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != show) {
				goToCurrentMenuItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Recomputes the download, cancel and delete items for the shown file and invalidates the menu
	 * once if any of them changed. Download needs a remote file that is not downloaded and a state
	 * that allows it, cancel here needs DOWNLOADING, and delete needs a downloaded copy; without
	 * the cache service or a playlist all three are hidden.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Local files and assets are never downloadable, so they show neither download nor
			// cancel.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUrl);
			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean show = canDownload && isDownloadable(fileUrl);
				if (visible != show) {
					downloadMenuItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				boolean show = canDownload && isDownloading(fileUrl);
				if (visible != show) {
					cancelDownloadMenuItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean show = audioCacheService.isDownloaded(getCurrentFileUrl());
				if (visible != show) {
					deleteMenuItem.setVisible(show);
					changed = true;
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			// The invalidation makes onPrepareOptionsMenu recompute every item, and that method
			// also counts QUEUED for the cancel item.
			supportInvalidateOptionsMenu();
		}
	}
	private void stopBlink() {
		if (blinkHandler != null)
			blinkHandler.stop();
	}
	/**
	 * Starts only when both the timer and the time label exist, and makes the label visible first
	 * so the blink begins from a shown state.
	 */
	private void startBlink() {
		if (blinkHandler != null) {
			if (currentTimeText != null) {
				blinkHandler.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets the bar and the label to zero; it does not change the bar's max.
	 */
	private void resetSeekBar() {
		if (seekBar==null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	/**
	 * Brings buttons, blinking and status in line with the service after a track is shown. If the
	 * service is on another track, play is shown and the time label blinks. Otherwise each
	 * playback state is handled as the STATE_CHANGED receiver does, except that Stopped also
	 * restores the cached position.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingCurrentTrack()) {
			setPlayPauseVisibility(false);
			startBlink();
			return;
		}
		// Only a Playing service shows pause; Paused, Stopped and Preparing all show play.
		setPlayPauseVisibility(audioService.isPlaying());

		AudioService.PlaybackState s = audioService.getPlaybackState();
		if (s == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startBlink();
			String fileUrl = getCurrentFileUrl();
			// While playing, the cache state such as DOWNLOADING or STREAMING is shown when the
			// cache knows the file, and PLAYING otherwise.
			setStatusState(resolveCacheState(fileUrl, CacheState.PLAYING));
		} else if (s == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheState.PAUSED);
		} else if (s == AudioService.PlaybackState.Stopped) {
			// After a stop the bar first goes to 0, then jumps to the cached resume point if one
			// is saved.
			resetSeekBar();
			restoreSeekPosition(getCurrentFileUrl());
			startBlink();
			String fileUrl = getCurrentFileUrl();
			setStatusState(resolveCacheState(fileUrl, CacheState.STOPPED));
		} else if (s == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist!=null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// Buffering text appears only for remote files without a local copy, because a
					// cached file needs no network.
					if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Handles the audio service's state, position, track and error broadcasts. Broadcasts from
	 * another screen's playback are filtered by player type and by comparing the item and index
	 * with the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// STATE_CHANGED applies here only for player type 2, a matching current item and
				// the playlist's current index equal to trackIndex; any other state change resets
				// the controls to an idle look.
				if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
					// STATE must be the name of a PlaybackState; valueOf throws for a null or
					// unknown name.
					AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisibility(s == AudioService.PlaybackState.Playing);
					if (s == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startBlink();
						String fileUrl = getCurrentFileUrl();
						setStatusState(resolveCacheState(fileUrl, CacheState.PLAYING));
					} else if (s == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusState(CacheState.PAUSED);
					} else if (s == AudioService.PlaybackState.Stopped) {
						// Unlike syncWithService, a stop reported here resets the bar to 0 without
						// restoring the cached position.
						resetSeekBar();
						startBlink();
						String fileUrl = getCurrentFileUrl();
						setStatusState(resolveCacheState(fileUrl, CacheState.STOPPED));
					} else if (s == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist!=null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
									setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Only a start of playback can change which track is current, so the go-to
					// item is rechecked only then.
					if (s == AudioService.PlaybackState.Playing) {
						updateGoToMenuItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					startBlink();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String currentUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// A position update is applied and saved to the cache only for the shown file, so
				// the cache follows the service's offset while playing.
				if (isCurrentFile(currentUrl)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(currentUrl, seekPosition);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown on this screen
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to a new track only while the service holds this
				// playlist; an unchanged index is ignored.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
					showTrack(newTrackIndex);
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// ERROR is shown only while bound; the broadcast carries no file, so it is not
				// matched against the shown track.
				if (audioService!=null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles raw download progress, cancel and error broadcasts for the shown file. DOWNLOADED is
	 * in its filter but matches no branch here; completion is handled by the cache receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// With a known total the status shows bytes done of the total, and the
					// progress bar is updated and hidden once progress reaches the total. With a
					// total of 0 the status shows only bytes done and the bar is left untouched.
					if (max > 0) {
						String statusString = TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(statusString);
						// Both byte counts pass through toProgressUnits before reaching
						// ProgressBar, which takes int values.
						int progressK = TimeFormatter.toProgressUnits(progress);
						int maxK = TimeFormatter.toProgressUnits(max);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(maxK);
							downloadProgress.setProgress(progressK);
							boolean isDownloadComplete = progressK >= maxK;
							downloadProgress.setVisibility(isDownloadComplete ? View.GONE : View.VISIBLE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Called on every progress broadcast; it invalidates the menu only when an
					// item's visibility changes.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty message is shown inside the error_message text; otherwise
						// the generic ERROR description is used.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts for the shown file: completion, queueing, cancel, deletion, errors
	 * and state changes, plus loading of this screen's cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ALREADY_IN_CACHE is treated exactly like a finished download.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheState.DOWNLOADED);
					// Saves the current playback position with the downloaded state when the audio
					// service is on this track; otherwise only the state is saved.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						// store the current playback position along with the new state
						int seekPosition = -1;
						// -1 marks that the service is not on this track; only then is the state
						// saved without a position, so a stored resume point is not overwritten.
						if (isPlayingCurrentTrack())
							seekPosition = audioService.getPosition();
						if (seekPosition != -1)
							audioCacheService.setProgressAndState(fromUri, seekPosition, CacheState.DOWNLOADED);
						else
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusState(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen selects trigger a refresh, since they
					// hold the download states the menu depends on.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast686_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted notice stays 4500 ms, then the status is rebuilt: PLAYING or
						// PAUSED from the service when it is playing or paused, otherwise the
						// cache state, and the menu is refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusState(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusState(CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusState(audioCacheService.getState(getCurrentFileUrl()));
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getState(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast686_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (state != null) {
						// STATUS must be the name of a CacheState; valueOf throws for an unknown
						// name, while a null value is skipped by the check above.
						CacheState newState = CacheState.valueOf(state);
						setStatusState(newState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Holds the visibility to apply on the next tick; it is flipped after each tick, so the label
	 * alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Each run applies the pending visibility to the time label and flips it; with no label
	 * nothing changes and the flag keeps its value.
	 */
	private Runnable showBlink = new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	/**
	 * Drives showBlink; started by startBlink and stopped by stopBlink and onDestroy.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(showBlink);
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Static and true; when false, onPrepareOptionsMenu hides every download item and the context
	 * menu leaves out download options.
	 */
	static private boolean downloadEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast686_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in an array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the style key "material".
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Acts on the context menu ids that onCreateContextMenu adds, 11 to 19. Play, stream and a
	 * successful download-and-play break out to record a play event; the other ids return at once
	 * without analytics.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 15: // play
				playTrack(playerType);
				break;
			case 16: // pause
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			// Rewind seeks the service to 0 whenever it holds this playlist, clears the saved
			// progress of the playlist's current item, and resets the bar only when that item is
			// the shown one.
			case 18: // rewind
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Stop is sent whenever the service holds this playlist, even if it is playing another
			// of its tracks.
			case 17: // stop
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 14: // stream
				playTrack(PlayerType.STREAM);
				break;
			// With the cache service bound the download is started directly; otherwise a DOWNLOAD
			// intent starts the service, so the command works before binding completes.
			case 12: // download
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUrl(), false);
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones; the cache service fires it to start playback once the download
						// ends.
						int requestCode = RequestCodes.next();
						PendingIntent pi = Podcast686.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, pi);
						} else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						break;
					}
				}
				// Reached when there is no playlist or no item at trackIndex: nothing is
				// downloaded and no analytics event is recorded.
				return true;
			// Cancel works only through a bound cache service; there is no intent fallback as
			// there is for download and delete.
			case 13: // cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());
				return true;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast686");
		return true;
	}
	/**
	 * Inflates the playback controls, wires the play and pause buttons and registers them and the
	 * container for the long-press context menu. It then restores the saved track index and
	 * applies the initial colors; the playlist itself is loaded in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast686_activity_title);

		// The stub is swapped for the episode controls layout; NO_ID keeps the inflated root's own
		// id, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// setup play and pause button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The index is looked up once; it is used only for the analytics label.
		if (sourceId == -1)
			sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast686");

		// The restored index is shown by onStart once the playlist is loaded; showTrack here runs
		// only if a playlist is already set.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist comes from the playlist manager, so the screen shows whatever list
				// it currently holds.
				playlist = Podcast686_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Starts from the theme color; onToolbarSwatchReady may later replace it with the toolbar
		// swatch.
		applyToolbarColor(-1);
	}
	/**
	 * Builds the long-press menu from the shown file's cache state and the service's playback
	 * state. The header is always set, but entries are added only while the cache service is bound
	 * and a playlist exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		// A file that cannot or need not be downloaded (no item, not remote, or already cached)
		// gets only play, pause and stop entries.
		if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentFileUrl())) {
			// nothing to download - only show playback options
			if (audioService == null) {
				// show play if not currently playing
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				// show play if not currently playing
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				// show pause if we are playing
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				// show stop if we are playing or paused
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// remote file not downloaded yet
			if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
				// Both download entries need the static switch and a state that allows a download.
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// see if we can stream it
			CacheState state = audioCacheService.getState(getCurrentFileUrl());
			// Stream is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean streamable = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
			if (streamable) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			// show pause if we are playing
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			// show stop if we are playing or paused
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		// show rewind if we have proceeded at all into the audio
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind is offered once the bar has moved past 0, whether or not the service is
			// playing.
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// show delete if we've downloaded the file
		if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
			// Delete is offered whenever a downloaded copy exists, in either branch above.
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	/**
	 * Inflates the episode menu and caches the four items whose visibility changes later. When
	 * sharing is enabled the share item is forced into the toolbar with its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		if (!showShareOption)
			menu.removeItem(R.id.share);
		else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// The base class receives the inflater and the menu, and its result becomes this method's
		// result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}
	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Switches to the playlist manager's current playlist when it has one, and shows TRACK_INDEX
	 * from the new intent; -1 keeps the episode on screen.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent == null)
			return;
		setIntent(newIntent);
		int newTrackIndex;
		Playlist currentPlaylist = Podcast686_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null)
			playlist = currentPlaylist;
		newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
		if (newTrackIndex != -1)
			showTrack(newTrackIndex);
	}

	/**
	 * Handles the toolbar and overflow items. Share and preferences break out of the switch to
	 * start an activity; all the other items return at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUrl(), false);
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Without a playlist the share text is the activity title; with a playlist but no
				// item at trackIndex it ends up empty.
				String trackTitle = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String releaseDate = audioItem.date;

						boolean hasAuthor = (author!=null) && (author.length() > 0);
						boolean hasAlbum = (album!=null) && (album.length() > 0);
						boolean hasReleaseDate = (releaseDate!=null) && (releaseDate.length() > 0);

						String albumTitle = "";
						// Builds "title (author, album, date)": for example title T with album A
						// and a parseable date D gives "T (A, D)". An unparseable date is dropped
						// while the parentheses stay, so a title with only such a date becomes "T
						// ()".
						if (hasAuthor || hasAlbum || hasReleaseDate) {
							albumTitle = title + " (";
							Date date;
							if (hasAuthor) {
								albumTitle = albumTitle + author;
								if (hasAlbum) {
									albumTitle = albumTitle + ", " + album;
								}
								if (hasReleaseDate) {
									date = DateParser.parse(releaseDate);
									if (date != null)
										albumTitle = albumTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								albumTitle = albumTitle + album;
								if (hasReleaseDate) {
									date = DateParser.parse(releaseDate);
									if (date != null)
										albumTitle = albumTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasReleaseDate) {
								date = DateParser.parse(releaseDate);
								if (date != null)
									albumTitle = albumTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = albumTitle + ")";
						}
						// The item uri is appended after a space, so the shared text carries a
						// link to the file.
						trackTitle = title + " " + audioItem.uri;
					}
					shareText = trackTitle;
				}
				// The text is wrapped in the listening_to string and sent as plain text.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Recomputes every dynamic item each time the menu is prepared, so it corrects any item the
	 * incremental updaters left out of date. Go-to-current shows only when the service holds this
	 * playlist and its current index is set and differs from the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentMenuItem.setVisible(correctPlaylist && (currentIndex !=-1) && (currentIndex != trackIndex));
			} else {
				goToCurrentMenuItem.setVisible(false);
			}
		}
		// The static switch, an unbound cache service or a missing playlist hides all three
		// download items.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			// hide all download options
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
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteFile = item != null && item.isRemote();
			// see if we've downloaded it already
			boolean isDownloaded = audioCacheService.isDownloaded(fileUrl);
			// Here cancel also shows for QUEUED files, so a download waiting to start can be
			// cancelled.
			boolean isDownloadable = isRemoteFile && !isDownloaded;
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(isDownloadable && isDownloadable(fileUrl));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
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
	/**
	 * The shown index is saved under "Track", which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	/**
	 * Loads the playlist if needed and shows the restored or requested track, then reads the play
	 * mode, binds both services, registers the receivers and refreshes the seek bar. Work that
	 * needs the services waits for their connection callbacks, because the references are null
	 * until then.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// An existing playlist is kept, so one adopted from the service or set by onNewIntent
		// survives a stop and start.
		if (playlist == null)
			playlist = Podcast686_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
						showTrack(newTrackIndex);
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound, not started, on entry; startAndBind starts it when the
		// user plays.
		if (!serviceBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started and then bound, so it keeps running after onStop unbinds
		// it. If it is still bound, the cache files are selected again instead.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// start service in the background so it is always running
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast686_cache.dat");
		}
		// onStop unregisters and nulls each receiver, so every start registers exactly one fresh
		// instance on the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter audioStatusIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioStatusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioStatusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioStatusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioStatusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			audioStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioStatusIntentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFileIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			downloadFileIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			downloadFileIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			downloadFileIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			downloadFileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFileIntentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFileIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			cacheFileIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			cacheFileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFileIntentFilter);
			}
		}
		// After a fresh bind audioService is still null here, so this only refreshes the view
		// reference; onServiceConnected fills the bar.
		setupSeekBar();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Runs while audioCacheService still holds the bound service, before the reference is
		// cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbinds when bound or when a bind is still pending, then resets both flags so onStart
		// binds again.
		if (serviceBound || audioBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These view references are cleared so the next start looks the views up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A toolbar color of -1 leaves the backgrounds of the controls and header as they are. The
	 * status bar color is passed to applyToolbarColor, where -1 again means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int appToolbarColor, int statusBarColor) {
		if (appToolbarColor != -1) {
			toolbarColor = appToolbarColor;
			LinearLayout containerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (containerLayout != null) {
				containerLayout.setBackgroundColor(toolbarColor);
			}
			containerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (containerLayout != null) {
				containerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(statusBarColor);
	}

}
