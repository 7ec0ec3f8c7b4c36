/*
 * Drives a podcast episode list screen. It shows a playlist in a RecyclerView, controls playback
 * through a bound AudioService and downloads through a bound AudioCacheService, and offers
 * per-episode actions through a context menu. The playlist is either built at once from resource
 * arrays or, when those arrays describe an expandable list, loaded or expanded by
 * Podcast8072_PlaylistManager, which hands results back through a static slot and local
 * broadcasts. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves state, unbinds the services and unregisters the receivers, so service references and
 * receivers are live only between those calls. Ringtone and notification sound requests pass
 * through storage-permission and write-settings round trips, which are remembered in the pending
 * fields, and track info is fetched by background tasks behind a progress dialog.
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

/**
 * Acts as its own click and context-menu listener for both the list listener and the adapter, so
 * row taps arrive in onItemClick and row menus are built by onCreateItemContextMenu.
 */
public class Podcast8072 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	//#region Fields
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	//#endregion Fields

	//#region Properties
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast8072_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}
	
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	//#endregion Properties
	
	//#region Instance fields
	private static boolean downloadsEnabled = true;
	/**
	 * A value of -1 means the accent color has not been fetched yet; onCreate loads it, and the
	 * share fallback text passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshInProgress;
	private CacheStatusSource adapterSource;
	/**
	 * Latest cache reconciliation task; each new start replaces the reference, and onStop cancels
	 * the current one.
	 */
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Asks for track 0 to start once the service and playlist are both ready; onCreate resets it
	 * to false, and it is cleared after one use.
	 */
	private boolean autoStartPending;
	/**
	 * Bind bookkeeping for the cache service. The requested flag is set when bindService is called
	 * and the bound flag when the connection arrives, so onStart does not bind twice and onStop
	 * unbinds when either is set.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private BlinkTimer blinkRunnable;
	private int lastDuration;
	private int lastPosition;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
	 * comes from the manager.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand; it
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when bindService is called for the audio service and cleared in onStop, so a bind that
	 * is still pending is unbound too.
	 */
	private boolean serviceBindRequested;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private SeekBar seekBar;
	private Toast toast;
	/**
	 * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
	 * them, and they are kept across recreation through the saved bundle.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; showing dialog 3 starts the fetch for it, and it survives
	 * recreation so the fetch restarts.
	 */
	AudioItem pendingItem;
	private PlayerType playerMode;
	private View infoView;
	/**
	 * Running info fetch; the progress dialog's cancel handler and onDestroy both cancel it.
	 */
	TrackInfoTask backgroundTask;
	/**
	 * Uri that isNotLastBadHtml compares against before a live stream fetch; a match skips the
	 * download and shows an empty result. It is volatile because it may be read off the main
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be on screen; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private Runnable progressRunnable;
	private boolean serviceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once acted on.
	 */
	private int autoPlayTrack;
	private int toolbarSwatch;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;

	/**
	 * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
	 * uses it to move results from background tasks onto the UI.
	 */
	private final Handler uiHandler;
	/**
	 * Sound group (1 ringtone, 2 notification, 3 alarm) and list index, held across a permission
	 * or settings round trip; -1 in both means nothing is pending.
	 */
	private int pendingPermissionGroup;
	private String statusText;
	private int pendingPermissionItem;
	/**
	 * Display rotation, read at the end of onCreate.
	 */
	private int lastRotation;

	private TextView currentTimeView;
	/**
	 * Current phase of the time label blink; each blinkRunnable run shows or hides the label and
	 * then flips this flag.
	 */
	private boolean timeBlinkOn;
	private TextView trackTitleView;
	//#endregion Instance fields

	//#region Instance methods
	public Podcast8072() {
		accentColor = -1;
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
		toast = null;
		lastPosition = -536870913;
		lastDuration = -536870913;
		serviceBound = false;
		serviceBindRequested = false;
		
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		showShareAction = true;
		timeBlinkOn = false;
		uiHandler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
		playerMode = PlayerType.STREAM;

		// On connect, reconciles this screen's playlist with the one the audio service holds,
		// starts a cache sync and handles any pending auto start.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;
				// There is nothing to reconcile until both the playlist and the service exist; the
				// menu is still rebuilt below either way.
				if (playlist != null && audioService != null) {
					Playlist playlistFromService = audioService.getPlaylist();
					if (playlistFromService != null && playlistFromService.size() != 0) {
						// If the service already holds a non-empty copy of this playlist, the
						// service's instance replaces ours so both share the current index and
						// state. If it holds a different non-empty playlist, neither side changes.
						if (playlist.isSamePlaylist(playlistFromService)) {
							playlist = playlistFromService;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlistFromService);
						}
					} else {
						// The service has no tracks yet, so it receives this screen's playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// Cache states depend on what the service is playing, so they are reconciled
					// again now that the service is known.
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) { cacheTask.execute(); }
					// An explicit track from the launching intent wins over a plain auto-start.
					// Both flags are reset so playback starts only once. As in refreshAdapter, it
					// starts only when the service is stopped, or paused on a different playlist.
					boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (serviceIdle)
							startTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoStartPending = false;
					} else if (autoStartPending) {
						if (serviceIdle)
							startTrack(0);
						autoStartPending = false;
					}
				}
				// Rebuilds the menu so the visibility of goto_current_track reflects the newly
				// known service.
				supportInvalidateOptionsMenu();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag changes; audioService keeps its last reference.
				serviceBound = false;
			}
		};

		// On connect, points the cache service at its files, marks the audio service active if it
		// plays this playlist, makes the cache service the adapter's cache status source and
		// starts a sync.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceReference.get();
				cacheBound = true;
				// Selects the shared cache file and asks the service to load this screen's cache
				// file. onStart repeats the same two calls when the service is already bound, and
				// a LOADED broadcast for either name starts another sync.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast8072_cache.dat");

				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						audioService.setActive(true);
				}

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setCacheStatusSource(cacheService);

				cacheTask = new CacheSyncTask();
				if (cacheTask != null) { cacheTask.execute(); }
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Drops the adapter's link so rows stop reading cache state from a service that is
				// gone.
				cacheBound = false;
				adapterSource = null;
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setCacheStatusSource(null);
			}
		};

		// Each run flips the time label between visible and invisible; BlinkTimer decides when it
		// runs.
		blinkRunnable = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});

		// Updates the seek bar and time label from the service's position. It reschedules itself
		// after 1000 ms only while the service reports playing, so pausing or stopping ends the
		// loop. A position of -1 is still passed to the seek bar, but the label then shows 0:00,
		// and the label view is looked up lazily and cached.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							if (currentTimeView == null)
								currentTimeView = (TextView)findViewById(R.id.time_current);
							if (currentTimeView != null)
								currentTimeView.setText(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(position);
							if (currentTimeView == null)
								currentTimeView = (TextView)findViewById(R.id.time_current);
							if (currentTimeView != null)
								currentTimeView.setText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(this, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in their
	 * extras count as the same, so callers pass a fresh request code to keep each track's intent
	 * distinct.
	 */
	static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the manager's action prefix and a pending intent that loads the
	 * playlist JSON.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast8072_PlaylistManager.getActionPrefix());
		// The title extra is left out when the title is null or empty.
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		Intent loadIntent = Podcast8072_PlaylistManager.createLoadIntent(context, "Podcast8072_playlist.json");
		// The nested load intent gets its own request code from RequestCodes.next.
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text for one item: the title, then a parenthesised list of whichever of
	 * artist, album and formatted date are present, then the uri. For title "Ep 1", artist "Ann"
	 * and no album or date it gives "Ep 1 (Ann) " followed by the uri. With no title the text is
	 * just the uri, and with neither it is empty; the result is wrapped in the listening_to
	 * string.
	 */
	private String formatListeningTo(final AudioItem item) {
		String listeningDetails = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String dateTaken = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDateTaken = dateTaken != null && dateTaken.length() > 0;
				if (hasArtist || hasAlbum || hasDateTaken) {
					StringBuilder sb = new StringBuilder();
					sb.append(title).append(" ");
					sb.append("(");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) sb.append(", ").append(album);
						// DateParser parses the date and it is shown abbreviated, date only; the
						// three branches differ only in which leading comma is needed.
						if (hasDateTaken)
							sb.append(", ").append(DateUtils.formatDateTime(this, DateParser.parse(dateTaken).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					} else if (hasAlbum) {
						sb.append(album);
						if (hasDateTaken)
							sb.append(", ").append(DateUtils.formatDateTime(this, DateParser.parse(dateTaken).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					} else if (hasDateTaken) {
						sb.append(DateUtils.formatDateTime(this, DateParser.parse(dateTaken).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}
					sb.append(")");
					title = sb.toString();
				}
				// Separates the title from the uri with one space.
				if (title.length() > 0)
					title = title + " ";
				listeningDetails = title + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					listeningDetails = item.uri;
			}
		}
		return getString(R.string.listening_to, listeningDetails);
	}
	
	/**
	 * Both buttons share one handler, which tells them apart by its which argument; dismissing
	 * with back goes to cancelHandler.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener buttonHandler, final DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonHandler)
		.setNegativeButton(android.R.string.cancel, buttonHandler)
		.setOnCancelListener(cancelHandler);
		builder.create().show();
	}
	
	/**
	 * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install time, so only newer
	 * versions need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A skeleton holding the
	 * name, shuffle, repeat and detail activity is placed in the manager's static slot, the EXPAND
	 * intent carries the array resource ids and asks for a save afterwards, and the refresh
	 * spinner starts; a later PLAYLIST_EXPANDED or ERROR broadcast stops the spinner.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast8072_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast8072" + "/" + "podcast_playlist_89";
		expander.source = Playlist.PlaylistSource.MANUAL;
		// Keeps the current shuffle mode; repeat is reset to OFF.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast8072_Episode";
		Playlist playlist = expander.build();
		// The skeleton is stored before the service is started.
		Podcast8072_PlaylistManager.setLoadedPlaylist(playlist);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast8072_track_files);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast8072_track_titles);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast8072_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast8072_track_types);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME","Podcast8072_playlist.json");
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other value throws
	 * IllegalArgumentException. The callers here pass only the ringtone, notification and alarm
	 * constants.
	 */
	private String getSoundName(int soundType) {
		int stringId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(stringId);
	}

	/**
	 * Checks, in order, for mounted storage, a playlist, a valid item and a non-live item, with a
	 * toast for each failure. It then starts SetRingtoneService with the item, the playlist folder
	 * and the type; results come back as broadcasts to SetRingtoneReceiver.
	 */
	private void setSystemSound(int itemIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only ringtones need telephony. On a device reporting PHONE_TYPE_NONE,
						// TYPE_RINGTONE is refused with a toast, while notification and alarm
						// sounds go ahead.
						boolean allowed = hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE;
						if (allowed) {
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(service);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Here soundType is the group code 1, 2 or 3, not a RingtoneManager constant, and it doubles
	 * as the permission request code so onRequestPermissionsResult can tell which sound to set.
	 * The pending fields are stored first because the permission flows finish in other callbacks.
	 */
	private void requestSystemSound(int soundType, int itemIndex) {
		pendingPermissionGroup = soundType;
		pendingPermissionItem = itemIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the user's OK; cancel or back clears
			// the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast8072.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
			// Without the permission the work continues in onRequestPermissionsResult, so the
			// pending fields stay set here.
			return;
		}
		
		// The permission is already granted: maps the group code to its RingtoneManager type and
		// clears the pending state. Unknown codes do nothing.
		switch (soundType) {
		case 1:
			setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;	
	}
	
	/**
	 * Stores the pending request and, on OK, opens the system write-settings screen for this
	 * package with request code 50; onActivityResult picks up from there.
	 */
	private void requestWriteSettings(int soundType, int itemIndex) {
		pendingPermissionGroup = soundType;
		pendingPermissionItem = itemIndex;
		
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_" + "event";
	}

	/**
	 * Asks the manager to load the saved playlist JSON, passing the maximum acceptable age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast8072_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast8072_playlist.json");
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast8072_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast8072_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isCurrent = true;
				// Remote items that are neither local files nor downloaded get download and stream
				// choices. Everything else, including downloaded remote items, takes the else
				// branch with play and delete.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
					if (downloadsEnabled) {
						String uri = item.uri;
						CacheItem.CacheState downloadState;
						// Download is allowed when the state is none of QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING; download-and-play is also hidden while the item
						// streams.
						boolean canDownload = cacheService != null
								&& (downloadState = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					if (cacheService != null && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = item.uri;
					CacheItem.CacheState streamState;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
							&& (streamState = cacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is current only when the service holds this playlist and the row is
					// that playlist's current index. isCurrent is false whenever audioService is
					// null, so the later calls on it run only when a service exists.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					// This branch reads the playlist's own playbackState, which
					// syncPlaylistWithService copies from the service.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play appears unless the row is current and already playing. Pause appears
					// only while the row is current and playing or preparing, and stop appears
					// unless the current row is stopped.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
            	if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
            		requestSystemSound(pendingPermissionGroup, pendingPermissionItem);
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast8072");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service moves the track; otherwise
				// only the local current index moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {

				// Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL. One toast is reused, so repeated taps replace the message instead of
				// queueing new ones.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * the SoundBoardActivity preferences with a synchronous commit. A null or empty message, as
	 * passed from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) { audioService.setRepeatMode(repeatMode); }
		if (playlist != null) { playlist.repeatMode = repeatMode; }
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 set a system sound only when that kind is enabled; without
			// write-settings access the user is first sent to grant it.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSystemSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSystemSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSystemSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			// Shares the formatted item text, falling back to the app name when the text comes out
			// empty.
			case 4:
				if (shareEnabled) {
					Intent managerIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = formatListeningTo(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							managerIntent = new Intent(Intent.ACTION_SEND);
							managerIntent.setType("text/plain");
							managerIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (managerIntent != null)
						startActivity(managerIntent);
				}
				break;
			// Download-and-play applies only to remote, non-live items. The play PendingIntent
			// gets a fresh request code so it is not merged with an earlier one for another track.
			// With a bound cache service it is handed over directly; otherwise a DOWNLOAD intent
			// with AUTOPLAY and the PendingIntent starts the service.
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent intentPlay = buildPlayPendingIntent(this, playlist, index, playlistItem.title, requestCode);
						if (intentPlay != null) {
							if (cacheService != null) {
								cacheService.startDownload(playlistItem.uri, false, true, intentPlay);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", playlistItem.uri);
								cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intentPlay);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast8072");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: the same item checks, but no autoplay intent.
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(playlistItem.uri, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", playlistItem.uri);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancel needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
				}
				break;
			// Stream and play both go through startTrack, which seeks to any saved progress.
			case 14:
				startTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast8072");
				break;
			case 15:
				startTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast8072");
				break;
			// Pause and stop act only on the service's current track of this playlist, and they
			// mark the service active with player type 2 before sending the action.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// When the row is the service's current track of this playlist, rewind seeks the
			// service to 0. Either way, if a cache service is bound, the cache's saved progress
			// for the row is reset; the list is redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean doRewind = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						doRewind = true;
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						doRewind = true;
					}
					if (doRewind) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete removes the cached file directly through the bound service, or sends a DELETE
			// intent when the service is unbound.
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(playlistItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", playlistItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Remembers the item and shows progress dialog 3; onPrepareDialog then starts the info
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list and restores the track info and refresh state from a saved bundle. It reads
	 * the auto-play extra on a fresh start, then either builds the playlist directly or asks the
	 * manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast8072_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The accent color is fetched only while the field is still -1.
		if (accentColor == -1) { accentColor = AppUtils.getAccentColor(this); }
		boolean returnedFromTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means an info fetch was running; it forces a fresh playlist
			// load below.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				returnedFromTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored status text goes back into the track title view.
			if (statusText != null)
				setStatusText(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not replay the auto
		// play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		// If the manager is already loading, no new request is sent; its broadcast will deliver
		// the playlist.
		if (!Podcast8072_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8072_track_types, R.array.Podcast8072_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; after a track info round trip the maximum age is 0
				// instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || returnedFromTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// Plain resource playlist: it is built synchronously from the four arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast8072" + "/" + "podcast_playlist_89";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast8072_track_files, R.array.Podcast8072_track_titles, R.array.Podcast8072_track_descriptions, R.array.Podcast8072_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast8072_Episode";
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags come from the arrays in one chained assignment;
				// otherwise the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8072_track_types, R.array.Podcast8072_track_files);
			}
			// An expansion in progress shows the spinner, which waits for the menu if the menu
			// does not exist yet.
			if (Podcast8072_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the banner into contentAdLayout; onDelayedAdLoad loads it again later.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { lastRotation = display.getRotation(); }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Dialog infoDialog = builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Dismissing the info dialog either way clears showingTrackInfo, so it is not
					// shown again after recreation.
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			dialog = infoDialog;
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (backgroundTask != null) {
						backgroundTask.cancel(true);
						backgroundTask = null;
						pendingItem = null;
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
				startRefreshSpinner();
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
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent managerIntent = null;
		result = true;
		switch (item.getItemId()) {
		case R.id.preferences:
			managerIntent = new Intent(this, PodcastPreferences.class);
			startActivity(managerIntent);
			break;
		case R.id.refresh:
			// Refresh saves the scroll position, then asks the manager to expand the playlist
			// again.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast8072");
			break;
		case R.id.goto_current_track:
			managerIntent = null;
			// Opens the current episode only when the service holds this playlist and it has a
			// current index; otherwise a toast says there is no current track.
			if (playlist != null && audioService != null) {
				boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlaylistLoaded && trackIndex != -1) {
					managerIntent = new Intent(this, Podcast8072_Episode.class);
					managerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					managerIntent.putExtra("TRACK_INDEX", trackIndex);
					Podcast8072_PlaylistManager.setLoadedPlaylist(playlist);
				}
			}
			if (managerIntent != null) {
				startActivity(managerIntent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.repeat_mode_off:
			// Repeat modes chosen from the menu need a playlist and show no toast.
			if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); } else { result = false; }
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); } else { result = false; }
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); } else { result = false; }
			break;
		// The shuffle items set the playlist's mode and then also fall through to the superclass.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			result = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			result = false;
			break;
		}
		case R.id.share:
			// With an active service, the text is its now-playing text wrapped in listening_to,
			// then a space and the current item's uri; now-playing text "Ep 2" gives the
			// listening_to sentence for "Ep 2" followed by the uri. Without an active service it
			// formats the playlist's current item, and empty text falls back to the app name.
			String shareText = "";
			current: if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null) {
					// Text equal to the no_track string counts as nothing playing.
					if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1)
						shareText = formatListeningTo(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			Intent msgIntent = new Intent(Intent.ACTION_SEND);
			msgIntent.setType("text/plain");
			msgIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(msgIntent);
			break;
		default:
			result = false;
			break;
		}
		return (result) ? result : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				View artistLabel = infoView.findViewById(R.id.artist_heading);
				View artistDivider = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistLabel != null) { artistLabel.setVisibility(View.VISIBLE); }
					if (artistDivider != null) { artistDivider.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) { artistLabel.setVisibility(View.GONE); }
					if (artistDivider != null) { artistDivider.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				View albumLabel = infoView.findViewById(R.id.album_heading);
				View albumDivider = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumLabel != null) { albumLabel.setVisibility(View.VISIBLE); }
					if (albumDivider != null) { albumDivider.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) { albumLabel.setVisibility(View.GONE); }
					if (albumDivider != null) { albumDivider.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				View yearLabel = infoView.findViewById(R.id.year_heading);
				View yearDivider = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearLabel != null) { yearLabel.setVisibility(View.VISIBLE); }
					if (yearDivider != null) { yearDivider.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) { yearLabel.setVisibility(View.GONE); }
					if (yearDivider != null) { yearDivider.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				View shoutcastLabel = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastLabel != null) { shoutcastLabel.setVisibility(View.VISIBLE); }
					if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) { shoutcastLabel.setVisibility(View.GONE); }
					if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}
				View descriptionLabel = infoView.findViewById(R.id.description_heading);
				View descriptionDivider = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionLabel != null) { descriptionLabel.setVisibility(View.VISIBLE); }
					if (descriptionDivider != null) { descriptionDivider.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll position is applied after the description
							// text has been laid out.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) { descriptionLabel.setVisibility(View.GONE); }
					if (descriptionDivider != null) { descriptionDivider.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		} else if (id == 3) {
			// For dialog 3, starts the fetch for pendingItem. Live streams use Downloader unless
			// the uri equals lastBadHtml, in which case an empty result is shown at once; assets
			// are read through a file descriptor by AssetInfoTask, and other items use
			// RemoteInfoTask.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNotLastBadHtml(pendingItem.uri)) {
						AudioItem item = pendingItem;
						pendingItem = item;
						backgroundTask = new Downloader(new DownloadListener(this, item));
						backgroundTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(pendingItem, DownloadResult.empty());
					}
				} else {
					AudioItem item = pendingItem;
					pendingItem = item;
					Podcast8072TrackInfoCallback callback = new Podcast8072TrackInfoCallback(this, item);
					if (item.isAsset()) {
						backgroundTask = new AssetInfoTask(callback);
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set: folder "audio"
							// and uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder
							// leaves "ep1.mp3".
							String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
							backgroundTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch(IOException ex) {
							// A missing asset clears the fetch state and posts TrackInfoUpdateTask
							// for the item instead.
							ex.printStackTrace();
							backgroundTask = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(new TrackInfoUpdateTask(this, item));
						}
					} else {
						backgroundTask = new RemoteInfoTask(callback);
						backgroundTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, a failure task is posted instead.
				if (uiHandler != null) { uiHandler.post(new Podcast8072TrackInfoFailureTask(this)); }
			}
		}
	}

	/**
	 * False for a null uri or for the uri last recorded as bad.
	 */
	private boolean isNotLastBadHtml(final String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isPlaylistLoaded = false;
			current: if (playlist != null && audioService != null) {
				isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlaylistLoaded && trackIndex != -1) {
					break current;
				}
				isPlaylistLoaded = false;
			} else {
				isPlaylistLoaded = false;
			}
			item.setVisible(isPlaylistLoaded);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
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
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast8072_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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
		// Marks that an instance is being kept across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					infoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound) {
			// The requested flag stops a second bind while the first connection is still pending;
			// onStop clears it.
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// Bound with a START action and player type 2; BIND_AUTO_CREATE creates the
				// service if it does not exist yet.
				Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent intent = new Intent(
						"com.mivorio.dev5592.app130677.AudioCache.action.START",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				// Started as well as bound, so the cache service keeps running after onStop
				// unbinds it.
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (cacheService != null) {
			// Already bound: repeats the cache file setup that the connection callback does.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast8072_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}
	
	@Override
	public void onStop() {

		super.onStop();
		if (playlistExpandable) {
			if (!Podcast8072_PlaylistManager.isSaving(this))
				saveLoadedPlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter stops reading cache state before the cache service is released.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheStatusSource(null);
		// Runs before cacheService is set to null a few lines below, so the bound instance, if
		// any, is the one passed.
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
		// Cached views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Clears the fetch state and posts the dialog work to uiHandler, so callers need not be on the
	 * UI thread. With null or the shared empty result only the item title is shown. Otherwise the
	 * title gets two line breaks and the stream's song title, and a status block lists online
	 * state, current and unique listeners, peak, maximum and bitrate; artist, album and year are
	 * cleared and the scroll is reset.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		backgroundTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastStatus = "";
					current: {
						// A reference comparison with DownloadResult.empty(), which is what
						// arrives when a live stream fetch is skipped.
						if (info == null || info == DownloadResult.empty()) {
							infoTitle = item.title;
							break current;
						}
						String eol = System.getProperty("line.separator");					
						infoTitle = (info.getSongTitle().length() > 0) ? item.title + eol + eol + info.getSongTitle() : item.title;
						StringBuilder sb = new StringBuilder();
						// A status of 0 reads as offline and any other value as online.
						sb.append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(eol);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(eol);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastStatus = sb.toString();
					}
					infoShoutcast = shoutcastStatus;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	// Adopts the service's current track position and state into a freshly loaded playlist
	// and hands the playlist to the audio service.
	private void syncPlaylistWithService(final Playlist updatedPlaylist) {
		// Needs both a service and a new playlist. If the service's playlist still matches the
		// screen's old one, only the playback state is copied. If it is a different playlist from
		// the new one, the method returns and the service keeps its own. Otherwise the current
		// track is located in the new list, its state is copied and the new list is handed over; a
		// service with no playlist simply receives it.
		if (audioService != null && updatedPlaylist != null) {
			Playlist playlistFromService = audioService.getPlaylist();
			if (playlistFromService != null) {
				Playlist.ensureInitialized();
				if (!playlistFromService.matches(playlist)) {
					if (!playlistFromService.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service is
					// actually playing; otherwise that item is looked up in the new list with
					// indexOf and then indexOfUri. If an episode is added at the top and the
					// playing one moves from 0 to 1, the lookup gives 1.
					int activeTrack = playlistFromService.getCurrentIndex();
					if (activeTrack == -1 || !AudioItem.areSame(playlistFromService.getItem(activeTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							activeTrack = updatedPlaylist.indexOf(currentItem);
							if (activeTrack == -1)
								activeTrack = updatedPlaylist.indexOfUri(currentItem.uri);
						} else {
							activeTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (updatedPlaylist.isValidIndex(activeTrack))
						updatedPlaylist.setCurrentIndex(activeTrack);
				}
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reads the field once into a local so the null check and the use see the same reference,
	 * since CacheSyncTask calls this off the main thread. True only when the cached file for the
	 * name exists on disk.
	 */
	private boolean hasCachedFile(final String fileName) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Creates the adapter on first use, with this activity as its listeners; otherwise gives the
	 * existing adapter the playlist and cache service. It then restores the scroll and runs any
	 * pending auto play. With autoPlayTrack 3 and the service stopped, track 3 starts; with the
	 * service paused on this same playlist nothing starts, but the request is still used up.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast8072));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheStatusSource(cacheService);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentTrackInNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrackInNewPlaylist)) {
					startTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// There is no request at all, so there is nothing to start or clear.
				if (!autoStartPending) {
					return;
				}
				boolean isCurrentTrackInNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrackInNewPlaylist)) {
					startTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	/**
	 * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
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

	private void restoreScrollPosition() {
		// Scrolls back to the row saved as listIndex in this activity's private preferences, or to
		// row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index, with a synchronous commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlayingPlaylist() {
		// True when the service holds this screen's playlist; several handlers use it to choose
		// between service commands and local changes.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present, so ringtones are not blocked;
        // otherwise PHONE_TYPE_NONE means there is no telephony.
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        current: if (tm == null) {
        	result = true;
        } else {
        	result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount does not.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			result = true;
		return result;
	}

	/**
	 * Records the text so it survives recreation, and shows it in the lazily found title view.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Expands the refresh item's action view if the menu exists; otherwise remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else
			refreshInProgress = true;
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to save it to
	 * the playlist JSON; the PLAYLIST_SAVED reply takes no action here.
	 */
	private void saveLoadedPlaylist() {
		Intent service = new Intent(
				"com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast8072_PlaylistManager.class);
		service.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast8072_playlist.json");
		Podcast8072_PlaylistManager.setLoadedPlaylist(playlist);
		startService(service);
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A background color of -1 is ignored.
		if (bgColor != -1)
			toolbarSwatch = bgColor;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks the index current and takes the row from the adapter. When both the row and the
	 * service exist, it hands over the playlist and sends PLAY with the index, plus the cache's
	 * saved position as SEEK_TO when it is 0 or more. If the service is not bound yet, it also
	 * binds with the same intent.
	 */
	private void startTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekTime = cacheService.getProgress(item.uri);
				if (seekTime >= 0)
					startIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTime);
			}
			startService(startIntent);
			// The title view is looked up again on next use.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	//#endregion Instance methods
	//#region Nested classes
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... dParams) {
			final AudioCacheService cacheService = Podcast8072.this.cacheService;
			boolean changedList = false;
			if (playlist != null && cacheService != null) {
				boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canDownloadFile = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is compared
					// instead. Such items are still treated as not current, because every use of
					// sameTrack below is combined with isCurrentPlaylist.
					AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							return changedList;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(currentTrack);
							if (cacheService.isTracked(uri)) {
								CacheItem itemInCache = cacheService.getItem(uri);
								// A pinned record is unpinned when storage is unavailable or its
								// file is gone. An unpinned DOWNLOADED record is pinned if its
								// file exists and is otherwise reset to NONE.
								if (itemInCache.pinned) {
									if (!(isExternalStorageAvailable && hasCachedFile(itemInCache.fileName))) {
										cacheService.setPinned(uri, false);
										changedList = true;
									}
								} else if (itemInCache.state == CacheItem.CacheState.DOWNLOADED) {
									if (isExternalStorageAvailable && hasCachedFile(itemInCache.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedList = true;
								}
								CacheItem.CacheState state = itemInCache.state;
								// QUEUED remote, non-live items are sent to download again when
								// downloads are allowed.
								if (canDownloadFile && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !sameTrack) {
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changedList = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its record
							// unchanged.
							if (isCurrentPlaylist && sameTrack) {
								AudioCacheService cache = cacheService;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changedList = true;
								} else if (audioService.isPaused()) {
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									changedList = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the pinning checks run.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							return changedList;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isTracked(uri)) {
								CacheItem itemInCache = cacheService.getItem(uri);
								if (itemInCache.pinned) {
									if (!(isExternalStorageAvailable && hasCachedFile(itemInCache.fileName))) {
										cacheService.setPinned(uri, false);
										changedList = true;
									}
								} else if (itemInCache.state == CacheItem.CacheState.DOWNLOADED) {
									if (isExternalStorageAvailable && hasCachedFile(itemInCache.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedList = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cache = cacheService;
				}
			}
			return changedList;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws the list only for a finished, uncancelled run that changed something.
			if (!isCancelled()) {
				if (result.booleanValue() && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//#region PlaylistManagerReceiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the new list is pushed to the service
				// when the service has no playlist or holds the old one.
				boolean playIfStateChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the old playlist's shuffle mode carries over; repeat is
				// reset to OFF.
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast8072_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// Only the loaded branch saves here; the request sent by expandPlaylist
					// already asks the manager to save after expanding.
					saveLoadedPlaylist();
					if (playIfStateChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved or the save is too old: rebuild from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				boolean playIfStateChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast8072_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (playIfStateChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name, and valueOf throws
				// IllegalArgumentException for any other text. Only ERROR_EXPANDING stops the
				// spinner.
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	//#endregion

	//#region AudioCacheServiceReceiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts. It redraws on status changes, shows a toast when a
		 * file of this playlist is deleted or an error message arrives, and starts a new sync when
		 * either of this screen's cache files is loaded.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast8072.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two cache file names this screen uses trigger a sync.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast8072_cache.dat"))) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) { cacheTask.execute(); }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast8072.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	//#endregion AudioCacheServiceReceiver

	//#region AudioServiceReceiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Mirrors the broadcast position on the seek bar and time label, defaulting to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the track title view.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}
	//#endregion AudioServiceReceiver
	
	//#region SetRingtoneReceiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Accepts both ringtone results and takes no action on either.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	//#endregion SetRingtoneReceiver
	//#endregion Nested classes

}
