/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, seek,
 * rewind, download, cancel and delete it. onStart binds to an audio playback service and an audio
 * cache service and registers three local broadcast receivers; onStop saves the cache and undoes
 * all of these. Service callbacks and broadcasts flow back into loadTrack, bindSeekBar and
 * syncPlaybackState, which refresh the text views, seek bar, play/pause buttons and option menu
 * items. The playlist, trackIndex and both service references are shared by every handler, and any
 * of them may be null at a given moment, so nearly every method checks them before use.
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

public class Podcast3269_Episode extends MivorioActivity {
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, neither
	 * offers the download items.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it by activity name; it only feeds the analytics label
	 * built in loadTrack.
	 */
	int podcastId = -1;	
	private AudioCacheService audioCache;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop, and that null check is what stops onStart from registering a second copy.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private FileDownloaderReceiver downloaderReceiver;
	private SeekBar seekBar;
	private AudioService audioService;
	private boolean audioConnected;
	/**
	 * Set as soon as bindService is called, before onServiceConnected arrives; together with
	 * audioConnected it keeps onStart from binding twice and lets onStop unbind a binding that has
	 * not connected yet.
	 */
	private boolean audioBindPending; 
	private AudioServiceReceiver audioReceiver;
	private ProgressBar downloadProgress;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache binding that audioBindPending plays for the audio binding.
	 */
	private boolean cacheBindPending;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded. It is saved under
	 * "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private View buttonsView;
	/**
	 * Overwritten in onStart from PodcastPreferences; the play button and context item 15 use it,
	 * while context item 14 always streams.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Toggled on each blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Default tint for the controls; it is kept only when applyToolbarColor is called with -1 and
	 * the theme has no toolbar_theme attribute.
	 */
	private int iconColor = 0xdfffffff;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looks the seek bar up lazily, because onStop clears the field and the view must be fetched
	 * again after a restart. Callers test this method for null and then use the seekBar field
	 * directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Uses the cache's state for fileName whenever it is not NONE. Returns defaultState when the
	 * cache is unbound or reports NONE.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
		CacheItem.CacheState currentState = (audioCache != null)? audioCache.getState(fileName) : CacheItem.CacheState.NONE;
		if (currentState != CacheItem.CacheState.NONE) {
			return currentState;
		}
		return defaultState;
	}


	/**
	 * -1 is the sentinel for "no color supplied", as in onCreate and when the swatch has no title
	 * color. The chosen color tints the play and pause icons with SRC_IN, so only the drawable's
	 * opaque shape takes the color, and it becomes the text color of five labels. Any view missing
	 * from the layout is skipped.
	 */
	private void applyToolbarColor(int requestedColor) {
		// -1 means no color was supplied, so take it from the toolbar theme
		if (requestedColor == -1) {
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A zero attribute id means the theme does not define toolbar_theme, so iconColor
			// keeps its previous value.
			if (attrId != 0) {
				android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, attrId);
				int themeColor = ThemeUtils.extractColor(theme);
				iconColor = themeColor;
			}
		}
		else {
			iconColor = requestedColor;
		}
		ImageView playicon = (ImageView)findViewById(R.id.play);
		if (playicon != null) {
			playicon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);    // Set color
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);    // Set color
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(iconColor);
		}
		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		timeView = (TextView)findViewById(R.id.track_text);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		timeView = (TextView)findViewById(R.id.date_text);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
	}

	/**
	 * The service is started before binding so it keeps running after this screen unbinds in
	 * onStop. When a binding already exists, onServiceConnected will not fire again, so the seek
	 * bar is refreshed here instead.
	 */
	private void startAndBindAudio(Intent playIntent) {
		startService(playIntent);
		if (!audioConnected) {
			audioBindPending = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);			    
		}									
		else { 
			bindSeekBar();
		}
	}

	/**
	 * Keeps a context menu item id from being added twice, since several branches of
	 * onCreateContextMenu can ask for the same item.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int resourceId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, resourceId);
		}
	}


	/**
	 * STOPPED and READY clear the status line; every other state shows its description. The view
	 * is looked up again after onStop has cleared it.
	 */
	private void setStatusText(CacheItem.CacheState newState) { 
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);	
		}
		if (statusText != null) {
			if ((newState != CacheItem.CacheState.STOPPED) && (newState != CacheItem.CacheState.READY)) {
				statusText.setText(newState.getDescription(this));
			}
			else {
				statusText.setText("");
			}
		}
	}



	/**
	 * Chooses among three routes for the shown track. Local files and assets are played directly.
	 * For a remote, non-live item, a downloaded copy is played; otherwise the item is streamed
	 * when playerType is STREAM, or queued for download when it is not. Live streams, invalid
	 * indexes and null items do nothing, and a remote item with the cache unbound only shows a
	 * toast.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// The service gets this playlist before the PLAY intent is sent, so the
				// TRACK_INDEX extra indexes the same list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} 
				// kick off intent to start playing
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null ) {
					if (item.isLocalFile() || item.isAsset()) {
						Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
						startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						// The seek bar holds either the live position or the progress restored
						// from the cache, so playback starts where the bar shows. The same value
						// is written back to the cache so it is kept for later.
						int seekPosition = getSeekPosition();
						startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
						if (audioCache != null) {
							audioCache.setProgress(item.uri, seekPosition);
						}
						setStatusText(CacheItem.CacheState.PLAYING);
						startAndBindAudio(startServiceIntent);
					}
					else if (!item.isLiveStream() && item.isRemote()) {
						if (audioCache != null) {

							if (audioCache.isDownloaded(item.uri)) {
								Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								audioCache.setProgress(item.uri, seekPosition);
								CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
								// is the requested item currently being streamed?
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
								setStatusText(state);
								startAndBindAudio(startServiceIntent);		
							}
							else if (playerType == PlayerType.STREAM) {
								Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								audioCache.setProgress(item.uri, seekPosition);
								CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
								// is the requested item currently being played?
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
									state = CacheItem.CacheState.PLAYING;
								}
								setStatusText(state);
								startAndBindAudio(startServiceIntent);		
							}
							else {						
								// canDownload rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
								// so tapping play again while a download is under way does not
								// queue it twice.
								if (canDownload(item.uri)) {
									String uri = item.uri;
									if ((uri != null) && (uri.length() > 0)) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The seek position is stored before the download
											// starts, so restoreProgress can put the bar back
											// there once the file is ready.
											audioCache.setProgress(item.uri, getSeekPosition());
											if (!audioCache.download(uri, true)) {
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
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}



	/**
	 * Makes exactly one of play and pause visible and points the container's click handler at the
	 * matching action, so a tap on the whole button area toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);					
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);					
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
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
	 * With the cache unbound it answers false, so no download is offered until the cache service
	 * connects.
	 */
	private boolean canDownload(String downloadUri) {
		if (audioCache == null) { return false; }
		CacheItem.CacheState state = audioCache.getState(downloadUri);
		if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)
				|| (state == CacheItem.CacheState.DOWNLOADED)|| (state == CacheItem.CacheState.PLAYING)) {
			return false;
		}
		return true;
	}

	/**
	 * Fills every view from playlist item index and then calls the helpers that sync status,
	 * progress, menus and playback controls. If the playlist returns no item, trackIndex and the
	 * screen stay as they were.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					// A parsable date becomes a relative span with abbreviated units, measured
					// from now with minute resolution. A date that does not parse is shown exactly
					// as the feed gave it, and an empty date hides the date view.
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null) {
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}

				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The label is one-based: index 0 in a 12-item playlist reads as 1 of 12
					// through the x_of_y format.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView)findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText((description != null)? description : getString(R.string.no_description));
				}
				TextView headingView = (TextView)findViewById(R.id.artist_heading);
				View dividerView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artist = item.artist;
				// A non-empty artist shows the heading, divider and text together; an empty one
				// hides all three, so the heading never appears without a name.
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);	
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}

				}
				// update the status text
				updateStatusFor(item.uri);

				// The progress bar stays visible only while the track is downloading, so
				// FileDownloaderReceiver can keep moving it.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					// hide the progress bar
					hideDownloadProgress();
				}

				// Item durations are in seconds but the seek bar works in milliseconds: a
				// 90-second episode gives a maximum of 90000. A zero duration leaves the previous
				// maximum in place until bindSeekBar reads the real one from the service.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The bar is zeroed first and then the cached position is applied, so a track with
				// no saved progress shows 0:00 instead of the previous track's position.
				resetProgress();
				restoreProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}
	/**
	 * True whenever the bound service holds this same playlist, whatever its playback state and
	 * whichever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));	
	}

	private boolean isDownloading(String fileName) {
		if (audioCache == null) { return false; }
		return (audioCache.getState(fileName) == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Compares the playlist's own current index with the shown track; updateGotoTrackItem uses it
	 * to tell whether the user is looking at a different episode.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);

	}


	/**
	 * The same listener instances are reused for the buttons and, through updatePlayPauseButtons,
	 * for the buttons container.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast3269");
		}
	}  

	final class PauseClickListener  implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}


	/**
	 * Handles the playback service connection and decides whose playlist wins when this screen and
	 * the service disagree.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder gives the service through a reference that can return null; the method
			// then returns early and audioConnected stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) { return; }
			audioConnected = true;
			bindSeekBar();
			if (playlist != null) {
				Playlist incomingPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. The same playlist is replaced by the
				// service's instance, so current index and playback state are shared. A different
				// playlist is replaced only when the service is not preparing, playing or paused,
				// so audio from elsewhere is never cut off.
				if ((incomingPlaylist == null) || (incomingPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(incomingPlaylist)) {
					playlist = incomingPlaylist;
				}
				else if ((incomingPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
						(incomingPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
						(incomingPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// When the service is paused on exactly this track, blinking stops so the time
				// display stays steady.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			}
			else {
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// is for player type 2 and belongs to this class, either by exact class name or by
				// containing its ownerName, and then shows the service's current track.
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast3269_Episode.this.getClass().getName();
						if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName)) {
							playlist = serviceList;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}	    
	};

	/**
	 * When the cache connects, it selects the shared cache file, loads this podcast's own cache
	 * file and then refreshes status and menus for the shown track.
	 */
	private ServiceConnection cacheConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Marked bound even when the reference comes back null, so onStop still unbinds the
			// connection.
			cacheBound = true;
			if (audioCache != null) {
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.loadCacheFileIfNotMarked("Podcast3269_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {						
						updateStatusFor(item.uri);	
						boolean seekSet = false;
						// When the service is already on this track, bindSeekBar shows the live
						// position, so the cached position is not applied over it.
						if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
							seekSet = true;	
						}
						if (!seekSet) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}	    
	};



	/**
	 * Syncs the seek bar with the service. When the service is prepared and on this track, the bar
	 * shows its live millisecond position and duration; otherwise it shows the progress stored in
	 * the cache. It does nothing until the service is bound, and it installs the drag listener
	 * each time it runs.
	 */
	private void bindSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isCurrentList = ((this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()));
			isCurrentList = (isCurrentList && (audioService.currentTrackIndex == trackIndex));
			// isPrepared guards getDuration and getPosition; before preparation the cached
			// progress is the only meaningful value.
			if (audioService.isPrepared() && isCurrentList) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int currentTime = audioService.getPosition();
				if (currentTime > 0){
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.formatMillis(currentTime));
				}
				else {
					seekBar.setProgress(0);	
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();

				String totalTime = "0:00";
				if (duration > 0) {
					totalTime = TimeFormatter.formatMillis(duration);
				}
				setTotalTime(totalTime);
				if (audioService.isPlaying()) {
					// The updater is scheduled on the seek bar's own queue and reschedules itself
					// while audio plays, so ticks stop once playback does.
					seekBar.postDelayed(progressUpdater, 1000);
				}


			}
			else {
				AudioItem item = (playlist != null)? playlist.getItem(trackIndex) : null;
				if ((audioCache != null) && (item != null)) {
					int currentTime = audioCache.getProgress(item.uri);
					if (currentTime > 0){
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.formatMillis(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// Only user drags are handled; programmatic setProgress calls from the
							// updater and receivers also fire this listener and must not seek.
							if (fromUser) {
								if (audioService != null) {
									boolean isCurrentList = ((Podcast3269_Episode.this.playlist != null) && Podcast3269_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()));
									isCurrentList = (isCurrentList && (audioService.currentTrackIndex == trackIndex));
									// When the service is on another track, dragging only moves
									// the bar and saves the cached position, which becomes the
									// start point the next time playTrack reads getSeekPosition.
									if (isCurrentList) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.formatMillis(progress));
									if (audioCache != null) {
										audioCache.setProgress(getCurrentFile(), progress);
									}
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

			// Shows the pause button only when the service is playing and on this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentList ? true : false);
		}
	}

	/**
	 * Listens for the playback service's local broadcasts and keeps the controls in step with it.
	 * Each action is ignored unless it concerns the shown track of this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerTypeInt = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// A state change for another player type, another playlist item or another track
				// resets this screen to idle: zero progress, play button shown, time blinking.
				if ((playerTypeInt != 2) || (playlist == null) || (item == null) ||
						(playlist.getCurrentIndex() != trackIndex) || !item.isSameAs(playlist.getCurrentItem())) {
					// not for us, go ahead and reset
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				else {
					// STATE must carry the exact name of a PlaybackState constant for valueOf to
					// succeed.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
					updatePlayPauseButtons((newState == AudioService.PlaybackState.Playing));

					if (newState == AudioService.PlaybackState.Playing) {
						bindSeekBar();
						startBlinking();
						// While playing, a more specific cache state such as STREAMING or
						// DOWNLOADED takes priority over the plain PLAYING text.
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (newState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (newState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {							
								// Buffering is shown only for remote items that are not yet fully
								// downloaded, because a local copy does not need to buffer.
								if (trackItem.isRemote() && ((audioCache == null) || !audioCache.isDownloaded(trackItem.uri))) {									
									// remote item that is not cached yet: show buffering status
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			}

			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions are matched by file uri, not by track index, and each accepted
				// position is also stored in the cache so it survives leaving the screen.
				if (isCurrentFile(fileName)) {
					// update the seek time	
					int seekTime = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekTime);
						setCurrentTime(TimeFormatter.formatMillis(seekTime));
					}
					if (audioCache != null) {
						audioCache.setProgress(fileName, seekTime);							
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// don't care
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service holds this
				// playlist; the index check avoids reloading the episode already shown.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);	
				}
			}
		}
	}

	/**
	 * Returns "" when nothing is loaded; isCurrentFile rejects empty names, so "" never matches an
	 * incoming broadcast.
	 */
	private String getCurrentFile() {
		String fileName = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				fileName = item.uri;
			}
		}
		return fileName;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCache == null) { return false; }
		CacheItem.CacheState state = audioCache.getState(fileName);
		return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True when the service holds this playlist and its current index is the shown track, even
	 * when audio is paused or stopped, which is why callers add their own isPlaying or isPaused
	 * checks.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}


	/**
	 * Reacts to cache service broadcasts. Every uri-specific action is applied only when its uri
	 * equals the shown track's file, so events for other episodes are dropped.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the shared cache file and this podcast's own cache file, the two loaded in
				// cacheConnection and onStart, trigger a menu refresh.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast3269_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}			
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);	

					//resolve the current position
					int currentPosition = -1;
					if (uri != null && audioCache != null && playlist != null) {
						if (isCurrentTrackPlaying()) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
							audioCache.setProgressAndState(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}	
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					// The deleted message stays for 4.5 seconds (4500 ms); after that the status
					// falls back to the service's playing or paused state, or to the cache's state
					// for the file.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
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
									else {
										if (audioCache != null) {
											setStatusText(audioCache.getState(getCurrentFile()));
										}
									}
								}
								else if (audioCache != null) { 
									setStatusText(audioCache.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);

					}
					Toast.makeText(Podcast3269_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));	
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {						
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile())) {
					String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (stateStr != null) {
						// STATUS must hold the exact name of a CacheState constant for valueOf to
						// succeed.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateStr);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns download progress, cancel and error broadcasts for the shown track into status text
	 * and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long maxProgress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// When the total is known, the status shows bytes of total, for example 5 MB
					// of 20 MB, and both values go through toProgressUnits before setting the bar.
					// The bar hides once progress reaches the maximum. A zero total means unknown
					// length, so only the byte count is shown and the bar is left alone.
					if (maxProgress > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressUnits = TimeFormatter.toProgressUnits(progress);
						int maxProgressUnits = TimeFormatter.toProgressUnits(maxProgress);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgressUnits);
							downloadProgress.setProgress(progressUnits);
							downloadProgress.setVisibility((progressUnits < maxProgressUnits)? View.VISIBLE : View.GONE);
						}					
					} 
					else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}			
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));	
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					// A failed download hides the bar whether or not an error message came with
					// it.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	/**
	 * The BlinkTimer runs this runnable to flash the current-time label while playing, preparing
	 * or stopped. It does nothing until setCurrentTime has found the label.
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


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast3269_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void setContentView() {    	
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities treated as this screen's parents come from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private void stopBlinking() {
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	/**
	 * Blinking starts only after the time label has been found, and the label is made visible so
	 * the first tick does not leave it hidden.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			if (currentTimeText != null) {
				blinkHelper.start();
				currentTimeText.setVisibility(View.VISIBLE);	
			}
		}
	}
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);					
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);					
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	/**
	 * Looks the bar up on demand, because it can be hidden before any progress broadcast has
	 * arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	/**
	 * Unlike setStatusText, this shows free text, such as buffering, deleted or byte counts,
	 * instead of a cache state description.
	 */
	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);	
		}	
		if (statusText != null) {
			statusText.setText(text);
		}
	}


	/**
	 * Runs about once a second through the seek bar. The position is updated only while the
	 * service is on this track, and the runnable reschedules itself only while audio plays, so a
	 * pause performs one final update and then stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentList = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
				isCurrentList = (isCurrentList && (audioService.currentTrackIndex == trackIndex));
				if (isCurrentList) {					

					int seekTime = audioService.getPosition();
					if (seekTime > 0) {
						seekBar.setProgress(seekTime);
						setCurrentTime(TimeFormatter.formatMillis(seekTime));
					}
					else {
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

	/**
	 * Sets both the bar and the label to zero; loadTrack and the stop paths call restoreProgress
	 * afterwards when a saved position should be shown.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar !=  null) {
			seekBar.setProgress(0);	
		}	
		setCurrentTime("0:00");
	}


	/**
	 * Pulls the current state from the service instead of waiting for a broadcast, so a freshly
	 * loaded track shows the right controls at once. It does the same work as the STATE_CHANGED
	 * handler, except that a stopped track also gets its cached position back. When the service is
	 * on another track, only the buttons and blinking change.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {

			final boolean ourTrack = isCurrentTrackPlaying();
			updatePlayPauseButtons((audioService.isPlaying() && ourTrack));
			if (!ourTrack) {
				stopBlinking();
				return;
			}
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				bindSeekBar();
				startBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreProgress(getCurrentFile());
				startBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {							
						if (item.isRemote() && ((audioCache == null) || !audioCache.isDownloaded(item.uri))) {									
							// remote item that is not cached yet: show buffering status
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() 
	{
		// Stops the blink timer before the activity goes away, so its runnable no longer touches
		// the label.
		stopBlinking();
		super.onDestroy();		
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Items 11 to 19 are handled
	 * in onContextItemSelected. Nothing beyond the header is added while the cache or playlist is
	 * missing.
	 */
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) { return; }
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// if a track is not downloaded or streaming, then we may display download options
		if ((audioCache != null) && (playlist != null)) {
			AudioItem currentTrackItem = playlist.getItem(trackIndex);
			// A remote track that is not downloaded can offer download, download-and-play, cancel
			// and stream; any other track gets the plain play, pause and stop set.
			if ((currentTrackItem != null) && currentTrackItem.isRemote() && !audioCache.isDownloaded(getCurrentFile())) {
				if (!downloadEnabled || !canDownload(getCurrentFile())) {
					// nothing to do
				}
				else {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {					
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				String fileName = getCurrentFile();

				if (audioCache != null) {
					CacheItem.CacheState state = audioCache.getState(fileName);

					// Streaming is offered only when the cache is not already streaming,
					// downloading, holding, playing or pausing this file.
					if ((state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
							&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)
							&& (state != CacheItem.CacheState.PAUSED)) {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);							
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);	
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);	
				}
			}
			// the track cannot be downloaded or it is downloaded, so if it is not currently playing, add the play option
			else {
				// With no service bound, isCurrentTrackPlaying is false, so play is always offered
				// here, and pause and stop are left out.
				if (audioService == null) {					
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);	
					}					
					// cannot stop or pause, it's not playing
				}
				else{ 
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);	
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);	
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);	
					}			
				}
			}

			// Rewind appears only when the bar is past zero, so it is hidden at the very start of
			// a track.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {

				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}		
			if (audioCache.isDownloaded(getCurrentFile())) {
				// offer deletion of the downloaded file
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}

	}

	/**
	 * Acts on the context menu ids from onCreateContextMenu. Cases that end with break, namely a
	 * started download-and-play, stream and play, fall through to the play analytics event; the
	 * others return at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent startServiceIntent;
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					int playIntentId = RequestCodes.next();
					// The pending intent starts playback of this track once the download finishes.
					// When the cache is not bound, the same request goes to the cache service as
					// an intent, with the autoplay flag and this pending intent as extras.
					PendingIntent pendingIntent = Podcast3269.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, playIntentId) ;
					if (audioCache != null) {
						audioCache.startDownload(getCurrentFile(), false, true, pendingIntent);
					}
					else {
						startServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
						startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(startServiceIntent);
					}		
					break;
				}
			}
			// can't play, bail
			return true;

		case 12:
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false);
			}
			else {
				startServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(startServiceIntent);
			}	
			return true;
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFile());
			}
			return true;
		case 14:
			playTrack(PlayerType.STREAM);
			break;
		case 15:
			playTrack(playerMode);		
			break;
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			// Stop is sent only when the service holds this playlist, so it cannot stop audio from
			// another screen.
			if (isPlaylistPlaying()) {
				Intent stopServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);					    				
				startService(stopServiceIntent);
			}
			return true;
		case 18:
			// Rewind seeks the service and clears the saved progress of the playlist's current
			// item. The bar on screen is reset only when that item is the shown track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if ((audioCache != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFile());
			}
			else {
				startServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				startService(startServiceIntent);			
			}			
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast3269");
		return true;
	}	



	/**
	 * A toolbar color of -1 leaves the control backgrounds alone. The title color goes on to
	 * applyToolbarColor, where -1 means the theme color.
	 */
	@Override	
	protected void onToolbarSwatchReady(int toolbarColor, int swatchTitleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);	
			}
			LinearLayout episodeControls = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeControls != null) {
				episodeControls.setBackgroundColor(this.toolbarColor);	
			}	
		}
		applyToolbarColor(swatchTitleColor);
	}

	@Override  
	public void onCreate(Bundle savedInstanceState) {    			
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);	  
		setToolbarTitle(R.string.Podcast3269_activity_title);
		// The stub is swapped for the episode controls layout before the buttons are looked up,
		// because those views live in that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);					
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// Registering the buttons for context menus is what lets a long press open the menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);					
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
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast3269");
		}
		// The saved index is loaded here only when a playlist already exists; otherwise onStart
		// fetches the playlist and loads the restored index, since trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");				
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast3269_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);	
			}
		}
		AdLoader.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so updateMenuItems and updateGotoTrackItem can toggle these items
		// later without inflating the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);	
		downloadItem = menu.findItem(R.id.download);	
		cancelDownloadItem = menu.findItem(R.id.cancel_download);	
		deleteItem = menu.findItem(R.id.delete);	
		if (shareEnabled) {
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



		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The go-to item is visible when the service holds this playlist but its current track differs
	 * from the shown one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean current = gotoTrackItem.isVisible();
			boolean updated = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack());
			if (current != updated) {
				gotoTrackItem.setVisible(updated);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Works out visibility for download, cancel and delete from the cache state of the shown file,
	 * and invalidates the options menu only when something changed, so frequent progress
	 * broadcasts do not redraw it each time. With the cache or playlist missing, all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		boolean needsInvalidate = false;
		if ((audioCache != null) && (playlist != null)) {
			String fileName = getCurrentFile();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isRemote() && !audioCache.isDownloaded(fileName)) {
				downloadable = true;
			}
			if (downloadItem != null) {
				boolean current = downloadItem.isVisible();
				boolean updated = (downloadable && canDownload(fileName));			
				if (current != updated) {
					downloadItem.setVisible(updated);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean current = cancelDownloadItem.isVisible();
				boolean updated = (downloadable && isDownloading(fileName));			
				if (current != updated) {
					cancelDownloadItem.setVisible(updated);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean current = deleteItem.isVisible();
				boolean updated = (audioCache.isDownloaded(getCurrentFile()));
				if (current != updated) {
					deleteItem.setVisible(updated);
					needsInvalidate = true;	
				}
			}
		}
		else {

			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}

		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}



	/**
	 * Handles the toolbar options. Actions done in place return true at once; preferences and
	 * share leave an intent that is started after the switch, and unknown ids go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.cancel_download:	
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFile());
			}
			return true;

		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFile());
			}
			else {
				intent= new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				startService(intent);			
			}			
			return true;

		case R.id.download:			
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false);
			}
			else {
				intent= new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				startService(intent);
			}	
			return true;

		case R.id.goto_current_track:
			int currentIndex = -1;
			int errorId = -1;
			if (playlist != null) {
				// Jumps to the playlist's current track. The toast says which was missing, either
				// no current track (-1) or no playlist.
				currentIndex  = playlist.getCurrentIndex();	
				if (currentIndex != -1) {
					loadTrack(currentIndex);
					return true;
				}
				else {
					errorId = R.string.no_current_track;
				}
			}
			else {
				errorId = R.string.error_no_playlist;
			}
			Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:    					
			intent = new Intent(this, PodcastPreferences.class);	
			break;

		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if ((audioCache != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.share: 
			String shareText = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					title = trackItem.title;
					String author = trackItem.artist;			
					String subtitle = trackItem.album;
					String date = trackItem.date;

					boolean hasAuthor = ((author != null) && (author.length() > 0));
					boolean hasSubtitle = ((subtitle != null) && (subtitle.length() > 0));
					boolean hasDate = ((date != null) && (date.length() > 0));
					// Builds the share line from title, artist, album and date. For example, title
					// Ep 5, artist Host and album Show with a date that parses give "Ep 5 (Host,
					// Show, <short date>) <uri>". With none of the three, it is just "Ep 5 <uri>".
					// The result is put into the listening_to string.
					if (hasAuthor || hasSubtitle || hasDate) {
						title = title + " " + "(";
						if (hasAuthor) {
							title =  title + author;  
							if (hasSubtitle) {
								title = title + ", " + subtitle;
							}
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									title = title + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasSubtitle) {

							title = title + subtitle;  	
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									title = title + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate) {
							Date pubDate = DateParser.parse(date);
							if (pubDate != null) {
								title = title + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						title = title + ")";
					}
					title = title + " ";
					title = title + trackItem.uri;
					shareText = title;
				}
				// With a playlist but no item at trackIndex, shareText is still empty, so the
				// shared text carries an empty title.
				title = shareText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));	
			break;

		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);					    				
				startService(serviceIntent);
			}
			return true;
		}
		if (intent != null) {
			startActivity(intent);	
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A new intent reuses this screen. It takes the manager's current playlist when there is one
	 * and loads the requested track; a missing TRACK_INDEX keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newList = Podcast3269_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				this.playlist = newList;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Only the track index is saved; the playlist itself comes from
		// Podcast3269_PlaylistManager after a restart.
		outState.putInt("Track", trackIndex);
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes menu visibility each time the menu is prepared, so it wins over the values set by
	 * updateMenuItems. Here the go-to item uses the playlist's current index, and cancel also
	 * covers queued downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentList && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && (audioCache != null) && (playlist != null)) {
			String fileName = getCurrentFile();

			boolean downloadable = false;			
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isRemote() && !audioCache.isDownloaded(fileName)) {
				downloadable = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCache.isDownloaded(getCurrentFile()));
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

	}
	
	/**
	 * Loads the episode, then starts the asynchronous bindings and registers the receivers. The
	 * final bindSeekBar does nothing until the audio service has connected, and onServiceConnected
	 * calls it again when the connection arrives.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		if (playlist == null) {
			playlist = Podcast3269_PlaylistManager.getCurrentPlaylist();
		}	
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else{
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		// The default play mode is read on every start, so a change made in PodcastPreferences
		// applies when the user returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioConnected && !audioBindPending) {
			audioBindPending = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, not started. It is started by the PLAY intent
			// in startAndBindAudio, so just opening this screen does not keep it running.
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startServiceIntent);		
			// The cache service is started as well as bound, so downloads keep running after
			// onStop unbinds it.
			bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCache != null))	{
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadCacheFileIfNotMarked("Podcast3269_cache.dat");	
		}
		if (audioReceiver == null) {							
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}	
		if (downloaderReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			audioFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, audioFilter);
			}
		}	
		if (cacheReceiver == null) {							
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, audioFilter);
			}
		}	
		bindSeekBar();
	}    

	@Override
	public void onStop() { 
		super.onStop();
		// The cache is asked to save while its reference is still held, because the unbind below
		// sets audioCache to null.
		AudioCacheService.requestSaveCache(this, audioCache);
		// Pending bindings are unbound too; otherwise a connection requested in onStart but not
		// yet delivered would stay open after this screen stops.
		if (audioConnected || audioBindPending) {
			unbindService(audioConnection);					    
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}	
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);					    
			cacheBound = false;
			cacheBindPending = false;
			audioCache = null;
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
		// Cached view references are cleared so the lazy lookups fetch them again on the next
		// start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Pauses only when the service is on this exact track. The cache is marked PAUSED before the
	 * PAUSE intent goes out, so status lookups already see the new state.
	 */
	private void pausePlayback() {
		boolean isCurrentList = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		isCurrentList = (isCurrentList && (audioService.currentTrackIndex == trackIndex));
		if (isCurrentList) {
			if (audioCache != null) {
				audioCache.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);					    				
			startService(serviceIntent);			
		}
	}


	/**
	 * Returns the bar's position in milliseconds, or 0 when there is no seek bar; playTrack sends
	 * it as the SEEK_TO extra.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	/**
	 * Applies only positive saved positions, so a file with no progress keeps the 0:00 set by
	 * resetProgress.
	 */
	private void restoreProgress(String fileName) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(fileName);	        			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Reports NONE while the cache is unbound, so loadTrack hides the download bar in that case.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		if (audioCache != null) {
			return audioCache.getState(fileName);
		}
		return CacheItem.CacheState.NONE;
	}
	/**
	 * Leaves the status text unchanged while the cache is unbound; cacheConnection calls it again
	 * once the cache connects.
	 */
	private void updateStatusFor(String fileName) {
		if (audioCache != null) {
			setStatusText(audioCache.getState(fileName));
		}
	}
}
