/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound audio
 * service and a bound download cache service. The playlist is either built at once from resource
 * arrays or loaded and expanded by a separate playlist manager service, whose results arrive as
 * local broadcasts that replace the playlist field and rebind the adapter. onStart binds both
 * services and registers four local receivers; onStop saves state, cancels the cache sync, unbinds
 * and unregisters, so every service reference is only usable between those two calls. Row context
 * menus encode the action in the group id and the track index in the item id, which
 * onContextItemSelected decodes. Track details are fetched in the background behind progress
 * dialog 3 and then shown in info dialog 2, whose contents survive recreation through the saved
 * instance state.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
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
 * Acts as click, context menu and adapter listener for the list rows, so the adapter calls back
 * into onItemClick and onCreateItemContextMenu with a track index.
 */
public class Podcast36416 extends MivorioActivity implements View.OnClickListener,
		PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Written only by onToolbarSwatchReady, and only when it reports a color other than -1.
	 */
	private int toolbarColor;

	/**
	 * -1 means not yet chosen; onCreate fills it from AppUtils.getAccentColor, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int themeIndex = -1;

	/**
	 * On binding, decides whether this screen's playlist or the service's running one wins, then
	 * starts a cache sync and carries out any autoplay requested by the launching intent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				// Get the audio service playlist if it exists
				Playlist aPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist takes ours; a running copy of the same
				// playlist replaces ours so the list shows the live current index and state; a
				// different running playlist is left alone and keeps playing.
				if (aPlaylist == null || aPlaylist.size() == 0) {
					// New Activity instance without a running Playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(aPlaylist)) {
					// Use the running Playlist
					playlist = aPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(aPlaylist);
					}
				}
				// Runs after the playlist choice so the sync compares cache states against the
				// playlist the service now holds.
				startCacheSync();

				// Autoplay only starts when nothing of ours is in progress: a stopped service, or
				// one paused on another playlist. Paused on this playlist gives false, so the
				// request is dropped and the paused track is kept.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A specific track from the intent wins over autoPlayFirst; both flags are cleared
				// whether or not playback starts, so a launch autoplays at most once.
				if (autoPlayTrack >= 0) {
					if (serviceIdle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (serviceIdle)
						playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Handle show share icon now that we have the service
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is dropped; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Gives the adapter a cache status source once the download cache service is bound, and
	 * selects this screen's cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The same two calls run from onStart when the service is already bound, so the cache
			// file selection is repeated on every start.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast36416_cache.dat");
			// Reactivates the player only when it is already running this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource(audioCacheService);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Detaches the adapter from the lost service so rows stop querying it for cache state.
			cacheBound = false;
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource(null);
		}
	};

	/**
	 * Set false in onCreate and consumed by onServiceConnected or setupRecyclerAdapter, whichever
	 * sees both playlist and service first.
	 */
	private boolean autoPlayFirst;

	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means no
	 * autoplay.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Key under which the episode detail screen receives the chosen track index.
	 */
	static private final String TRACK_INDEX_EXTRA = "TRACK_INDEX";

	/**
	 * Static, so the choice is shared by every instance; when false, the download entries are left
	 * out of the row context menu.
	 */
	private static boolean showDownloadActions = true;

	/**
	 * These fields back info dialog 2: applyTrackInfo fills them, onPrepareDialog shows them, and
	 * they travel through the saved instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showDialog(2) until the dialog is confirmed or cancelled; it also decides whether
	 * the dialog's scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, reset to 0 whenever fresh info is shown and
	 * reapplied after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable so a fetch in progress can
	 * restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch for dialog 3; it is cancelled when that dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private View infoDialogView;
	/**
	 * Compared by isNewBadHtml so a stream page already known to be bad is not fetched again;
	 * volatile makes a write from any thread visible to the UI thread's reads.
	 */
	volatile String lastBadHtml;

	// Request Codes
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Codes 1 to 3 serve both as permission request codes and as pendingPermissionType values; 50
	 * identifies the return from the system write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * True when the resource arrays say the playlist needs expanding; such playlists are loaded,
	 * saved and refreshed through the playlist manager rather than built in place.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Set true when the framework asks for a retained instance and reset on every pause.
	 */
	private boolean retainingInstance;

	/**
	 * Looked up lazily and dropped in onStop and after playTrack, so a stale view is never reused.
	 */
	private TextView titleView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is available.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * When false, the refresh item is removed from the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * pendingTrackIndex and pendingPermissionType hold the chosen track and sound type across
	 * permission dialogs and system screens; -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	private int pendingPermissionType = -1;

	private Playlist playlist;

	private CacheStatusSource cacheStatusSource;

	private AudioService audioService;

	private int flagsX = -536870913;
	private int flagsY = -536870913;

	private AudioCacheService audioCacheService;

	/**
	 * A bind counts as requested before its callback arrives, so onStart does not bind twice, and
	 * onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Kept so the status line can be restored after recreation.
	 */
	private String statusText;
	/**
	 * These flags gate the ringtone, notification and alarm actions; while false, context groups 1
	 * to 3 do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled controls the per-row share entry; showShareAction controls the toolbar share
	 * item.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by the blink timer on each tick, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during field initialisation, so it posts to the thread that builds the activity.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;

	private TextView currentTimeView;

	private Toast toast = null;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Refreshed from PodcastPreferences on every start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/*
	 * Toggles the visibility of the current time view each time the timer
	 * runs the runnable.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and current time while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 still sets the bar but shows 0:00, so the clock never
					// prints a negative time.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself every 1000 ms only while playing, so pausing or stopping
					// ends the loop.
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast36416.this.progressUpdater, 1000L);
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * True only when a bound service holds the same playlist as this screen; most playback
	 * commands check it before touching the service.
	 */
	private boolean playingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Each call starts a fresh task; only the latest one is remembered, and onStop cancels that
	 * one.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Resolves the view on first use so callers need not know whether the layout has been inflated
	 * yet.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Turns player broadcasts into list and seek bar updates, but only while the service plays
	 * this screen's playlist, so events from another list leave this UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!playingThisPlaylist())
				return;

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int player = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				// A state change rebinds every row so the play indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and prints the position as minutes and seconds.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored.
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored.
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Report error.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				// Player errors appear in the status line, which setStatusText also records for
				// instance state.
				if (message != null)
					setStatusText(message);
			}
		}
	}

	/**
	 * Receives playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced, so it tests whether the service was
				// idle or playing the old list.
				boolean playThis = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The old list's repeat and shuffle modes are captured here and copied onto the
				// loaded list, so a reload never resets what the user chose; a null repeat mode
				// counts as OFF.
				Playlist.RepeatMode savedRepeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist aPlaylist = Podcast36416_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					// Use the loaded playlist after restoring the shuffle and
					// repeat modes
					playlist = aPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// If it is playing, we will use the running playlist
					setupSelectedPlaylist(playlist);
					setupRecyclerAdapter();
					savePlaylist();
					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Handle show share icon now that we have the playlist
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays through an
				// expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, except nothing is saved here, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean playThis = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode savedRepeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist aPlaylist = Podcast36416_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					// Use the loaded playlist after restoring the shuffle and
					// repeat modes
					playlist = aPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// If it is playing, we will use the running playlist
					setupSelectedPlaylist(playlist);
					setupRecyclerAdapter();
					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Handle show share icon now that we have the playlist
					supportInvalidateOptionsMenu();
				}
				// Runs even when no playlist came back, so the spinner always stops once expansion
				// ends.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Report error.
				String statusString = intent
						.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a name the enum lacks, so
					// the status extra must hold an exact constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events: state changes redraw rows, a deleted file from this playlist
	 * raises a toast, and a reloaded cache file triggers a new sync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A status change can affect any row, so the whole list is rebound.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// Only files belonging to this playlist produce the deleted-file toast.
						if (playlist.indexOfUri(fromUri) != -1) {
							// This file was part of our Playlist and is gone so
							// give some feedback.
							Toast.makeText(Podcast36416.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this screen selects trigger a new sync and a
					// redraw.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36416_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				// Report error.
				String message = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast36416.this, message, Toast.LENGTH_LONG)
							.show();
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts; both are ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs handling here.
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0)
			return;

		Intent intent = new Intent(this, Podcast36416_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
		Podcast36416_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	// OnClick for control buttons
	@Override
	public void onClick(View v) {
		// Dispatches the player control buttons by view id; play, pause and stop only act while
		// the audio service is bound.
		if (v == null)
			return;
		int id = v.getId();
		// Play hands the whole playlist to the service and starts it at the list's current index,
		// or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex()
						: 0));
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(intent);

				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast36416");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// With this list playing, previous and next go to the service; otherwise they only
			// move the list's selection and redraw, without starting playback.
			if (playingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.next) {
			if (playingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			String message;
			// Flips shuffle between SEQUENTIAL and SHUFFLE; with no playlist only the toast
			// changes. One toast is reused, so quick taps replace its text instead of queueing
			// toasts.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// null mode starts from OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;

			Playlist.RepeatMode newMode;
			String message;

			switch (mode) {
			case OFF:
				newMode = Playlist.RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				newMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}

			setRepeatMode(newMode, message);
		}
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
	 * playlist id, the manager name prefix, an optional title, and a pending load intent for the
	 * saved playlist file. Each call takes a new request code, so each pending load intent stays
	 * distinct.
	 */
	static private Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast36416_PlaylistManager.getNamePrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		Intent loadIntent = Podcast36416_PlaylistManager.createLoadIntent(
				context, "Podcast36416_playlist.json");
		intent.putExtra(
				"com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Wraps the play intent for later delivery, such as when a download finishes; the caller
	 * supplies the request code.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, itemIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	// Builds the share text for an item: title with artist, album and date,
	// followed by the item's address.
	private String describeTrack(AudioItem item) {
		// Example: title Ep 5, artist Ann, album Show and no date give Ep 5 (Ann, Show) followed
		// by a space and the item's address. With no title only the address is used, and the whole
		// text is passed into the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The bracket is added only when at least one detail exists; a date alone appears
				// without a leading comma, as in Ep 5 (date).
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					Date parsedDate;
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (!hasAlbum) {
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							details = details + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						details = details + album;
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			// Set a title
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				// Remote items not yet on storage get download, stream and cache-progress actions;
				// local or downloaded items get play, pause, stop, rewind and delete.
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					if (showDownloadActions) {
						CacheItem.CacheState state;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, index, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							menu.add(12, index, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = audioCacheService != null
							&& audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading)
						menu.add(13, index, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, index, Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					// Pause needs the service playing this row and stop needs it playing or
					// paused; rewind needs a position above 0. For any other row, rewind appears
					// when the cache holds saved progress above 0.
					boolean isPlayingOrPaused = playingThisPlaylist() && playlist.isCurrentIndex(index);
					// If we are playing it, we can pause, stop and rewind.
					if (isPlayingOrPaused && audioService.isPlaying()) {
						menu.add(16, index, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (isPlayingOrPaused && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, Menu.NONE,
								R.string.audio_context_menu_stop);
						// Can rewind if the current progress is > 0
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, Menu.NONE,
									R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlayingOrPaused = playingThisPlaylist() && playlist.isCurrentIndex(index);
					// For local items the playlist's stored playback state decides the entries:
					// play is hidden only while this row is the current one and Playing.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isPlayingOrPaused || state != AudioService.PlaybackState.Playing)
						menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
					if (isPlayingOrPaused) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
							menu.add(16, index, Menu.NONE,
									R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, index, Menu.NONE,
									R.string.audio_context_menu_stop);
						// Can rewind if the current progress is > 0
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, Menu.NONE,
									R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache reports the file as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri))
						menu.add(19, index, Menu.NONE,
								R.string.audio_context_menu_delete);
				}
			}

			if (shareEnabled)
				menu.add(4, index, Menu.NONE,
						R.string.audio_context_menu_share);
		}
	}

	// OnContextItemSelected for ContextMenu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 means the entry did not come from the row menu, so it goes to the superclass;
		// otherwise the group id selects the action and the item id is the track index.
		int ix = item.getItemId();
		if (ix == -1)
			return super.onContextItemSelected(item);
		int menuItemId = item.getGroupId();

		Intent intent = null;
		switch (menuItemId) {
		case 1:
			// Each sound type needs write-settings access first, then storage permission; the
			// chosen type and index are stored so the flow can resume after either system prompt.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, ix);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, ix);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, ix);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, ix);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, ix);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_CODE_ALARM_SOUND, ix);
				}
			}
			break;
		case 4:
			// Shares the row's description as plain text through the system chooser; an empty
			// description falls back to the app name.
			if (shareEnabled) {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				} else {
					AudioItem audioItem = playlist.getItem(ix);
					if (audioItem == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					} else {
						String message = describeTrack(audioItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeIndex));
						// Let the user pick any app that can handle plain text.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		// Download and then play: the download receives a pending play intent to fire when done.
		// It calls the bound cache service directly, or starts that service with a DOWNLOAD intent
		// when unbound. Live streams are never downloaded.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(ix);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent onCompleteIntent = buildPendingPlayIntent(this, playlist, ix, audioItem.title, requestCode);
					if (onCompleteIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					} else {
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri, false, true, onCompleteIntent);
						else {
							// Start new download with an autoplay callback
							intent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", onCompleteIntent);
							startService(intent);
						}
						getEventCategory();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast36416");
					}
				}
			}
			break;
		// Same as above but without an autoplay callback.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(ix);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null)
						audioCacheService.download(audioItem.uri, false);
					else {
						// Start new download with no callback
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(ix);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14:
		case 15:
			// Just start the item
			playTrack(ix);
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast36416");
			break;
		// Pause and stop act only on the row that is current in the playlist this service is
		// playing, so a menu opened on a stale row does nothing.
		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playingThisPlaylist()
					&& playlist.isCurrentIndex(ix)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playingThisPlaylist()
					&& playlist.isCurrentIndex(ix)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// Rewind
			boolean needRefresh = false;
			if (audioService != null && playlist != null) {
				boolean playThis = playingThisPlaylist()
						&& playlist.isCurrentIndex(ix);
				if (playThis) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(ix), 0);
					needRefresh = true;
				} else {
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(ix), 0);
						needRefresh = true;
					}
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached file, directly through the bound service or by starting it with a
		// DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(ix);
				if (audioItem != null) {
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else {
						// Delete with no callback
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		// Remembers the item and opens progress dialog 3; onPrepareDialog then starts the info
		// fetch for it.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(ix);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36416_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Builds "podcast_event" from the lower-cased activity type.
	 */
	private static String getEventCategory() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities are listed in a string array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// A single static checker is shared by every instance.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Permission and Write Settings handling
	 */

	private void handleStoragePermission(int type, int itemIndex) {
		// Runs the sound action at once if storage permission is held and clears the pending
		// state. Otherwise it asks, showing a rationale dialog first when the system advises one;
		// the answer arrives in onRequestPermissionsResult under the same code.
		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		} else {
			// Permission is not available. Request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type doubles as the request code, so the result
									// handler can tell which sound type was requested.
									ActivityCompat
											.requestPermissions(
													Podcast36416.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;

	}

	private boolean isNewBadHtml(String url) {
		// False for a null address or the one last recorded as bad, so such a stream page is not
		// fetched again.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String path) {
		// Reads the field once so one cache service instance is used for both the check and the
		// path lookup.
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void requestWriteSettings(int type, int itemIndex) {
		// Sends the user to the system write-settings screen for this package; the return arrives
		// in onActivityResult under code 50.
		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument separates OK from Cancel.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
				cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, a granted access resumes the stored sound action
		// through the storage permission step; a refusal drops it.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					handleStoragePermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		// Before API 23 this access needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasTelephony() {
		// Only PHONE_TYPE_NONE counts as no telephony; if the TelephonyManager cannot be obtained,
		// telephony is assumed.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			return !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Checks if the external storage is available for read and write.
	 * @return true if external storage is mounted; false otherwise
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The jump-to-current item is visible only when the service plays this playlist and it has
		// a current index; the invalidate calls after binding and loading re-run this check.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (playingThis && current != -1) {
					visible = true;
				}
			}
			gotoCurrentItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Lifecycle and UI
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Use LocalBroadcastManager when dealing with service broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36416_activity_title);

		// One-line rows in a fixed-size list; the adapter is attached later, once a playlist
		// exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation sets the accent; the field starts at -1 on each new instance.
		if (themeIndex == -1)
			themeIndex = AppUtils.getAccentColor(this);

		// True while a track info dialog is shown or being prepared.
		boolean dialogPending;

		if (savedInstanceState != null) {
			// A shown info dialog or an interrupted fetch marks a dialog as pending, which changes
			// the maximum age used when loading the saved playlist.
			dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = dialogPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				dialogPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			dialogPending = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// repeat the autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// With the manager idle, an expandable playlist is requested by broadcast and a fixed one
		// is built at once from four parallel resource arrays. With the manager already loading or
		// expanding, the screen waits for its broadcast and restarts the spinner if an expansion
		// is running.
		if (!Podcast36416_PlaylistManager.isLoadingOrExpanding(this)) {
			// Try from resources
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast36416_track_types,
					R.array.Podcast36416_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the oldest saved playlist accepted here; when a dialog
				// is pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !dialogPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast36416/podcast_playlist_53";
				expander = expander.addTracks(
						this,
						R.array.Podcast36416_track_files,
						R.array.Podcast36416_track_titles,
						R.array.Podcast36416_track_descriptions,
						R.array.Podcast36416_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast36416_Episode";
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		} else {
			// It was saved before
			if (savedInstanceState == null) {
				// The chained assignment sets both flags to the same value; a restored instance
				// keeps its saved flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast36416_track_types,
						R.array.Podcast36416_track_files);
			}
			if (Podcast36416_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume buttons will adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad banner goes into the layout's content ad container.
		AdLoader.loadBanner(this, adContainer);

		// Keep track of the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The rotation is captured once, at creation.
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (playingThis && current != -1) {
					Intent intent = new Intent(this, Podcast36416_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(TRACK_INDEX_EXTRA, current);
					Podcast36416_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast36416");
			return true;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.share: {
			String message = "";
			// Sharing prefers the service's now-playing text and current address while the service
			// is active, then this list's current item, then the app name.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (message.length() > 0)
						message = message + " ";
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeIndex));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			return true;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast36416_cache.dat");
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter
					.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter
					.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter
					.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver,
						cacheIntentFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter playIntentFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			playIntentFilter
					.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playIntentFilter
					.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			playIntentFilter
					.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			playIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						playIntentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter
					.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneIntentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter plistMgrIntentFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plistMgrIntentFilter
					.addAction("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plistMgrIntentFilter
					.addAction("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plistMgrIntentFilter
					.addAction("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plistMgrIntentFilter.addAction("com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.ERROR");
			plistMgrIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						plistMgrIntentFilter);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast36416_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast36416_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheStatusSource(null);

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private void savePlaylist() {
		// The playlist is published through the manager's static setter before the SAVE intent
		// starts, because the intent carries only the file name.
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.SAVE", null,
				this,
				Podcast36416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast36416_playlist.json");
		Podcast36416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.LOAD", null,
				this,
				Podcast36416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast36416_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch and drops the item and service references the activity holds.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and the playlist and stores its enum name under
		// REPEAT_MODE; commit writes synchronously. Menu callers pass a null message, so they
		// change the mode without a toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
	}

	private void savePlaybackState() {
		// Saves the first fully visible row, using 0 when none is fully visible, plus the player
		// state and current index when a playlist exists, in this activity's own preferences file.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// Scrolls to the row saved by savePlaybackState, or to the top when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void setupRecyclerAdapter() {
		// Creates the adapter once and afterwards only swaps its playlist; the cache source may
		// still be null here and is attached when the cache service binds. Autoplay then follows
		// the same idle-service rule as onServiceConnected.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast36416);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheStatusSource(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playThis))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThis))
					playTrack(0);
			} else
				return;
			autoPlayFirst = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of preference: the playlist's mode, then the service's, then SEQUENTIAL.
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

	private void stopRefreshAnimation() {
		// The spinner is the refresh item's action view; collapsing it also clears any pending
		// request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}

	private void startRefreshAnimation() {
		// With no menu item yet, the request is kept as pending for onCreateOptionsMenu.
		boolean waitForMenuItem = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			waitForMenuItem = true;
		}
		refreshSpinnerPending = waitForMenuItem;
	}

	private void expandPlaylist() {
		// Publishes a playlist built with the same name, source, modes and detail screen as the
		// resource-built one but without addTracks, then asks the manager to expand the resource
		// arrays into the saved file and save afterwards. The spinner runs until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Podcast36416_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast36416/podcast_playlist_53";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast36416_Episode";

		Podcast36416_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast36416_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast36416_track_titles);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast36416_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast36416_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast36416_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (!showingTrackInfo || infoDialogView == null)
				return;
			TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));

			View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
			View artistLine = infoDialogView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = infoDialogView.findViewById(R.id.album_heading);
			View albumLine = infoDialogView.findViewById(R.id.album_line);
			TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = infoDialogView.findViewById(R.id.year_heading);
			View yearLine = infoDialogView.findViewById(R.id.year_line);
			TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
			View descriptionLine = infoDialogView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) infoDialogView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog lays out its new text.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					// Removal is posted rather than done during preparation; the empty dialog
					// closes right after it appears.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			// Live streams fetch their status page unless it is the one last marked bad, in which
			// case the info is shown with an empty result.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					pendingTrackItem = item;
					Downloader.DownloadListener streamCallback = new Podcast36416DownloadListener(this, item);
					Downloader task = new Downloader(streamCallback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}
				// Don't hit a known bad page again
				showTrackInfo(item, DownloadResult.empty());
				return;
			}

			pendingTrackItem = item;
			TrackInfoTask.Listener callback = new Podcast36416TrackInfoCallback(this, item);
			// Bundled assets are read through a file descriptor on a background task; other items
			// go through RemoteInfoTask with their address.
			if (item.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
				trackInfoTask = assetInfoTask;

				try {
					String name = item.uri;
					String folderName = playlist != null ? playlist.folder : null;
					// Example: folder pods and item ep1.mp3 give pods/ep1.mp3; a null or empty
					// folder leaves ep1.mp3.
					String path = folderName != null && !"".equals(folderName) ? folderName + "/" + name : name;
					assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// If the asset cannot be opened, the basic item info is still shown, with no
					// status, instead of leaving the progress dialog up.
					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								applyTrackInfo(item, null);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
					return;
				}
			}
			RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
			trackInfoTask = remoteInfoTask;
			remoteInfoTask.execute(new String[] { item.uri });
		}
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clears the fetch state at once, then on the handler's thread swaps progress dialog 3 for
		// info dialog 2 filled from the result, scrolled to the top.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and the stream status, if any.
	private void applyTrackInfo(AudioItem item, DownloadResult result) {
		String status;
		// A result is used only when it is not the empty instance, compared by identity. Example:
		// title Radio and song Tune become Radio, two line breaks, Tune, and the status lists
		// online or offline (nonzero status), listeners, peak, maximum and bitrate, one per line.
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		if (result != null && result != DownloadResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + result.getSongTitle()
					: item.title;
			status = getString(result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSep
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ lineSep
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ lineSep
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ lineSep
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setStatusText(String status) {
		// Stored before the view is touched, so text set before inflation is still saved and
		// restored.
		statusText = status;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(status);
	}

	private void playTrack(int trackIndex) {
		// Sets the current index first, then starts the service only when the adapter has an item
		// at that index. Saved cache progress of 0 or more is passed as SEEK_TO so playback
		// resumes where it stopped; if the service is not yet bound, the same intent binds it.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
					trackIndex);
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(audioItem.uri);
				if (position >= 0)
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
			}
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are accepted; any other type throws
		// IllegalArgumentException.
		int resId;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private void setTrackAsSound(int index, int soundType) {
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for ringtones only. The first failure shows a toast; otherwise
		// SetRingtoneService receives the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (selectedItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() &&
						soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
		}
	}

	private void setupSelectedPlaylist(Playlist newPlaylist) {
		// Before handing a new playlist to the service, aligns its current index with what the
		// service is actually playing. When the service's list no longer matches but is the same
		// playlist, the service's index is kept only if its item equals the service's current
		// item; otherwise the item is searched by value, then by address. Example: index 3 points
		// to another item after a reload, the current item sits at 5, so 5 becomes current.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = audioService.getPlaylist();

		if (serviceList != null) {
			Playlist.ensureInitialized();
			if (!serviceList.matches(playlist)) {
				if (!serviceList.isSamePlaylist(newPlaylist))
					return;
				// Find the service's current item in the new playlist.
				int serviceIndex = serviceList.getCurrentIndex();
				if (serviceIndex == -1
						|| !AudioItem.areSame(serviceList.getItem(serviceIndex),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						serviceIndex = newPlaylist.indexOf(currentItem);
						if (serviceIndex == -1) {
							serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						serviceIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(serviceIndex))
					newPlaylist.setCurrentIndex(serviceIndex);
			}

			// The new list takes the service's playback state so rows show the real state straight
			// away.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int toolbarBackgroundColor) {
		// -1 means no color, leaving the previous value.
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void setContentView() {
		// Called through the base activity's setContentView hook to choose this screen's layout.
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the files
	// on storage and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// The service reference is read once so the loop keeps a stable instance.
			final AudioCacheService audioCacheService = Podcast36416.this.audioCacheService;
			boolean updated = false;
			// Runs only with both a playlist and the cache service, and the item loops stop early
			// once the task is cancelled. The returned flag tells onPostExecute whether any state
			// changed.
			if (playlist != null && audioCacheService != null) {
				boolean mounted = StorageUtils.isExternalStorageAvailable();
				boolean online = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item is used so no row matches
					// the player.
					AudioItem selectedIfPlaying = playing ? audioService.getCurrentItem()
							: AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean match = audioItem.isSameAs(selectedIfPlaying);

							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry loses its pin when storage is unmounted or its
								// file is missing; an unpinned DOWNLOADED entry is pinned when its
								// file exists and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!mounted || !cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (mounted && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;

								// Queued entries are restarted only when downloads are allowed and
								// the item is remote and not live.
								if (online && currentState == CacheItem.CacheState.QUEUED) {
									// Only queue what can be downloaded
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
										audioCacheService.download(audioItem.uri, false);
								} else if ((currentState == CacheItem.CacheState.PLAYING ||
										currentState == CacheItem.CacheState.STREAMING) &&
										(!playing || !match)) {
									// Can't be playing if not playing
									audioCacheService.setState(uri,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The row the player is on takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused; in any other state
							// the row is left as it is.
							if (playing && match) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								} else
									continue;
								updated = true;
							}
						}
					}
				} else {
					// AudioService not bound
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (mounted && cacheFileExists(cacheItem.fileName))
										continue;
									audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (mounted && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// Rows are redrawn only when the task finished uncancelled and changed something.
			if (!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
