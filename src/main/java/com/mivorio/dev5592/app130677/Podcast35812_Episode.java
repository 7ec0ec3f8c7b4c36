/*
 * Shows one podcast episode taken from the shared current playlist and drives its playback and
 * offline caching. In onStart it binds an audio playback service and an audio cache service and
 * registers three local broadcast receivers, and onStop undoes all of these, so service references
 * and receivers exist only while the screen is started. The fields playlist and trackIndex pick
 * the shown episode: showTrack sets them and redraws the details, and most helpers resolve that
 * episode's uri through getCurrentFileName. Play, pause, stop, rewind, download and delete come
 * from the buttons, the options menu and a context menu. They reach the services by direct calls
 * on a bound instance or by service-start intents. While this track plays, the seek bar is
 * refreshed from the service each second; otherwise it shows the progress stored in the cache
 * service.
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

public class Podcast35812_Episode extends MivorioActivity
{
	//region member variables
	int pageId = -1;
	/**
	 * May be swapped for the service's own instance in onServiceConnected when isSamePlaylist
	 * matches, so after binding both sides can hold one object and share its current index and
	 * playback state.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, or -1 before any track is shown. showTrack sets it
	 * only for an index that yields an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar, when false
	 * it is removed from the menu.
	 */
	private boolean shareEnabled = true;
	/**
	 * serviceBound becomes true only after the connection callback gets a live service;
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * callback does not bind twice.
	 */
	private boolean serviceBound;
	/**
	 * onStop unbinds when either this flag or serviceBound is set, so a bind still waiting for its
	 * callback is released too.
	 */
	private boolean bindRequested;
	private boolean cacheBindRequested;
	/**
	 * Default playback mode for the play button and the context "Play" entry; onStart reloads it
	 * from preferences on each start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Static switch checked before any download, cancel or delete item is offered in the options
	 * menu, and before the download entries of the context menu.
	 */
	private static boolean downloadsEnabled = true;
	private ProgressBar downloadProgress;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Flipped by the blink runnable on each tick; it decides whether the current-time text is
	 * shown or hidden on the next tick.
	 */
	private boolean timeBlinkVisible;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Used to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Last tint applied to the controls; applyTintColor falls back to it when the toolbar theme
	 * cannot be resolved.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * One listener instance each for play and pause, reused when updateControlButtons swaps the
	 * click target of the whole buttons view.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Local broadcasts stay inside the app process; every receiver in this class is registered and
	 * unregistered through this manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu is first
	 * created, so every use checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/*
	 * Communicating with the service.
	 */
	/** Stores a reference to the audio service. */
	private AudioService audioService;
	/** Handles the connection between the service and activity */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs once binding succeeds. It reconciles this screen's playlist with the one the
		// service already holds before it refreshes controls.
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// The binder hands back a held reference that can be null; in that case the method
			// returns early and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			// updateSeekBar returns early without a service, so it runs only after audioService is
			// set; it also sets the play and pause buttons.
			serviceBound = true;
			// will update seekbar and control states
			updateSeekBar();
			// Four cases when a local playlist exists: the service has none or an empty one, so it
			// takes ours; it has the same playlist, so we adopt its instance; it is preparing,
			// playing or paused another list, which is left alone; otherwise it is idle on another
			// list and is replaced by ours.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// set the playlist
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this screen puts in each PLAY intent and in the
					// bind intent; the branch for a missing local playlist checks for it before
					// adopting the service's playlist.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// prefer the service playlist
					playlist = servicePlaylist;
				} else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
						|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
						|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
					// leave the active playlist alone
				} else {
					// set the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to run again, now that a service exists to decide
				// whether "go to current track" is shown.
				supportInvalidateOptionsMenu();

				// If the service is paused on the very item this screen shows, the current-time
				// text stops blinking and stays steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopTimeBlink();
					}
				}
			} else {
				// With no local playlist, the screen adopts the service's playlist only if it is
				// non-empty, tagged with player type 2 and names this class, then shows the
				// service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String myName = Podcast35812_Episode.this.getClass().getName();
					if (myName.equals(servicePlaylist.activityClassName) || myName.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		// Called when the service connection drops; onStop clears these fields itself when it
		// unbinds.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Connects to the cache service that tracks download state and saved playback positions per
	 * uri.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache reference can come back null; cacheBound is still set, so onStop will
			// unbind this connection later.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the general cache file and then loads this screen's own cache file
				// unless it is already marked loaded; onStart repeats the same pair when the
				// service was already bound, and the LOADED receiver reacts to exactly these two
				// names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast35812_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// When the service is on this very track, live positions come from
						// updateSeekBar and POSITION_CHANGED broadcasts, so the stored value is
						// restored only for other tracks.
						boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
						// if this is not the current track, restore progress
						if (!currentTrack) {
							restoreProgress(item.uri);
						}
					}
					// Download, cancel and delete items depend on cache state, which only now is
					// available.
					refreshMenuItems();
				}
			}
		}
		// Clears the cache reference when the connection drops, so later code sees the cache as
		// unavailable.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class call comes first because the lookups below need the content view already
		// in place.
		super.onCreate(savedInstanceState);

		// Created here so the receivers registered in onStart and removed in onStop all use the
		// same manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast35812_activity_title);
		// replace the view stub with the episode controls layout
		ViewStub viewStubView = (ViewStub)findViewById(R.id.music_controls);
		if (viewStubView != null) {
			// Swaps the placeholder for the episode controls layout before any control below is
			// looked up.
			viewStubView.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			viewStubView.setInflatedId(View.NO_ID);
			View inflatedView = viewStubView.inflate();
			if (inflatedView == null) {
				viewStubView.setVisibility(View.GONE);
			}
		}
		// Each control gets its click listener and is registered for the context menu, so a long
		// press opens the playback menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
		// Looks the index up once; pageId keeps it for later analytics names.
		if (pageId == -1) {
			pageId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast35812");
		}
		// On recreation the saved index is read back from the key written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Falls back to the TRACK_INDEX extra and reloads the shared playlist; onStart repeats a
		// similar lookup once playlist is filled.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35812_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		// Requests the banner ad into the content ad container; onDelayedAdLoad repeats the same
		// request.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// While this screen is in front, hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing 0xffffffff asks applyTintColor to take the tint from the toolbar theme rather
		// than use the value itself.
		applyTintColor(0xffffffff);
	}

	/**
	 * Runs on every start: fills the playlist and shown track, binds both services, and registers
	 * the receivers that onStop removes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Keeps a playlist already held, for example one adopted from the service, and otherwise
		// reads the shared current playlist.
		if (playlist == null) {
			playlist = Podcast35812_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// The local variable shadows the field: an already shown or restored track wins,
			// otherwise the intent's TRACK_INDEX extra is used if it is not -1.
			int trackIndex = -1;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		// Reloaded on each start so a mode changed in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; it is started later by
		// startAndBindService when playback is requested.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and then bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises the priority of this binding.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast35812_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so each start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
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
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Usually audioService is still null here and the call returns early; the service
		// connection callback calls it again once the service arrives.
		updateSeekBar();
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
	 * Saves the cache, releases both bindings and all receivers, and drops view references the
	 * next start looks up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Runs before the cache reference is cleared below, while it is still set.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// bindService was already called whenever either flag is set, so unbinding here is valid
		// even if the connection callback has not arrived; resetting the flags lets the next
		// onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Mirrors the registrations in onStart so broadcasts are not delivered to a stopped
		// screen.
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

		// Nulling seekBar also ends the one-second progressUpdater loop, which returns when
		// seekBar is null; the lazy getters find both views again later.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Finishes this screen explicitly before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same "Track" key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable does not keep touching views after the screen is
		// gone.
		stopTimeBlink();
		super.onDestroy();
	}

	/**
	 * Inflates the menu and keeps references to the items that other methods toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is on, the share item is forced into the toolbar with its icon; otherwise
		// the item is removed entirely.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set the share item icon
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Delegates to a three-argument overload provided by the base activity.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared, including after
	 * supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service holds this playlist and its current
		// index is set and differs from the shown one, for example current 3 while showing 5.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download shows for a remote, not yet downloaded item whose cache state allows a new
		// download; cancel shows while it is queued or downloading; delete shows once it is
		// downloaded.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cachingEnabled = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(cachingEnabled && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cachingEnabled && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileName()));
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

	/**
	 * Handles the options menu; each handled case returns true, anything else goes to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			// Jumps to the playlist's current index, or shows a toast when there is no current
			// track or no playlist.
			case R.id.goto_current_track: {
				int messageId;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
			// Builds "title (artist, album, date) uri". For title "Ep 1", artist "A", no album and
			// a parseable date it gives "Ep 1 (A, <short date>) uri"; with none of the three parts
			// the brackets are left out.
			case R.id.share:
				String text = "";
				// first prepare the listening to string
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String episodeTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						// A date string that DateParser cannot parse is skipped, so with only such
						// a date the text becomes "Ep 1 () uri".
						if (hasArtist || hasAlbum || hasDate) {
							episodeTitle += " (";
							if (hasArtist) {
								episodeTitle += artist;
								if (hasAlbum) {
									episodeTitle += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								episodeTitle += album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									episodeTitle += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							episodeTitle += ")";
						}
						// append the stream url
						episodeTitle += " ";
						episodeTitle += audioItem.uri;
						text = episodeTitle;
					}
					// With a playlist present, the activity title is replaced by the built text,
					// which stays empty when the shown index has no item.
					title = text;
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The resolved title or episode text fills the listening_to string resource, which
				// is sent as plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			// Stop is sent as an intent, and only when the service holds this playlist.
			case R.id.stop:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Rewind seeks the service to 0 and clears the stored position of the playlist's
			// current item, which is the one the service plays.
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// The seek bar is reset only when this screen shows the track being played;
					// otherwise it keeps the shown episode's own progress.
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Downloads without autoplay: a direct call when the cache service is bound, else a
			// DOWNLOAD intent that starts the service with the same uri and flag.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancelling needs a bound cache service; without one the selection is a no-op.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			// Deletes the cached copy, directly when bound or through a DELETE intent.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileName());
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * onRestoreInstanceState
	 * <p/>
	 * This method is called by Android if the Activity is being re-initialized after previously being shut down then
	 * this Bundle contains the data it most recently supplied in on Save Instance State(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this instance for a new episode request.
		if (intent != null) {
			// setIntent makes getIntent return the new intent, whose TRACK_INDEX onStart falls
			// back to when no track is shown.
			setIntent(intent);

			// Keeps the current playlist if the manager has none.
			Playlist loadedPlaylist = Podcast35812_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}

			// An intent without a TRACK_INDEX extra leaves the shown episode unchanged.
			int loadedIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (loadedIndex != -1) {
				showTrack(loadedIndex);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the banner request after the base class's delayed load step.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//region context menu stuff
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
		// Adds an item only if its id is not present yet, so building the menu twice does not give
		// duplicate entries.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, resourceId);
		}
	}

	/**
	 * Builds the long-press menu from the current cache and playback state; ids 11 to 19 match the
	 * cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist only the header is set and the menu has no
		// items.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// First branch: a remote episode not yet downloaded, offering download, cancel,
			// stream, pause and stop as they apply.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileName())) {
				// Both download entries need the global switch and a cache state that allows a new
				// download.
				if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
					// Download and play item
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					// Download item
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Cancel download item
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Stream
				String uri = getCurrentFileName();
				CacheItem.CacheState status;
				// Assignment inside the condition: short-circuit order means status is read once
				// and then compared. Stream is offered for states such as NONE or QUEUED, but not
				// while streaming, downloading, downloaded, playing or paused.
				boolean streamingEnabled = audioCacheService != null
						&& (status = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED;
				if (streamingEnabled) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// Pause requires the service to be on this exact track and playing.
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Stop streaming
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// Play
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					// This branch covers local or already downloaded items while no audio service
					// is bound.
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				// Play
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Stop streaming
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Rewind is offered once the seek bar shows any progress above zero.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete download
			if (audioCacheService.isDownloaded(getCurrentFileName())) {
				// Delete is offered for every item kind once the cached copy exists.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases 11, 14 and 15 break out of the switch to log a play event and return true; the other
	 * handled cases return early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				// Download and play item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this play PendingIntent apart from others
						// created by the app.
						int requestCode = RequestCodes.next();
						// The PendingIntent carries the playlist, index and title needed to start
						// this episode; it is passed with the autoplay flag set.
						PendingIntent intent = Podcast35812.createPlayPendingIntent(this, playlist, trackIndex,
								audioItem.title, requestCode);
						// Same request two ways: a direct startDownload call when bound, or a
						// DOWNLOAD intent carrying the uri, the autoplay flag and the
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileName(), false, true, intent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
				break;
			}
			case 12: {
				// Download item
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: {
				// Cancel download item
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			// Stream forces streaming regardless of the preferred play mode.
			case 14: {
				// Stream
				startPlayback(PlayerType.STREAM);
				break;
			}
			// Play follows the mode from preferences, which may queue a download instead of
			// streaming.
			case 15: {
				// Play
				startPlayback(playMode);
				break;
			}
			// Pauses only when the service is on this exact track.
			case 16: {
				// Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case 17: {
				// Stop
				if (isPlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: {
				// Rewind
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: {
				// Delete download
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileName());
				} else {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Only the play paths reach this point and record a play event.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast35812");
		return true;
	}
	//endregion

	//region playback related methods
	private void startAndBindService(Intent intent) {
		// start the service
		startService(intent);
		// Starting keeps the service running after onStop unbinds; binding is added only if not
		// bound yet, otherwise the seek bar is refreshed at once.
		if (!serviceBound) {
			// we need to bind to the service to communicate with it
			bindRequested = true;
			// Sets bindRequested so onStart and onStop treat this bind like the one made at start.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private int getSeekProgress() {
		// Returns the seek bar position in milliseconds, or 0 when the bar is missing; it becomes
		// the SEEK_TO value and the stored resume point.
		int seekProgress = 0;
		if (getSeekBar() != null) {
			seekProgress = seekBar.getProgress();
		}
		return seekProgress;
	}
	private void startPlayback(PlayerType playerType) {
		// Ignores requests without a playlist or with an index outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Gives the service this playlist before the PLAY intent so the TRACK_INDEX extra refers
		// to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Local files and assets go straight to the service with a PLAY intent.
		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			// The current seek position is both sent as SEEK_TO and stored in the cache as the
			// resume point.
			int seekProgress = getSeekProgress();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekProgress);
			}
			// Shows the status right away, before any broadcast from the service confirms it.
			setStatusState(CacheItem.CacheState.PLAYING);
			// start the service
			startAndBindService(intent);
			return;
		}
		// Live streams and other non-remote items stop here without playing.
		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}
		// Remote items need the cache service to decide between playing, streaming and
		// downloading.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		// A downloaded remote item is played through the service like a local one.
		if (audioCacheService.isDownloaded(item.uri)) {
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekProgress = getSeekProgress();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
			audioCacheService.setProgress(item.uri, seekProgress);
			// Reports STREAMING when the service is already streaming this same file, otherwise
			// PLAYING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			// start the service
			startAndBindService(intent);
			return;
		}
		// Stream mode plays the remote uri directly without downloading it first.
		if (playerType == PlayerType.STREAM) {
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			int seekProgress = getSeekProgress();
			intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
			audioCacheService.setProgress(item.uri, seekProgress);
			// Reports PLAYING when the service already plays this file from a local copy,
			// otherwise STREAMING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			// start the service
			startAndBindService(intent);
			return;
		}
		// Download mode: nothing happens while the item is queued, downloading, downloaded or
		// playing.
		if (!isDownloadable(item.uri)) {
			return;
		}
		String uri = item.uri;
		if (uri == null || uri.length() <= 0) {
			return;
		}
		// Downloads need external storage; without it a toast is shown and nothing is queued.
		if (!StorageUtils.isExternalStorageAvailable()) {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		// queue up a download
		audioCacheService.setProgress(item.uri, getSeekProgress());
		// The true flag matches the AUTOPLAY extra used by the intent fallbacks; a false return
		// shows an error toast.
		if (!audioCacheService.download(uri, true)) {
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * This method will update the state of the seek bar (current and total time).
	 */
	private void updateSeekBar() {
		// Looks the seek bar up again on each call, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null) {
				return;
			}
			// Live values are used only when the service holds this playlist and its current index
			// equals trackIndex.
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
			// For the live track the bar's maximum is the duration and its progress the position,
			// both in milliseconds from the service.
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second refresh loop while the service plays.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				// Other tracks show the stored resume point, for example 90500 ms saved earlier
				// shows as that position.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int cachedProgress = audioCacheService.getProgress(item.uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						setCurrentTime(TimeFormatter.formatMillis(cachedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache data only the bar is reset; the time text keeps its value.
					seekBar.setProgress(0);
				}
			}
			// Replaced on each call. A user drag seeks the service only for the live track, but
			// the time and stored position always follow, so dragging a non-playing episode sets
			// where playback will start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						// store progress even while streaming
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause is shown only when the service plays this exact track.
			boolean playing = audioService.isPlaying() && currentTrack;
			updateControlButtons(playing);
		}
	}

	/**
	 * Posts itself again each second while playing; it stops when the seek bar is dropped, the
	 * service is gone, or playback is no longer active.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null) {
				return;
			}

			// When paused it still updates once below, then stops reposting because the service is
			// not playing.
			if (audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
				return;
			}

			// Only the shown track moves the bar; another track playing in the service leaves it
			// as it is.
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
			if (currentTrack) {
				// Update the seek bar
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying()) {
				// Repeat every 1 second
				seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};
	/**
	 * This method will pause the playback of the current audio item.
	 */
	private void pausePlayback() {
		// Marks the cache entry PAUSED first, then sends the PAUSE intent, but only when this
		// screen shows the service's current track.
		if (audioService == null || playlist == null) {
			return;
		}

		boolean currentTrack = isCurrentTrackPlaying();
		if (currentTrack) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	//endregion

	//region control button methods
	private void updateControlButtons(boolean playing) {
		// Finds the controls on demand, then shows exactly one of play and pause and makes a click
		// on the whole buttons view do the matching action.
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	//endregion

	//region intent filter definitions
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to playback broadcasts: state changes, positions, track changes and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// A state broadcast about another player type, another track or another item makes
				// this screen look idle: bar reset, play button shown, time blinking. For example
				// the service plays track 2 while track 4 is shown.
				if (playerType != 2 || playlist == null || currentAudioItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentAudioItem.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updateControlButtons(false);
					startTimeBlink();
					return;
				}
				// Converts the state name sent by the service back into its enum value.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				boolean playing = playbackState == AudioService.PlaybackState.Playing;
				updateControlButtons(playing);

				CacheItem.CacheState cacheStatus = null;
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					startTimeBlink();
					String uri = getCurrentFileName();
					// resolveCacheState keeps a stored cache state such as DOWNLOADED and falls
					// back to PLAYING only when none is recorded.
					cacheStatus = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					// Paused freezes the time text visibly and reports PAUSED.
					stopTimeBlink();
					cacheStatus = CacheItem.CacheState.PAUSED;
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					startTimeBlink();
					String uri = getCurrentFileName();
					// Stopped clears progress and resumes blinking; the status falls back to
					// STOPPED, which setStatusState shows as empty text.
					cacheStatus = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					// While preparing, "buffering" is shown only for a remote item with no
					// downloaded copy.
					startTimeBlink();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
				if (cacheStatus != null) {
					setStatusState(cacheStatus);
				}
				// Playing can make "go to current track" relevant, so the menu is checked again.
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateMenuVisibility();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Positions are applied only when they belong to the shown file; they are also
				// saved, so leaving during a stream keeps the resume point.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					// store progress even while streaming
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it is playing this playlist.
				int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlayingPlaylist()) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the playback service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	/**
	 * This class is used to handle all broadcasts sent by the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache broadcasts that concern the shown file or this screen's cache files.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two cache files selected in onStart and in the connection callback
				// trigger a menu refresh.
				if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast35812_cache.dat"))) {
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download starting for the shown file changes which menu items apply.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A completed download and an item already cached are handled the same way.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						// The progress bar is hidden and the menu and status switch to the
						// downloaded state.
						hideDownloadProgress();
						refreshMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						// store the state (and the playback position, if known) in the cache
						if (audioCacheService != null && playlist != null) {
							// -1 means no service is bound or it is on another track. Then only the state is written, so a
							// stored resume position is not overwritten by a made-up value.
							int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressAndState(uri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows "deleted" at once, then after 4500 ms replaces it with the live playback
				// or cache state and refreshes the menu.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						// The text uses the receiving context's resources.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The delayed runnable reads the service fields when it runs, so it
							// sees any change made during the delay.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatusState(audioCacheService.getState(getCurrentFileName()));
										}
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getState(getCurrentFileName()));
									}
									refreshMenuItems();
								}
							}, 4500);
						}
						// The toast uses the activity as its context.
						Toast.makeText(Podcast35812_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Cancelled downloads update the status and menu for the shown file.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						// A non-empty error message from the cache service is preferred over the
						// generic ERROR description.
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes name their file in the FILE extra, not FROM_URI.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (statusName != null) {
							// The status name is turned back into the cache state enum before
							// being shown.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							setStatusState(status);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}
	/**
	 * This class is used to handle all broadcasts sent by the FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to the file downloader's progress, cancel and error broadcasts for the shown
		 * file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Progress updates name the file in FROM_URI and carry byte counts.
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						// Missing byte extras default to 0, which selects the bytes-only branch
						// below.
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows bytes of total and the bar is filled;
						// with an unknown total only the bytes so far are shown.
						if (totalBytes > 0) {
							// update status to show bytes downloaded of total
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// update progress bar
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							// Both counts are converted by the same helper so progress and max
							// stay on one scale.
							int max = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							// update status to show bytes downloaded
							setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						// Download progress may change which menu items apply.
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download resets the status, hides the bar and refreshes the menu.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				// Download errors prefer the sent message over the generic status.
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						// The bar is hidden on error as well as on cancel.
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Play button handler; uses the mode loaded from preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Starts playback in the preferred mode and records a play event.
		 */
		public void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast35812");
		}
	}
	/**
	 * Pause button handler.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view) {
			// pausePlayback does nothing unless this screen shows the service's current track.
			pausePlayback();
		}
	}
	//endregion

	//region support methods
	private String getCurrentFileName() {
		// Resolves the uri of the shown episode, which serves as the key for cache lookups and for
		// matching broadcasts.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// Without a playlist or item the result is an empty string, and isCurrentFile rejects
		// empty uris.
		return "";
	}
	/**
	 * True only for a non-null, non-empty uri equal to the shown episode's uri.
	 */
	private boolean isCurrentFile(String uri) {
		String currentFile = getCurrentFileName();
		return uri != null && uri.length() > 0 && uri.equals(currentFile);
	}
	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Stricter than isPlayingPlaylist: the service's current index must also equal trackIndex,
	 * even if it is paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Reports NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		return audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
	}
	/**
	 * Prefers the stored cache state: stored DOWNLOADED with default PLAYING gives DOWNLOADED,
	 * while NONE gives the default.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultStatus;
	}
	/**
	 * False while unbound; otherwise true for any state except queued, downloading, downloaded or
	 * playing, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		// The state comes from the cache service by uri.
		CacheItem.CacheState status = audioCacheService.getState(uri);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}
	/**
	 * Matches DOWNLOADING only; refreshMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}
	/**
	 * Matches QUEUED as well as DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(uri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	/**
	 * Leaves the status text untouched while the cache service is unbound.
	 */
	private void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getState(uri));
		}
	}
	/**
	 * Finds the progress bar on demand and hides it.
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
	 * Applies only a positive stored position; 0 leaves the bar as it is, which showTrack has
	 * already reset.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int cachedProgress = audioCacheService.getProgress(uri);
			// Skipped if the seek bar cannot be found.
			if (cachedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedProgress);
				setCurrentTime(TimeFormatter.formatMillis(cachedProgress));
			}
		}
	}
	/**
	 * Finds the status view on demand; onStop drops it, so it is looked up again after a restart.
	 */
	private void setStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	/**
	 * Same lazy lookup as setStatusText.
	 */
	private void setStatusState(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status text; every other state shows its own
			// description.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				statusText.setText(status.getDescription(this));
			} else {
				statusText.setText("");
			}
		}
	}
	/**
	 * This method will show the details of the track being passed in (title, description, date etc).
	 */
	private void showTrack(int index) {
		// Shows the episode at index; an index without an item leaves the screen and trackIndex
		// unchanged.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Set first because every helper called below reads trackIndex.
				trackIndex = index;

				String trackTitle = item.title;
				String trackDescription = item.description;
				String trackArtist = item.artist;
				String trackPubDate = "";
				// A parseable date is shown relative to now with minute resolution, for example "5
				// min. ago"; an unparseable one is shown as its raw string.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						trackPubDate = relativeDate.toString();
					} else {
						trackPubDate = item.date;
					}
				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle);
				}
				TextView trackHeading = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Uses 1-based numbering: index 0 in a 12-item playlist gives the arguments 1
					// and 12.
					String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackHeading != null) {
						trackHeading.setText(trackNumber);
						trackHeading.setVisibility(View.VISIBLE);
					}
				} else if (trackHeading != null) {
					trackHeading.setVisibility(View.GONE);
				}
				TextView dateHeading = (TextView)findViewById(R.id.date_text);
				// The date row is hidden when there is no date text.
				if (trackPubDate != null && trackPubDate.length() > 0) {
					if (dateHeading != null) {
						dateHeading.setText(trackPubDate);
						dateHeading.setVisibility(View.VISIBLE);
					}
				} else if (dateHeading != null) {
					dateHeading.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description is replaced by the no_description string.
					descriptionText.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// The artist heading, divider line and text are shown or hidden together.
				if (trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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

				// The status starts from the stored cache state of the new episode.
				updateStatusFor(item.uri);
				// Leftover download progress is hidden unless this episode is itself downloading.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The item's duration is in seconds while the bar works in milliseconds: 1800 s
				// sets max to 1800000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Resets first so a stale position from the previous episode never shows, then
				// applies this episode's stored position if it has one.
				resetProgress();
				restoreProgress(item.uri);

				// Refreshes menu items and then syncs with the service's playback state.
				updateMenuVisibility();
				refreshMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				// The analytics category includes the activity name looked up by pageId.
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, pageId) + ")", "Show Track", trackTitle);
			}
		}
	}
	private void resetProgress() {
		// Zeroes the bar and sets the time text to "0:00" even when the bar cannot be found.
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void syncWithService() {
		// Brings buttons, status and blink in line with the service after a track switch; it
		// mirrors the STATE_CHANGED handling but reads the state from the service directly.
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying() && isCurrentTrackPlaying());
			// If another track is live, blinking stops and nothing else changes here.
			if (!isCurrentTrackPlaying()) {
				stopTimeBlink();
				return;
			}
			// The service's playback state for this track picks the status and blink behaviour
			// below.
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			CacheItem.CacheState cacheStatus = null;
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startTimeBlink();
				String uri = getCurrentFileName();
				cacheStatus = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopTimeBlink();
				cacheStatus = CacheItem.CacheState.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				// Unlike the broadcast path, a stopped track gets its stored resume position back
				// after the reset.
				resetProgress();
				restoreProgress(getCurrentFileName());
				startTimeBlink();
				String uri = getCurrentFileName();
				cacheStatus = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				// While preparing, "buffering" is shown only for a remote item without a
				// downloaded copy.
				startTimeBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			if (cacheStatus != null) {
				setStatusState(cacheStatus);
			}
		}
	}
	private void stopTimeBlink() {
		// The timer is created with the instance, so this check guards only against a null field.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	private void startTimeBlink() {
		// Blinking starts only once the time text has been looked up, and the text is made visible
		// so a blink cycle never starts hidden.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible; how often it ticks is
	 * left to BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				// Does nothing until setCurrentTime has found the time view.
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private SeekBar getSeekBar() {
		// Finds the seek bar on demand and caches it until onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	private void setCurrentTime(String time) {
		// Finds the current-time view on demand; startTimeBlink and the blink runnable need this
		// lookup to have happened.
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	private void setTotalTime(String time) {
		// Finds the total-time view on demand before setting it.
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * This method controls the visibility of the various menu items.
	 */
	private void refreshMenuItems() {
		// Sets menu visibility directly and invalidates the menu only when some item actually
		// changed, so repeated broadcasts do not rebuild the menu every time.
		boolean refresh = false;
		// Without a bound cache or a playlist all three cache items are hidden.
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentFileName();
			// find out if this item is able to be downloaded (or we are in the middle of a download).
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel are possible only for a remote item not yet downloaded.
			boolean cachingEnabled = item != null && item.isRemote() && !audioCacheService.isDownloaded(url);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = cachingEnabled && isDownloadable(url);
				// Compares current with wanted visibility so only real changes set refresh.
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = cachingEnabled && isDownloading(url);
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileName());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
		} else {
			// Hides any item still visible and flags a refresh.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		// supportInvalidateOptionsMenu triggers onPrepareOptionsMenu, which recomputes the same
		// items.
		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}
	private void updateMenuVisibility() {
		// Updates "go to current track" and invalidates the menu only on a change.
		if (goToCurrentTrackItem != null) {
			boolean isVisible = goToCurrentTrackItem.isVisible();
			// Shown when a track is displayed, the service holds this playlist, and the playlist's
			// current index differs from the shown one.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (isVisible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Compares the playlist's own current index, not the service's index as isCurrentTrackPlaying
	 * does.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	//endregion

	//region base class implementations
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed category label used by the base activity for analytics.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics title taken from the activity title resource.
		return getString(R.string.Podcast35812_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		// Tells the base activity that this is a detail screen.
		return true;
	}

	@Override
	protected void setContentView()
	{
		// Layout that holds the music_controls stub replaced in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names for parent navigation come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		// Tells the base activity this screen uses a toolbar.
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A white background colour is ignored; any other colour is kept and painted behind the
		// controls and the episode header.
		if (bgColor != 0xffffffff) {
			toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		// The text colour is applied in both cases, and white triggers the theme lookup in
		// applyTintColor.
		applyTintColor(textColor);
	}

	private void applyTintColor(int textColor)
	{
		// 0xffffffff is a signal to resolve the colour from the toolbar theme attribute; any other
		// value is used as given and remembered in tintColor.
		if (textColor == 0xffffffff) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means no toolbar theme is set, so the last remembered tint is
			// reused.
			if (theme != 0) {
				textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theme));
				tintColor = textColor;
			} else {
				// On first use the remembered tint is the field's initial value.
				textColor = tintColor;
			}
		} else {
			// An explicit colour becomes the remembered tint for later fallbacks.
			tintColor = textColor;
		}
		// The play and pause icons are tinted with SRC_IN, and the time, status, track and date
		// texts get the same colour.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(textColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(textColor);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(textColor);
		}
		TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(textColor);
		}
		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(textColor);
		}
	}
	//endregion

}
