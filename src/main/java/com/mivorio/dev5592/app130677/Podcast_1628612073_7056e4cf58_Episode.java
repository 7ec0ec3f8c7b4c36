/*
 * Shows one podcast episode, picked by index from a shared playlist, and controls its playback
 * through a bound AudioService and its download cache through a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters. audioService and cacheService are therefore null before the connections
 * arrive and after onStop, which is why nearly every method checks them. Commands go either as
 * direct calls on a bound service or, when unbound, as startService intents carrying action
 * strings. Service broadcasts, filtered to the shown track's url, then update the status text,
 * seek bar, play/pause buttons and menu items, mostly through showTrack, setupSeekBar and
 * updateCacheMenuItems.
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
 * Screen for a single episode; the overridden hooks tell the MivorioActivity base class which
 * layout, title, parent screens and toolbar behaviour to use.
 */
public class Podcast_1628612073_7056e4cf58_Episode extends MivorioActivity {

	//region PlayClickListener
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Plays with the mode read from preferences in onStart, which is the same path as
			// context item 15.
			startPlayback(playerType);
			// The returned title is not used; only the event below is recorded.
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628612073_7056e4cf58");
		}
	}
	//endregion

	//region PauseClickListener
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Has no effect unless the audio service is on this playlist and on the shown track.
			pausePlayback();
		}
	}
	//endregion

	//region Statics
	private static boolean downloadEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	//endregion

	//region Fields
	int themeIndex = -1;
	/**
	 * Index of the shown item in playlist, or -1 before any track has been shown. Only showTrack
	 * sets it, and only after the item lookup succeeds. It is saved under "Track" so a recreated
	 * activity returns to the same episode.
	 */
	private int trackIndex = -1;
	private int swatchColor;
	private boolean shareEnabled = true;
	/**
	 * Default only; onStart replaces it with the play mode stored in PodcastPreferences on every
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Runs the delayed status refresh that follows a cache DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * True only once onServiceConnected has obtained a non-null service.
	 */
	private boolean audioBound;
	/**
	 * Set before bindService is called, so a second onStart does not bind again and onStop still
	 * unbinds when the connection has not arrived yet.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * Set in onServiceConnected even when the service reference turns out to be null.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Opaque white with alpha 0xdf; replaced by the theme colour or the toolbar swatch text colour
	 * in applyTextColor.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Visibility used for the next blink tick; each tick applies it and then inverts it.
	 */
	private boolean timeBlinkOn;
	private Podcast_1628612073_7056e4cf58_Episode.PlayClickListener playClickListener = new PlayClickListener();
	private Podcast_1628612073_7056e4cf58_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
	private Playlist playlist;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem goToCurrentTrackItem;

	/**
	 * Reconciles this screen's playlist with whatever the audio service already holds once the
	 * binding arrives.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder holds only a reference to the service; if that reference is gone, the
			// method returns early and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			// The seek bar can only reflect a live position once the service exists, so it is set
			// up again here.
			setupSeekBar();
			// With a playlist of our own, there are three cases: the service holds an equal
			// playlist, and its instance is adopted so both sides share current index and state;
			// the service is idle with another playlist, and ours replaces it; or the service is
			// busy with another playlist, and it is left alone.
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// The service is idle, so hand it this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// An empty or missing service playlist is always replaced by ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The go-to-current-track item depends on the service playlist, so the options
				// menu is rebuilt.
				supportInvalidateOptionsMenu();
				// Resumes the paused-time blinking when the service is paused on exactly the shown
				// item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						blinkCurrentTime();
					}
				}
				return;
			}
			// Without a playlist of our own, the service's playlist is adopted only when it is
			// non-empty, uses player type 2, and names this class, either by exact activity class
			// name or because the class name contains its owner name.
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				// Adopt the service's playlist if it belongs to this activity
				final String className = getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// audioBindRequested is left set, so onStart will not rebind; onStop still unbinds and
			// clears both flags.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// On connection the cache service is pointed at the shared cache file, and this
			// podcast's own cache file is loaded into it, before the shown track's state is read.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast_1628612073_7056e4cf58_cache.dat");
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Status text comes from the cache state stored for the shown track's url.
						updateStatusFromCache(audioItem.uri);
						// Stored progress is shown only when the audio service is not on this
						// track; otherwise setupSeekBar and progressUpdater supply the live
						// position.
						if (!isPlayingCurrentTrack()) {
							restoreDownloadProgress(audioItem.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// cacheBindRequested stays set, so the connection is released and the flags are
			// cleared only in onStop.
			cacheBound = false;
			cacheService = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Starting with timeBlinkOn false, the first tick hides the time, the second shows it
			// again, and so on until showCurrentTime stops the timer.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Self-rescheduling position refresh posted on the seek bar's message queue.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Does nothing once onStop has cleared seekBar or audioService, which ends the chain.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// While the service plays another track the bar is left untouched, but the loop
				// keeps running.
				if (isPlayingCurrentTrack()) {
					final int position = audioService.getPosition();
					// A position of zero or less shows "0:00"; for example, 65000 ms is passed to
					// TimeFormatter.formatMillis for display.
					if (position > 0) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				// Reposts itself every 1000 ms only while playing, so a paused service gets one
				// last update and then the loop stops until setupSeekBar posts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	//endregion

	//region Overrides

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1628612073_7056e4cf58_activity_title);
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
	public boolean onContextItemSelected(final MenuItem item) {
		// The numeric ids are the ones added by addMenuItem in onCreateContextMenu.
		switch (item.getItemId()) {
			case 15 : { // play
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628612073_7056e4cf58");
				return true;
			}
			case 16 : { // pause
				// Pause is honoured only when the service is on this playlist and this track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17 : { // stop
				// Stop is sent only when the service holds this playlist; the intent goes through
				// startService because the service acts on its action string.
				if (!isPlaylistPlaying()) {
					return true;
				}

				final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
			case 18 : { // rewind
				if (!isPlaylistPlaying()) {
					return true;
				}
				// Zeroing the stored progress as well means a later start, which reads the seek
				// bar and saves it, does not jump back to the old point.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				// Goes through getSeekBar because onStop sets seekBar to null and the view must be
				// looked up again.
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;
			}
			case 14: { // stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628612073_7056e4cf58");
				return true;
			}
			case 11 : { // download and play
				if (playlist == null) {
					return true;
				}
				// Download and play needs a real item; an index of -1 or one outside the playlist
				// makes getItem return nothing and the action stops.
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}
				// A fresh request code keeps this PendingIntent from being merged with earlier
				// ones built for other tracks.
				final int requestCode = RequestCodes.next();
				// The PendingIntent is what the cache service fires to start playback once the
				// download completes.
				final PendingIntent pendingIntent = Podcast_1628612073_7056e4cf58.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

				if (cacheService != null) {
					cacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1628612073_7056e4cf58");
				return true;
			}
			case 12: { // download
				if (cacheService != null) {
					// The second argument is false here and true in startPlayback's download path;
					// the non-autoplay intent fallback below mirrors this with AUTOPLAY false.
					cacheService.download(getCurrentUrl(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 19: { // delete
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					final Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
			case 13: { // cancel download
				if (cacheService != null) {
					// Cancelling has no intent fallback, so it does nothing while the cache
					// service is unbound.
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			default :
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Shared text is the activity title, or, once a playlist exists, the track title
			// followed by a bracket of artist, album and short date, whichever are present. For
			// title "T", artist "A", no album and a parsable date, the result is "T (A, <date>)
			// <uri>". With only a date the bracket holds just the date, and with none of the three
			// the bracket is omitted.
			case R.id.share: {
				String trackTitle = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									// An unparsable date is skipped, leaving the other parts in
									// place.
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								final Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						trackTitle = title;
					}
					// Whenever a playlist exists this replaces the activity title, even when the
					// item lookup found nothing and trackTitle is still empty.
					activityTitle = trackTitle;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				startActivity(intent);
				return true;
			}
			case R.id.goto_current_track : {
				int displayResId;
				if (playlist != null) {
					final int currentIndex = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no playing item, and a toast
					// says so instead.
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					}
					displayResId = R.string.no_current_track;
				} else {
					displayResId = R.string.error_no_playlist;
				}
				Toast.makeText(this, displayResId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					// Same as context item 18: seek the service, zero the stored progress, and
					// reset the visible bar only if this track is the one playing.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setTimeCurrent("0:00");
						}
					}
				}
				return true;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					final Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be ready before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1628612073_7056e4cf58_activity_title);

		// The controls live in a ViewStub; -1 is View.NO_ID, so the inflated root keeps the id
		// from its own layout, and the stub is hidden if inflation yields nothing.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registered for context menus, so a long press on play, pause or the button row opens
			// the audio menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// Resolved once, and used only for the analytics name in showTrack.
		if (themeIndex == -1) {
			themeIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58");
		}

		if (savedInstanceState != null) {
			// Restores the episode index saved in onSaveInstanceState; onStart shows it when the
			// playlist is found there.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Only takes effect if a playlist is already set; at first creation it is filled in
		// onStart.
		if (playlist != null) {
			if (trackIndex == -1) {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1628612073_7056e4cf58_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}

		//region AdLoader

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		//endregion
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTextColor for the theme's toolbar text colour, since no swatch is available
		// yet.
		applyTextColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		// Items are added only after the title is set; with no cache service or no playlist the
		// menu shows just the header.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(trackIndex);
		// A remote item not yet downloaded offers download, cancel, stream, pause and stop;
		// anything else offers play, pause and stop.
		if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
			// Download options appear only when downloads are enabled and the cache state is not
			// queued, downloading, downloaded or playing.
			if (downloadEnabled && canDownload(getCurrentUrl())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			boolean canStream = false;
			final CacheState state = getCacheState(getCurrentUrl());
			if (cacheService != null) {
				// Stream is offered only while the url is idle in the cache, meaning it is not
				// streaming, downloading, downloaded, playing or paused.
				canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// With no audio service, isPlayingCurrentTrack is false, so the condition
			// short-circuits and play is always added.
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered whenever the bar is past zero, whatever the service is doing.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (cacheService.isDownloaded(getCurrentUrl())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so that updateCacheMenuItems and updateGoToCurrentItem can toggle
		// them later without a menu object.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the item is pinned to the toolbar with its icon; otherwise it is
		// removed from the inflated menu.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same layout that onCreate used.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (timeBlinker != null) {
			// Stops the blink timer so no ticks run against a destroyed activity.
			timeBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			// setIntent makes onStart read the new TRACK_INDEX if the activity restarts later.
			setIntent(intent);
			// The manager's current playlist replaces ours only when it exists; an intent without
			// TRACK_INDEX keeps the shown track.
			final Playlist tempPlaylist = Podcast_1628612073_7056e4cf58_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			// Go-to-current-track is visible only when the service holds an equal playlist whose
			// current index is set and differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				visible = visible && index != -1 && index != trackIndex;
				goToCurrentTrackItem.setVisible(visible);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Download items follow the same rules as updateCacheMenuItems, except that cancel also
		// appears while the url is only QUEUED.
		if (downloadEnabled && cacheService != null && playlist != null) {
			final String url = getCurrentUrl();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			boolean visible = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(url);
			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUrl()));
			}
		} else {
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the "Track" read in onCreate; -1 is saved when nothing was shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Takes the shared playlist from the manager only when none was set by the intent, the
		// service or a prior start.
		if (playlist == null) {
			playlist = Podcast_1628612073_7056e4cf58_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A saved or previous index wins; otherwise the intent's TRACK_INDEX is used, and -1
			// shows nothing.
			if (trackIndex == -1) {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			} else {
				showTrack(trackIndex);
			}
		}

		// Read on every start, so a change in preferences applies on return to this screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// Binding with a START action and player type 2 lets the service be created, and
			// recognise this screen's player type, when the bind creates it.
			final Intent musicServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(musicServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent cacheServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds;
			// BIND_WAIVE_PRIORITY keeps the binding from raising its importance.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, BIND_AUTO_CREATE|BIND_WAIVE_PRIORITY);
		} else {
			// If the binding already exists, only the cache files are selected and loaded again.
			if (cacheBound && cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast_1628612073_7056e4cf58_cache.dat");
			}
		}

		// Each receiver is created and registered only when null, and onStop unregisters it and
		// sets it back to null, so registrations never pile up.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		// Without a bound audio service this only looks the view up; the real setup runs again
		// from onServiceConnected.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cache state is saved before cacheService is cleared below.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (audioBound || audioBindRequested) {
			// Unbinds even when only the request was made, since bindService was already called.
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// These views are looked up again on the next start, through getSeekBar, setupSeekBar and
		// setStatusText.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int autoTextColor) {
		// -1 means no swatch was produced, so only the text colour is applied.
		if (swatch != -1) {
			swatchColor = swatch;
			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
			final LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(swatchColor);
			}
		}
		applyTextColor(autoTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	//endregion

	//region Methods
	private static void addMenuItem(final ContextMenu menu, final int item, final int message) {
		// Skips ids already present, so the two branches of onCreateContextMenu cannot add an item
		// twice.
		final MenuItem found = menu.findItem(item);
		if (found == null) {
			menu.add(Menu.NONE, item, 0, message);
		}
	}

	private void applyTextColor(final int autoTextColor) {
		// -1 selects the colour from the theme's toolbar_theme attribute; if that attribute does
		// not resolve (0), the previous textColor stays.
		if (autoTextColor == -1) {
			// If no custom text color, get theme-specified text color.
			int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (ref != 0) {
				textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, ref));
			}
		} else {
			textColor = autoTextColor;
		}
		ImageView view = findViewById(R.id.play);
		if (view != null) {
			// SRC_IN recolours the play and pause icons to exactly textColor while keeping their
			// shapes.
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	/**
	 * An unbound cache service counts as unable to download, so download items and actions stay
	 * off until it connects.
	 */
	private boolean canDownload(final String url) {
		if (cacheService == null) {
			return false;
		}
		final CacheState state = cacheService.getState(url);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	private String getCurrentUrl() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// The empty string means no item is shown; callers that compare urls check for a non-empty
		// url first.
		return "";
	}

	private CacheState getCacheState(final String url) {
		if (cacheService != null) {
			return cacheService.getState(url);
		} else {
			return CacheState.NONE;
		}
	}

	private int getSeekProgress() {
		// Reads through getSeekBar so the value is still available after onStop cleared the field;
		// 0 when the view does not exist.
		final SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentFile(final String path) {
		// Null or empty paths never match, so broadcasts without a file never touch this screen.
		return path != null && path.length() > 0 && path.equals(getCurrentUrl());
	}

	private boolean isCurrentTrack() {
		// Uses the playlist's own current index, unlike isPlayingCurrentTrack, which asks the
		// service's currentTrackIndex.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(final String url) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getState(url) == CacheState.DOWNLOADING;
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds an equal playlist, whatever its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isQueuedOrDownloading(final String url) {
		if (cacheService == null) {
			return false;
		}
		final CacheState state = cacheService.getState(url);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	private void onPlaybackStateChanged(final AudioService.PlaybackState playbackState) {
		// Pause shows only in the Playing state; every other state shows play.
		setPlayControlsVisible(playbackState == AudioService.PlaybackState.Playing);

		if (playbackState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			showCurrentTime();
			final String url = getCurrentUrl();
			// A stored cache state such as STREAMING or DOWNLOADED takes precedence, and PLAYING
			// is used only when the cache has NONE.
			setStatusFromState(resolveCacheState(url, CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			blinkCurrentTime();
			setStatusFromState(CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			showCurrentTime();
			final String url = getCurrentUrl();
			setStatusFromState(resolveCacheState(url, CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			showCurrentTime();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				// "Buffering" is shown only for remote items that are not in the cache, since
				// local and downloaded files start without it.
				if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				// The cache state is marked PAUSED before the PAUSE intent is sent.
				cacheService.setState(getCurrentUrl(), CacheState.PAUSED);
			}
			final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void resetSeekBar() {
		final SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Set status text from a CacheState, disabling text for passive states that don't need status text displayed
	 */
	private void setStatusFromState(final CacheState state) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text; every other state shows its own description.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDescription(this));
			}
		}
	}

	private void setStatusText(final String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void setDownloadProgress(final int progress, final int maxProgress) {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maxProgress);
			downloadProgress.setProgress(progress);
			// The bar hides itself once the download completes: 40 of 100 is visible, 100 of 100
			// is gone.
			downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setPlayControlsVisible(final boolean value) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			// The whole button row toggles too: tapping it pauses while playing and plays
			// otherwise.
			buttonsLayout.setOnClickListener(value ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(value ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	private void setTimeCurrent(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotal(final String text) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setupSeekBar() {
		// Always looks the view up again, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		final SeekBar seekBar = this.seekBar;
		if (seekBar != null && audioService != null) {
			final boolean sameServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean currentTrackPlaying = sameServicePlaylist && audioService.currentTrackIndex == trackIndex;
			// A live position is used only when the service is prepared and on this playlist and
			// track; otherwise the bar shows the progress stored in the cache for the url.
			if (audioService.isPrepared() && currentTrackPlaying) {
				// Duration and position are in milliseconds, matching the ms values from
				// getPosition and SEEK_TO.
				seekBar.setMax(audioService.getDuration());
				final int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				final int d = audioService.getDuration();
				setTimeTotal(d > 0 ? TimeFormatter.formatMillis(d) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second progressUpdater loop only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (cacheService == null || audioItem == null) {
					seekBar.setProgress(0);
				} else {
					final int progress = cacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
			}
			// Replaces any earlier listener on each call, so only one is active.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags act; programmatic setProgress calls from the updater or
					// broadcasts are ignored here.
					if (fromUser) {
						if (audioService != null) {
							final boolean sameServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							final boolean currentTrackPlaying = sameServicePlaylist && audioService.currentTrackIndex == trackIndex;
							// The service seeks only when it is on the shown track; otherwise the
							// position is just stored, and startPlayback later sends it as
							// SEEK_TO.
							if (currentTrackPlaying) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.formatMillis(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentUrl(), progress);
							}
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Re-evaluated after the listener is set, so the buttons match the service state on
			// every setup.
			setPlayControlsVisible(audioService.isPlaying() && currentTrackPlaying);
		}
	}

	private void showTrack(final int trackIndex) {
		// Indices outside the playlist are ignored without changing trackIndex, so the previous
		// track stays on screen.
		if (playlist == null) {
			return;
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		this.trackIndex = trackIndex;
		final String trackTitle = item.title;
		final String description = item.description;

		String pubDate = "";
		if (item.date != null && item.date.length() > 0) {
			String pubDateText = item.date;
			final Date date = DateParser.parse(pubDateText);
			final Date now = new Date();
			if (date != null) {
				// Parsed dates become relative, abbreviated text at minute resolution; an
				// unparsable date is shown as its raw string.
				pubDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			pubDate = pubDateText;
		}

		final TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(trackTitle);
		}

		final TextView trackText = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Shown one-based: index 0 in a 12-item playlist reads as 1 of 12 in the x_of_y
			// format.
			final String positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(positionText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		final TextView dateText = findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(pubDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		final TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A missing description falls back to the no_description string.
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}

		final TextView artistHeading = findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = findViewById(R.id.artist_text);
		// A null artist is treated as empty, and an empty artist hides the heading, the line and
		// the text together.
		final String artist = item.artist != null ? item.artist : "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		final String currentUrl = getCurrentUrl();
		updateStatusFromCache(currentUrl);
		final CacheState cacheState = getCacheState(currentUrl);
		// The download bar is kept only while this url is downloading, so a new track does not
		// inherit a previous bar.
		if (cacheState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Item duration is in seconds and the bar works in milliseconds, so 1800 s gives a maximum
		// of 1800000.
		if (item.duration > 0) {
			setTimeTotal(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The seek bar starts at zero, then any positive stored progress for this url is put on it.
		resetSeekBar();
		// After the reset to zero, any positive stored progress for this url is put on the bar.
		restoreDownloadProgress(currentUrl);

		// Menu and buttons are refreshed last, once trackIndex is set, because their rules read
		// it.
		updateGoToCurrentItem();
		updateCacheMenuItems();
		updatePlaybackUi();

		getActivityTitleForAnalytics();
		// The event name combines the activity name resolved from themeIndex with the track title.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeIndex) + ")", "Show Track", trackTitle);
	}

	private void startAndBindAudio(Intent intent) {
		// Started first so the command is delivered through onStartCommand; binding is added only
		// if not yet bound, and otherwise the seek bar is refreshed at once.
		startService(intent);
		if (audioBound) {
			setupSeekBar();
		} else {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void showCurrentTime() {
		// timeCurrentView is set lazily by setTimeCurrent, so before that nothing blinks and
		// nothing needs stopping.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startPlayback(final PlayerType playerType) {
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		// A bound service is given this playlist and activated before any PLAY intent is sent, so
		// TRACK_INDEX in that intent refers to our list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			// Local or asset items play at once without asking the cache service.
			if (audioItem.isLocalFile() || audioItem.isAsset()) {
				final Intent musicServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				// Playback resumes from the seek bar position, which is also stored as the url's
				// progress.
				final int seekTo = getSeekProgress();
				musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
				if (cacheService != null) {
					cacheService.setProgress(audioItem.uri, seekTo);
				}
				setStatusFromState(CacheState.PLAYING);
				startAndBindAudio(musicServiceIntent);
				return;
			} else if (audioItem.isLiveStream() || !audioItem.isRemote()) {
				// Nothing to do for streamable or non-downloadable items
			} else if (cacheService != null) {
				// Downloaded items play from the cache. The status is set to STREAMING only when
				// the service is already on this url and streaming; otherwise it is set to
				// PLAYING.
				if (cacheService.isDownloaded(audioItem.uri)) {
					final Intent musicServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekProgress();
					musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					cacheService.setProgress(audioItem.uri, seekTo);
					// Status change will be broadcast, but we set anyway
					final boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
					setStatusFromState(streaming ? CacheState.STREAMING : CacheState.PLAYING);
					startAndBindAudio(musicServiceIntent);
				} else {
					// In STREAM mode a remote item plays straight from the network; the other mode
					// downloads it first.
					if (playerType == PlayerType.STREAM) {
						final Intent musicServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
						musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						final int seekTo = getSeekProgress();
						musicServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
						cacheService.setProgress(audioItem.uri, seekTo);
						// Status change will be broadcast
						final boolean streamingLocal = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
						// The status shows PLAYING only when the service is already on this url
						// and playing a local file; otherwise it shows STREAMING.
						setStatusFromState(streamingLocal ? CacheState.PLAYING : CacheState.STREAMING);
						startAndBindAudio(musicServiceIntent);
					} else {
						// Downloads start only from an idle cache state; an item already queued or
						// downloading is left as it is.
						if (canDownload(audioItem.uri)) {
							final String url = audioItem.uri;
							if (url == null || url.length() <= 0) {
								return;
							}
							if (StorageUtils.isExternalStorageAvailable()) {
								// The seek position is stored before the download, so autoplay can
								// resume from it.
								cacheService.setProgress(audioItem.uri, getSeekProgress());
								// true asks the cache service to start playback when the download
								// ends; a false return means the download could not begin.
								if (!cacheService.download(url, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								// Playback will be initiated by the cache service
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				// A remote item that is not a live stream cannot start at all without the cache
				// service.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void blinkCurrentTime() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private CacheState resolveCacheState(String url, CacheState fallback) {
		// An unbound cache service counts as NONE, so the fallback is returned. For example, NONE
		// with fallback STOPPED gives STOPPED, while a stored DOWNLOADED is returned as is.
		CacheState cacheState = cacheService != null ? cacheService.getState(url) : CacheState.NONE;
		if (cacheState == CacheState.NONE) {
			cacheState = fallback;
		}
		return cacheState;
	}

	/**
	 * Unless the audio service is on this track the position is -1 and only the state is stored;
	 * otherwise position and state are stored together.
	 */
	private void updateCacheState(final String url, final CacheState state) {
		if (url != null && cacheService != null && playlist != null) {
			final int position;
			if (isPlayingCurrentTrack()) {
				// The live position is read only when the service is on this track; in every other
				// case the stored progress is left unchanged.
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				cacheService.setProgressAndState(url, position, state);
				return;
			}
			cacheService.setState(url, state);
		}
	}

	private void updateCacheMenuItems() {
		if (cacheService == null || playlist == null) {
			// Without a cache service or playlist all three items are hidden, and the menu is
			// rebuilt only if one of them was visible.
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		final String url = getCurrentUrl();
		final AudioItem audioItem = playlist.getItem(trackIndex);
		// Download and cancel apply only to remote items not yet in the cache; delete depends only
		// on whether the url is downloaded.
		boolean visible = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(url);
		boolean invalidate = false;
		if (downloadItem != null) {
			boolean visibility = downloadItem.isVisible();
			boolean canVisible = visible && canDownload(url);
			// Each item is changed only when its visibility differs, so repeated broadcasts such
			// as download progress do not rebuild the menu every time.
			if (visibility != canVisible) {
				downloadItem.setVisible(canVisible);
				invalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean visibility = cancelDownloadItem.isVisible();
			// Cancel is shown here only while DOWNLOADING, whereas onPrepareOptionsMenu also shows
			// it for QUEUED.
			boolean canVisible = visible && isDownloading(url);
			if (visibility != canVisible) {
				cancelDownloadItem.setVisible(canVisible);
				invalidate = true;
			}
		}
		if (deleteItem != null) {
			boolean visibility = deleteItem.isVisible();
			boolean canVisible = cacheService.isDownloaded(getCurrentUrl());
			if (visibility != canVisible) {
				deleteItem.setVisible(canVisible);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateGoToCurrentItem() {
		if (goToCurrentTrackItem != null) {
			boolean visibility = goToCurrentTrackItem.isVisible();
			// Visible when a track is shown, the service holds this playlist, and the playlist's
			// current index points at a different track.
			boolean canVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visibility != canVisible) {
				goToCurrentTrackItem.setVisible(canVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		// When the service is on another track or playlist, the screen shows play and a steady
		// time.
		if (!isPlayingCurrentTrack()) {
			setPlayControlsVisible(false);
			showCurrentTime();
			return;
		}
		setPlayControlsVisible(audioService.isPlaying());

		final AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			showCurrentTime();
			final String url = getCurrentUrl();
			setStatusFromState(resolveCacheState(url, CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			blinkCurrentTime();
			setStatusFromState(CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			// Unlike onPlaybackStateChanged, the Stopped case here also restores the stored
			// progress after the reset.
			restoreDownloadProgress(getCurrentUrl());
			showCurrentTime();
			final String url = getCurrentUrl();
			setStatusFromState(resolveCacheState(url, CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			showCurrentTime();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateStatusFromCache(final String url) {
		if (cacheService != null) {
			// Does nothing while unbound, leaving the previous status text on screen.
			final CacheState state = cacheService.getState(url);
			setStatusFromState(state);
		}
	}

	private void restoreDownloadProgress(final String currentTrackUrl) {
		if (cacheService != null) {
			final int progress = cacheService.getProgress(currentTrackUrl);
			// Zero or less leaves the bar as it is; 90000 shows as position 90000 with its
			// formatted time.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	//endregion

	//region Nested Classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every action except LOADED is ignored unless its url equals the shown track's url.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null) {
					// Only the shared cache file and this podcast's file matter, since they are
					// the two selected in the service connection.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1628612073_7056e4cf58_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusFromState(CacheState.DOWNLOADED);
					// Stores DOWNLOADED together with the live position when the service is
					// playing this track.
					updateCacheState(fromUri, CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// The "deleted" text stays for 4500 ms, then the status is recomputed:
						// PLAYING or PAUSED from the service, otherwise the cache state.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusFromState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusFromState(CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusFromState(cacheService.getState(getCurrentUrl()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatusFromState(cacheService.getState(getCurrentUrl()));
									}
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					// Shown at once, while the status text is restored after the delay.
					Toast.makeText(Podcast_1628612073_7056e4cf58_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusFromState(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromState(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					final String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (status != null) {
						// The STATUS extra holds a CacheState constant name, which is turned back
						// into the enum here.
						final CacheState cacheState = CacheState.valueOf(status);
						setStatusFromState(cacheState);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to playback state, position, track change and error broadcasts from the audio
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// A state change drives this screen only if it comes from player type 2 and
				// concerns the shown track. Any other state change resets the controls to idle,
				// because another item is now playing.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
					// Only entering Playing can change which track is current, so go-to-current is
					// rechecked only then.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				} else {
					resetSeekBar();
					setPlayControlsVisible(false);
					showCurrentTime();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				final String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions for other files are ignored, and the ms value is stored as the url's
				// progress as well as shown.
				if (isCurrentFile(path)) {
					final int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.formatMillis(pos));
					}
					if (cacheService != null) {
						cacheService.setProgress(path, pos);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				final int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it is playing this playlist.
				if (trackIndex != Podcast_1628612073_7056e4cf58_Episode.this.trackIndex && isPlaylistPlaying()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Shown only while the audio service is bound.
					setStatusFromState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns download progress, cancellation and errors for the shown url into status text and the
	 * progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// With a known total size the text shows done of total and the bar is updated;
					// with an unknown size only the byte count is shown and the bar is left as it
					// was.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Byte counts are converted to progress units before use, since
						// ProgressBar takes int values.
						setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusFromState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromState(CacheState.ERROR);
					}
					// Cancel and error both hide the bar, and the menu is refreshed so cancel
					// disappears and download may return.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	//endregion
}
