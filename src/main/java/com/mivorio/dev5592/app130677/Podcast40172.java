/*
 * Runs a podcast episode list screen that builds or loads a playlist from resource arrays, shows
 * it in a RecyclerView through a PlaylistAdapter, and drives playback, downloads and ringtone
 * setting through services. Playback goes through a bound AudioService and download state through
 * a bound AudioCacheService. Both are bound in onStart and unbound in onStop, together with the
 * local broadcast receivers that feed list redraws, seek positions and errors back to the screen.
 * Loading and expanding the playlist is delegated to Podcast40172_PlaylistManager: the playlist
 * travels through its static current-playlist slot and comes back through broadcasts that replace
 * the playlist field and resync it with the audio service. A background TrackStatusTask reconciles
 * each item's cache state with stored files and the player, and track info is fetched behind a
 * progress dialog and shown in a second dialog whose fields survive recreation.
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
 * Acts as its own listener for the transport buttons, for list row clicks and long presses coming
 * from the adapter, and for context menus, so every user action on the screen lands in a method of
 * this class.
 */
public class Podcast40172 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistListener.ItemClickListener,
				PlaylistListener.ContextMenuListener,
				PlaylistAdapter.AdapterClickListener,
				PlaylistAdapter.AdapterContextListener {
	/**
	 * Name of the JSON file the playlist manager loads from and saves to; it is also the file that
	 * the nested load intent in createPlayIntent points the manager at.
	 */
	private final static String playlistFilename = "Podcast40172_playlist.json";
	public final static String activityType = "Podcast";
	/**
	 * Keys into this activity's private preferences; saveListPosition writes all three, while
	 * restoreListPosition reads only LIST_POSITION back.
	 */
	private final static String CURRENT_TRACK = "currentTrack";
	private final static String PLAYER_STATE = "playerState";
	private final static String LIST_POSITION = "listIndex";
	/**
	 * -1 means the accent colour has not been fetched yet; onCreate fills it once, and it is later
	 * passed to AppUtils.getAppName for the share fallback text.
	 */
	int accentColor = -1;
	/**
	 * These three codes double as permission request codes and as values of
	 * pendingPermissionGroup, so onRequestPermissionsResult can map a result back to the
	 * RingtoneManager type that was asked for.
	 */
	private final static int REQ_CODE_SET_RINGTONE = 1;
	private final static int REQ_CODE_SET_NOTIFICATION = 2;
	private final static int REQ_CODE_SET_ALARM = 3;
	/**
	 * Result code of the system write-settings screen, kept apart from the three permission codes
	 * above so onActivityResult can tell that screen's result from the others.
	 */
	private final static int REQ_CODE_WRITE_SETTINGS = 50;

	// Context menu group ids
	private static final int MENU_RINGTONE = 1;
	/**
	 * Every context menu entry uses one of these as its group id and the row position as its item
	 * id, so onContextItemSelected reads the action from the group and the row from the item id.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Download entries are only offered for remote items that the cache service does not yet
	 * report as downloaded.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Request code and row position held across the asynchronous permission and settings dialogs;
	 * -1 in both means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Replaced from PodcastPreferences in every onStart, so the initial STREAM value only lasts
	 * until the first start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection callback runs, serviceBindRequested as soon as
	 * bindService is called, so onStart does not bind twice while a bind is in flight and onStop
	 * unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Same bound and requested pair as for the audio service, but for the cache service
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Holds only the most recently started TrackStatusTask; onStop cancels that one.
	 */
	private TrackStatusTask cacheTask;

	private Playlist playlist;
	private CacheStatusSource adapterSource;

	/**
	 * These flags gate the matching context menu actions in onContextItemSelected; with the values
	 * set here the ringtone, notification and alarm actions do nothing, while share goes ahead.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Static, so it applies to every instance; when false the Download and Download and Play
	 * entries are left out of the item context menu.
	 */
	private static boolean downloadOptionEnabled = true;
	/**
	 * When true the share item is forced to show as an always-visible toolbar action; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	// Some views that are updated often and so we want to keep a local reference
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText on first use.
	 */
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setStatusText; playTrack and onStop set it back to null so the next
	 * status update looks the view up again.
	 */
	private TextView trackTitleView;
	/**
	 * Saved under "StatusText" in onSaveInstanceState and re-applied to the title view in
	 * onCreate.
	 */
	private String statusText;
	private int toolbarSwatch;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it,
	 * such as the dialog swap in onTrackInfoLoaded, run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts stay inside the app process; the manager is obtained in onCreate, before
	 * onStart registers the four receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Keys for the track info dialog state written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String START_PROGRSS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog writes the info fields into it and
	 * onSaveInstanceState reads the description scroll offset from it.
	 */
	private View infoView;
	/**
	 * Scroll offset of the description, reset to 0 for each new result and restored after rotation
	 * through the TRACK_INFO_SCROLL_Y key.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
	 * a Parcelable so a recreated activity reopens the progress dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a read on the UI thread sees the latest write from any thread;
	 * differsFromLastBadHtml compares a URI against it before a live stream's metadata is fetched.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expansion; it decides between loading the saved file and
	 * building the playlist directly in onCreate, and whether onStop saves and onRestart
	 * refreshes.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and consumed by updatePlaylistView and the audio connection callback,
	 * which start track 0 while it is true.
	 */
	private boolean autoStartPending;
	/**
	 * Set while the framework retains the instance across a configuration change and cleared again
	 * in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is true; its action view is the
	 * refresh progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that was started before the options menu existed, so onCreateOptionsMenu
	 * can start the indicator once the item is available.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * Flipped on every run of blinkTimer, so two runs make one visible and invisible cycle of the
	 * time view.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row to start playing, read from the "AutoPlayTrack" extra of the launch intent on a fresh
	 * start; -1 means none, and it is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Casting the binder to ServiceBinder relies on the service running in this process,
			// where the binder object itself is handed to the client.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isDebugging();
			// If the service already holds a non-empty playlist that is the same playlist, the
			// activity adopts the service's instance so both share the current index and playback
			// state; if the service holds none, it receives the activity's playlist; a non-empty
			// but different playlist is left in the service untouched.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						// The same player type value 2 is set on the service wherever this
						// activity hands it a playlist, and is also sent as the PLAYER_TYPE extra
						// in its intents.
						audioService.playerType = 2;
						// isCacheEnabled returns true, so the service is marked active here.
						audioService.setActive(isCacheEnabled());
						isCacheEnabled();
						// The adapter is pointed at the adopted instance so the rows reflect the
						// service's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}
				isCacheEnabled();
				// Reconciliation can now take the player's current item into account, since the
				// service reference has just become available.
				startTrackStatusTask();
				// A track requested through the start intent wins over a plain auto-start. Both
				// are cleared after use so a later reconnection does not start playback again.
				// As in updatePlaylistView, playback starts only when the service is stopped, or
				// paused on another playlist.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (serviceIdle)
						playTrack(0);
					autoStartPending = false;
				}
			}
			// Makes onPrepareOptionsMenu run again, so the go-to-current-track item can appear now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and then asks the service to load this screen's own
			// cache file unless it has already been marked as loaded.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast40172_cache.dat");
			isCacheEnabled();
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				// Update the state of the cache items in the current
				// playlist that has been preloaded into the audio service
				audioService.setActive(true);
			}
			// Giving the adapter the service as its cache status source lets each row show the
			// item's download state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(cacheService);
			}
			// A fresh reconciliation runs now that cache states can be read.
			startTrackStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the status source from the adapter stops the rows from querying a service
			// that is gone.
			adapterSource = null;
			isCacheEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Each run toggles the current time view between visible and invisible; nothing happens while
	 * the view has not been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time text, then reschedules itself on
	 * the seek bar every 1000 ms, but only while the service is playing, so the loop ends by
	 * itself once playback pauses or stops. A position of -1 shows "0:00", and nothing is updated
	 * while seekBar is null.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isDebugging();
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent; the caller's request code keeps it
	 * distinct, since PendingIntents that match in action and component but differ in request code
	 * are separate, while matching ones would reuse the first one's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
									 int position, String itemTitle,
									 int requestCode) {
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, position, itemTitle), 0);
	}

	/**
	 * Builds the PLAY action for AudioService with track index, player type, playlist id when
	 * there is one, the manager's action prefix and an optional title. It also attaches a
	 * PendingIntent that makes the playlist manager load playlistFilename, using a fresh request
	 * code from RequestCodes.next() so each call gets its own PendingIntent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
							 int position, String itemTitle) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
				null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast40172_PlaylistManager.getActionPrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if (itemTitle != null && !itemTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", itemTitle);
		}
		Intent intent = Podcast40172_PlaylistManager.createLoadIntent(
				context, playlistFilename);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
						context, RequestCodes.next(), intent, 0));
		return playIntent;
	}

	/**
	 * Builds the share text as title, then a bracketed list of the album, artist and formatted
	 * date that are present, then the URI. For title "Ep 1", artist "Host" and no album or date
	 * the result is "Ep 1 (Host) " followed by the URI; with no title only the URI is used, and
	 * with no title and no URI the text is empty.
	 */
	private String getShareText(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.date;
				boolean hasAlbum = (trackAlbum != null &&
						trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null &&
						trackArtist.length() > 0);
				boolean hasYear = (trackYear != null &&
						trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";
					// The separator logic puts ", " only between parts that are present: with an
					// album it precedes artist and date, without one the artist leads, and a lone
					// date stands without a separator.
					if (hasAlbum) {
						details += trackAlbum;
						if (hasArtist) {
							details += ", " + trackArtist;
						}
						if (hasYear) {
							// The stored date string is parsed and then formatted for the device
							// locale as a date with an abbreviated month.
							Date date = DateParser.parse(trackYear);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else {
						if (hasArtist) {
							details += trackArtist;
							if (hasYear) {
								Date date = DateParser.parse(trackYear);
								details += ", " + DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_MONTH);
							}
						} else {
							if (hasYear) {
								Date date = DateParser.parse(trackYear);
								details += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}
					trackTitle = details + ")";
				}
				// The title is non-empty at this point, so exactly one space separates it from the
				// URI.
				trackInfo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
			} else {
				String audioUri = audioItem.uri;
				if (audioUri != null && audioUri.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}
		// Even an empty trackInfo is passed through the listening_to format string.
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Records the request, then takes one of three paths: with WRITE_EXTERNAL_STORAGE already
	 * granted it acts at once and clears the pending state; when a rationale should be shown, a
	 * dialog asks first; otherwise the system request goes out directly. The last two finish in
	 * onRequestPermissionsResult, which reads the row from pendingPermissionItem.
	 */
	private void requestStoragePermissionAndSet(int reqCode, int index) {
		pendingPermissionGroup = reqCode;
		pendingPermissionItem = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingPermissionGroup as the request code; it equals
								// reqCode unless another request overwrote it while the dialog was
								// open.
								ActivityCompat.requestPermissions(Podcast40172.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or an unknown button clears the pending request, so a
								// later permission result cannot act on a stale row.
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, reqCode);
			return;
		}
		// Maps the request code to the RingtoneManager type; an unknown code does nothing.
		switch (reqCode) {
			case REQ_CODE_SET_RINGTONE :
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_CODE_SET_NOTIFICATION :
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_CODE_SET_ALARM :
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load playlistFilename with the given maximum age in
	 * milliseconds; onCreate passes one day (24 x 60 x 60 x 1000 = 86,400,000 ms) or 0. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.LOAD",
				null, this, Podcast40172_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch fields at once, then posts the dialog swap to uiHandler so it runs on the
	 * main thread whatever thread reports the result.
	 */
	void onTrackInfoLoaded(final AudioItem audioItem, final DownloadResult downloadResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// The fields must be filled and showingTrackInfo set before showDialog,
					// because onPrepareDialog fills the dialog only while showingTrackInfo is
					// true.
					applyTrackInfo(audioItem, downloadResult);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service, when bound, and to the playlist, then stores its enum name
	 * under "REPEAT_MODE" in a shared preferences file so the choice persists; a null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before returning, unlike apply.
				editor.commit();
			}
		}

		if (confirmMessage != null && confirmMessage.length() > 0) {
			if (confirmMessage != null && confirmMessage.length() > 0) {
				// One Toast is reused, so repeated taps replace its text instead of queueing
				// several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(confirmMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Fills the dialog fields from the item and an optional stream metadata result, compared by
	 * reference with DownloadResult.empty(). With a song title "X" the title becomes the item
	 * title, two line separators, then "X"; the stream block lists online status, current and
	 * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
	 * always blanked, so onPrepareDialog hides those rows.
	 */
	private void applyTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
		String shoutCast;
		if (downloadResult != null && downloadResult != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = downloadResult.getSongTitle().length() > 0 ?
					(audioItem.title + lineSeparator +
							lineSeparator + downloadResult.getSongTitle())
					: audioItem.title;
			shoutCast =
					getString(
							downloadResult.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
							lineSeparator +
							getString(R.string.metadata_current_listeners,
									downloadResult.currentListeners, downloadResult.uniqueListeners) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners,
									downloadResult.peakListeners) +
							lineSeparator +
							getString(R.string.metadata_max_listeners,
									downloadResult.maxListeners) +
							lineSeparator +
							getString(R.string.metadata_bitrate,
									downloadResult.bitrate);
		} else {
			infoTitle = audioItem.title;
			shoutCast = "";
		}
		infoShoutcast = shoutCast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Fixed switches: isDebugging, isNowPlayingTextEnabled and isAutoStartEnabled return false,
	 * and isCacheEnabled returns true, so every setActive(isCacheEnabled()) call passes true.
	 */
	private static boolean isDebugging() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return false;
	}

	private static boolean isAutoStartEnabled() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Reads the field into a local once, so a concurrent onStop that sets cacheService to null
	 * cannot slip in between the null check and the use; TrackStatusTask calls this from its
	 * background thread. False when the service is not bound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml, so a null URI counts as not
	 * different.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Position is in milliseconds and is formatted by TimeFormatter.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package; the screen's result comes back in onActivityResult under REQ_CODE_WRITE_SETTINGS,
	 * which continues with the storage permission step if writing was allowed.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int index) {
		pendingPermissionGroup = requestCode;
		pendingPermissionItem = index;
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	// Keeps the current track of the service when the service is playing the same playlist
	private void syncPlaylistWithService(Playlist targetPlaylist) {
		// If the service's playlist matches this activity's playlist field, the index copy is
		// skipped; if it is a different playlist, the method returns without touching the service.
		// Otherwise the service's current index is kept when it still points at the service's
		// current item, else that item is looked up in the target by identity and then by URI. For
		// example, an item at index 3 before a refresh and at 5 after it is found at 5.
		if (audioService != null && targetPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							currentPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = targetPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = targetPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid for the target, such as -1 when the item is gone,
					// leaves the target's own current index as it is.
					if (targetPlaylist.isValidIndex(currentIndex)) {
						targetPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied before the target is handed to it, so the
				// rows show the right state for the current item.
				targetPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(targetPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for instance state and shows it in the title view once that view can be
	 * found.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Sets the current index on this playlist, then starts the service's play action for that row,
	 * resuming from the cache's saved progress when it is 0 or more. Nothing is started when the
	 * adapter has no item at that row or the service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
			// Resume from the saved position of the track, if any
			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
				}
			}

			startService(serviceIntent);
			trackTitleView = null;
			// When not yet bound, the same intent also binds, so the connection callback later
			// delivers the service reference.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, that there is a playlist, that the row is
	 * valid, that the item is not a live stream and, for the ringtone type, that the device has
	 * telephony; each failure shows a toast and stops. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Podcast40172.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Podcast40172.this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Podcast40172.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Podcast40172.this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				String errorMessage =
						getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, errorMessage,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage =
					getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMessage,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applied to every playlist delivered by the playlist manager, so a loaded or expanded
	 * playlist starts with repeat off.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager types used in this file are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeString = "";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeString;
	}

	/**
	 * Lower-cases the source, returning "podcast_event".
	 */
	private static String getEventCategory() {
		String eventSource = "Podcast";
		return eventSource.toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell with name, source, shuffle, repeat and detail screen class,
	 * stores it as the manager's current playlist, then sends EXPAND with the four resource array
	 * ids so the manager fills and saves it. The refresh indicator runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast40172_PlaylistManager.class);
		final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.name = "Podcast40172/podcast_playlist_115";
		e.source = Playlist.PlaylistSource.MANUAL;
		e.shuffleMode = getShuffleMode();
		e.repeatMode = Playlist.RepeatMode.OFF;
		e.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40172_Episode";
		Podcast40172_PlaylistManager.setCurrentPlaylist(e.build());
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast40172_track_files);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast40172_track_titles);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast40172_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast40172_track_types);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context listener, and
	 * otherwise swaps in the current playlist and cache source, then restores the saved scroll
	 * position. A pending auto-play starts only if the service is stopped, or paused on another
	 * playlist; when the service is not connected yet, the request stays set for
	 * onServiceConnected.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, cacheService,
					R.layout.podcast_list_row_podcast40172));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheStatusSource(cacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when the service was busy, so it is never
				// started later by surprise.
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * Precedence is the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Scrolls to the saved first row, 0 when nothing was saved; nothing happens before
	 * layoutManager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem =
					prefs.getInt(LIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(
						firstVisibleItem);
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
	 * Saves the first completely visible row, using 0 when none is fully visible, which
	 * findFirstCompletelyVisibleItemPosition reports as -1. With a playlist present it also stores
	 * the playback state name and the current index; nothing is saved before layoutManager exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION,
							firstVisibleItem);
					if (playlist != null) {
						editor.putString(PLAYER_STATE,
							playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK,
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this screen.
	 */
	private boolean isCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions are checked
	 * at runtime.
	 */
	private boolean canWriteSettings() {
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			success = Settings.System.canWrite(this);
		}
		return success;
	}

	/**
	 * Starts a new reconciliation and keeps only its reference; on API 11 and later
	 * AsyncTask.execute runs tasks one after another on a single background executor.
	 */
	private void startTrackStatusTask() {
		cacheTask = new TrackStatusTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present its action view is expanded as the progress indicator and nothing
	 * stays pending; before the menu exists, refreshInProgress records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshInProgress = pending;
	}

	// Stops and hides the progress indicator immediately.
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Hands the playlist over through the manager's static slot before sending SAVE, since the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.SAVE",
				null, this, Podcast40172_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
		Podcast40172_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored. The episode screen receives the row as TRACK_INDEX and the
	 * playlist through the manager's static slot, and it is opened after any interstitial through
	 * ActivityLaunchAction; CLEAR_TOP reuses an episode screen already on the back stack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast40172_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast40172_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * Adds entries only for a valid row. Remote items the cache reports as not downloaded get
	 * download, cancel, stream and transport entries driven by the cache state; every other item
	 * gets play, pause, stop, rewind and delete entries driven by the playlist's playback state.
	 * Without a cache service only share can be added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !cacheService.isDownloaded(item.uri)) {
					if (downloadOptionEnabled) {
						// Download/play, download menu options
						boolean canDownload = false;
						String itemPath = item.uri;
						if (cacheService != null) {
							CacheItem.CacheState cacheState = cacheService.getState(itemPath);
							// Download is offered unless the item is already queued, downloading,
							// downloaded or playing; a streaming item still gets Download but not
							// Download and Play, because of the check that follows.
							canDownload = (cacheState != CacheItem.CacheState.QUEUED) &&
								(cacheState != CacheItem.CacheState.DOWNLOADING) &&
								(cacheState != CacheItem.CacheState.DOWNLOADED) &&
								(cacheState != CacheItem.CacheState.PLAYING);
						}
						if (canDownload) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY,
										position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD,
									position, 0,
									R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null) {
						if (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
							menu.add(MENU_CANCEL_DOWNLOAD,
									position, 0,
									R.string.audio_context_menu_cancel_download);
						}
					}
					boolean canStream = false;
					String streamPath = item.uri;
					if (cacheService != null) {
						CacheItem.CacheState cacheState = cacheService.getState(streamPath);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
							(cacheState != CacheItem.CacheState.DOWNLOADING) &&
							(cacheState != CacheItem.CacheState.DOWNLOADED) &&
							(cacheState != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(MENU_STREAM,
								position, 0,
								R.string.audio_context_menu_stream);
					}
					// Only the current row of the playlist the service holds counts as playable,
					// so pause and stop never show on other rows.
					boolean isPlayable = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						isPlayable = playlist.isCurrentIndex(position);
					}
					if (isPlayable && audioService.isPlaying()) {
						menu.add(MENU_PAUSE,
								position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isPlayable && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(MENU_STOP,
								position, 0,
								R.string.audio_context_menu_stop);
						// Rewind on the current row depends on the live player position being past
						// 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND,
									position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_REWIND,
								position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlayable = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						isPlayable = playlist.isCurrentIndex(position);
					}
					// This branch reads the playlist's own playback state, which
					// syncPlaylistWithService copies from the service.
					AudioService.PlaybackState itemState = playlist.playbackState;
					// Play is shown unless this is the current row and it is already playing.
					if (!(isPlayable &&
							(itemState ==
									AudioService.PlaybackState.Playing))) {
						menu.add(MENU_PLAY,
								position, 0,
								R.string.audio_context_menu_play);
					}
					if (isPlayable) {
						if (itemState == AudioService.PlaybackState.Playing ||
								itemState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_PAUSE,
									position, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop appears for the current row in any state except Stopped, including
						// paused and preparing.
						if (itemState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_STOP,
									position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND,
									position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_REWIND,
								position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items with a downloaded file.
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(MENU_DELETE,
								position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share does not depend on the cache service and is added for every valid row.
			if (shareEnabled) {
				menu.add(MENU_SHARE,
						position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast40172_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return activityType;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether the parent screen can be reached, with "material" as the
	 * argument.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * After the write-settings screen returns, the pending ringtone request continues into the
	 * storage permission step if writing is now allowed; if it is still refused, the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					requestStoragePermissionAndSet(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and mode buttons by view id. Play, pause and stop need a connected
	 * service and otherwise do nothing; previous and next ask the service when it holds this
	 * playlist, otherwise move this playlist's own index and redraw; without a playlist a toast is
	 * shown.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Without a playlist the play request uses index 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					getEventCategory();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast40172");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(Podcast40172.this, message,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(Podcast40172.this, message,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; only
				// the playlist is changed here, and the toast confirms the new mode.
				String message;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null)
						playlist.shuffleMode = mode;
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null)
						playlist.shuffleMode = mode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// confirmation toast through setRepeatMode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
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
	public boolean onContextItemSelected(MenuItem item) {
		// We store the position as the item id.
		int position = item.getItemId();
		// An item id of -1 is not a row position, so the item is handed to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Only records the item and shows the progress dialog; the fetch itself is started in
			// onPrepareDialog when the dialog is shown.
			case MENU_TRACK_INFO :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case MENU_RINGTONE :
				if (ringtoneEnabled) {
					// The write-settings check comes first; the storage permission check then
					// happens in requestStoragePermissionAndSet, either directly or after the
					// settings screen returns.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQ_CODE_SET_RINGTONE, position);
					} else {
						requestWriteSettingsAndSet(REQ_CODE_SET_RINGTONE, position);
					}
				}
				break;
			case MENU_NOTIFICATION :
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQ_CODE_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsAndSet(REQ_CODE_SET_NOTIFICATION, position);
					}
				}
				break;
			case MENU_ALARM :
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQ_CODE_SET_ALARM, position);
					} else {
						requestWriteSettingsAndSet(REQ_CODE_SET_ALARM, position);
					}
				}
				break;
			case MENU_SHARE :
				if (shareEnabled) {
					// Shares the row's text through an ACTION_SEND chooser with a plain text body;
					// when the item or the playlist is missing, a toast is shown and no intent is
					// sent.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getShareText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							sendIntent.setType("text/plain");
						} else {
							String errorMessage = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, errorMessage,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String errorMessage = getString(R.string.error_no_playlist);
						Toast.makeText(this, errorMessage,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Live streams and non-remote items are ignored. The play PendingIntent is handed to
			// the cache service as the autoplay callback, either through the bound service or
			// through a DOWNLOAD intent with AUTOPLAY set when the service is not bound.
			case MENU_DOWNLOAD_AND_PLAY :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps each callback PendingIntent distinct, so two
						// queued downloads do not share the extras of one.
						int requestCode = RequestCodes.next();
						PendingIntent callbackIntent = createPlayPendingIntent(
								this, playlist, position, audioItem.title, requestCode);
						if (callbackIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, callbackIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", callbackIntent);
								startService(intent);
							}
							getEventCategory();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast40172");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_DOWNLOAD :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download goes out as a started-service
						// intent with AUTOPLAY false; with one, the service is called directly.
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD :
				// Cancelling needs the bound service; without one the selection has no effect.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_STREAM :
			case MENU_PLAY :
				// Stream and play take the same path through playTrack.
				playTrack(position);
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast40172");
				break;
			case MENU_PAUSE :
				// Pause and stop act only on the current row of the playlist the service holds.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case MENU_STOP :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			// On the current row the player seeks to 0 and the saved progress is cleared; on any
			// other row only the saved progress is cleared. The list is redrawn when either
			// happened.
			case MENU_REWIND :
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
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
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound; the resulting DELETED broadcast triggers the toast in
			// AudioCacheServiceReceiver.
			case MENU_DELETE :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the item as handled, even when its guard stopped it from
		// acting.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be obtained before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast40172_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fetched only once, while it still has its -1 marker value.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Check to see whether we were previously showing track info
		boolean showingTrackInfo;

		// The local flag also becomes true when an in-flight fetch was saved, while the field
		// keeps the saved dialog flag; both feed the maximum age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(START_PROGRSS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			showingTrackInfo = false;
		}

		// We may have an Intent to auto-play a particular track
		Intent startIntent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the screen does not start the
		// track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file with a maximum
		// age of one day (86,400,000 ms), or 0 while track info is showing or being fetched; a
		// non-expandable playlist is built directly from the four resource arrays and shown at
		// once.
		if (!Podcast40172_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast40172_track_types,
					R.array.Podcast40172_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				final long maxAge = (!this.showingTrackInfo && !showingTrackInfo ?
						24L * 60L * 60L * 1000L : 0L);
				loadPlaylist(maxAge);
			} else {
				final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				e.name = "Podcast40172/podcast_playlist_115";
				final Playlist.PlaylistExpander items = e.addTracks(this, R.array.Podcast40172_track_files,
						R.array.Podcast40172_track_titles,
						R.array.Podcast40172_track_descriptions,
						R.array.Podcast40172_track_types);
				items.source = Playlist.PlaylistSource.MANUAL;
				items.shuffleMode = getShuffleMode();
				items.repeatMode = Playlist.RepeatMode.OFF;
				items.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40172_Episode";
				playlist = items.build();
				updatePlaylistView();
			}
		} else {
			// While the manager is busy no new request is sent; the flags are recomputed only on a
			// fresh start, and the refresh indicator is resumed if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(
						this,
						R.array.Podcast40172_track_types,
						R.array.Podcast40172_track_files);
			}
			if (Podcast40172_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ads
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds each dialog once per id; the framework caches it until removeDialog, and
	 * onPrepareDialog fills it on every show. Leaving the info dialog by OK or cancel clears
	 * showingTrackInfo so it is not restored after rotation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				infoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).
						setView(infoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog pDialog =
						new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(
						getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the cached progress dialog, so the next
				// request builds a fresh one.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Shows share as an always-visible action or removes it, keeps refresh only when
	 * needRefreshAction is set, and replays a refresh that started before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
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
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch avoids delivering a result to a destroyed screen; the service
		// reference is dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat and shuffle items change only the local state and need a playlist; the shuffle items
	 * leave itemHandled false, so they are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		int id = item.getItemId();
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			if (playlist != null)
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.shuffle_mode_on) {
			if (playlist != null)
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			itemHandled = true;
		} else if (id == R.id.share) {
			// Prefers the active service's now-playing text and current item URI, skipping the
			// placeholder no_track text, then the playlist's current item, and falls back to a
			// line naming the app.
			String trackText = "";
			if (audioService != null && audioService.isActive()) {
				String songTitle = audioService.getNowPlayingText();
				if (songTitle != null && songTitle.length() > 0 &&
						!songTitle.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, songTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackText = getShareText(playlist.getCurrentItem());
			}
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to,
						AppUtils.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(sendIntent);
			itemHandled = true;
		} else if (id == R.id.refresh) {
			// Saves the scroll position before expansion replaces the playlist, so
			// updatePlaylistView can restore it.
			saveListPosition();
			expandPlaylist();
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast40172");
			itemHandled = true;
		} else if (id == R.id.goto_current_track) {
			// Opens the episode screen for the current row only when the service holds this
			// playlist and it has a current index; otherwise a toast explains there is no current
			// track, and the item counts as handled either way.
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					final Intent intent =
							new Intent(this, Podcast40172_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast40172_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					itemHandled = true;
				}
			}
			if (!itemHandled) {
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				itemHandled = true;
			}
		} else if (id == R.id.preferences) {
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			itemHandled = true;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves scroll position, playback state and current index each time the screen leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Fills the info dialog only while showingTrackInfo is true. Each section's heading,
			// divider and text are shown together when its field is non-empty and hidden together
			// otherwise; an empty title falls back to the track_has_no_title string.
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo) {
					break;
				}
				if (infoView != null) {
					TextView titleText = (TextView)
							infoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String trackTitle = infoTitle != null &&
								infoTitle.length() > 0 ?
								infoTitle :
								getString(R.string.track_has_no_title);
						titleText.setText(trackTitle);
					}
					View artistHeading =
							infoView.findViewById(R.id.artist_heading);
					View artistLine =
							infoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
							infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(infoArtist);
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
					View albumHeading =
							infoView.findViewById(R.id.album_heading);
					View albumLine =
							infoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
							infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View yearHeading =
							infoView.findViewById(R.id.year_heading);
					View yearLine =
							infoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
							infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View shoutcastHeading =
							infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
							infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View descriptionHeading =
							infoView.findViewById(R.id.description_heading);
					View descriptionLine =
							infoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
							infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the view has been laid out
								// with the new text; scrolling earlier would be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				// Starts the fetch each time the progress dialog is shown. A live stream whose URI
				// differs from lastBadHtml gets a stream metadata Downloader, and one that matches
				// gets an empty result at once; an asset is read through its file descriptor;
				// anything else is fetched remotely.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (differsFromLastBadHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							final Downloader.DownloadListener streamListener = new Podcast40172TrackInfoDownloadListener(this, audioItem);
							final Downloader metaTask = new Downloader(streamListener);
							trackInfoTask = metaTask;
							metaTask.execute(new String[] { audioItem.uri });
							break;
						}
						onTrackInfoLoaded(audioItem, DownloadResult.empty());
						break;
					}
					trackInfoItem = audioItem;
					final TrackInfoTask.Listener fileListener = new Podcast40172TrackInfoLoadedCallback(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						trackInfoTask = assetTask;
						try {
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins folder and URI; for example folder "podcast"
							// and URI "ep.mp3" give "podcast/ep.mp3", and a null or empty folder
							// leaves "ep.mp3".
							String assetPath = folder != null && !"".equals(folder) ?
									folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
						break;
					}
					final RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { audioItem.uri });
				} else if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the service holds this playlist and it
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enableItem = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					enableItem = true;
				}
			}
			item.setVisible(enableItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// A granted result applies the ringtone type for the row held in pendingPermissionItem; a
		// denial does nothing, and the pending state is cleared in every case.
		switch (requestCode) {
			case REQ_CODE_SET_RINGTONE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_CODE_SET_NOTIFICATION :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_CODE_SET_ALARM :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// and a SAVED one reloads the file with a one-day maximum age; other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast40172_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Refresh the playlist if it's at least a day old
				loadPlaylist(24L * 60L * 60L * 1000L);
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
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The description scroll is read from the live view only while the dialog is showing;
		// otherwise the last stored infoScrollY is not written.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, infoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, infoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		savedInstanceState.putBoolean(START_PROGRSS_WHEN_ACTION_READY,
				refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshed from preferences on each start so changes made in the preferences screen apply
		// on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action; bindService with BIND_AUTO_CREATE creates the service if
		// needed, and the connection callback finishes the hand-over.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// When already bound, the cache files are selected again, because another screen may have
		// switched the service to a different file while this one was stopped.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// Start the service (which might take a while to load the cache file)
			startService(serviceIntent);

			// But bind to it immediately
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast40172_cache.dat");
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so every start registers it exactly once.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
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
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// avoids a save racing a running job.
		if (playlistExpandable && !Podcast40172_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected, since
		// unbindService is valid after any successful bindService.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Detaching the cache source from the adapter stops the rows from querying the service
		// after it is unbound.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheStatusSource(null);
		}

		// The save request is made while cacheService still holds its reference, before the unbind
		// below sets it to null.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		// Clear objects we no longer need
		trackTitleView = null;
		// Dropping the cached views makes the lazy lookups find them again after the screen is
		// restarted.
		seekBar = null;

		// Collapses the refresh indicator and clears the pending flag so a stopped screen does not
		// show progress.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int index) {
		// A swatch of -1 is ignored, keeping the last valid toolbar colour.
		if (rgb != -1) {
			this.toolbarSwatch = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone-set and error broadcasts registered in onStart.
	 */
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
	 * LOADED and EXPANDED both adopt the manager's current playlist with the default repeat mode
	 * and the current shuffle mode, sync it with the service and redraw; LOADED also saves again,
	 * while EXPANDED does not, because the expand request already asked the manager to save.
	 * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist = false;
				// Computed before the field is replaced, so it compares against the previous
				// playlist; a service with no playlist counts as current.
				if (audioService != null) {
					isCurrentPlaylist = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before the field is replaced, so the new playlist inherits the previous
				// playlist's shuffle mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast40172_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updatePlaylistView();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoStartEnabled();
					isDebugging();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist hasn't been saved yet; expand it
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					isCurrentPlaylist = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast40172_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updatePlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
			} else if (!"com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list, DELETED shows a toast only when the URI belongs to this
	 * playlist, LOADED for either of the two cache files used here restarts reconciliation and
	 * redraws, and ERROR shows the message when there is one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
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
						int position = playlist.indexOfUri(fromUri);
						if (position != -1) {
							String message = getString(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast40172.this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (cacheFilename != null) {
					if (cacheFilename.equals("audio_cache.dat") ||
							cacheFilename.equals("Podcast40172_cache.dat")) {
						startTrackStatusTask();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast40172.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist. A state change redraws the
	 * rows, a position change moves the seek bar and time text when the seek bar is set, and an
	 * error message replaces the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylist()) {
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
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isDebugging();
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
			} else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class TrackStatusTask extends AsyncTask<Void, Void, Boolean> {

		public TrackStatusTask() {
		}

		/**
		 * Runs off the UI thread over each playlist item the cache tracks: a pinned item whose
		 * file or storage is gone is unpinned; an unpinned DOWNLOADED item is pinned if its file
		 * exists, otherwise reset to NONE; a QUEUED remote, non-live item is downloaded when
		 * downloads are allowed; and PLAYING or STREAMING on any item that is not current becomes
		 * STOPPED. The current item's state is then set from the player. The return value says
		 * whether anything changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// A local copy, so onStop setting the field to null on the UI thread cannot affect
			// this run.
			final AudioCacheService cacheService = Podcast40172.this.cacheService;
			if (playlist != null && cacheService != null) {
				boolean cacheStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					// When the service is on another playlist, the empty item is the comparison
					// target, and the isCurrentPlaylist guard below keeps every row from being
					// treated as current.
					AudioItem current = isCurrentPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					int nbrUris = playlist.size();
					for (int i = 0; i < nbrUris && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String audioPath = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (cacheService.isTracked(audioPath)) {
								CacheItem cacheItem =
										cacheService.getItem(audioPath);
								if (cacheItem.pinned) {
									if (!(cacheStorageAvailable && cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(audioPath, false);
										changed = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (cacheStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(audioPath, true);
									} else {
										cacheService.setState(audioPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrent)) {
									cacheService.setState(audioPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.CacheState playingState;
								// The player picks the state: STREAMING or PLAYING while playing,
								// PAUSED while paused; a stopped player leaves the item's cache
								// state as it is.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(audioPath, playingState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin and file checks run; the queue and
					// player rules need the service's playlist and state.
					int nbrUris = playlist.size();
					for (int i = 0; i < nbrUris && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String audioPath = audioItem.uri;
							if (cacheService.isTracked(audioPath)) {
								CacheItem cacheItem =
										cacheService.getItem(audioPath);
								if (cacheItem.pinned) {
									if (cacheStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setPinned(audioPath, false);
								} else {
									if (cacheItem.state !=
											CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(audioPath, true);
									} else {
										cacheService.setState(audioPath, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a pin was cleared or a DOWNLOADED item was
								// pinned or reset; pinned items with files and items in other
								// states skip it through continue.
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when a finished, uncancelled run reported changes and the view still
			// exists.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
