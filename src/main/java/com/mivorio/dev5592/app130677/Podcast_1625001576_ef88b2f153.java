/*
 * Shows a podcast's episode list in a RecyclerView and connects it to AudioService for playback,
 * AudioCacheService for downloads and cache state, and the playlist manager service for loading,
 * expanding and saving the playlist. onCreate either builds the playlist from resource arrays or
 * asks the manager to load it. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so every binding and receiver lives
 * only between those two calls. Button taps and menu choices become direct calls on a bound
 * service or intents sent to it, and replies come back as broadcasts handled by the inner
 * receivers. The playlist field, the two service references and the pending ringtone request pair
 * are shared by all of these paths. CacheStatusTask runs in the background to bring each cached
 * item's state in line with storage and with what the player is doing.
 */
package com.mivorio.dev5592.app130677;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The overrides further down answer hooks of MivorioActivity, such as analytics titles, the
 * toolbar and content view. The five implemented listener interfaces let the playlist adapter send
 * row clicks and context-menu requests back to this activity.
 */
public class Podcast_1625001576_ef88b2f153 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Static, so it is shared by every instance. When false, onCreateItemContextMenu leaves out
	 * the download and download-and-play entries.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Static and shared; isParentReachable asks it whether the "material" parent can be reached
	 * from this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last message passed to setStatusText. It is saved under "StatusText" and shown again in
	 * onCreate so it survives recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when onServiceConnected runs for the cache service. onStart checks it together with
	 * cacheStarted so a second start and bind is never issued while one is pending or active.
	 */
	private boolean cacheBound;
	/**
	 * Set as soon as onStart starts and binds the cache service, before the connection arrives.
	 * onStop unbinds when either this or cacheBound is set, then clears both.
	 */
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the most recent background cache reconciliation. A new one replaces it on each service
	 * connection and on each LOADED cache broadcast, and onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description inside the track info dialog. It is restored after
	 * recreation and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The track info fields are filled by showTrackInfo, shown by onPrepareDialog for dialog 2,
	 * and saved and restored with the instance state, so the dialog can be rebuilt after rotation
	 * without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and a non-null value after restore counts as restoring state in onCreate.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Running info fetch (Downloader, AssetInfoTask or RemoteInfoTask). It is cancelled when
	 * dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * isNewFailedHtml compares a live stream's URI against this value to choose between starting a
	 * new Downloader and showing an empty result at once. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastFailedHtml;

	/**
	 * True when the playlist must go through the manager service (load, expand, save) rather than
	 * being built directly in onCreate. onStop and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service is bound and idle. onServiceConnected and
	 * updateAdapter both consume and clear it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Menu item whose action view is expanded to show refresh progress. It stays null until
	 * onCreateOptionsMenu runs, or when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request that arrived before the menu existed; onCreateOptionsMenu
	 * starts the progress when it finds this set.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible. OK or cancel clears it, and
	 * onCreate reads the saved value to avoid an aged playlist load while restoring.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist on screen. It can be swapped for the service's instance when both are the same
	 * playlist, or for the manager's current playlist on LOADED and EXPANDED broadcasts.
	 */
	private Playlist playlist;

	private CacheStatusSource loadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private int toolbarSwatch;

	/**
	 * Filled in onCreate from AppUtils.getAccentColor while still -1. It is later passed to
	 * AppUtils.getAppName to build the share text used when no track text is available.
	 */
	int appId = -1;

	/**
	 * Ringtone request kept alive across permission prompts, -1 meaning none. Type 1, 2 or 3
	 * selects ringtone, notification or alarm, and the type is also used as the runtime permission
	 * request code so onRequestPermissionsResult can match it.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index that goes with pendingPermissionType. Both are set together and cleared together
	 * once the request finishes, is refused or is cancelled.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Set in onStart from PodcastPreferences.getDefaultPlayMode each time the activity becomes
	 * visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused for shuffle and repeat messages, so quick repeated taps replace the text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	private int toolbarColor = -536870913;
	private int toolbarTitleColor = -536870913;

	/**
	 * Set by audioConnection when the binder arrives and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called for the audio service, before the connection completes. It
	 * stops onStart from binding twice and lets onStop unbind a bind that is still pending.
	 */
	private boolean serviceStarting = false;

	/**
	 * These three flags gate context-menu groups 1 to 3. While they stay false, those selections
	 * do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the per-track share entry (group 4) and its handling in onContextItemSelected.
	 */
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu forces the share item onto the toolbar; when false it removes
	 * the item.
	 */
	private boolean showShareAction = true;

	/**
	 * Next visibility the blink runnable will apply to the current time view; it flips on each
	 * run.
	 */
	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread. Info fetch callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; it stays -1 if no default display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track to start playing once, read from the launching intent's "AutoPlayTrack" extra.
	 * Whichever of onServiceConnected or updateAdapter sees it with a bound service resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Audio service connection. On connect it reconciles playlists, triggers a cache status pass
	 * and may start an auto-play or refresh-pending track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; serviceReference.get() can yield null,
			// which the check below handles.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no playlist or an empty one takes ours. A service already holding
				// the same playlist keeps its instance, and the activity and adapter adopt it so
				// current index and state are shared. A different playlist is left untouched.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null) {
						a.setPlaylist(p);
					}
				}

				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}

				// Playback is started only when the service is stopped, or is paused on some other
				// playlist. This way auto-play never interrupts audio that is already running for
				// this list. Example: autoPlayTrack 3 with a stopped service calls playTrack(3),
				// and autoPlayTrack returns to -1 either way.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					if (serviceIdle) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}

			// Rebuilds the options menu now that audioService is set, so onPrepareOptionsMenu can
			// decide whether goto_current_track is visible.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays referenced until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Cache service connection. It points the service at its cache files, reactivates
			// playback for this list if it is playing, gives the adapter its cache source and
			// starts a cache status pass.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Sets the shared cache file, then loads this screen's own cache file if the service
			// has not marked it yet. onStart repeats the same pair when the service is already
			// bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast_1625001576_ef88b2f153_cache.dat");

			// Reactivates the audio service only when it is playing this very playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// Gives the adapter the cache state source so rows can show download state;
			// onServiceDisconnected and onStop take it away again.
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setCacheStatusSource(audioCacheService);
			}

			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the adapter's cache source so rows stop asking a service that is no longer
			// connected.
			cacheBound = false;
			loadTask = null;
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setCacheStatusSource(null);
			}
		}
	};

    /**
     * Each run shows or hides the current time view according to timeVisible and then inverts it,
     * which makes the view blink while the timer runs.
     */
    private BlinkTimer timeToggler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

	/**
	 * Moves the seek bar and time label to the service position. A position of -1 shows "0:00".
	 * The runnable posts itself again every 1000 ms only while playing, so once playback stops it
	 * must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// keep updating once a second while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast_1625001576_ef88b2f153.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True when the bound service holds the same playlist as this screen. The audio broadcast
	 * receiver and prev/next use it to decide whether the service or the local playlist should
	 * act.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0. Download-and-play gives it a
	 * fresh RequestCodes.next() code, so intents for different tracks are kept as separate
	 * PendingIntents rather than matched to one already issued.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int currentTrack, String notificationTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, currentTrack, notificationTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, playlist id when there
	 * is one, the manager's action prefix and an optional title. It also embeds a PendingIntent
	 * for the manager's load of the saved playlist JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int currentTrack, String notificationTitle) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1625001576_ef88b2f153_PlaylistManager.getActionPrefix());

		if (notificationTitle != null && !notificationTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", notificationTitle);
		}
		Intent loadIntent = Podcast_1625001576_ef88b2f153_PlaylistManager.createLoadIntent(context, "Podcast_1625001576_ef88b2f153_playlist.json");
		// The load request gets its own request code from RequestCodes.next() so it is not matched
		// to an earlier PendingIntent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds share text in the form "title (artist, album, date) uri" inside
	 * R.string.listening_to. Empty parts are left out, and the date is parsed with DateParser and
	 * formatted as an abbreviated date. Example: title "Ep 1", artist "A", no album, a date string
	 * → "Ep 1 (A, formatted date) uri". A track with no title contributes only its URI.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one of artist, album or date is
				// present. The three branches below avoid a leading comma whatever the first
				// present part is.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							Date endDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, endDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date endDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, endDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else { // hasYear must be true
						Date endDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, endDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				// Puts a space between the title part and the URI appended next.
				if (title.length() > 0) {
					title += " ";
				}
				text = title + item.uri;

			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always passed through the listening_to format string, even when it is empty.
		text = getString(R.string.listening_to, text);
		return text;
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Hands the playlist to the service before sending PLAY, so the TRACK_INDEX extra
				// (the current index, or 0 with no playlist) is read against this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(intent);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1625001576_ef88b2f153");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, the service moves to the previous track.
			// Otherwise only the local cursor moves and the list is redrawn, and with no playlist
			// an error toast is shown.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			String msg;
			// Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode (playlist
			// first, then service, then SEQUENTIAL), and reports the new state in the shared
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				msg = getString(R.string.audio_shuffle_is_on);
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
			} else {
				msg = getString(R.string.audio_shuffle_is_off);
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(msg);
			toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null repeat mode
			// counts as OFF, so the first tap always selects ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
    }

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast_1625001576_ef88b2f153_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The playlist is handed over through the manager's static current playlist rather than
		// the intent, so it must be set before the launch.
		Podcast_1625001576_ef88b2f153_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch is wrapped in an ActivityLaunchAction and passed to AdLoader.showInterstitial
		// instead of being started directly.
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else  {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Every playback and download entry needs the bound cache service; without it only share
		// can appear.
		if (audioCacheService != null) {
			boolean currentPlaylistIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

			// Note: at this point, item can be NULL!
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
				if (downloadOptionsEnabled) {
					if (isDownloadable(item.uri)) {
						// Download-and-play is left out while the item is already streaming.
						if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}

				if (isCancellable(item.uri)) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				if (isStreamable(item.uri)) {
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}

				// Pause needs this track to be the service's current track and to be playing; stop
				// also allows paused; rewind needs a service position above 0. For any other
				// track, rewind appears only when the cache holds saved progress above 0.
				boolean isCurrent = currentPlaylistIsPlaying && playlist.isCurrentIndex(trackIndex);
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				boolean isCurrent = currentPlaylistIsPlaying && playlist.isCurrentIndex(trackIndex);
				// This branch reads the playlist's own playbackState, which syncWithService copies
				// from the service, instead of asking the service.
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this exact track is the current one and already playing.
				if (!isCurrent || state != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					// Pause is also offered while the track is still preparing, and stop for any
					// state other than Stopped.
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Note: at this point, item can be NULL!
				if (item != null && audioCacheService.isDownloaded(item.uri)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Records the request first, so an asynchronous permission answer can resume it. Without
	 * storage permission it asks for it, showing a rationale dialog first when the platform
	 * suggests one, and returns. With permission it maps 1, 2 and 3 to the ringtone, notification
	 * and alarm types and clears the pending pair.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int track) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
				                     new DialogInterface.OnClickListener() {
					                     @Override
					                     public void onClick(DialogInterface dialog, int which) {
						                     switch (which) {
							                     case DialogInterface.BUTTON_POSITIVE:
								                     // The ringtone type doubles as the request code,
								                     // which is how onRequestPermissionsResult later
								                     // picks the type.
								                     ActivityCompat.requestPermissions(Podcast_1625001576_ef88b2f153.this,
								                                                       new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                       pendingPermissionType);
								                     break;

							                     // Any button other than OK falls through to the
							                     // negative case and drops the pending request.
							                     default:
							                     case DialogInterface.BUTTON_NEGATIVE:
								                     pendingPermissionType = -1;
								                     pendingPermissionTrack = -1;
								                     break;
						                     }
					                     }
				                     },
				                     new DialogInterface.OnCancelListener() {
					                     @Override
					                     public void onCancel(DialogInterface dialog) {
						                     pendingPermissionType = -1;
						                     pendingPermissionTrack = -1;
					                     }
				                     }
				);
			} else {
				ActivityCompat.requestPermissions(this,
				                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  ringtoneType);
			}

			return;
		}

		switch (ringtoneType) {
			case 1: {
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Group 6 records the item and shows progress dialog 3; onPrepareDialog then starts the
		// actual fetch.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			break;

			case 1:
				// Groups 1 to 3 need the system write-settings permission first and go through the
				// Settings screen when it is missing. After that, setRingtoneWithPermission
				// handles the storage permission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				// Shares the describeTrack text as plain text. A missing item or playlist shows an
				// error toast and starts nothing.
				if (shareEnabled) {
					Intent intent = null;
					String description = "";

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only remote items that are not live streams qualify. The PendingIntent plays this
			// track once the download completes. A bound cache service is called directly;
			// otherwise the same request goes out as a DOWNLOAD intent carrying the URI, the
			// autoplay flag and that PendingIntent.
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
								                                   null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(downloadIntent);
							}

							String eventName = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast_1625001576_ef88b2f153");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same qualifying rule as download-and-play, but with no autoplay PendingIntent; the
			// DOWNLOAD intent carries AUTOPLAY false.
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound service; there is no intent fallback here.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Stream (14) and play (15) both go through playTrack, which resumes from any progress
			// saved in the cache.
			case 14:
			case 15: // play
				playTrack(position);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1625001576_ef88b2f153");
				break;

			// Pause and stop only act when the chosen row is the service's current track on this
			// playlist; otherwise nothing happens. The service is reactivated as player type 2
			// before the intent is sent.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track the service seeks to 0 and the cached progress is reset. For
			// any other track only the cached progress is reset, which needs the cache service.
			// The list is redrawn only when one of these changed something.
			case 18: // rewind
				boolean dataChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						dataChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						dataChanged = true;
					}
				}
				if (dataChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// With no bound cache service the delete goes out as a DELETE intent
							// carrying the URI, so it still reaches the service.
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							// audioCacheService has not finished loading...
							Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
							                                null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true; only the -1 item id and unknown groups reach super.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1625001576_ef88b2f153_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
	    return "Podcast";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1625001576_ef88b2f153_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);

        //	use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (appId == -1) {
		    appId = AppUtils.getAccentColor(this);
	    }

	    boolean restoringState;
        // restoringState is true when the info dialog was showing or a fetch was in progress. It
        // makes the load below pass a maximum age of 0 instead of 86400000.
        if (savedInstanceState != null) {
	        restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = restoringState;
	        lastFailedHtml = savedInstanceState.getString("LastBad7Html");
	        gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (gettingTrackInfo != null) {
		        restoringState = true;
	        }

	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
		        setStatusText(statusText);
	        }

	        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
	        restoringState = false;
        }

        Intent intent = getIntent();
	    // Launch extras are read only on first creation, so a rotation does not auto-play again.
	    if (intent != null && savedInstanceState == null) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
	    }

	    refreshPending = false;

	    // When the manager is idle, an expandable playlist is loaded through it. The result comes
	    // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
	    // which onStart registers.
	    if (!Podcast_1625001576_ef88b2f153_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1625001576_ef88b2f153_track_types, R.array.Podcast_1625001576_ef88b2f153_track_files);
	        if (playlistExpandable) {
		        needRefreshAction = true;
		        // A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old;
		        // restoring or showing info passes 0.
		        loadPlaylist(!showingTrackInfo && !restoringState ? 86400000L : 0L);
	        } else {
		        // Builds the fixed playlist from four parallel resource arrays (files, titles,
		        // descriptions, types). The name, source, modes and detail class here match
		        // refreshPlaylist, so both paths produce the same playlist identity.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.name = "Podcast_1625001576_ef88b2f153/podcast_playlist_127";
		        expander = expander.addTracks(this,
                     R.array.Podcast_1625001576_ef88b2f153_track_files,
                     R.array.Podcast_1625001576_ef88b2f153_track_titles,
                     R.array.Podcast_1625001576_ef88b2f153_track_descriptions,
                     R.array.Podcast_1625001576_ef88b2f153_track_types);

		        expander.source = Playlist.PlaylistSource.MANUAL;
		        // playlist is still null at this point, so this takes the service's shuffle mode,
		        // or SEQUENTIAL when no service is bound.
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = Playlist.RepeatMode.OFF;
		        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153_Episode";
		        playlist = expander.build();

		        updateAdapter();
	        }
        } else {
	        // While the manager is busy, expandability is worked out again only on a fresh start,
	        // because restored state already carries these flags. An expansion in progress shows
	        // the refresh spinner.
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1625001576_ef88b2f153_track_types, R.array.Podcast_1625001576_ef88b2f153_track_files);
		        needRefreshAction = playlistExpandable;
	        }
	        if (Podcast_1625001576_ef88b2f153_PlaylistManager.isExpanding(this)) {
		        showRefreshProgress();
	        }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing showingTrackInfo on OK or cancel keeps a recreated
								// activity from bringing the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // track info progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the cached
						// dialog, so a later showDialog(3) builds it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

	    if (showShareAction) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    int iconResId = R.drawable.ic_share_black_24dp;
				    shareItem.setIcon(iconResId);
			    }
		    }
	    } else {
		    menu.removeItem(R.id.share);
	    }

        // refreshMenuItem is taken from the new menu every time, because each recreated menu has
        // new item objects.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

	        if (progressWhenReady) {
		        showRefreshProgress();
	        }
        } else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Saves the scroll position and playback state before the manager replaces the
				// playlist.
				savePlaybackState();
				refreshPlaylist();

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1625001576_ef88b2f153");

				handled = true;
				break;

			case R.id.goto_current_track:
				// Opens the episode screen only when the service plays this list and has a current
				// index; otherwise a toast explains that there is no current track. The item is
				// treated as handled either way.
				if (playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isPlaying && currentTrack != -1) {
						i = new Intent(this, Podcast_1625001576_ef88b2f153_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1625001576_ef88b2f153_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(i);
						handled = true;
					}
				}

				if (!handled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				break;

			case R.id.shuffle_mode_on:
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				break;

			case R.id.share:
				String description = "";

				// With an active service the share text is its now-playing text (skipped when it
				// equals the no_track string) followed by the current item URI. Otherwise the
				// playlist's current item is described. Empty text falls back to the app name.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (description.length() > 0) {
							description += " ";
						}
						description += audioItem.uri;
					}

				} else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							description = describeTrack(audioItem);
						}
					}
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;

			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
					titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                                      ? getString(R.string.track_has_no_title)
                                      : trackInfoTitle);
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
	                    // The saved scroll offset is applied in a posted runnable instead of
	                    // immediately, so it runs after the dialog's views have been laid out.
	                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
		                    scrollView.post(new Runnable() {
			                    @Override
			                    public void run() {
				                    int scrollY = trackInfoScrollY;
				                    scrollView.scrollTo(0, scrollY);
			                    }
		                    });
	                    }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // Live streams use Downloader only when the URI differs from lastFailedHtml;
                // otherwise the empty result is shown at once without a request.
                if (item.type.isLiveStream()) {
                    boolean isNewHtml = isNewFailedHtml(item.uri);
                    if (isNewHtml) {
                        gettingTrackInfo = item;
                        Downloader task = new Downloader(new Podcast_1625001576_ef88b2f153TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    return;
                }

                gettingTrackInfo = item;
                TrackInfoTask.Listener listener = new Podcast_1625001576_ef88b2f153TrackInfoLoadedCallback(this, item);

                // Asset items are opened through the AssetManager, relative to playlist.folder
                // when one is set. Example: folder "shows" and URI "ep1.mp3" open "shows/ep1.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !"".equals(path)) {
                            url = path + "/" + url;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are fetched by URI with
                    // RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }

				return;

            } else {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
			}
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean isPlaying = false;
			if (playlist != null && audioService != null) {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				isPlaying = (isPlaying && currentTrack != -1);
			}
			menuItem.setVisible(isPlaying);
		}

		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that must be set before
	 * the SAVE intent starts it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.SAVE", null, this, Podcast_1625001576_ef88b2f153_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1625001576_ef88b2f153_playlist.json");
		Podcast_1625001576_ef88b2f153_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast_1625001576_ef88b2f153_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is retained across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The flags stop a second bind while one is already active or still pending.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast_1625001576_ef88b2f153_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast_1625001576_ef88b2f153_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		if (a != null) {
			a.setCacheStatusSource(null);
		}

        // A cache save is requested before the service reference is dropped below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

	    if (playlistReceiver != null) {
		    broadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }

	    // Cached view lookups are dropped; setStatusText finds the title view again on next use.
	    titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTitleSwatch) {
		if (toolbarSwatch != -1) {
			this.toolbarSwatch = toolbarSwatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED starts
	 * an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should follow the new playlist is decided against the old
				// playlist before it is replaced. It holds when the service has no playlist or the
				// same one.
				boolean playing = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playing = (p == null || p.isSamePlaylist(playlist));
				}

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				Playlist p = Podcast_1625001576_ef88b2f153_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// The new playlist always starts with repeat OFF and keeps the current shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					updateAdapter();

					// A newly loaded playlist is saved again at once; the expanded case skips this
					// because its expand request asked the manager to save.
					savePlaylist();

					if (playing) {
						// playing can only be true when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();

			} else if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playing = (p == null || p.isSamePlaylist(playlist));
				}

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				Playlist p = Podcast_1625001576_ef88b2f153_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					updateAdapter();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();

			} else if (!"com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the list, a deletion in this playlist
	 * shows a toast, a load of either cache file starts a new cache pass, and an error shows its
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uri;
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
			           || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}

			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && playlist != null) {

					int index = playlist.indexOfUri(fileName);
					if (index != -1) {
						Toast.makeText(Podcast_1625001576_ef88b2f153.this, R.string.downloaded_file_deleted,
								       Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this screen uses trigger a new pass; loads of other
					// files are ignored.
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast_1625001576_ef88b2f153_cache.dat")) {
						cacheStatusTask = new CacheStatusTask();
						if (cacheStatusTask != null) {
							cacheStatusTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1625001576_ef88b2f153.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service plays this playlist. State changes redraw
	 * the list, position changes move the seek bar and time label, and errors go to the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}

			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Runs in the background and brings each playlist item's cache entry into line with storage
	 * and playback, returning whether anything changed so onPostExecute can redraw.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		public CacheStatusTask() {
		}

		@Override
		protected Boolean doInBackground(Void... notUsed) {
			boolean dataChanged = false;
			// The playlist and cache service are read once at the start; the checks below test
			// those values before doing any work.
			final Playlist p = playlist;
			final AudioCacheService audioCacheService = Podcast_1625001576_ef88b2f153.this.audioCacheService;

			if (p != null && audioCacheService != null) {
				boolean mounted = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is the comparison target
					// for isSameAs.
					AudioItem playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);

						if (audioCacheService.isTracked(fileName)) {
							CacheItem cacheItem = audioCacheService.getItem(fileName);

							// A pinned entry whose file can no longer be found is unpinned. A
							// DOWNLOADED entry that is not yet pinned is pinned if its file
							// exists, or reset to NONE if it does not.
							if (cacheItem.pinned) {
								boolean isAccessible = mounted && isFileAccessible(cacheItem.fileName);
								if (!isAccessible) {
									audioCacheService.setPinned(fileName, false);
									dataChanged = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isAccessible = mounted && isFileAccessible(cacheItem.fileName);
								if (isAccessible) {
									audioCacheService.setPinned(fileName, true);
								} else {
									audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only while downloads are allowed,
							// and only for remote items that are not live streams.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isPlaying || !isPlayingItem) {
									audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}

						// The current item takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves it
						// unchanged.
						if (isPlaying && isPlayingItem) {
							CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							audioCacheService.setState(fileName, state);
							dataChanged = true;
						}
					}
				} else {
					// Without an audio service only the pin and file checks run; no download or
					// playback states change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;

						if (audioCacheService.isTracked(fileName)) {
							CacheItem cacheItem = audioCacheService.getItem(fileName);
							boolean isAccessible = mounted && isFileAccessible(cacheItem.fileName);

							if (cacheItem.pinned) {
								if (isAccessible) {
									continue;
								}
								audioCacheService.setPinned(fileName, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isAccessible) {
									audioCacheService.setPinned(fileName, true);
								} else {
									audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean needNotifyDataChanged) {
			// Redraws only when changes were reported and the pass was not cancelled.
			if (!isCancelled() && needNotifyDataChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter with the row layout the first time and later gives it the new playlist
	 * and cache source. It then restores the saved scroll position and handles a pending auto-play
	 * or refresh play in the same way as onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1625001576_ef88b2f153));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
				if (audioCacheService != null) {
					a.setCacheStatusSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		// Both pending plays need the bound service; without it they stay pending until
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingNewSelection = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or is paused on another playlist, so
				// running playback for this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingNewSelection)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (refreshPending) {
				boolean playingNewSelection = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingNewSelection)) {
					playTrack(0);
				}
			} else {
				return;
			}

			refreshPending = false;
		}
	}

	/**
	 * Publishes an empty playlist with the same identity settings as onCreate, then asks the
	 * manager to expand it from the four resource arrays and save the result to the JSON file. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1625001576_ef88b2f153_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast_1625001576_ef88b2f153/podcast_playlist_127";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153_Episode";

		Podcast_1625001576_ef88b2f153_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1625001576_ef88b2f153_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1625001576_ef88b2f153_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1625001576_ef88b2f153_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1625001576_ef88b2f153_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1625001576_ef88b2f153_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * With no refresh menu item yet, progressWhenReady is set so onCreateOptionsMenu can start the
	 * progress later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist's mode wins, then the service's, and SEQUENTIAL is used when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index, and refuses live streams. The
	 * ringtone type is refused unless isNoPhoneDevice() returns true. When every check passes,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isNoPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}

			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	@SuppressWarnings("ResourceType")
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the pending request up again when the user returns.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int track) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									 switch (which) {
										 case DialogInterface.BUTTON_POSITIVE:
											 Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
											 intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
											 startActivityForResult(intent, 50);
											 break;

										 default:
										 case DialogInterface.BUTTON_NEGATIVE:
											 pendingPermissionType = -1;
											 pendingPermissionTrack = -1;
											 break;
									 }
								 }
							 },
							 new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								}
							}
		);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener clickListener,
								      final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean isNoPhoneDevice() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when there is no TelephonyManager, or when it reports a phone type other
		// than PHONE_TYPE_NONE.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The title view lookup is cached; onStop and playTrack clear the cache so the next call looks
	 * the view up again.
	 */
	private void setStatusText(String status) {
		statusText = status;

	    if (titleView == null) {
		    titleView = (TextView) findViewById(R.id.track_title);
	    }

	    if (titleView != null) {
		    titleView.setText(status);
	    }
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE"
	 * with a synchronous commit. A toast appears only for a non-empty message; options-menu
	 * choices pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences p = getSharedPreferences(
				"com.mivorio.dev5592.app130677.SoundBoardActivity", 0);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			if (statusMessage != null && statusMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(statusMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Clears the fetch state, then posts the UI work to the main-thread handler so callers do not
	 * have to be on that thread. The progress dialog is removed and info dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// A null result and the shared DownloadResult.empty() instance are handled
					// alike, as no stream metadata.
					if (result != null && result != DownloadResult.empty()) {
						trackInfoTitle = result.getSongTitle();

						String EOL = System.getProperty("line.separator");
						// A non-empty song title is shown as the item title, a blank line, then
						// the song title.
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A status of 0 shows the offline string and any other value the online
						// string. The listener counts, peak, maximum and bitrate follow, one per
						// line.
						trackInfoShoutcast = getString(result.status == 0
								                                     ? R.string.metadata_status_offline
								                                     : R.string.metadata_status_online)
								                     + EOL + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								                     + EOL + getString(R.string.metadata_peak_listeners, result.peakListeners)
								                     + EOL + getString(R.string.metadata_max_listeners, result.maxListeners)
								                     + EOL + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewFailedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL; otherwise true unless the URL equals lastFailedHtml.
	 */
	private boolean isNewFailedHtml(String url) {
		return (url != null && !url.equals(lastFailedHtml));
	}

	/**
	 * Resolves the cache file name through the service and checks that the file exists. It is
	 * false without a bound service or with an empty name.
	 */
	private boolean isFileAccessible(String fileName) {
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track if it is in the new list
	private void syncWithService(Playlist newPlaylist) {
		// Callers set playlist to newPlaylist before calling, so matches() compares the service's
		// playlist with the new one. When they match, only the playback state is copied.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches(playlist)) {
					// A different, unrelated playlist in the service stops the handover here, and
					// the service keeps its own.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = current.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise that item is searched for in the new list, by item and then
					// by URI. Example: current item at index 5 in the old list and at 3 in the new
					// one gives index 3.
					if (currentTrack == -1 || !AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem savedItem = audioService.getCurrentItem();
						if (savedItem != null) {
							currentTrack = newPlaylist.indexOf(savedItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(savedItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes the service's playback state, which the context menu
				// reads later. A service with no playlist receives the new one without any index
				// or state work.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none) in the activity's private
	 * preferences, along with the playback state name and current index when there is a playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads only "listIndex" back, defaulting to the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAge ms. The answer
	 * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.LOAD", null, this, Podcast_1625001576_ef88b2f153_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1625001576_ef88b2f153_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Sets the current index even when playback cannot start. The item comes from the adapter, so
	 * nothing plays until the adapter exists.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(position);
		} else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
			// A saved cache progress of 0 or more is passed as SEEK_TO, so a track resumes where
			// it was left.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			titleView = null;

			// Binds again if the earlier bind was dropped, reusing the play intent.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only a download in progress can be cancelled.
	 */
	private boolean isCancellable(String downloadFileName) {
		return audioCacheService != null
				       && audioCacheService.getState(downloadFileName) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Streaming is offered unless the item is already streaming, downloading, downloaded or
	 * playing.
	 */
	private boolean isStreamable(String downloadFileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(downloadFileName);
		return state != CacheItem.CacheState.STREAMING
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Downloading is offered unless the item is already queued, downloading, downloaded or
	 * playing; no cache service means false.
	 */
	private boolean isDownloadable(String downloadFileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(downloadFileName);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}
}
