/*
 * Activity that lists one podcast's episodes in a RecyclerView and drives playback, downloads and
 * ringtone setting through services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers. The playlist is built directly from resource arrays in onCreate, or,
 * when it is expandable, loaded or expanded by Podcast3267_PlaylistManager and handed back through
 * that class's static current-playlist slot and a broadcast. Playback commands are sent to
 * AudioService as intents. Cache records are reconciled with disk and playback state by
 * CacheRefreshTask on a worker thread.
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
 * Receives row clicks and context-menu requests from the list rows and the adapter, each
 * identified by a track index into the current playlist, as well as clicks on the player buttons.
 */
public class Podcast3267 extends MivorioActivity 
	implements
		View.OnClickListener,
		PlaylistListener.ItemClickListener,
		PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener
{
	/**
	 * Static helper shared by every instance of this activity; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Launch-intent extra naming a track to start playing. onCreate reads it only on a fresh start
	 * (no saved state), so a rotation does not start playback again; -1 means no auto-play.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Keys under which onSaveInstanceState stores the track-info dialog state and onCreate reads
	 * it back; a key changed in one place but not the other silently loses that value across
	 * recreation.
	 */
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Keys in this activity's private preferences written by savePlaybackState; of these,
	 * restoreScrollPosition reads back the list index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	protected LinearLayoutManager layoutManager;

	/**
	 * Context-menu group ids. Each menu item carries the action as its group id and the track
	 * index as its item id, and onContextItemSelected switches on the group, so these values must
	 * stay distinct from each other.
	 */
	private static final int MENU_GROUP_RINGTONE_ITEM = 1;
	private static final int MENU_GROUP_NOTIFICATION_ITEM = 2;
	private static final int MENU_GROUP_ALARM_ITEM = 3;
	private static final int MENU_GROUP_SHARE_ITEM = 4;
	private static final int MENU_GROUP_TRACK_INFO_ITEM = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int MENU_GROUP_DOWNLOAD_ITEM = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int MENU_GROUP_STREAM_ITEM = 14;
	private static final int MENU_GROUP_PLAY_ITEM = 15;
	private static final int MENU_GROUP_PAUSE_ITEM = 16;
	private static final int MENU_GROUP_STOP_ITEM = 17;
	private static final int MENU_GROUP_REWIND_ITEM = 18;
	private static final int MENU_GROUP_DELETE_ITEM = 19;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog each
	 * time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Ringtone type codes sent to SetRingtoneService and mapped to names by ringtoneTypeName. They
	 * differ from the ringtone group numbers 1, 2 and 3 used as permission request codes: group 3
	 * maps to RINGTONE_SET_ALARM, which is 4.
	 */
	private static final int RINGTONE_SET_RINGTONE = 1;
	private static final int RINGTONE_SET_NOTIFICATION = 2;
	private static final int RINGTONE_SET_ALARM = 4;
	/**
	 * Player type written into audioService.playerType and into every play intent this activity
	 * builds.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * File names passed to the services: the playlist JSON file read and written by the playlist
	 * manager, the shared cache file set as the cache service's current file, and a private cache
	 * file loaded in addition unless the service already marked it.
	 */
	private static final String PRIVATE_FILE_NAME = "Podcast3267_playlist.json";
	private static final String SHARED_CACHE_FILE_NAME = "audio_cache.dat";
	private static final String PRIVATE_CACHE_FILE_NAME = "Podcast3267_cache.dat";
	/**
	 * Actions that start Podcast3267_PlaylistManager to expand the playlist from resources or to
	 * load the saved JSON file.
	 */
	private static final String INTENT_EXPAND_PLAYLIST = "com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.action.EXPAND";
	private static final String INTENT_LOAD_PLAYLIST = "com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.action.LOAD";
	/**
	 * Bundle keys for the refresh-spinner state, whether the refresh menu item is kept, the status
	 * line text and whether the playlist is expandable.
	 */
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone action.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Extra that tells Podcast3267_Episode which track index to open.
	 */
	private static final String EPISODE_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Static switch read by onCreateItemContextMenu; when false the download and download-and-play
	 * items are left out of the track context menu.
	 */
	private static boolean showDownloadActions = true;

	/**
	 * Wraps the play intent in a service PendingIntent with no flags. With flags 0 Android returns
	 * an existing PendingIntent whose request code and intent match, keeping its old extras, so
	 * callers pass a fresh requestCode for each distinct track.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist,
												 int trackIndex,
												 String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, the podcast player type, the
	 * playlist id when a playlist is given, the manager's action prefix and a non-empty title. It
	 * also attaches a PendingIntent that starts the playlist manager's load of PRIVATE_FILE_NAME.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
										   int trackIndex, String title)
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast3267_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}
		Intent loadIntent = Podcast3267_PlaylistManager.createLoadIntent(context,
				PRIVATE_FILE_NAME);
		// The nested load PendingIntent takes its request code from RequestCodes.next(), so it is
		// not matched against one made by an earlier call with the same load intent.
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context,
						RequestCodes.next(),
						loadIntent,
						0));
		return intent;
	}

	/**
	 * autoPlayTrack is an index to play once both the service is bound and the playlist is ready;
	 * whichever of onServiceConnected and setupAdapter first finds both conditions consumes it and
	 * resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * True when the track arrays must be expanded by the playlist manager. It selects the load
	 * path in onCreate, drives the reload in onRestart and the save in onStop, and is kept across
	 * recreation in the bundle.
	 */
	private boolean playlistExpandable;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean needRefreshAction;
	/**
	 * Refresh item found in onCreateOptionsMenu; null before the menu exists or when the item was
	 * removed, in which case showRefreshing defers the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * replays it and it is kept in the bundle so recreation restores the spinner.
	 */
	private boolean progressActive;

	/**
	 * Uri compared against stream uris by isNewBadHtml; volatile makes a write on one thread
	 * visible to reads on others. Restored from the bundle in onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * Track-info dialog state. fillTrackInfo writes these fields, onPrepareDialog copies them into
	 * the dialog views, and the bundle carries them across recreation; showingTrackInfo tracks
	 * whether the info dialog is on screen and is cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description; saved from the live ScrollView in
	 * onSaveInstanceState and re-applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Last status or error line shown under the player; kept so onCreate can show it again after
	 * recreation.
	 */
	private String statusText;

	/**
	 * Service instance taken from the binder in onServiceConnected and set to null in onDestroy;
	 * the methods that use it check for null first.
	 */
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Root view of the inflated track-info dialog, kept so onPrepareDialog and onSaveInstanceState
	 * can find its child views.
	 */
	private View trackInfoView;
	private AudioCacheService audioCacheService;
	private CacheStatusSource cacheSource;
	private int toolbarColor;
	/**
	 * Default play mode, refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The running info lookup and the track it is for. Both are non-null while the "getting track
	 * info" dialog waits; gettingTrackInfoItem is saved to the bundle so onCreate can tell that a
	 * lookup was interrupted.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem gettingTrackInfoItem;

	protected RecyclerView recyclerView;

	@SuppressWarnings("FieldCanBeLocal")
	private CacheRefreshTask cacheTask;

	/**
	 * Single toast reused by the shuffle and repeat controls, so repeated taps update one toast
	 * instead of queuing new ones.
	 */
	private Toast toast = null;
	/**
	 * Views looked up lazily by setCurrentTimeText and setStatusText; onStop clears trackTitleView
	 * and seekBar so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Local broadcasts stay inside this process; the four receivers below are registered in
	 * onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int lastSeekValue = -536870913;
	private int lastSavedValue = -536870913;
	private SeekBar seekBar;
	/**
	 * Bind flags. The *BindRequested flags are set before bindService, so an onStart that runs
	 * before the connection callback does not bind a second time; onStop unbinds when either flag
	 * of a pair is set.
	 */
	private boolean audioBound = false;
	private boolean cacheBound;
	private boolean audioBindRequested = false;

	private boolean cacheBindRequested;
	/**
	 * Gates for the ringtone, notification and alarm context-menu groups; onContextItemSelected
	 * acts on each group only when its flag is true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * The ringtone group (1 to 3) and track waiting for a permission answer, or -1 when nothing
	 * waits. Cleared on cancel, on denial and after the action runs, so a late result cannot act
	 * on a stale track.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingTrackIndex = -1;

	/**
	 * shareItemEnabled controls the per-track share item; shareMenuEnabled decides in
	 * onCreateOptionsMenu whether the toolbar share action is kept or removed.
	 */
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Blink phase for the current-time view. Each timer tick applies the phase and then flips it;
	 * it starts false, so the first tick hides the view, the second shows it, and so on.
	 */
	private boolean timeVisible = false;
	@SuppressWarnings("FieldCanBeLocal")
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Polls the service position into the seek bar and time text, then reposts itself every 1000
	 * ms while the service is playing; once playback pauses or stops the chain ends. A position of
	 * -1 shows "0:00". Nothing runs when audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				logSeekEvents();
			}
		}
	};
	
	
	/**
	 * Display rotation recorded at the end of onCreate; stays -1 when no default display is
	 * available.
	 */
	private int initialRotation = -1;

	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it, and it is passed to
	 * AppUtils.getAppName for share text.
	 */
	private int themeColor = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Adopts the bound service, then reconciles playlists. If the service holds a non-empty
		// list that isSamePlaylist with ours, the activity switches to the service's instance so
		// both share one current index and state; if the service holds none or an empty list, it
		// is given ours; a different non-empty list is left alone.
		@Override public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			logSeekEvents();
			if (playlist != null && audioService != null) {
				// Keep the service's playlist when it holds the same list.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						logCacheEvents();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
				}
				logCacheEvents();

				refreshCacheStatus();
				// The service counts as idle when stopped, or when paused on another playlist.
				// Example: paused on this same list gives false, so auto-play does not restart the
				// track; paused on another podcast gives true and auto-play takes over.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A pending auto-play track is consumed here whether or not it starts, so a later
				// setupAdapter call does not replay it.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can decide whether "go to current
			// track" is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}
		@Override public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache service at the shared cache file and loads the private one unless it is
		// marked as loaded. The audio service is activated only when it plays this activity's
		// playlist. The cache service then becomes the adapter's status source and a
		// reconciliation pass runs.
		@Override public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile(SHARED_CACHE_FILE_NAME);
			audioCacheService.loadCacheFileIfNotMarked(PRIVATE_CACHE_FILE_NAME);
			logCacheEvents();

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				// Only record if the audio service is playing the current
				// playlist.
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}
			refreshCacheStatus();
		}
		// Clears the bound flag and detaches the adapter from cache status; audioCacheService
		// itself is cleared in onStop, not here.
		@Override public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSource = null;
			logCacheEvents();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	// Debug switches; calling them has no other effect.
	private static boolean logSeekEvents() {
		return false;
	}

	private static boolean logCacheEvents() {
		return true;
	}

	private static boolean logTextEvents() {
		return false;
	}

	private static boolean logPlaylistEvents() {
		return false;
	}
	
	/**
	 * Builds share text for one track. With a title, album, artist and date are appended in
	 * brackets when present, separated by commas, followed by a space and the uri: title T, album
	 * A and artist R give "T (A, R) " plus the uri; only an artist gives "T (R) " plus the uri.
	 * Without a title the uri alone is used. The result is always wrapped in the listening_to
	 * string, even when empty.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String msg = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String aDate = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = aDate != null && aDate.length() > 0;
				boolean haveAlbumOrArtistOrDate = hasAlbum || hasArtist || hasDate;
				if (haveAlbumOrArtistOrDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// DateParser turns the stored date text into a Date, which DateUtils
							// formats as an abbreviated date in the device locale.
							Date date = DateParser.parse(aDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date date = DateParser.parse(aDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						Date date = DateParser.parse(aDate);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				msg = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					msg = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}
	
	/**
	 * Stores the group and track first, because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads them back. Without storage permission it shows a
	 * rationale dialog or requests directly, using the group number 1 to 3 as the request code.
	 * With permission it sets the sound at once and clears the pending values.
	 */
	private void setRingtoneWithPermission(int ringtoneGroup, int trackIndex)
	{
		pendingPermissionGroup = ringtoneGroup;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							// The same listener handles both dialog buttons, so only the positive
							// button requests the permission; any other button clears the pending
							// action.
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										ActivityCompat
												.requestPermissions(Podcast3267.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingPermissionGroup);
										break;
									}
									default: {
										// User cancelled
										pendingPermissionGroup = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								// User cancelled
								pendingPermissionGroup = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation needed, request the permission.
				ActivityCompat
						.requestPermissions(this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneGroup);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneGroup) {
				// Maps the menu group to a ringtone type: group 1 sets the ringtone, 2 the
				// notification sound and 3 the alarm, whose type code is 4. Any other group sets
				// nothing, and the pending values are cleared either way.
				case 1:
					setRingtoneForItem(trackIndex, RINGTONE_SET_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(trackIndex, RINGTONE_SET_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(trackIndex, RINGTONE_SET_ALARM);
					break;
			}
			pendingPermissionGroup = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds as
	 * MAX_AGE_MILLISECS. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent(INTENT_LOAD_PLAYLIST,
				null,
				this,
				Podcast3267_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PRIVATE_FILE_NAME);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when a lookup finishes. The task references are cleared at once; the dialog work is
	 * posted to the main-thread handler, which removes the progress dialog, fills the fields,
	 * resets the scroll offset to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem trackView, final DownloadResult info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(trackView, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackView.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the track and an optional lookup result. With a result the song
	 * title is appended below the track title after two line separators, and five status lines are
	 * built: online or offline (status non-zero means online), current and unique listeners, peak,
	 * maximum and bitrate. Artist, album and year are reset to empty so onPrepareDialog hides
	 * those sections.
	 */
	private void fillTrackInfo(AudioItem trackView, DownloadResult info)
	{
		String shoutcastText;
		// The comparison with DownloadResult.empty() is by reference, so only that exact instance
		// takes the "show what we have" branch.
		if ((info != null) && (info != DownloadResult.empty())) {
			final String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = trackView.title + newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = trackView.title;
			}
			shoutcastText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					newLine +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					newLine +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					newLine +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					newLine +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			// Show what we have
			trackInfoTitle = trackView.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackView.description;
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its enum name under
	 * REPEAT_MODE with a synchronous commit, and shows the message in the shared toast when one is
	 * given; menu callers pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument; the
	 * cancel listener covers dismissal by back key or an outside touch.
	 */
	@SuppressWarnings("deprecation")
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A uri counts as new when it is non-null and differs from lastBadHtml; while lastBadHtml is
	 * null, every non-null uri is new.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * After the write-settings screen returns, a granted permission resumes the pending ringtone
	 * action, which then checks storage permission in turn; a refusal drops it. Every result is
	 * also passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode,
			int resultCode,
			Intent intent)
	{
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionGroup, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionGroup = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons. Play, pause and stop do nothing until the service is bound.
	 * Play first hands this playlist to the service and then starts it at the playlist's current
	 * index, or 0 when there is no playlist.
	 */
	@Override public void onClick(View v)	{
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
							PLAYER_TYPE_PODCAST);
					startService(intent);
					// User invoking audio service from this activity
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast3267");
					return;
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are forwarded to it;
				// otherwise only the local cursor moves and the adapter redraws so the highlighted
				// row follows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle. With no playlist the new mode is only
				// announced and not stored anywhere.
				Playlist.ShuffleMode toastResult;
				String message;
				if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					toastResult = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					toastResult = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) playlist.shuffleMode = toastResult;
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
				return;
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets up the list views before anything that may call setupAdapter, restores dialog and menu
	 * state from the bundle, and then picks one of three playlist paths: wait for a manager job
	 * already running, start a load of the saved expandable playlist, or build the playlist
	 * directly from resources.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		boolean configGotResumeAt;
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast3267_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		configGotResumeAt = false;

		if (themeColor == -1) {
			themeColor = AppUtils.getAccentColor(this);
		}

		// configGotResumeAt becomes true when a track-info lookup was still running at save time;
		// it forces a zero-age load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null) {
				// Still getting track info when the activity was stopped
				configGotResumeAt = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		// Only a fresh launch reads the auto-play extra; a recreated activity keeps autoPlayTrack
		// at -1.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new job starts. Expandability is
		// recomputed only on a fresh start because the bundle already holds it otherwise, and the
		// spinner is shown if an expansion is running.
		if (Podcast3267_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast3267_track_types,
						R.array.Podcast3267_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast3267_PlaylistManager.isExpanding(this)) {
				// Still expanding, show the progress.
				showRefreshing();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast3267_track_types,
					R.array.Podcast3267_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Zero is passed instead when the
				// info dialog was showing or a lookup was interrupted.
				long maxLoadAge = (!showingTrackInfo && !configGotResumeAt) ?
						24 * 60 * 60 * 1000 : 0;
				startPlaylistLoad(maxLoadAge);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// The shuffle mode comes from currentPlaybackOrder, which here falls back to the
				// service's mode or SEQUENTIAL because playlist is still null.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast3267/podcast_playlist_92";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Podcast3267_track_files,
						R.array.Podcast3267_track_titles,
						R.array.Podcast3267_track_descriptions,
						R.array.Podcast3267_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = currentPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast3267_Episode";
				playlist = trackBuilder.build();
				setupAdapter();
			}
		}

		// adjust the volume up or down using the volume control keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner ad into the content ad layout; onDelayedAdLoad repeats the same call
		// later.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display defaultDisplay =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			initialRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * The legacy dialog manager calls this once per id and caches the dialog until removeDialog.
	 * The info dialog keeps its inflated view in trackInfoView, and both its OK button and cancel
	 * clear showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes the
	 * dialog, so the next showDialog builds it again and starts a new lookup.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater inflater;
		View menuView;
		switch (id) {
		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			menuView = inflater.inflate(R.layout.audio_track_info, null);
			trackInfoView = menuView;
			android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(menuView);
			dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog,
								int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * is started again here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				//Start progress again after recreate.
				showRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup with interruption and drops the service reference before the
	 * superclass tears the activity down.
	 */
	@Override public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/** Handle a user selection of an item in the options menu. */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// Opens the episode screen only when the service holds this playlist and a current track
		// exists. The playlist is published through the manager's static slot before the episode
		// activity starts; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			boolean gotRightTrack;
			boolean started = false;
			if((playlist != null) && (audioService != null)) {
				gotRightTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (gotRightTrack && (currentTrack != -1)) {
					final Intent intent = new Intent(this, Podcast3267_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(EPISODE_TRACK_INDEX, currentTrack);
					Podcast3267_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					started = true;
				}
			}
			if (!started) {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
			
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// The shuffle cases leave handled false, so the superclass also receives these items.
		case R.id.shuffle_mode_off: {
			if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Saves the scroll position and playback state before expanding, because the
		// PLAYLIST_EXPANDED handler replaces the playlist and rebuilds the adapter.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast3267");
			handled = true;
			break;

		// Share text prefers the service's now-playing text when it is active and not the "no
		// track" placeholder, with the current item's uri appended; otherwise the label of the
		// playlist's current track; otherwise a line naming the app.
		case R.id.share:
			String msg = "";
			if ((audioService != null) && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				msg = buildTrackLabel(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
			}
			final Intent sender = new Intent(Intent.ACTION_SEND);
			sender.setType("text/plain");
			sender.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sender);
			handled = true;
			break;

		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Persists the list position and playback state each time the activity leaves the foreground
	 * and clears the configuration-change flag.
	 */
	@Override public void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it sets the title, falling back to a "no
	 * title" string, then shows or hides each optional section (artist, album, year, stream
	 * status, description) as heading, separator and text together, depending on whether its field
	 * is non-empty.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView topView;
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				topView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (topView != null) {
					String newText;
					topView.setText((newText = trackInfoTitle) != null &&
							newText.length() > 0 ?
							newText : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById
					(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById
					(R.id.artist_line);
				final TextView metaDataText = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (metaDataText != null) {
						metaDataText.setText(trackInfoArtist);
						metaDataText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (metaDataText != null) {
						metaDataText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById
					(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById
					(R.id.album_line);
				final TextView albumText = (TextView)
					trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById
					(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById
					(R.id.year_line);
				final TextView yearText = (TextView)
					trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById
					(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById
					(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById
					(R.id.description_heading);
				final View descriptionSeparator = trackInfoView.findViewById
					(R.id.description_line);
				final TextView descriptionText = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its content;
						// an earlier scrollTo would be limited by the not-yet-measured content.
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		// Starts the lookup for the track waiting in gettingTrackInfoItem. Live streams are
		// queried with Downloader unless their uri equals lastBadHtml, in which case the dialog
		// shows the track without stream data. Asset tracks are read with AssetInfoTask, and other
		// tracks with RemoteInfoTask. With no waiting track the progress dialog is removed.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						gettingTrackInfoItem = trackItem;
						Downloader.DownloadListener streamListener = new Podcast3267TrackInfoDownloadListener(this, trackItem);
						Downloader shoutcastTask = new Downloader(streamListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { trackItem.uri });
						return;
					}
					showTrackInfo(trackItem, DownloadResult.empty());
					return;
				}
				// Prepare for action after we're resumed
				gettingTrackInfoItem = trackItem;
				TrackInfoTask.Listener infoListener = new Podcast3267TrackInfoLoadedCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String path = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "podcasts" and uri "ep1.mp3" give "podcasts/ep1.mp3"; a
						// null or empty folder leaves the uri unchanged.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(trackItem, DownloadResult.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { trackItem.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						gettingTrackInfoItem = null;
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * "Go to current track" is visible only while the service holds this playlist and the playlist
	 * has a current index.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		boolean enableGoToCurrent = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean gotRightTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (gotRightTrack && (currentTrack != -1)) {
					enableGoToCurrent = true;
				}
			}
			item.setVisible(enableGoToCurrent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone groups used in setRingtoneWithPermission. An empty
	 * grantResults array counts as not granted. Pending values are cleared after every result,
	 * including codes handed to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED){
					setRingtoneForItem(pendingTrackIndex, RINGTONE_SET_RINGTONE);
				}
				break;
			}
			case 2:{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED){
					setRingtoneForItem(pendingTrackIndex, RINGTONE_SET_NOTIFICATION);
				}
				break;
			}
			case 3:{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED){
					setRingtoneForItem(pendingTrackIndex, RINGTONE_SET_ALARM);
				}
				break;
			}
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionGroup = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist the manager's saved status decides: EXPANDED runs a new
	 * expansion, SAVED loads the file with a one-day age limit, and any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast3267_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the flag again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while the info dialog is showing;
	 * otherwise the key is absent and onCreate falls back to 0. The waiting lookup item is stored
	 * only when non-null, so getParcelable returns null after a recreation without one.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds AudioService using its START action and the podcast player type. The cache service is
	 * both started and bound, so it keeps running after onStop unbinds it. When the cache service
	 * is already bound, its cache files are applied again.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent msgIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
					null,
					this,
					AudioService.class);
			msgIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
					PLAYER_TYPE_PODCAST);
			bindService(msgIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheStart = new Intent(
					"com.mivorio.dev5592.app130677.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(cacheStart);
			bindService(cacheStart, cacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile(SHARED_CACHE_FILE_NAME);
				audioCacheService.loadCacheFileIfNotMarked(PRIVATE_CACHE_FILE_NAME);
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, keeping registration one-to-one with the start and
		// stop cycle.
		if (cacheReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver
					(cacheReceiver,
						downloadFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter internalFilter =
				new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			internalFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			internalFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			internalFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			internalFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			internalFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver
					(audioServiceReceiver,
						internalFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter =
				new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver
					(ringtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter =
				new IntentFilter("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver
					(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
	}

	/**
	 * An expandable playlist is saved unless the manager is still saving or expanding. The cache
	 * task is cancelled and the audio service unbound. The adapter is detached from cache status
	 * and a cache save requested before the cache service reference is dropped. Then all four
	 * receivers are unregistered and the spinner hidden.
	 */
	@Override public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast3267_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the expanded version so that next time it need not
			// be expanded again.
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			// Just unbind the service from this activity
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so setStatusText and setCurrentTimeText look them up again in
		// the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast3267_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Candidate parent screens come from a string-array resource of class names.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The toolbar colour is kept only when the swatch supplied a real colour; -1 leaves the
	 * previous value.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor,
												  int textColor)
	{
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's static current
	 * playlist with repeat reset to OFF and the previous shuffle mode kept, sync it with the
	 * service, and rebuild the adapter; LOADED also saves it. NOT_LOADED starts an expansion from
	 * resources. An ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isNext is computed before the playlist field is replaced: it is true when the
				// service has no playlist or holds the same one, and it can be true only when
				// audioService is non-null.
				boolean isNext = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isNext = servicePlaylist == null ||
						servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode currentRepeatMode =
					Playlist.RepeatMode.OFF;
				// Read before the swap, so the shuffle mode carries over from the list being
				// replaced.
				Playlist.ShuffleMode currentPlaybackOrder = currentPlaybackOrder();
				final Playlist loaded = Podcast3267_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaybackOrder;
					applyPlaylistToService(playlist);
					setupAdapter();
					savePlaylist();
					if (isNext) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					logPlaylistEvents();
					logSeekEvents();
					logCacheEvents();
					supportInvalidateOptionsMenu(); 
				}
			}
			else if ("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isNext = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isNext = ((servicePlaylist == null) ||
							servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode currentRepeatMode =
					Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentPlaybackOrder = currentPlaybackOrder();
				final Playlist loaded = Podcast3267_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaybackOrder;
					applyPlaylistToService(playlist);
					setupAdapter();
					if ((audioService != null) && isNext) {
							audioService.setPlaylist(playlist);
							audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					logCacheEvents();
					supportInvalidateOptionsMenu();
				}
				hideRefreshing();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString =
					intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws IllegalArgumentException for a status string that names
					// no PlaylistStatus constant.
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the rows in step with the cache service: status changes and reloads of either cache
	 * file redraw the list, deleting a file that belongs to this playlist shows a toast, and cache
	 * errors with a message are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent)
		{
			logCacheEvents();
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String name =
					intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((name != null) && (name.length() > 0) && (playlist != null)) {
					playlist.indexOfUri(name);
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				final String name =
					intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((name != null) && (name.length() > 0) &&
					(playlist != null) && (playlist.indexOfUri(name) != -1))
				{
					Toast.makeText(Podcast3267.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName =
					intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(SHARED_CACHE_FILE_NAME) ||
						fileName.equals(PRIVATE_CACHE_FILE_NAME)) {
							refreshCacheStatus();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast3267.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast, errors included, is ignored unless the service is playing this activity's
	 * playlist. State changes redraw the rows, position updates move the seek bar and time text,
	 * and error messages replace the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Receive play or stop indication from our own service.
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int curPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPos);
					setCurrentTimeText(TimeFormatter.formatMillis(curPos));
					return;
				}
				logSeekEvents();
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				logTextEvents();
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED"
					.equals(action)) {
				
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setStatusText(errorText);
				}
			}
		}
	}
	
	/**
	 * Stores the text so onSaveInstanceState can keep it, and looks the title view up lazily
	 * because onStop clears it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Finds the time view on first use; it is also the view the blink timer toggles.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes the index current in the local playlist, then plays it only when the adapter has an
	 * item at that index and the service is bound. The saved listening position from the cache
	 * service, when it is 0 or more, is sent as SEEK_TO, so a rewound track starts at 0. If the
	 * service is not bound the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
					trackIndex);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO",
						seekPosition);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and, for the ringtone type, that the device has phone
	 * service. It then sends the item, the playlist folder and the type to SetRingtoneService;
	 * each failed check shows its own toast.
	 */
	private void setRingtoneForItem(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item =
					playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && (ringtoneType == RINGTONE_SET_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps type codes 1, 2 and 4 to display names. Any other value throws, so passing group number
	 * 3 directly instead of RINGTONE_SET_ALARM (4) would throw IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int messageId;
		switch (ringtoneType) {
			case RINGTONE_SET_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RINGTONE_SET_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RINGTONE_SET_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(messageId);
	}

	/**
	 * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's static current playlist with a list configured here (name, source,
	 * shuffle, repeat and detail activity) but built without addTracks, and passes the four
	 * track-array resource ids so the manager can fill it. SAVE_AFTER_EXPANDING asks it to write
	 * the file afterwards. The result comes back as PLAYLIST_EXPANDED, which hides the spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(INTENT_EXPAND_PLAYLIST,
				null,
				getApplicationContext(),
				Podcast3267_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast3267/podcast_playlist_92";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast3267_Episode";
		Podcast3267_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast3267_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast3267_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast3267_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast3267_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PRIVATE_FILE_NAME);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Creates the adapter the first time, with this activity as the click and context listener and
	 * the current cache service, which may still be null; later calls only swap in the playlist
	 * and cache source. The saved scroll position is then restored and a pending auto-play is
	 * served if the service is bound.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;	// not necessarily resumed yet

		if (recyclerView.getAdapter() == null) {
			// Just getting created or recreated.
			PlaylistAdapter adapter =
				new PlaylistAdapter(this,
						this,
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast3267);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		boolean playingThisPlaylist;
		if ((playlist != null) && (audioService != null)) {
			// Same idle rule as onServiceConnected: play only if the service is stopped, or paused
			// on another list. The auto-play index is cleared whether or not playback starts.
			if (autoPlayTrack >= 0) {
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Precedence: the playlist's own shuffle mode, then the bound service's mode, then SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode currentPlaybackOrder() {
		Playlist.ShuffleMode currentPlaybackOrder = null;
		if (currentPlaybackOrder == null) {
			if (playlist != null) {
				currentPlaybackOrder = playlist.shuffleMode;
			}
			else if (audioService != null) {
				currentPlaybackOrder = audioService.getShuffleMode();
			}
			else {
				currentPlaybackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentPlaybackOrder;
	}

	/**
	 * Scrolls to the saved first-visible row, defaulting to row 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when none qualifies (for example a single row
	 * taller than the screen), plus the playlist's playback state name and current index. Commit
	 * writes synchronously. Nothing is stored while layoutManager is null.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == RecyclerView.NO_POSITION)
				top = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, top);

					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState
								.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds a playlist that
	 * isSamePlaylist with this one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist =
			(audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		return playingThisPlaylist;
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
	 * true; from then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
	 * setting the ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Devices without a mobile phone service return PHONE_TYPE_NONE
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists,
	 * progressActive records the request so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else {
			//Try again after onCreateOptionsMenu is executed.
			progressActive = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and clears the deferred request in every
	 * case.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * The intent carries only the file name, so the playlist is published in the manager's static
	 * slot before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast3267_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PRIVATE_FILE_NAME);
		Podcast3267_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the field into a local first because this runs on CacheRefreshTask's worker thread
	 * while onStop may set the field to null. True when the cache maps the path to a file that
	 * exists on disk.
	 */
	private boolean isCachedFileOnDisk(String path) {
		final AudioCacheService audioCacheService = this.audioCacheService;
		boolean recordInCache =
			(audioCacheService != null) &&
			(path != null) && (path.length() > 0) &&
			new File(audioCacheService.getFilePath(path)).exists();
		return recordInCache;
	}

	/**
	 * Each call starts a new task and replaces the stored reference, so onStop cancels only the
	 * most recent one.
	 */
	private void refreshCacheStatus() {
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) cacheTask.execute();
	}

	/**
	 * The parameter shadows the field; callers in this class assign the field first, so both refer
	 * to the same list there. If the service's list neither matches the field nor isSamePlaylist
	 * with the parameter, the service is left untouched. Otherwise its current track and playback
	 * state are copied over and the list is handed to the service.
	 */
	private void applyPlaylistToService(Playlist playlist)
	{
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// service has same playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when its item equals the service's current
					// item. Otherwise the current item is looked up in the new list by item and
					// then by uri. Example: the service says 3 but is playing the item found at 5,
					// so index 5 is used.
					if ((trackIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = playlist.indexOf(audioItem);
							if (trackIndex == -1) {
								// Matching paths?
								trackIndex = playlist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Reconciles cache records with the disk and the player on a worker thread, returning true
	 * when anything changed. For each tracked track: a pinned file missing from disk or unreadable
	 * storage is unpinned; a downloaded, unpinned record is pinned if its file exists, otherwise
	 * reset to NONE.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{
		public CacheRefreshTask() {
		}

		@Override protected final Object doInBackground
			(Object... objects)
		{
			boolean modified = false;
			final AudioCacheService audioCacheService = Podcast3267.this.audioCacheService;
			if ((playlist != null) && (audioCacheService != null)) {
				final boolean canReadExternalStorage = StorageUtils.isExternalStorageAvailable();
				final boolean canWriteExternalStorage = StorageUtils.isDownloadAllowed();
				AudioItem current;
				boolean gotRightTrack;
				if (audioService != null) {
					gotRightTrack =
						playlist.isSamePlaylist(audioService.getPlaylist());
					current = (gotRightTrack) ? audioService.getCurrentItem() : AudioItem.empty();
					int tracks = playlist.size();
					for (int i = 0; (i < tracks) && !isCancelled(); i++) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String path = audioItem.uri;
							final boolean trackIsCurrent = audioItem.isSameAs(current);
							if (audioCacheService.isTracked(path)) {
								CacheItem item = audioCacheService.getItem(path);
								if (item.pinned) {
									if (!canReadExternalStorage || !isCachedFileOnDisk(item.fileName)) {	// In cache but not on disk
										audioCacheService.setPinned(path, false);
										modified = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (canReadExternalStorage && isCachedFileOnDisk(item.fileName)) {
										audioCacheService.setPinned(path, true);
									}
									else {
										audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = item.state;
								// With the service bound, queued remote non-live tracks start
								// downloading when downloads are allowed, PLAYING or STREAMING
								// marks on non-current tracks become STOPPED, and the current
								// track is marked STREAMING, PLAYING or PAUSED from the service.
								if (canWriteExternalStorage && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
								{
									if (!gotRightTrack || !trackIsCurrent) {
										audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							if (gotRightTrack && trackIsCurrent) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setState(path, state);
									modified = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound service only the pin and downloaded checks run; queue and
					// playback states are left as they are.
					int tracks = playlist.size();
					for (int i = 0; (i < tracks) && !isCancelled(); i++) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String path = audioItem.uri;
							if (audioCacheService.isTracked(path)) {
								CacheItem item = audioCacheService.getItem(path);
								if (item.pinned) {
									if (!canReadExternalStorage || !isCachedFileOnDisk(item.fileName)) {	// In cache but not on disk
										audioCacheService.setPinned(path, false);
										modified = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (canReadExternalStorage && isCachedFileOnDisk(item.fileName)) {
										audioCacheService.setPinned(path, true);
									}
									else {
										audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return modified;
		}
		
		@Override protected final void onCancelled() {
		}
		
		/**
		 * Runs on the main thread; the list is redrawn only when the task was not cancelled,
		 * something changed and the RecyclerView still exists.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && recyclerView != null) {
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

//*********************************************************
//* Implements PlaylistListener.ItemClickListener
//*********************************************************

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes are ignored. The playlist is published through the manager's static
		// slot, and the episode screen opens through the ad loader's interstitial, which runs the
		// launch action.
		if (trackIndex < 0) return;
		final Intent intent = new Intent(this,
				Podcast3267_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EPISODE_TRACK_INDEX, trackIndex);
		Podcast3267_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this,
				new ActivityLaunchAction(this, intent));
	}

//*********************************************************
//* Implements PlaylistListener.ContextMenuListener
//*********************************************************

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			int trackIndex)
	{
		// Builds actions for one track; each item's group is the action and its id is the track
		// index. Remote, non-live tracks not yet downloaded get download, cancel and stream items
		// chosen from the cache state. Other tracks get play, pause and stop chosen from
		// playlist.playbackState, plus delete when the file is downloaded. Rewind appears when the
		// current or saved position is above 0.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean gotRightTrack =
					audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() &&
						!audioCacheService.isDownloaded(audioItem.uri))
				{
					if (showDownloadActions) {
						CacheItem.CacheState downloadState =
							audioCacheService.getState(audioItem.uri);
						// Example: state STREAMING still allows downloading but not
						// download-and-play, and it hides the stream item; DOWNLOADING hides both
						// download items and the stream item and shows cancel instead.
						boolean canDownload =
							(downloadState != CacheItem.CacheState.QUEUED) &&
							(downloadState != CacheItem.CacheState.DOWNLOADING) &&
							(downloadState != CacheItem.CacheState.DOWNLOADED) &&
							(downloadState != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_ITEM, trackIndex,
										Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD_ITEM, trackIndex,
									Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					CacheItem.CacheState state =
						audioCacheService.getState(audioItem.uri);
					if (state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD_ITEM, trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState =
						audioCacheService.getState(audioItem.uri);
					boolean canStream =
						(streamState != CacheItem.CacheState.STREAMING) &&
						(streamState != CacheItem.CacheState.DOWNLOADING) &&
						(streamState != CacheItem.CacheState.DOWNLOADED) &&
						(streamState != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(MENU_GROUP_STREAM_ITEM, trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					// ready means the service holds this playlist and this row is its current
					// track; pause, stop and the live-position rewind depend on it.
					boolean ready = gotRightTrack && playlist.isCurrentIndex(trackIndex);
					if (ready && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE_ITEM, trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (ready && (audioService.isPlaying() ||
							(audioService.isPaused())))
					{
						menu.add(MENU_GROUP_STOP_ITEM, trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_stop);
						if ((audioService != null) && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND_ITEM, trackIndex,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}else {
						int savedPos = audioCacheService.getProgress(audioItem.uri);
						if (savedPos > 0) {
							menu.add(MENU_GROUP_REWIND_ITEM, trackIndex,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {	// Already downloaded or not downloadable
					boolean ready = gotRightTrack && playlist.isCurrentIndex(trackIndex);
					AudioService.PlaybackState state = playlist.playbackState;
					if (!ready || (state != AudioService.PlaybackState.Playing)) {
						menu.add(MENU_GROUP_PLAY_ITEM,
								trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (ready) {
						if ((state == AudioService.PlaybackState.Playing) ||
							(state == AudioService.PlaybackState.Preparing))
						{
							menu.add(MENU_GROUP_PAUSE_ITEM, trackIndex, Menu.NONE,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP_ITEM, trackIndex, Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND_ITEM, trackIndex,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int savedPos = audioCacheService.getProgress(audioItem.uri);
						if (savedPos > 0) {
							menu.add(MENU_GROUP_REWIND_ITEM, trackIndex,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(MENU_GROUP_DELETE_ITEM, trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareItemEnabled) {
				menu.add(MENU_GROUP_SHARE_ITEM, trackIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 goes to the superclass, as does an unknown group. Known groups report
	 * handled whether or not their action could run; play, stream and a started download-and-play
	 * also send an analytics event.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		final int trackId = item.getItemId();
		boolean handled;

		if (trackId != -1) {
			final int menuGroup = item.getGroupId();
			boolean logPlay = false;

			switch (menuGroup) {
			case MENU_GROUP_TRACK_INFO_ITEM:
				if (playlist != null) {
					final AudioItem audioItem =
						playlist.getItem(trackId);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;

			case MENU_GROUP_PLAY_ITEM:
			case MENU_GROUP_STREAM_ITEM:
				playTrack(trackId);
				logPlay = true;
				handled = true;
				break;

			case MENU_GROUP_PAUSE_ITEM:
				{
					boolean ready = (audioService != null) && (playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(trackId);
					if (ready) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;

			case MENU_GROUP_STOP_ITEM:
				{
					boolean ready = (audioService != null) && (playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(trackId);
					if (ready) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;

			// For the track playing in the service, seeks to 0 and resets the saved progress. For
			// any other track only the saved progress is reset, and playTrack then sends SEEK_TO 0
			// on the next play.
			case MENU_GROUP_REWIND_ITEM:
				if ((audioService != null) && (playlist != null)) {
					boolean modified = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackId)) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackId), 0);
						}
						modified = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackId), 0);
						modified = true;
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Download-and-play takes a new request code for each pending intent so an older one
			// with other extras is not reused. A bound cache service gets the request directly;
			// otherwise the DOWNLOAD action is sent with the pending play intent as
			// AUTOPLAY_INTENT.
			case MENU_GROUP_DOWNLOAD_AND_PLAY_ITEM:
				if (playlist != null) {
					final AudioItem audioItem =
						playlist.getItem(trackId);
					if (audioItem != null) {
						boolean canDownload =
							audioItem.isRemote() ? !audioItem.type.isLiveStream() : false;
						if (canDownload) {
							int requestCode =
								RequestCodes.next();
							PendingIntent pendingIntent =
								createPlayPendingIntent(this, playlist, trackId,
									audioItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false,
										true, pendingIntent);
								}
								else {
									Intent intent = new Intent(
											"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
										audioItem.uri);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(intent);
								}
								logPlay = true;
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				handled = true;
				break;

			// Same path without auto-play; live streams and local tracks are skipped silently.
			case MENU_GROUP_DOWNLOAD_ITEM:
				if (playlist != null) {
					final AudioItem audioItem =
						playlist.getItem(trackId);
					if (audioItem != null) {
						boolean canDownload =
							audioItem.isRemote() ? !audioItem.type.isLiveStream() : false;
						if (canDownload) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);
							}
							else {
								Intent intent = new Intent(
										"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD_ITEM:
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem audioItem =
						playlist.getItem(trackId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;

			case MENU_GROUP_DELETE_ITEM:
				if (playlist != null) {
					final AudioItem audioItem =
						playlist.getItem(trackId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			case MENU_GROUP_SHARE_ITEM:
				if (shareItemEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem =
							playlist.getItem(trackId);
						if (audioItem != null) {
							String title = buildTrackLabel(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										AppUtils.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;

			// Ringtone, notification and alarm pass group numbers 1, 2 and 3. The write-settings
			// permission is obtained first; setRingtoneWithPermission then checks storage
			// permission.
			case MENU_GROUP_RINGTONE_ITEM:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackId);
					}
					else {
						requestWriteSettings(1, trackId);
					}
				}
				handled = true;
				break;

			case MENU_GROUP_NOTIFICATION_ITEM:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackId);
					} else {
						requestWriteSettings(2, trackId);
					}
				}
				handled = true;
				break;

			case MENU_GROUP_ALARM_ITEM:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackId);
					}
					else {
						requestWriteSettings(3, trackId);
					}
				}
				handled = true;
				break;

			default:
				return super.onContextItemSelected(item);
			}
			if (logPlay) {
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast3267");
			}
			return handled;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Records the pending action, then explains why the write-settings permission is needed. The
	 * positive button opens the system write-settings screen for this package with
	 * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes from there; any other button or a
	 * cancel drops the pending action.
	 */
	private void requestWriteSettings(int ringtoneGroup, int trackIndex) {
		pendingPermissionGroup = ringtoneGroup;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case Dialog.BUTTON_POSITIVE:{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							default:{
								pendingPermissionGroup = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingTrackIndex = -1;
					}
				});
	}
}
