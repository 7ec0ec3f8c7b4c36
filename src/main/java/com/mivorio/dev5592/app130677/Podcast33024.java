/*
 * Runs a podcast episode list screen: a RecyclerView of tracks whose playback goes through a bound
 * AudioService and whose download, bookmark and cache state goes through a bound
 * AudioCacheService. A playlist manager service loads, expands and saves the playlist file and
 * reports back through local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters
 * them. The playlist is either built straight from resource arrays in onCreate or delivered later
 * to PlaylistManagerReceiver, which reconciles it with the service's list and hands it to the
 * adapter. Context menu entries carry the action as the group id and the track index as the item
 * id. Track info is fetched by background tasks behind a progress dialog, and its text survives
 * recreation through the saved-instance bundle.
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
 * The listener interfaces let the list and its adapter call back into onItemClick and
 * onCreateItemContextMenu, so the activity itself decides what a tap or long press on a row does.
 */
public class Podcast33024 extends MivorioActivity
	implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{

	//====================================================================================================
	// Constants
	//====================================================================================================

	private static final String PLAYLIST_FILENAME = "Podcast33024_playlist.json";
	/**
	 * Passed to setCurrentFile whenever the cache service connects or the activity restarts while
	 * bound, and matched again in the LOADED broadcast to start a fresh cache sync.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Loaded through loadCacheFileIfNotMarked together with the current file; a LOADED broadcast
	 * naming either of the two files resyncs the list and redraws it.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Podcast33024_cache.dat";

	// Track info dialogs
	protected static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Used with the legacy showDialog, onCreateDialog and onPrepareDialog calls. Preparing the
	 * GETTING dialog is what starts the fetch, and the TRACK_INFO dialog shows the result.
	 */
	protected static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	// Permission request types
	private static final int RINGTONE_PERMISSION_TYPE = 1;
	/**
	 * The three type values are also passed as request codes to requestPermissions, so
	 * onRequestPermissionsResult switches on the same numbers; any other code falls through to the
	 * superclass.
	 */
	private static final int NOTIFICATION_SOUND_PERMISSION_TYPE = 2;
	private static final int ALARM_SOUND_PERMISSION_TYPE = 3;

	// Permission request codes
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	// Maximum age of a saved playlist before it is reloaded
	private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id names a context menu action, and the menu item id carries the track index, so
	 * onContextItemSelected can recover both from one MenuItem.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	/**
	 * The track-info group is handled before the switch in onContextItemSelected and always
	 * returns true.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * SharedPreferences file that setRepeatMode writes the chosen repeat mode to, stored as the
	 * enum name under PREFERENCE_REPEAT_MODE.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.SoundBoardActivity";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Static, so its value is shared by every instance; while true, remote tracks that are not yet
	 * downloaded get the Download entries in the context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Static helper shared by all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	//====================================================================================================
	// data
	//====================================================================================================

	private String statusText;

	// Media playback
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so a start/stop pair registers it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheBound turns true only in onServiceConnected, while cacheBindRequested is set as soon as
	 * bindService is called; onStop unbinds when either is set, so a bind that is still pending is
	 * released too.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate; every registerReceiver in onStart and unregisterReceiver in onStop goes
	 * through this same instance.
	 */
	private LocalBroadcastManager broadcastManager;

	// Used to detect when cache states change
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;					// Used to save and restore scroll position in dialog

	// Pre-computed track info dialog contents
	String trackInfoTitle;
	/**
	 * These strings are filled by fillTrackInfo, saved and restored through the bundle, and read
	 * by onPrepareDialog, which hides a row whose text is null or empty. fillTrackInfo always sets
	 * artist, album and year to empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;				// Item being fetched
	TrackInfoTask trackInfoTask;			// Background task for track info
	/**
	 * A live-stream URI equal to this value skips the download in onPrepareDialog and shows empty
	 * info straight away.
	 */
	volatile String lastBadHtml;			// Avoid retrying HTML that didn't work

	/**
	 * Gates the refresh path: onRestart reloads or re-expands only when it is set, and onStop
	 * saves the playlist only when it is set.
	 */
	private boolean playlistExpandable;		// True if we need to expand the playlist
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Set in onCreate and dereferenced without null checks by the service connections, playTrack,
	 * onStop and the receivers, so it must exist before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh menu item, used to show the refresh progress
	private MenuItem refreshMenuItem;

	// Remembers that a refresh is in progress until the refresh menu item is available
	private boolean refreshSpinning;
	/**
	 * Saved and restored with the instance state; onCreateOptionsMenu keeps or removes the refresh
	 * item based on it.
	 */
	private boolean needRefreshAction;		// Not all playlists need to be downloaded, so not all have a refresh action
	boolean showingTrackInfo;				// True if showing track info dialog, used to recreate it
	/**
	 * Replaced as a whole by the playlist receivers, and by the audio connection when the service
	 * already holds the same playlist, so the service and the adapter can end up sharing one
	 * instance.
	 */
	private Playlist playlist;
	private CacheStatusSource fetchTask;
	/**
	 * Every reader checks it for null; onStop clears it.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Keeps the last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves it
	 * unchanged.
	 */
	private int toolbarSwatch;

	/**
	 * -1 is the unset sentinel; onCreate replaces it with the accent colour, which is later passed
	 * to getAppName for share text.
	 */
	int toolbarColor = -1;

	// Permission type and track saved while waiting for a permission
	private int pendingPermissionType = -1;
	/**
	 * -1 in either field means no action is waiting. onActivityResult resumes only when both are
	 * set, and every dialog dismissal or permission result resets both.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Overwritten in onStart from the podcast preferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused for shuffle and repeat messages, so rapid taps replace the text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	private int flagsPrimary = -536870913;
	private int flagsSecondary = -536870913;
	/**
	 * Same pairing as the cache flags: requested is set when bindService is called, and bound when
	 * the connection reports in.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Each flag gates its ringtone, notification or alarm action in onContextItemSelected; while
	 * it is false, selecting that entry does nothing.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	/**
	 * shareEnabled adds the Share entry to the context menu and gates its handling;
	 * showShareAction keeps the toolbar share item as an always-shown icon instead of removing it.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, and used to post dialog changes that may be
	 * triggered from background task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate; it stays -1 if no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Taken from the "AutoPlayTrack" extra only on a fresh create, then consumed once by
	 * updateRecyclerAdapter or by the audio connection, whichever has both a playlist and a
	 * service first, and reset to -1.
	 */
	private int autoPlayTrack = -1;

	//====================================================================================================
	// Media playback
	//====================================================================================================

	/**
	 * Connection to the audio service, syncs the playlist with the one in the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		// The binder carries a reference to the service whose get() may yield null; the null check
		// below then skips the playlist handover but still refreshes the menu.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;

			// Three cases: the service holds a non-empty copy of the same playlist, so the
			// activity adopts that instance with its current index and state; it holds a different
			// non-empty list, which is left alone; or it holds nothing, so the local list is
			// pushed into it.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();		// May be another list in service already
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// Use current playlist in audio service and update local playlist
						playlist = audioPlaylist;
						// Writes 2 into the service's playerType, the same value this class puts
						// into every PLAYER_TYPE extra, whenever it hands a playlist over.
						audioService.playerType = 2;
						audioService.setActive(true);
						// The adapter must be pointed at the adopted instance too, or the rows
						// would reflect the discarded local copy.
						PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioPlaylistAdapter != null) {
							audioPlaylistAdapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Started here because the sync marks the currently playing item, which needs
				// audioService.
				startCacheSync();
				// Idle means stopped, or paused on a different playlist. If the service is paused
				// on this very playlist it is not idle, so autoplay does not restart a track the
				// user paused.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track wins over the pending flag. Both are cleared whether or not
				// playback started, so autoplay is tried only once.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Autoplay is delayed until the audio service is connected
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// UI can query service, restore menus
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			audioBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The cache files are set and loaded before the adapter is handed the service, so
			// status queries read the right cache.
			cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			cacheService.loadCacheFileIfNotMarked(PLAYLIST_CACHE_FILENAME);

			// Reactivates the service only when it is already holding this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// Give adapter reference to cache service with status info
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads per-track download state through this reference;
				// onServiceDisconnected and onStop reset it to null.
				adapter.setCacheStatusSource(cacheService);
			}
			// Sync runs again now that cache state is available; it is also started from the audio
			// connection, so whichever service arrives second gets a full sync.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// Without the service, the adapter is given null so it stops querying cache status.
			fetchTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Blinks the time display to show that it's buffering
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		// Each run applies the current timeVisible and then flips it, so successive runs alternate
		// between visible and invisible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates seekbar and play time with current play position
	private Runnable progressUpdater = new Runnable() {

		// Reposts itself every 1000 ms through the seek bar only while audio is playing, so
		// pausing or stopping ends the loop; a position of -1 is shown as 0:00.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Only schedule next update if audio is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The request code must differ between calls, because PendingIntents that differ only in
	 * extras are treated as the same and the newer track index would be lost.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, the value 2 as player type,
	 * the playlist id when known, the playlist manager prefix, a non-empty title, and a
	 * PendingIntent that can reload the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast33024_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}

		// Tells the service how to load the playlist if it needs to
		Intent loadIntent = Podcast33024_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return playIntent;
	}

	/**
	 * Returns track description as text
	 * @param item AudioItem to describe
	 */
	private String describeTrack(AudioItem item) {
		// Builds "Title (Artist, Album, date) uri", dropping absent parts. For example, title "Ep
		// 1", artist "Ann", no album and a date gives "Ep 1 (Ann, <short date>) <uri>". Without a
		// title only the URI is used. The result is always wrapped in the listening_to string.
		String itemText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.date;

				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Only add this if have artist, album, or year to show
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							// The date string is parsed and then reformatted as an abbreviated
							// date in the device's locale, rather than shown as stored.
							Date date = DateParser.parse(itemYear);
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							Date date = DateParser.parse(itemYear);
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(itemYear);
						itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					itemTitle += ")";
				}
				itemText = itemTitle;
				if (itemText.length() > 0) {
					itemText += " ";
				}
				itemText += item.uri;
			} else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					itemText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Stores the pending type and track first, because the grant arrives later in
	 * onRequestPermissionsResult, which reads pendingPermissionTrack. With the permission already
	 * granted the action runs at once; otherwise a rationale dialog or a direct request follows.
	 */
	private void handleStoragePermission(int permissionType, int trackNumber) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackNumber;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale path asks only after OK. Cancel, back or any other button clears the
			// pending action, so no result callback will act on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need this permission
				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type doubles as the request code, matching the cases in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Podcast33024.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showChoiceDialog(explanation, listener, cancelListener);
			} else {
				// Request the permission and handle it in the result callback
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// Permission is already available, do the action
			switch (permissionType) {
			// Each permission type maps to a RingtoneManager type, so one setAsRingtone serves
			// ringtone, notification and alarm.
			case RINGTONE_PERMISSION_TYPE:
				setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSION_TYPE:
				setAsRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION_TYPE:
				setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after a direct run, since no callback will arrive to clear it.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Sends LOAD with the playlist file and maximum age to the playlist manager. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
	 * playlist instead.
	 */
	private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.action.LOAD",
				null, this, Podcast33024_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Display track info once it has been fetched
	 * @param item track that was parsed
	 * @param dlResult info on the resource from remote or local download
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult dlResult) {
		// The task and item are cleared right away so onSaveInstanceState no longer records a
		// fetch in progress; the dialog work is posted to the main-thread handler because this may
		// run from a task callback.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed before filling and showing the result, so the
					// two dialogs are never up together.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, dlResult);
					// Scroll to top when viewing info from a new file
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, persists its name, and shows the
	 * message only when one is given; the menu items pass null and so change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Fills in the track info dialog contents
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult dlResult) {
		// A real download result adds the stream's song title under the track title, plus a block
		// of status, listener counts and bitrate; without one, only the track title and
		// description are kept.
		String shoutcastText;
		// Compared by reference with DownloadResult.empty(), which callers pass when no info could
		// be fetched.
		if (dlResult != null && dlResult != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, a track "Live" whose stream reports song "Tune" gets the title "Live",
			// a blank line, then "Tune"; an empty song title leaves just "Live".
			trackInfoTitle = dlResult.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + dlResult.getSongTitle() : item.title;
			StringBuilder sb = new StringBuilder();
			// A non-zero status chooses the online text, and zero chooses offline.
			sb.append(getString(dlResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_current_listeners, dlResult.currentListeners, dlResult.uniqueListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_peak_listeners, dlResult.peakListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_max_listeners, dlResult.maxListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_bitrate, dlResult.bitrate));
			shoutcastText = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Display a dialog for user to make a yes/no choice
	 * @param message message to display
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that switches on which, and back or an outside tap goes
		// to cancelListener, so every way out is handled.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns true if the cached file exists on storage
	 */
	private boolean isCachedFileAvailable(String filename) {
		// Copies the field first because CacheSyncTask calls this from a background thread while
		// onStop may null cacheService; a null service, filename or empty filename answers false.
		AudioCacheService service = cacheService;
		return service != null && filename != null && filename.length() > 0
				&& new File(service.getFilePath(filename)).exists();
	}

	/**
	 * Indicate if we need to process this HTML
	 */
	private boolean isNewBadHtml(String uri) {
		// A null URI counts as not new, so a live stream with no URI goes straight to empty info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the pending action, then explains and on OK opens the system write-settings screen
	 * for this package; onActivityResult with code 50 re-enters handleStoragePermission once the
	 * setting is allowed.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackNumber) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackNumber;

		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showChoiceDialog(explanation, listener, cancelListener);
	}

	/**
	 * Brings a freshly loaded playlist in line with the playlist of the audio service
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different instance of the same playlist, the new list takes
		// over the service's current track: the index is kept if it still points at the playing
		// item, otherwise the item is looked up, first as an item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// A service list that matches the current local list, or one that is an unrelated
				// playlist, skips the index carry-over. For the unrelated one the method returns
				// without touching the service at all.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					// Example: the service's list has index 3, but its item differs from the
					// service's current item, so the new list is searched; if the item now sits at
					// 5, index 5 is used.
					if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Playback state is copied for every non-null service list that reaches this
				// point, so the context menu's Play/Pause/Stop choices reflect the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text in statusText so it can be saved and restored; titleView is looked up lazily
	 * because playTrack and onStop null it.
	 */
	private void setTrackTitle(String messageText) {
		statusText = messageText;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(messageText);
		}
	}

	/**
	 * Sets the current index even when nothing can be played. Playing needs an adapter item and a
	 * bound service; the PLAY intent then starts the service, and the service is bound if this
	 * activity is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// Resume from the saved bookmark
				int bookmark = cacheService.getProgress(item.uri);
				if (bookmark >= 0) {
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", bookmark);
				}
			}
			startService(playIntent);
			// Forces the next setTrackTitle to look the view up again.
			titleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in a fixed order, each ending with its own toast: storage mounted, playlist
	 * present, valid index, not a live stream, and for ringtones a phone-capable device. Only then
	 * is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int track, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without it.
					if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The current playlist's repeat mode, OFF when there is none. The playlist receivers apply it
	 * to every loaded or expanded playlist, so the chosen mode is kept.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Read before a new playlist replaces the old one, so the old list's mode carries over.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * Stores an empty template playlist in the manager's static cache before sending EXPAND, so
	 * the service finds it when the intent arrives. The intent carries the resource arrays to fill
	 * it from and asks for a save afterwards, and the spinner runs until PLAYLIST_EXPANDED or an
	 * expand error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast33024_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast33024/podcast_playlist_14";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlayOrder();
		// Repeat OFF is only the template's value; the receiver overwrites it with getRepeatMode
		// when the expanded list arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast33024_Episode";
		Podcast33024_PlaylistManager.setCachedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33024_track_files);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33024_track_titles);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33024_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33024_track_types);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Set state of list based on currently selected playlist
	 */
	private void updateRecyclerAdapter() {
		// Creates the adapter on first use or repoints the existing one, restores the saved scroll
		// position, and then runs a pending autoplay once the service is available.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The cache service may still be null here; the cache connection hands it to the
			// adapter later.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast33024));
		} else {
			PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioPlaylistAdapter != null) {
				audioPlaylistAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					audioPlaylistAdapter.setCacheStatusSource(cacheService);
				}
			}
		}

		// Restored on every update, so a refresh keeps the position that saveListPosition stored
		// before expanding.
		restoreListPosition();
		// Don't restart playback if the audio service is already playing this playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist; a service paused on this
				// playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Returning here skips the reset below, which does not matter since
					// autoPlayPending is already false.
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Falls back from the local playlist's mode to the service's, then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Restore position in list
	 */
	private void restoreListPosition() {
		// Uses the activity's private preferences; the "listIndex" key defaults to 0, the top of
		// the list.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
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
	 * Saves the first fully visible row, or 0 when none is, along with the playback state name and
	 * current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save player state too
					if (playlist != null) {
						// name() is called on playbackState directly, so the playlist must carry a
						// non-null state here.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if this playlist is the one currently in the audio service
	 */
	private boolean isPlayingThisPlaylist() {
		// True only with a bound service whose playlist has the same identity as the one shown
		// here.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Each call starts a new task and replaces the field; onStop cancels only the task held last.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a device that reports
		// PHONE_TYPE_NONE is refused a ringtone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item available the action view is expanded now and the flag cleared; otherwise
	 * the flag is left set so onCreateOptionsMenu starts the spinner, and the flag is saved across
	 * recreation.
	 */
	private void startRefreshSpinner() {
		boolean spinning;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spinning = false;
		} else {
			// Start it once the refresh menu item is available
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	/**
	 * Clears the flag even without a menu item, so a recreated menu does not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The playlist goes to the manager through its static cache, set before SAVE is sent so the
	 * service finds it.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.action.SAVE",
				null, this, Podcast33024_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast33024_PlaylistManager.setCachedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative indexes are ignored. Otherwise the episode screen opens on that track with
	 * CLEAR_TOP, receiving the playlist through the manager's cache, and the launch runs through
	 * the interstitial action.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		Intent episodeIntent = new Intent(this, Podcast33024_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", index);
		Podcast33024_PlaylistManager.setCachedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, episodeIntent));
	}

	/**
	 * Builds the menu only for a valid index. Remote tracks that are not downloaded get download,
	 * stream and transport entries driven by cache state; local or downloaded tracks get play
	 * entries driven by the playlist's playback state. Every entry uses the track index as its
	 * item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem viewedItem = playlist.getItem(index);
			if (viewedItem != null) {
				menu.setHeaderTitle(viewedItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean trackPlaying = true;
				// The remote branch needs a remote item, not a local file, and not yet downloaded;
				// everything else takes the branch below.
				if (viewedItem != null && viewedItem.isRemote() && !viewedItem.isLocalFile() && !cacheService.isDownloaded(viewedItem.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState fetchState;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing. A STREAMING track passes this check but is offered Download
						// alone, without download-and-play.
						boolean canDownload = cacheService != null
								&& (fetchState = cacheService.getState(viewedItem.uri)) != CacheItem.CacheState.QUEUED
								&& fetchState != CacheItem.CacheState.DOWNLOADING
								&& fetchState != CacheItem.CacheState.DOWNLOADED
								&& fetchState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							// Download and play is not offered while the track is streaming
							if (cacheService.getState(viewedItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null && cacheService.getState(viewedItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing, so a queued or stopped track can still be streamed.
					boolean canStream = cacheService != null
							&& (streamState = cacheService.getState(viewedItem.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// trackPlaying stays true only when the service holds this playlist and this
					// row is its current index, which also guarantees audioService is non-null for
					// the checks below.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						trackPlaying = false;
					}
					if (trackPlaying && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs playing or paused; rewind also needs a position past 0. An idle
					// track with a saved bookmark above 0 gets rewind instead, which resets that
					// bookmark.
					if (trackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(viewedItem.uri) > 0) {
						// Rewind stored bookmark if set
						menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						trackPlaying = false;
					}
					// This branch reads the playlist's recorded playback state, copied from the
					// service during sync, rather than asking the service.
					AudioService.PlaybackState playState = playlist.playbackState;
					// Example: the current track in state Paused gets Play and Stop but not Pause;
					// any other track gets Play.
					if (!trackPlaying || playState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (trackPlaying) {
						if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (playState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(viewedItem.uri) > 0) {
						// Rewind stored bookmark if set
						menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks the cache reports as downloaded.
					if (viewedItem != null && cacheService.isDownloaded(viewedItem.uri)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid index, even when the cache service is not bound.
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//====================================================================================================
	// Title data and callbacks
	//====================================================================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33024_activity_title);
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
		// Delegates to the shared parentChecker with the "material" parent.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the permission is checked again instead of trusting
	 * resultCode. If allowed, the pending action re-enters handleStoragePermission, which may
	 * still ask for storage access.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					// Proceed with the pending action
					handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				// User denied it, reset data
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		// The superclass still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//====================================================================================================
	// User interface callbacks
	//====================================================================================================

	@Override
	public void onClick(View v) {
		// Play uses the playlist's current index, or 0 without a playlist, and always hands the
		// local list to the service first.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(playIntent);

					Analytics.trackEvent("Podcast", "Play", "Podcast33024");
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
				// With the service playing this playlist, previous and next go to the service;
				// otherwise only the local index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				String shuffleMessage;
				// Toggles on the effective order from getPlayOrder, so with no playlist the
				// service's mode decides which message is shown.
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMessage = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) {
						playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					}
				} else {
					shuffleMessage = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) {
						playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					}
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(shuffleMessage);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts as
				// OFF.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateItemContextMenu; -1 marks an item this
		// class did not create and goes to the superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int menuGroupId = menuItem.getGroupId();
		// Stores the item and shows the progress dialog; preparing that dialog starts the actual
		// fetch.
		if (menuGroupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}

		switch (menuGroupId) {
			// Each ringtone-type entry runs only when its pending flag is set, asking for
			// write-settings access first when it is missing.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtonePermissionPending) {
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE_PERMISSION_TYPE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_TYPE, index);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationPermissionPending) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_SOUND_PERMISSION_TYPE, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_TYPE, index);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmPermissionPending) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_SOUND_PERMISSION_TYPE, index);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_TYPE, index);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							// Falls back to the app name when the description comes back empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Live streams and local items are ignored. The PendingIntent built here plays
					// the track once the download ends, either through the bound cache service or,
					// unbound, through a DOWNLOAD intent carrying the AUTOPLAY extras.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent separate from those made
						// for other tracks.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// Call cache service as a service, no need to bind just to download
								Intent autoPlayIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(autoPlayIntent);
							}
							Analytics.trackEvent("Podcast", "Play", "Podcast33024");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download is requested through a
						// started-service intent with AUTOPLAY false.
						if (cacheService == null) {
							// Call cache service as a service, no need to bind just to download
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STREAM:
			// Stream and Play share playTrack; whether audio streams or plays from cache is left
			// to the service.
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast33024");
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and Stop act only when this row is the service's current track of this
				// playlist; otherwise nothing happens and true is still returned.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_REWIND:
				// For the current track the service seeks to 0 and the bookmark is cleared; for
				// any other track only the bookmark is cleared. The list redraws only if one of
				// these happened.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						// Not playing this track, reset the saved bookmark
						cacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletion goes through a DELETE intent when unbound, so the file is
						// removed either way.
						if (cacheService == null) {
							// Call cache service as a service to delete the file
							Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				// Groups this class does not know are passed to the superclass, which decides the
				// return value.
				return super.onContextItemSelected(menuItem);
		}
		// Every group handled above reports the item as consumed, even when its guard skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// findViewById below needs the layout; this class's setContentView override names
		// audio_main.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast33024_activity_title);

		// Setup recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows are declared not to resize the RecyclerView, letting it skip layout work when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// toolbarColor is -1 only on the first create, so a set value is not replaced.
		if (toolbarColor == -1) {
			toolbarColor = AppUtils.getAccentColor(this);
		}

		// Restore things from savedInstanceState
		boolean waitingTrackInfo = false;
		// The local copy shadows the field and is used below to choose the playlist's maximum age.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// The key must match the one written in onSaveInstanceState, including its spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a track info fetch was in progress; preparing the progress dialog
			// again starts a new fetch for it.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// Still waiting for track info
				waitingTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			// Restores a spinner that was waiting for its menu item when the activity was
			// recreated.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		// Autoplay is read only on a fresh create, so a rotation does not start the track again.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		if (!Podcast33024_PlaylistManager.isLoading(this)) {
			// If the manager is not already loading, an expandable playlist is loaded from its
			// saved file, while a fixed playlist is built here from resource arrays and shown at
			// once. If loading is under way, its broadcast will deliver the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33024_track_types, R.array.Podcast33024_track_files);
			if (playlistExpandable) {
				// If playlist can be refreshed, show the refresh button
				needRefreshAction = true;
				// Use the saved playlist as is if restoring track info
				loadPlaylist(!showingTrackInfo && !waitingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
			} else {
				// Playlist built from resource arrays only
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast33024/podcast_playlist_14";
				// The tracks come from four parallel resource arrays of files, titles,
				// descriptions and types, so entry i of each array describes the same track.
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast33024_track_files, R.array.Podcast33024_track_titles,
						R.array.Podcast33024_track_descriptions, R.array.Podcast33024_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getPlayOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast33024_Episode";
				// A list built here carries no cached state, so the cache sync started by the
				// connections fills in download status later.
				playlist = tracks.build();
				updateRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Restarted activities keep their saved flags; only a fresh create computes them
				// while the manager is busy.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33024_track_types, R.array.Podcast33024_track_files);
			}
			if (Podcast33024_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Assumes the window service is present; only the display is checked for null.
		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// The view is inflated again for each newly created dialog, and onPrepareDialog
				// fills it from the saved strings.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both clear the flag so the dialog is not recreated
								// after a rotation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				// An indeterminate progress dialog; cancelling it stops any running fetch and
				// removes the dialog so it is rebuilt fresh next time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Tell task we're going away so it won't try to update
						if (trackInfoTask != null) {
							// cancel(true) lets the task be interrupted; the nulled item is then
							// not saved with the instance state.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
		// The share item is shown as an always-visible icon or removed outright, depending on
		// showShareAction.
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

		// Keep the refresh item for the progress spinner if the playlist can be refreshed
		if (needRefreshAction) {
			// Keeping the reference lets startRefreshSpinner expand it; a pending spinner starts
			// now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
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

	/**
	 * Cancels a running info task so it cannot post into a destroyed activity, and nulls
	 * audioService, which onServiceDisconnected leaves set.
	 */
	@Override
	public void onDestroy() {
		// Stop any executing task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left unhandled, including both shuffle items, also reach the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Show the episode that is currently playing
				if (playlist != null && audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int playingTrack = playlist.getCurrentIndex();
					if (playingThisPlaylist && playingTrack != -1) {
						Intent intent = new Intent(this, Podcast33024_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", playingTrack);
						Podcast33024_PlaylistManager.setCachedPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.refresh:
				// The position is saved before expanding so updateRecyclerAdapter can restore it
				// when the new list arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast33024");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String text = "";
				// Sharing prefers the service's now-playing text plus the current URI, then a
				// description of the playlist's current item, then the app name.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder counts as no text, so it is never shared.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					// Use app name
					text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_off:
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				// The shuffle mode is set locally and the item still goes to the superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				handled = false;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause, so returning to the screen scrolls back to
		// it.
		super.onPause();
		saveListPosition();
		// Cleared after onRetainCustomNonConfigurationInstance may have set it during a
		// configuration change.
		retainingConfig = false;
	}

	/**
	 * Fill in the track info dialog, or start fetching the track info
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The TRACK_INFO branch fills each section and hides its heading, divider and text when
		// the value is empty; the GETTING branch starts the fetch that suits the item.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			// Filling is skipped when the dialog is not meant to be shown or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTextView != null) {
				trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (trackArtistHeading != null) {
					trackArtistHeading.setVisibility(View.VISIBLE);
				}
				if (trackArtistLine != null) {
					trackArtistLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoArtist);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				// No artist, keep it hidden
				if (trackArtistHeading != null) {
					trackArtistHeading.setVisibility(View.GONE);
				}
				if (trackArtistLine != null) {
					trackArtistLine.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
			View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (trackAlbumHeading != null) {
					trackAlbumHeading.setVisibility(View.VISIBLE);
				}
				if (trackAlbumLine != null) {
					trackAlbumLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoAlbum);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				// No album, keep it hidden
				if (trackAlbumHeading != null) {
					trackAlbumHeading.setVisibility(View.GONE);
				}
				if (trackAlbumLine != null) {
					trackAlbumLine.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
			View trackYearLine = trackInfoView.findViewById(R.id.year_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (trackYearHeading != null) {
					trackYearHeading.setVisibility(View.VISIBLE);
				}
				if (trackYearLine != null) {
					trackYearLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoYear);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				// No year, keep it hidden
				if (trackYearHeading != null) {
					trackYearHeading.setVisibility(View.GONE);
				}
				if (trackYearLine != null) {
					trackYearLine.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (trackShoutcastHeading != null) {
					trackShoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (trackShoutcastLine != null) {
					trackShoutcastLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoShoutcast);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				// No Shoutcast info, keep it hidden
				if (trackShoutcastHeading != null) {
					trackShoutcastHeading.setVisibility(View.GONE);
				}
				if (trackShoutcastLine != null) {
					trackShoutcastLine.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
			View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (trackDescriptionHeading != null) {
					trackDescriptionHeading.setVisibility(View.VISIBLE);
				}
				if (trackDescriptionLine != null) {
					trackDescriptionLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoDescription);
					trackInfoTextView.setVisibility(View.VISIBLE);

					// Restore the scroll position of the description
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted because the ScrollView has no laid-out content yet
						// when prepare runs.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				// No description, keep it hidden
				if (trackDescriptionHeading != null) {
					trackDescriptionHeading.setVisibility(View.GONE);
				}
				if (trackDescriptionLine != null) {
					trackDescriptionLine.setVisibility(View.GONE);
				}
				if (trackInfoTextView != null) {
					trackInfoTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Live streams use a Downloader unless their URI is known to fail, assets use
			// AssetInfoTask on an asset file descriptor, and all else uses RemoteInfoTask. Each
			// task is stored so cancel and onDestroy can stop it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						Downloader.DownloadListener listener = new Podcast33024TrackInfoDownloadListener(this, item);
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[]{ item.uri });
						return;
					}
					// Already know this URI did not work
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoTask.Listener listener = new Podcast33024TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String assetFilename = item.uri;
						String childFolderName = playlist != null ? playlist.folder : null;
						// Example: folder "clips" and URI "a.mp3" give "clips/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String assetPath = childFolderName != null && !"".equals(childFolderName)
								? childFolderName + "/" + assetFilename : assetFilename;
						assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						// A missing asset still ends in the info dialog, with empty download info,
						// rather than leaving the progress dialog up.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{ item.uri });
				return;
			}
			// Nothing to fetch, close the dialog
			if (handler != null) {
				// With no item to fetch, the removal is posted rather than run inside
				// onPrepareDialog.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the service holds this playlist and it
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Visible only if a track of this playlist is current
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingTrack = playlist.getCurrentIndex();
				if (playingThisPlaylist && playingTrack != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The granted action uses the stored track. Both pending fields are reset after every
		// result, including codes passed to the superclass.
		switch (requestCode) {
			case RINGTONE_PERMISSION_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_PERMISSION_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_PERMISSION_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		// An expandable playlist is re-read when the manager's saved status says it was expanded
		// or saved meanwhile; an expanded status expands again instead of loading.
		super.onRestart();

		// Pick up a playlist that may have been expanded or saved meanwhile
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast33024_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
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
		// Marks that a configuration change is under way; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// The keys written here are the ones onCreate reads back, so both lists must change
		// together.
		super.onSaveInstanceState(saveInstanceState);

		// Only a fetch in progress stores its item; on recreate it makes onCreate treat track info
		// as pending.
		if (trackInfoItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and 0 is restored.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		saveInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the services, refreshes the cache files when already bound, and registers the four
		// receivers, each only if it is not bound or registered yet.
		super.onStart();

		// The preference is reread each time the screen becomes visible.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The requested flag prevents a second bindService while the first bind has not connected
		// yet.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding so it keeps running after onStop
			// unbinds, and BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's
			// visibility.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			cacheService.loadCacheFileIfNotMarked(PLAYLIST_CACHE_FILENAME);
		}

		if (cacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, audioCacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the sync task,
		// detaches the adapter, asks the cache to save, then unbinds both services and unregisters
		// every receiver.
		super.onStop();

		if (playlistExpandable && !Podcast33024_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even a bind that has not connected yet; afterwards both flags are cleared so
		// onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// Detach the cache service from the adapter before unbinding it
		PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (audioPlaylistAdapter != null) {
			audioPlaylistAdapter.setCacheStatusSource(null);
		}

		// Requested before unbinding, while cacheService may still be set; it may also be null if
		// the service never connected.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			// Nulled so the adapter, menus and background sync stop using the unbound service.
			cacheService = null;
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

		// Views looked up lazily are forgotten so they are found again after the next start.
		titleView = null;
		seekBar = null;

		// Collapses the spinner and clears its flag, so a pending refresh is not shown on return
		// unless expanding starts again.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int foregroundColor) {
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that onCreate's findViewById calls depend on.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handle results of SetRingtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result
			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handle results of the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's cached playlist, keep the previous repeat
		 * and shuffle modes, sync it with the service and refresh the adapter. NOT_LOADED starts
		 * an expansion, and ERROR only stops the spinner on an expand error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is updated only if it
				// exists and holds no list, or a list of the same playlist as the one shown
				// before.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast33024_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateRecyclerAdapter();
					// After a load the list is saved back through the manager; the expand path
					// instead relies on the SAVE_AFTER_EXPANDING extra sent with EXPAND.
					savePlaylist();
					if (updateService) {
						// updateService stays true only when audioService is non-null, so this
						// call is reached only with a service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, or one too old for the maximum age, leads to a full expansion
				// from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist expandedPlaylist = Podcast33024_PlaylistManager.getCachedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateRecyclerAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when no expanded playlist was cached.
				stopRefreshSpinner();
				return;
			}
			// valueOf throws for a status name not in PlaylistStatus; only ERROR_EXPANDING
			// triggers any action.
			if (!"com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev5592.app130677.Podcast33024.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handle results of AudioCacheService broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * STATUS_CHANGE redraws the list, DELETED toasts when the file belongs to this playlist,
		 * LOADED of one of this screen's cache files resyncs and redraws, and ERROR shows a
		 * non-empty message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update adapter, will cause status to display if queued, in progress etc.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (from != null && from.length() > 0 && playlist != null) {
					playlist.indexOfUri(from);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// The toast appears only if the deleted URI belongs to this playlist, so deletions
				// made for other screens stay silent.
				if (from != null && from.length() > 0 && playlist != null && playlist.indexOfUri(from) != -1) {
					Toast.makeText(Podcast33024.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Any other cache file's LOADED broadcast is ignored.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME))) {
					startCacheSync();
					// Wouldn't have been updated until the cache was loaded
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				// A null or empty message shows nothing.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast33024.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receiver for changes reported by audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this playlist, so another
		 * screen's playback does not move this seek bar or title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without the position extra resets the display to 0.
					int currentPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				}
			} else if (!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors replace the track title, which then is saved and restored as statusText.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the files and the player
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		/**
		 * Returns whether any cache state changed. With a service it also marks the current item
		 * as playing, streaming or paused and stops stale ones; without one it only reconciles
		 * pinned and downloaded flags with the files on storage.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Local copy, since onStop clears the field on the main thread while this loop runs.
			final AudioCacheService cacheService = Podcast33024.this.cacheService;
			if (playlist != null && cacheService != null) {
				// Both checks are read once per run rather than per item.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist playing, the empty item stands in, so no row here
					// counts as current.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A pinned item whose file is gone, or whose storage is
								// unavailable, is unpinned; an unpinned DOWNLOADED item is pinned
								// when its file exists and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued remote, non-live items are sent to download again when
								// downloads are allowed; a PLAYING or STREAMING state on any item
								// that is not the current one becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: streaming or playing
							// while it plays, PAUSED while paused, and left unchanged when it is
							// neither.
							if (playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState playState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the pin reconciliation runs; play states are left as
					// they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after an unpin, a pin or a reset to NONE, since
								// every other case continues earlier.
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Only a finished, uncancelled run that changed something redraws the list.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
