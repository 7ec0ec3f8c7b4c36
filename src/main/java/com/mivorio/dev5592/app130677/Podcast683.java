/*
 * Lists the podcast's episodes in a RecyclerView and drives playback, downloading and ringtone
 * setting through two bound services and several intent-started ones. On create, the playlist is
 * either built at once from resource arrays or requested from the playlist manager service. The
 * manager's reply arrives as a local broadcast, which replaces `playlist`, brings the audio
 * service in line and refreshes the adapter. onStart binds AudioService and AudioCacheService and
 * registers four local receivers, and onStop undoes each of these, so the two must stay paired.
 * Each time a service connects, or a cache file finishes loading, a CacheRefreshTask checks the
 * cache entries against the files on disk and against what the audio service is playing.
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
 * Activity for one podcast list. It acts as click and context-menu listener both for the playlist
 * rows and for the transport buttons. Its state is split between the bound services, the
 * `playlist` field and per-activity preferences, and the track-info dialog fields are carried
 * across recreation through the saved-instance bundle.
 */
public class Podcast683 extends MivorioActivity implements View.OnClickListener,
    PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
	/**
	 * Static, so every instance shares it. When false, onCreateItemContextMenu adds neither
	 * download entry, but streaming and transport entries are still offered.
	 */
	private static boolean downloadsAllowed = true;		// Allow download-to-cache

	/**
	 * Static and shared by every instance of this activity. isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker sharedMivorioDialogState = new MivorioActivity.ParentChecker();

	/**
	 * Last text shown in the track title view. It is saved in onSaveInstanceState and written back
	 * to the view in onCreate.
	 */
	private String statusText;

	/**
	 * Set only in onServiceConnected and cleared in onDestroy. It can be null while the binding is
	 * still pending, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * audioServiceBinding is set as soon as bindService is called and audioServiceBound once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true, so a bind is never issued twice and is always released.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	/**
	 * Broadcast receivers are created and registered in onStart only when null, and unregistered
	 * and nulled in onStop. This keeps exactly one registration per start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recent refresh task. Every service connection and every LOADED cache
	 * broadcast replaces it, and onStop cancels whichever one is held.
	 */
	private CacheRefreshTask cacheRefreshTask;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is read from the live ScrollView in
	 * onSaveInstanceState and applied again through a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the track info dialog shows. showTrackInfo fills them,
	 * onPrepareDialog reads them, and a null or empty value hides that row with its heading and
	 * divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is parcelled into the saved state so that a
	 * recreated activity can resume the lookup, and onCreate treats a restored value as showing
	 * track info.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background lookup now in flight. Cancelling the progress dialog or destroying the activity
	 * cancels it and clears it, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Volatile because lookup callbacks may read it off the main thread.
	 * isDifferentFromLastBadHtml compares a live stream's uri with it, so an equal uri skips the
	 * network query and shows an empty result.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them. That makes onStop save
	 * the playlist, onRestart reload or re-expand it, and onCreate keep the refresh action.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once both the playlist and the service are ready. It is cleared
	 * after one attempt, whether or not playback began.
	 */
	private boolean autoPlayOnLoad;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in the next onPause.
	 */
	private boolean retainingInstance;

	// Recycler view

	protected RecyclerView recyclerView;
	/**
	 * Shared by restoreScrollPosition and saveListState, so both use the same adapter positions.
	 */
	protected LinearLayoutManager layoutManager;

	// Options menu support

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
	 * replays the request, and the flag survives recreation through the saved state.
	 */
	private boolean refreshActionPending;
	/**
	 * Whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment showTrackInfo opens the dialog until OK or cancel closes it.
	 * onSaveInstanceState saves scroll state only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this activity shows. When the service is already playing the same playlist, the
	 * connection callback swaps this for the service's own instance so both share index and
	 * playback state.
	 */
	private Playlist playlist;
	private CacheStatusSource loadingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int statusColor;

	int accentColor = -1;

	/**
	 * Permission request in progress, kept across the rationale dialog, the system settings screen
	 * and the permission prompt. -1 in either field means nothing is pending, and every exit path
	 * resets both.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Reassigned from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// permission request codes (In this activity only)

	private static final int READ_STORAGE_RINGTONE = 1;
	private static final int READ_STORAGE_NOTIFICATION = 2;
	private static final int READ_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// ringtone types passed to SetRingtoneService

	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	// dialog ids

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	// context menu group ids

	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_START_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_START_DOWNLOAD_ONLY = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_START_STREAMING = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND = 18;
	private static final int GROUP_ID_DELETE_FILE = 19;

	/**
	 * In milliseconds. progressUpdater reposts itself at this interval only while the service
	 * reports it is playing.
	 */
	private static final int TIME_UPDATE_DELAY = 1000;	// play progress display update interval

	/**
	 * Reused by the shuffle and repeat toggles. Each new message replaces the shown text instead
	 * of stacking another toast.
	 */
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	//

	private boolean audioCacheBound = false;
	private boolean audioCacheBinding = false;

	/**
	 * Ringtone, notification and alarm actions are carried out only when their flag is set, and
	 * sharing only when shareAllowed is set. showShareAction decides whether the share action
	 * stays in the toolbar.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private boolean timeBlinkOn = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 * showTrackInfo and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index read from the launch intent's "AutoPlayTrack" extra on a fresh launch. It takes
	 * precedence over autoPlayOnLoad and is reset to -1 after the first attempt, whether that
	 * attempt happens in refreshAdapter or on service connect.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through a reference that may return null, which is
			// why the playlist block below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			updateSeekBar();

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no playlist, or an empty one, it takes ours. If it holds the
				// same playlist, this activity adopts the service's instance so the index and
				// state shown match playback. Otherwise the service keeps playing its other
				// playlist untouched.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					updateButtons();

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				updateButtons();

				// A new refresh runs on every connect, so cache states are checked against the
				// service's current track as soon as it is reachable.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}

				// The service counts as idle when stopped, or when paused on some other playlist.
				// For example, if it is paused on this playlist, auto-play is skipped so the
				// paused track stays current, yet the pending values are still cleared and no
				// later connect retries them.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (pendingAutoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}

			// The goto-current-track item depends on the service's playlist, so the menu is
			// rebuilt once the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			// Selects the shared cache file, then asks for the podcast's own cache file to be
			// loaded unless it is already marked. Loading finishes with a LOADED broadcast, which
			// starts another refresh.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast683_cache.dat");
			updateButtons();

			// The service is marked active again only when it is playing this playlist.
			if (audioService != null) {
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// Gives rows a cache status source so they can show download state. Disconnect and
			// onStop set it back to null so the adapter holds no stale service.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}

			// Starts a reconciliation as soon as cache entries can be queried.
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Clears the loading source along with the bound flag. The adapter is then detached
			// from the cache service below.
			loadingTask = null;
			updateButtons();

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	//

	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the current-time view between visible and invisible, which produces
			// the blink. Nothing happens while the view has not yet been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

    /**
     * Refreshes the seek bar and elapsed time from the service position. A position of -1 sets the
     * bar to -1 and the label to "0:00". The runnable reposts itself every TIME_UPDATE_DELAY ms
     * only while playing, so a pause or stop ends the loop until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
						}
					} else {
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, TIME_UPDATE_DELAY);
					}
				} else {
					updateSeekBar();
				}
			}
        }
    };

	//

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String startupActivity, int requestCode) {
		// Wraps the play intent for later use by the cache service after a download.
		// PendingIntents that differ only in extras are treated as the same, so callers pass a
		// fresh request code to keep each track's index and title from being overwritten by
		// another.
		Intent intent = createPlayIntent(context, playlist, index, startupActivity);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Play intent for AudioService carrying the track index, player type 2, the optional playlist
	 * id, the manager's preferences name and a title when one is given. The nested load
	 * PendingIntent gets its own request code so that it does not collide with other pending
	 * intents.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String startupActivity) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast683_PlaylistManager.getPrefsName());

		if ((startupActivity != null) && !startupActivity.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", startupActivity);
		}

		// This is needed so the audio service can ask a broadcast receiver to send intent to load a playlist, if necessary
		Intent loadIntent = Podcast683_PlaylistManager.createLoadIntent(context, "Podcast683_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds share text of the form title (details) uri. Details are album, artist and formatted
	 * date, in that order, joined by ", " and skipping empty parts. For example, title "Ep", album
	 * "Show", artist "Host", no date and uri "u" give "Ep (Show, Host) u" inside the listening_to
	 * string. Without a title only the uri is used, and a null item yields listening_to with an
	 * empty argument.
	 */
	private String buildTrackDescription(AudioItem playingItem) {
		String trackDescription = "";

		if (playingItem == null) {
			return getString(R.string.listening_to, trackDescription);
		}

		trackDescription = playingItem.title;
		if ((trackDescription != null) && (trackDescription.length() > 0)) {
			String album = playingItem.album;
			String artist = playingItem.artist;
			String year = playingItem.date;

			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			if (hasAlbum || hasArtist || hasYear) {
				String details = "";
				trackDescription += " (";

				if (hasAlbum) {
					details = album;
					if (hasArtist) {
						details += ", " + artist;
					}

					if (hasYear) {
						// DateParser.parse turns the raw date text into a Date. formatDateTime
						// then renders it as an abbreviated date in the device locale.
						Date date = DateParser.parse(year);
						details += ", " + DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else {
					if (hasArtist) {
						details = artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasYear) {
							Date date = DateParser.parse(year);
							details = DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
				}

				trackDescription += details;
				trackDescription += ")";
			}

			// The title is non-empty in this branch, so a space always separates it from the uri.
			if (trackDescription.length() > 0) {
				trackDescription += " ";
			}
			trackDescription += playingItem.uri;
		} else {
			trackDescription = "";
			String uri = playingItem.uri;
			if ((uri != null) && (uri.length() > 0)) {
				trackDescription = playingItem.uri;
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Remembers the request so the permission callbacks can resume it, then checks write access to
	 * external storage. If the permission is missing, it either shows a rationale dialog, whose OK
	 * button re-requests using the stored group, or asks directly, and onRequestPermissionsResult
	 * finishes the work. With permission already granted it maps the READ_STORAGE code to a TYPE
	 * value and sets the sound at once.
	 */
	private void handleRingtoneRequest(int readStorageCode, int position) {
		pendingPermissionGroup = readStorageCode;
		pendingPermissionItem = position;

		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast683.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionGroup);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionGroup = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						}
				);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, readStorageCode);
			return;
		}

		// A code outside the three cases falls through without action, but the pending values are
		// still cleared below.
		switch (readStorageCode) {
			case READ_STORAGE_RINGTONE:
				setAsRingtone(position, TYPE_RINGTONE);
				break;

			case READ_STORAGE_NOTIFICATION:
				setAsRingtone(position, TYPE_NOTIFICATION);
				break;

			case READ_STORAGE_ALARM:
				setAsRingtone(position, TYPE_ALARM);
				break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing validDuration as the
	 * maximum age in milliseconds. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * to PlaylistManagerReceiver, and NOT_LOADED leads to an expansion.
	 */
	private void loadPlaylist(long validDuration) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.LOAD", null, this,
				Podcast683_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast683_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", validDuration);
		startService(intent);
	}

	/**
	 * Called when a track info lookup completes. The task and pending item are cleared
	 * immediately, and the dialog work is posted to the main thread. An empty or null result shows
	 * only the item title. Otherwise the song title goes under the item title after a blank line,
	 * followed by an online or offline heading and the listener and bitrate lines. Artist, album
	 * and year are blanked so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String line = "";

					String heading, details;
					if ((result == null) || (result == DownloadResult.empty())) {
						trackInfoTitle = item.title;

						details = "";
					} else {
						String newline = System.getProperty("line.separator");

						String title = result.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online heading, and zero selects offline.
						if (result.status != 0) {
							heading = getString(R.string.metadata_status_online);
						} else {
							heading = getString(R.string.metadata_status_offline);
						}
						details = heading + newline;

						// current listeners
						line = getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						details += line + newline;

						// peak listeners
						line = getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						details += line + newline;

						// max listeners
						line = getString(R.string.metadata_max_listeners,
								result.maxListeners);
						details += line + newline;

						// bitrate
						line = getString(R.string.metadata_bitrate, result.bitrate);
						details += line;
					}
					trackInfoShoutcast = details;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A newly shown result always starts scrolled to the top. Only a restored
					// dialog keeps a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	//

	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the `which` argument.
		// Dismissing with back goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean updateSeekBar() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean updatePlaylistInfo() {
		return false;
	}

	private static boolean updateButtons() {
		return true;
	}

	// true if the named file exists in the audio cache
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri counts as unchanged. While lastBadHtml is still null, any non-null uri differs,
	 * so the first lookup always runs.
	 */
	private boolean isDifferentFromLastBadHtml(String newHtml) {

		if(newHtml != null) {
			return !newHtml.equals(lastBadHtml);
		}

		return false;
	}

	//

	private void requestWriteSettingsThen(int readCode, int position) {
		pendingPermissionGroup = readCode;
		pendingPermissionItem = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				}
		);
	}

	// Keeps the service's playlist state in step with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, if the service's index is -1 and its current item sits at
					// position 4 of the new list, index becomes 4. A search that finds nothing
					// leaves -1, and the isValidIndex check then keeps the new list's own index.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Rows and menus built from playlist.playbackState then match what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service has no playlist, or when it holds this one, in which case
			// the service takes the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The title view is looked up lazily and cached. playTrack and onStop null the cache so the
	 * next call finds the view again.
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
	 * Marks the index as current before building the intent, so the service and the rows agree on
	 * which track is active. The item comes from the adapter, so the index is an adapter position.
	 * A saved position of zero or more from the cache is passed as SEEK_TO, so playback resumes
	 * where it stopped. Nothing is sent while the service reference is null.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int savedProgress = audioCacheService.getProgress(item.uri);
				if (savedProgress >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", savedProgress);
				}
			}
			startService(intent);

			trackTitleView = null;		// To force title update

			// The service was reached once and has since disconnected, so it is bound again with
			// the same intent.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, that the phone check passes. Each failure shows
	 * its own toast. When all pass, the item, the audio folder and the TYPE value go to
	 * SetRingtoneService, and its result arrives as a local broadcast.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String stream = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, stream, Toast.LENGTH_LONG).show();
						return;
					}

					// isNotPhoneDevice is false only when a TelephonyManager reports
					// PHONE_TYPE_NONE. In that case ringtones are refused, while notification and
					// alarm sounds still go ahead.
					if ((!isNotPhoneDevice()) && (type == TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String notMounted = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, notMounted, Toast.LENGTH_LONG).show();
		}
	}

	//

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			case TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}

		return getString(resId);
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String getEventName() {
		String staticActivityType = "Podcast";
		return staticActivityType.toLowerCase() + "_event";
	}

	//

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast683_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast683/podcast_playlist_5";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast683_Episode";
		Playlist playlist = expander.build();
		Podcast683_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast683_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast683_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast683_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast683_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast683_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, and after that swaps in the current playlist and, when
	 * bound, the cache source. It then restores the saved scroll position. With a playlist and a
	 * service present it runs pending auto-play under the same idle rule as the connection
	 * callback. When the service is missing, nothing is consumed and the connection callback
	 * handles it later.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast683));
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

		if ((playlist != null) && (audioService != null)) {
			if (pendingAutoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither auto-play request is pending, so there is nothing to clear.
				return;
			}

			autoPlayOnLoad = false;
		}
	}

	/**
	 * Uses the playlist's mode first, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	//

	private void restoreScrollPosition() {
		// restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	//

	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// save scroll position

					editor.putInt("listIndex", index);

					// save player state

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system settings needs a runtime grant. Earlier versions have it
	 * from install, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Returns true when there is no TelephonyManager or the reported phone type is anything but
	 * NONE. It returns false only on a device that has a TelephonyManager reporting no phone
	 * radio.
	 */
	private boolean isNotPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActionPending = false;
		} else {
			refreshActionPending = true;
		}
	}

	/**
	 * Also drops any remembered request, so a later menu build does not show progress again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionPending = false;
	}

	//

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.SAVE", null, this,
				Podcast683_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast683_playlist.json");
		Podcast683_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast683_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast683_PlaylistManager.setCurrentPlaylist(playlist);		// tell new activity right away

		AdLoader.showInterstitial(this,
			new ActivityLaunchAction(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {

			// Set the current item's title in the header

			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//

			if (audioCacheService != null) {
				// Remote items not yet downloaded get download, stream and transport entries.
				// Local files and downloaded items fall to the else branch, which decides by
				// playlist.playbackState.
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() &&
					!audioCacheService.isDownloaded(audioItem.uri)) {
					if (downloadsAllowed) {
						CacheItem.CacheState downloadStatus = audioCacheService.getState(audioItem.uri);
						// Download is offered unless the item is already QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING, and download-and-play also requires it not to be
						// STREAMING. For example, a STREAMING item offers only "Download", while a
						// NONE item offers both.
						boolean readyForDownload = (downloadStatus != CacheItem.CacheState.QUEUED)
								&& (downloadStatus != CacheItem.CacheState.DOWNLOADING)
								&& (downloadStatus != CacheItem.CacheState.DOWNLOADED)
								&& (downloadStatus != CacheItem.CacheState.PLAYING);
						if (readyForDownload) {
							if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_ID_START_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_ID_START_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
						}
                    }
					if (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamStatus = audioCacheService.getState(audioItem.uri);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean readyForStreaming = (streamStatus != CacheItem.CacheState.STREAMING)
							&& (streamStatus != CacheItem.CacheState.DOWNLOADING)
							&& (streamStatus != CacheItem.CacheState.DOWNLOADED)
							&& (streamStatus != CacheItem.CacheState.PLAYING);
					if (readyForStreaming) {
						menu.add(GROUP_ID_START_STREAMING, position, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// True only when the service plays this playlist and this row is its current
					// index. Pause and stop act only on that track.
					boolean playingSelectedTrack = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (playingSelectedTrack && audioService.isPlaying()) {
						menu.add(GROUP_ID_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (playingSelectedTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_ID_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						// A track that is not current can still be rewound when the cache holds a
						// saved position for it.
						if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean playingSelectedTrack = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					// Comes from the copy that syncServicePlaylist takes from the service, or from
					// the shared instance adopted on connect.
					AudioService.PlaybackState currentState = playlist.playbackState;
					// Play stays available except for the current track while it is Playing. A
					// Preparing current track therefore shows both Play and Pause.
					if (!playingSelectedTrack || (currentState != AudioService.PlaybackState.Playing)) {
						menu.add(GROUP_ID_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (playingSelectedTrack) {
						if ((currentState == AudioService.PlaybackState.Playing) ||
								(currentState == AudioService.PlaybackState.Preparing)) {
							menu.add(GROUP_ID_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (currentState != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_ID_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}

					if ((audioItem != null) && audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(GROUP_ID_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareAllowed) {
				menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast683_activity_title);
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
		return sharedMivorioDialogState.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
					handleRingtoneRequest(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play hands the service our playlist first, then starts at the current
						// index, or at 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast683");
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					String message;
					// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode. Without
					// a playlist only the toast changes, because the service's mode is never
					// written here.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						if (playlist != null) {
							playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						}
						message = getString(R.string.audio_shuffle_is_on);
					} else {
						if (playlist != null) {
							playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						}
						message = getString(R.string.audio_shuffle_is_off);
					}
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					toast.setText(message);
					toast.show();
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
					// mode counts as OFF, so the first tap then sets ONE_TRACK.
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
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackOffset = item.getItemId();
		if (trackOffset == -1) {
			return super.onContextItemSelected(item);		// no tracks
		}

		switch (item.getGroupId()) {
			case GROUP_ID_PAUSE:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop are sent only when the chosen row is the service's current
					// track on this playlist. Otherwise the selection does nothing.
					boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackOffset);
					if (playingSelectedTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_ID_STOP:
				if ((audioService != null) && (playlist != null)) {
					boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackOffset);
					if (playingSelectedTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_ID_REWIND:
				if ((audioService != null) && (playlist != null)) {
					boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackOffset);
					boolean changed = false;
					// For the playing track, rewind seeks the player to 0 and clears the saved
					// position. For any other track it only clears the saved position, which needs
					// the cache service. Rows are redrawn only when something changed.
					if (playingSelectedTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackOffset), 0);
						}

						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackOffset), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackOffset);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						// Opening the progress dialog starts the lookup, because onPrepareDialog
						// reads pendingTrackInfoItem.
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			case GROUP_ID_START_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackOffset);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent apart from earlier ones,
						// so each download keeps its own track index. When unbound, the cache
						// service is started with an intent that carries the same autoplay data
						// instead.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackOffset, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast683");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_ID_START_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackOffset);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_ID_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackOffset);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case GROUP_ID_START_STREAMING:
			// Streaming and plain play share playTrack, and the service chooses how to fetch the
			// track.
			case GROUP_ID_PLAY:
				playTrack(trackOffset);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast683");
				break;

			case GROUP_ID_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings access is checked before storage permission. If it is
					// missing, the settings screen opens first and onActivityResult resumes from
					// there.
					if (canWriteSettings()) {
						handleRingtoneRequest(READ_STORAGE_RINGTONE, trackOffset);
					} else {
						requestWriteSettingsThen(READ_STORAGE_RINGTONE, trackOffset);
					}
				}
				break;

			case GROUP_ID_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(READ_STORAGE_NOTIFICATION, trackOffset);
					} else {
						requestWriteSettingsThen(READ_STORAGE_NOTIFICATION, trackOffset);
					}
				}
				break;

			case GROUP_ID_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(READ_STORAGE_ALARM, trackOffset);
					} else {
						requestWriteSettingsThen(READ_STORAGE_ALARM, trackOffset);
					}
				}
				break;

			case GROUP_ID_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackOffset);
					if (audioItem != null) {

						if (audioCacheService != null) {
							// When the cache service is bound the file is deleted directly.
							// Otherwise a DELETE intent starts the service. Either way the DELETED
							// broadcast may show a toast.
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_ID_SHARE:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem playingItem = playlist.getItem(trackOffset);
						if (playingItem != null) {
							String trackDescription = buildTrackDescription(playingItem);
							// buildTrackDescription always wraps its text in listening_to, so this
							// fallback to the app name applies only if that wrapped string is
							// empty.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast683_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Restore state

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// A restored pending item also counts as restoring track info, so the playlist load
			// below uses a zero maximum age.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status bar TextView
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
		}

		//

		Intent activityIntent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (activityIntent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		//

		boolean loadingOrExpanding = Podcast683_PlaylistManager.isLoadingOrExpanding(this);
		// Requests are started only while the manager is idle. Otherwise the in-flight load or
		// expansion is left to finish, and its broadcast delivers the playlist.
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast683_track_types, R.array.Podcast683_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				boolean startingFresh = (!showingTrackInfo && !restoringTrackInfo);
				// 1000*60*60*24 is 86,400,000 ms, which fits in an int before widening to long. A
				// fresh start accepts a saved playlist up to a day old, while restoring track info
				// passes 0.
				long duration = startingFresh ? (1000 * 60 * 60 * 24) : 0;		// 24 hours

				loadPlaylist(duration);
			} else {
				// Non-expandable tracks are built synchronously from the four resource arrays, and
				// the adapter is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast683/podcast_playlist_5";
				Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
						R.array.Podcast683_track_files, R.array.Podcast683_track_titles,
						R.array.Podcast683_track_descriptions, R.array.Podcast683_track_types);
				filledExpander.source = Playlist.PlaylistSource.MANUAL;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast683_Episode";
				playlist = filledExpander.build();
				refreshAdapter();
			}
		} else {
			// The expandable flag is recomputed only on a fresh launch. After recreation the saved
			// value stays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast683_track_types, R.array.Podcast683_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast683_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		//

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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

				return dialog;
			}

			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshActionPending) {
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
		// Loads the banner into the content layout after the superclass handles the delayed load.
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			return super.onOptionsItemSelected(item);

			case R.id.goto_current_track: {
				boolean launched = false;
				// Opens the episode screen only when the service plays this playlist and it has a
				// current index. Otherwise a toast explains that there is no current track.
				if ((playlist != null) && (audioService != null)) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					int currentTrack = playlist.getCurrentIndex();
					if (playingThisPlaylist && (currentTrack != -1)) {
						Intent intent = new Intent(this, Podcast683_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						Podcast683_PlaylistManager.setCurrentPlaylist(playlist);		// tell new activity right away

						startActivity(intent);
						launched = true;
					}
				}
				if (!launched) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

		case R.id.shuffle_mode_off:
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			return super.onOptionsItemSelected(item);

		case R.id.shuffle_mode_on:
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			return super.onOptionsItemSelected(item);

		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.share: {
			String trackDescription = "";
			// While the service is active, the share text is its now-playing text, unless that
			// equals the no_track string, followed by the current item's uri. Otherwise it
			// describes the local current item, and the app name is the last fallback.
			if ((audioService != null) && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();
				trackDescription = buildTrackDescription(currentItem);
			}
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(sendIntent);
			break;
		}

			case R.id.refresh:
				// The scroll position is saved before expanding, so restoreScrollPosition returns
				// the list there once the new playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast683");
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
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

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {

				TextView t;		// (re)use this for each text view

				View heading, line;

				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					t.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

                		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// new text. Scrolling earlier would clamp to the old height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				// Live streams query their URL, unless the uri equals lastBadHtml, in which case
				// an empty result is shown at once. Assets are read from the APK, and any other
				// item is fetched remotely.
				if (item.type.isLiveStream()) {
					// don't re-query if html didn't change
					if (isDifferentFromLastBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						Downloader.DownloadListener downloaderListener = new Podcast683TrackInfoDownloadListener(this, item);

						Downloader task = new Downloader(downloaderListener);
						currentTask = task;

						String trackUrl = item.uri;
						task.execute(trackUrl);
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					TrackInfoTask.Listener listener = new Podcast683TrackInfoLoadedCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;

						try {
							String path = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set. For example,
							// folder "audio" and uri "ep.mp3" open "audio/ep.mp3".
							if ((audioFolder != null) && !audioFolder.equals("")) {
								path = audioFolder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);

							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							currentTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				// No item is pending, for example after a restored progress dialog whose lookup
				// already finished. The dialog removal is posted so it runs after this prepare
				// call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentMenuItem != null) {
			boolean enabled = false;
			if ((playlist != null) && (audioService != null)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				enabled = playingThisPlaylist && (currentTrack != -1);
			}
			gotoCurrentMenuItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case READ_STORAGE_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem, TYPE_RINGTONE);
				}
				break;
			}

			case READ_STORAGE_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem, TYPE_NOTIFICATION);
				}
				break;
			}

			case READ_STORAGE_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem, TYPE_ALARM);
				}
				break;
			}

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

        // Check for changed playlist.json and update

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast683_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);		// 1 day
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if ((audioCacheBound) && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast683_cache.dat");
		}

		// Create our AudioCacheServiceReceiver so we can receive broadcasts.
		// Intents will not be listened for until we register this receiver.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager
						.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Create our AudioServiceReceiver so we can receive broadcasts.
		// Intents will not be listened for until we register this receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not saving or expanding.
		if (playlistExpandable) {
			if (!Podcast683_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			statusColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// Uses the audio_main layout, which holds the recycler and the ad container.
		setContentView(R.layout.audio_main);
	}

	//

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// Keep a reference to the last Toast, so we don't have too many messages
		// piling on top of one another if user clicks button frequently.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	//

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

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
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				} else {
					updateSeekBar();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			} else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this playlist.
	 * LOADED starts a new reconciliation and redraw for either of the two cache files. ERROR shows
	 * any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateButtons();
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
					if (playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast683.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || (filename.equals("Podcast683_cache.dat"))) {
						cacheRefreshTask = new CacheRefreshTask();
						if (cacheRefreshTask != null) {
							cacheRefreshTask.execute();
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
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast683.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
	 * new playlist, NOT_LOADED asks for an expansion, and an ERROR_EXPANDING status ends the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before `playlist` is replaced, so it compares the service against the
				// old list. It is true when the service has no playlist or plays this one.
				boolean stopAndSync = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist loadedPlaylist = Podcast683_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat is reset to OFF while shuffle carries over from the old state.
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// A freshly loaded playlist is saved again through the manager.
					savePlaylist();

					if (stopAndSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					updatePlaylistInfo();
					updateSeekBar();
					updateButtons();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// need to expand and save
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean stopAndSync = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist loadedPlaylist = Podcast683_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (stopAndSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					updateButtons();
					supportInvalidateOptionsMenu();
				}

				// Runs even when no playlist was delivered, so the progress indicator always ends
				// after an EXPANDED broadcast.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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
	 * Reconciles cache entries with the files on disk and with the service's playback, off the
	 * main thread, and returns whether any entry changed. Both loops stop early once the task is
	 * cancelled, for example by onStop.
	 */
	final class CacheRefreshTask extends AsyncTask {
		public CacheRefreshTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			// Copies the field once, since onStop may null it while this runs.
			final AudioCacheService audioCacheService = Podcast683.this.audioCacheService;
			boolean refreshNeeded = false;

			if ((playlist != null) && (audioCacheService != null)) {
				boolean havePermission = StorageUtils.isExternalStorageAvailable();
				boolean keepOffline = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying = playingThisPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean playingThisTrack = item.isSameAs(nowPlaying);
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry whose file is missing, or unreachable because
								// storage is unavailable, is unpinned. An unpinned DOWNLOADED
								// entry is pinned when its file exists and reset to NONE
								// otherwise.
								if (cacheItem.pinned) {	// pinned
									boolean exists = havePermission && isCachedFilePresent(cacheItem.fileName);
									if (!exists) {
										audioCacheService.setPinned(uri, false);
										refreshNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = havePermission && isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// When offline keeping is allowed, QUEUED remote non-live items
								// start downloading. PLAYING or STREAMING entries that are not the
								// service's current track are marked STOPPED.
								if (keepOffline && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else {
									if ((cacheStatus == CacheItem.CacheState.PLAYING)
											|| (cacheStatus == CacheItem.CacheState.STREAMING)) {
										if (!playingThisPlaylist || !playingThisTrack) {
											audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
											refreshNeeded = true;
										}
									}
								}
							}

							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused. When stopped, continue skips the update and leaves
							// refreshNeeded unchanged.
							if (playingThisPlaylist && playingThisTrack) {
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (audioService.isPaused()) {
									newStatus = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setState(uri, newStatus);
								refreshNeeded = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run, and playback states are left
					// alone.
					int count = playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {	// pinned
									boolean exists = havePermission && isCachedFilePresent(cacheItem.fileName);
									if (!exists) {
										audioCacheService.setPinned(uri, false);
										refreshNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = havePermission && isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}
							}
						}
					}
				}
			}
			return refreshNeeded;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, and redraws the rows only when the task was not cancelled
			// and some entry changed.
			Boolean refreshNeeded = (Boolean) result;
			if (!isCancelled() && refreshNeeded) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
}
