/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, track-info
 * dialogs and ringtone assignment for it through two bound services and a playlist manager
 * service. onStart binds the audio service and the cache service and registers four local
 * broadcast receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters. The playlist is either built at once from resource arrays or loaded or expanded by
 * Podcast3269_PlaylistManager, whose broadcasts replace the playlist field, hand it to the audio
 * service and rebind the adapter. CacheSyncTask matches per-track cache states to files on disk
 * and to the service's current track, and context-menu choices become service intents or direct
 * service calls.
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

public class Podcast3269 extends MivorioActivity 
implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Static and true, so the Download entries in onCreateItemContextMenu depend here only on the
	 * track's cache state.
	 */
	private static boolean showDownloadOption = true;
	/**
	 * Shared static helper; isParentReachable passes it this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and it is passed
	 * to AppUtils.getAppName when building fallback share text.
	 */
	int themeId = -1;
	
	/**
	 * Context-menu group ids. onCreateItemContextMenu adds entries under these groups with the
	 * track index as the item id, and onContextItemSelected switches on the group to pick the
	 * action and reads the index back from the item id, so the values must stay distinct.
	 */
	private static final int MENUGROUP_SET_RINGTONE = 1;
	private static final int MENUGROUP_SET_NOTIFICATION = 2;
	private static final int MENUGROUP_SET_ALARM = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENUGROUP_STREAM = 14;
	private static final int MENUGROUP_PLAY = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_REWIND = 18;
	private static final int MENUGROUP_DELETE = 19;

	/**
	 * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog;
	 * DIALOG_GETTING_INFO is the progress dialog whose preparation starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as the storage-permission request code and as the selector of the
	 * sound type in setSoundWithPermission and onRequestPermissionsResult; 50 tags the return from
	 * the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Remember which sound action and which track the user picked while a permission dialog or the
	 * settings screen is open; -1 means nothing is pending, and they are reset on denial, on
	 * cancel and after the action runs.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Filled in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheStatusSource cacheData;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters the four receivers through
	 * it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent sync task; a new one replaces it after each service connection and after a
	 * matching cache LOADED broadcast, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * One Toast is reused, so rapid shuffle or repeat taps replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	private int savedStateA = -1 & ~(1 << 29);
	private int savedStateB = -1 & ~(1 << 29);
	/**
	 * Last status or error text from the audio service; saved in the instance state and put back
	 * into the track_title view on recreation.
	 */
	private String statusText;
	/**
	 * The binding flags are set just before bindService and the bound flags on connection. onStart
	 * skips binding while either is set, and onStop unbinds when either is set, so a bind still in
	 * progress is released too.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean cacheBound = false;
	private boolean cacheBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True when the track resource arrays describe a playlist that must be expanded; it picks
	 * asynchronous loading in onCreate and turns on the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	private boolean timeBlinkVisible = false;
	/**
	 * Asks for track 0 to be started once both the playlist and the audio service are ready;
	 * onServiceConnected and bindAdapter consume it.
	 */
	private boolean playFirstPending;

	/**
	 * Created with the activity on its thread; fetch callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Action bar options to control content transfer
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested while no refresh menu item existed yet;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; it is saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	
	private int displayRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start, with -1
	 * meaning none. The first of onServiceConnected or bindAdapter that finds both the service and
	 * the playlist plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Track-info dialog state. The strings are written by setTrackInfo, shown by onPrepareDialog
	 * and saved in onSaveInstanceState. trackInfoItem is non-null while a fetch is pending, and
	 * showingTrackInfo is true while the result dialog is open.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Compared with a track uri by isNewBadHtml; it is restored and saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * On connection it adopts or seeds the shared playlist, starts a cache sync and handles any
	 * pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, and get() on it returns the
			// AudioService that is used directly from here on.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					// Service has no playlist yet: hand it the one we have loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// Service already has a playlist: adopt it if it is ours
					if (playlist.isSamePlaylist(playingPlaylist)) {
						playlist = playingPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playingPlaylist);
						}
					}
				}
				// Syncing again now that the service is known lets the rows show the playing,
				// streaming or paused state of the service's current track.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Autoplay does not interrupt the service when it is playing, or when it is paused
				// on this same playlist. If it is stopped, or paused on another playlist, the
				// pending track starts. For example, paused on this playlist with autoPlayTrack 2
				// means no call to playTrack, but the request is still cleared.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// autoPlayTrack wins over playFirstPending. Both requests are cleared whether or
				// not anything plays, so a request fires at most once.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending){
					if (serviceIdle) {
						playTrack(0);
					}
					playFirstPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
			// that audioService is set.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioBound = false;
		}
	};
	/**
	 * On connection it selects the cache files, tells the audio service it is active when it holds
	 * this playlist, gives the adapter its cache-state source and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// setCurrentFile picks audio_cache.dat, and loadCacheFileIfNotMarked is asked to load
			// this activity's Podcast3269_cache.dat. onStart repeats both calls when the service
			// is already bound, so the choice is renewed on each start.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast3269_cache.dat");
			
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// The adapter reads per-row download state from this source; it is removed again on
			// disconnection and in onStop.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Without the cache service the rows lose their state source, so the adapter is handed
			// null.
			cacheBound = false;
			cacheData = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips visibility, so two runs make one full blink of the elapsed-time
			// label.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible; 
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// A position of -1 means the service has none, so the label shows 0:00. The runnable
			// posts itself one second later only while the service reports playing, so it stops by
			// itself on pause or stop.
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * A distinct requestCode keeps PendingIntents for different tracks apart. Android treats
	 * pending intents that differ only in their extras as the same one, and with flags 0 it would
	 * hand back the earlier one with the old extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent serviceIntentPending = PendingIntent.getService(context, requestCode, serviceIntent, 0);
		return serviceIntentPending;
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type and, when known, the
	 * playlist id and a non-empty title. It also attaches a PendingIntent that asks the playlist
	 * manager to load Podcast3269_playlist.json, under a fresh code from RequestCodes.next().
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast3269_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
		}
		Intent playlistLoadIntent = Podcast3269_PlaylistManager.createLoadIntent(context, "Podcast3269_playlist.json");
		PendingIntent playlistLoadPending = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);
		return serviceIntent;
	}
	
	/**
	 * With a title the text is "title (album, artist, date) uri", keeping only the parts that are
	 * non-empty. For example, title "Ep 1", artist "Crew" and no album or date give "Ep 1 (Crew) "
	 * plus the uri. An untitled track gives the uri alone, or an empty description when the uri is
	 * empty too. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// The release string goes through DateParser and is shown as an
							// abbreviated date for the current locale.
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date releaseDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += track.uri;
				description = title;
			} else {
				String filename = track.uri;
				if (filename != null && filename.length() > 0) {
					description = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs the chosen sound action once WRITE_EXTERNAL_STORAGE is granted. If it is missing, the
	 * method shows a rationale or asks at once, then returns; the answer arrives in
	 * onRequestPermissionsResult with requestCode 1 to 3 and pendingTrackIndex. If it is granted,
	 * the action runs now and the pending fields are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Android reports true here after an earlier denial, so the explanation comes before
			// the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The prompt reuses pendingRequestCode so
									// onRequestPermissionsResult can map the grant back to
									// ringtone, notification or alarm.
									ActivityCompat.requestPermissions(
											Podcast3269.this, 
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Negative or any other button drops the pending choice, so a
									// later permission result cannot act on a stale track.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
						);
			} else {
				ActivityCompat.requestPermissions(
						this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
								requestCode);
			}
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_SET_ALARM:
			setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to read Podcast3269_playlist.json with the given maximum
	 * age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. onCreate passes 0 when it restores track-info state, and otherwise
	 * 24*60*60*1000 = 86,400,000 ms.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.action.LOAD", null, this, Podcast3269_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast3269_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Finishes a metadata fetch. The task and item are cleared first, so onSaveInstanceState no
	 * longer stores the item and a recreated activity does not start the fetch again. The dialog
	 * work is posted to the handler so it runs on the activity's thread, swapping the progress
	 * dialog for the info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and, when present, the download result. A null or
	 * empty result leaves only the item title and blank statistics. Otherwise a non-empty song
	 * title is added two line separators below, followed by online or offline (status != 0 means
	 * online), listeners, peak, maximum and bitrate lines. Artist, album and year are set empty,
	 * so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String line;
		final String newline = System.getProperty("line.separator");
		
		if (result == null || result == DownloadResult.empty()) {
			trackInfoTitle = item.title;
			line = "";
		} else {
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle()
							: item.title;
			line = getString(result.status != 0 
					? R.string.metadata_status_online
							: R.string.metadata_status_offline);
			line += newline + getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners);
			line += newline + getString(R.string.metadata_peak_listeners,
					result.peakListeners);
			line += newline + getString(R.string.metadata_max_listeners,
					result.maxListeners);
			line += newline + getString(R.string.metadata_bitrate,
					result.bitrate);
		}
		trackInfoShoutcast = line;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its enum name under
	 * REPEAT_MODE in a private preferences file. A toast appears only for a non-empty message, so
	 * the options-menu calls, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Copying the field into a local means the null check and the use see the same reference. This
	 * matters because CacheSyncTask calls it off the main thread while onStop can set the field to
	 * null.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The view is looked up lazily and cached; a missing view turns the call into a no-op.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Moves the audio service over to a freshly loaded copy of this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a freshly loaded copy to the service. If the service holds a playlist that matches
		// neither the current one nor, by isSamePlaylist, the new one, it is left alone. Otherwise
		// the playing index is recomputed when the service playlist's index no longer points at
		// the service's current item, first by item and then by uri. For example, an item that
		// moved from 3 to 5 becomes current index 5 in the new copy. The service's playback state
		// is then copied over before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingIndex = audioServicePlaylist.getCurrentIndex();
					// -1, or an index whose item differs from what the service is playing, means
					// the stored index cannot be trusted.
					if (playingIndex == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Creates the adapter on first use, with this activity as its click, context and adapter
	 * listener, and otherwise pushes the new playlist and cache source into the existing one. It
	 * then restores the scroll position and handles a pending autoplay with the same idle rule as
	 * onServiceConnected. Without a playlist or a service it returns early and leaves the requests
	 * for the service connection.
	 */
	private void bindAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, 
					this, 
					this, 
					playlist, 
					audioCacheService,
					R.layout.podcast_list_row_podcast3269));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			} 
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			boolean playlistMatches = playlist.isSamePlaylist(audioServicePlaylist);
			if (audioService.isStopped() 
					|| (audioService.isPaused()
							&& !playlistMatches)) {
				playTrack(autoPlayTrack);
			}
			// autoPlayTrack is reset whether or not playback started; playFirstPending is reset
			// after either branch.
			autoPlayTrack = -1;
		} else if (playFirstPending) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			boolean playlistMatches = playlist.isSamePlaylist(audioServicePlaylist);
			if (audioService.isStopped() 
					|| (audioService.isPaused()
							&& !playlistMatches)) {
				playTrack(0);
			}
		} else {
			return;
		}
		playFirstPending = false;
	}
	
	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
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
	 * Scrolls to the index saved by saveListPosition, defaulting to 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row. NO_POSITION, as with an empty list or a row taller than
	 * the viewport, is saved as 0. The playlist's playback state name and current index are
	 * written in the same commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Reacts to cache-service broadcasts. STATUS_CHANGE redraws the rows. DELETED shows a toast
	 * only when the uri belongs to this playlist. LOADED starts a new sync only for the two cache
	 * files this activity selects. ERROR shows a non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null 
						&& uri.length() > 0
						&& playlist != null) {
					playlist.indexOfUri(uri);
				}
				return;
			}

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null 
						&& uri.length() > 0
						&& playlist != null) {
					int trackIndex = playlist.indexOfUri(uri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast3269.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null 
						&& (filename.equals("audio_cache.dat")
								|| filename.equals("Podcast3269_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null 
						&& errorMessage.length() > 0) {
					Toast.makeText(Podcast3269.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	/**
	 * Reacts to audio-service broadcasts, but only while the service holds this playlist, so
	 * broadcasts about another playlist leave this screen untouched. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and the time label when a seek bar is set, and
	 * ERROR shows its message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the service isn't playing this playlist, don't update any UI elements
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
				return;
			} 
			
			if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
					}

				}
				return;
			} 
			
			if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} 
			
			if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} 
			
			if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Background pass over the playlist that makes the cache service's per-track states agree with
	 * the files on disk and with the audio service's current track. It returns true when it
	 * changed something, and onPostExecute then redraws the rows on the main thread. The loops
	 * check isCancelled between tracks, so onStop's cancel stops the pass between items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cacheChanged = false;
			AudioCacheService audioCacheService = Podcast3269.this.audioCacheService;
			if (playlist != null 
					&& audioCacheService != null) {
				// With external storage unavailable, allowCache is false, so every fileExists test
				// fails. Pinned entries are then unpinned and DOWNLOADED entries drop back to
				// NONE.
				boolean allowCache = StorageUtils.isExternalStorageAvailable();
				boolean allowQueue = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of its current item, so the per-track isSameAs check is made against
					// an empty item.
					AudioItem audioServiceTrack = playlistMatches
							? audioService.getCurrentItem()
									: AudioItem.empty();
					int trackCount = playlist.size();
					for (int trackIndex = 0; 
							trackIndex < trackCount && !isCancelled();
							trackIndex++) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isAudioServiceTrack = track.isSameAs(audioServiceTrack);
						// A pinned entry whose file has gone is unpinned. A DOWNLOADED entry that
						// is not pinned is pinned when its file exists and reset to NONE
						// otherwise; both count as a change.
						if (audioCacheService.isTracked(uri)) {
							CacheItem item = audioCacheService.getItem(uri);
							if (item.pinned) {
								boolean fileExists = allowCache && isCachedFilePresent(item.fileName);
								if (!fileExists) {
									audioCacheService.setPinned(uri, false);
									cacheChanged = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = allowCache && isCachedFilePresent(item.fileName);
								if (fileExists) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
							
							CacheItem.CacheState itemState = item.state;

							// QUEUED entries start downloading only when downloads are allowed and
							// the track is remote and not a live stream.
							if (allowQueue && itemState == CacheItem.CacheState.QUEUED) {
								// Start queued downloads
								if (track.isRemote()
										&& !track.type.isLiveStream()) {
									audioCacheService.download(track.uri, false);
								}

							} else if (itemState == CacheItem.CacheState.PLAYING
									|| itemState == CacheItem.CacheState.STREAMING) {
								// Listed as playing/streaming but not the audio service's current track: mark it stopped
								if (!playlistMatches
										|| !isAudioServiceTrack) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}
						
						// The service's current track is set to STREAMING or PLAYING while it
						// plays and to PAUSED while it is paused; a stopped service leaves the
						// state unchanged.
						if (playlistMatches
								&& isAudioServiceTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								cacheChanged = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run, since no current track is
					// known.
					int trackCount = playlist.size();
					for (int trackIndex = 0; 
							trackIndex < trackCount && !isCancelled();
							trackIndex++) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (audioCacheService.isTracked(uri)) {
							CacheItem item = audioCacheService.getItem(uri);
							if (item.pinned) {
								boolean fileExists = allowCache && isCachedFilePresent(item.fileName);
								if (!fileExists) {
									audioCacheService.setPinned(uri, false);
									cacheChanged = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = allowCache && isCachedFilePresent(item.fileName);
								if (fileExists) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			// The rows are redrawn only when this pass changed a state.
			if (!isCancelled()
					&& cacheChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Applies playlist-manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist
	 * with the manager's current one, reset repeat to OFF and keep the earlier shuffle mode.
	 * PLAYLIST_NOT_LOADED falls back to expanding from resources. An ERROR with ERROR_EXPANDING
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it must compare the
				// service's playlist with the old copy. A service with no playlist counts as a
				// match.
				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before replacement too, so the shuffle mode of the old playlist carries
				// over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromFile = Podcast3269_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					// The loaded copy is saved again after binding; the expanded branch below
					// skips this because expandPlaylist already asks the manager to save after
					// expanding.
					bindAdapter();
					savePlaylist();
					
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				return;
			} 
			
			if ("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} 
			
			// Same handling as PLAYLIST_LOADED, without the save, and it also ends the refresh
			// animation started by expandPlaylist.
			if ("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromFile = Podcast3269_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					bindAdapter();
					
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}
			
			if ("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} 
			
			// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
			// constant, so the extra must carry an exact enum name.
			if ("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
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
	 * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; both return without
	 * further work.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Hooks for the base activity: this is a list screen, not a detail screen, and its analytics
	 * title and type are the activity title string and "Podcast".
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast3269_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Turns a RingtoneManager type into its label for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Gives "podcast_event", the lower-cased type name plus "_event".
	 */
	private static final String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * A background color of -1 is ignored, so toolbarColor keeps its last real value.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Publishes an empty playlist shell, with name, manual source, current shuffle mode, repeat
	 * OFF and detail screen class, as the manager's current playlist. It then asks the manager to
	 * fill it from the files, titles, descriptions and types arrays and save it afterwards. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast3269_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast3269/podcast_playlist_59";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast3269_Episode";

		Podcast3269_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast3269_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast3269_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast3269_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast3269_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast3269_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();	
	}

	/**
	 * The local current index is set first and stays set even when the method returns early for
	 * lack of an adapter row or a service. Otherwise the playlist goes to the service, a play
	 * intent carries the index and, when the cache holds a non-negative progress value for the
	 * uri, a SEEK_TO so playback resumes there. A bind follows if the service is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track;
		if (adapter != null) {
			 track = adapter.getItem(trackIndex);
		} else {
			track = null;
		}
		if (track == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		if (audioCacheService != null) {
			int seekTo = audioCacheService.getProgress(track.uri);
			if (seekTo >= 0) {
				intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
			}
		}
		startService(intent);
		// Dropping the cached view makes the next setStatusText look it up again.
		trackTitleView = null;
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index yields an
	 * item, the item is not a live stream and, for ringtones, the device has telephony. The first
	 * failure shows a toast and stops. On success SetRingtoneService gets the item, the playlist
	 * folder and the type, and reports back by broadcast.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item == null) {
				Toast.makeText(
						this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream()) {
				Toast.makeText(
						this, 
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// Notification and alarm sounds pass this check without telephony; only ringtones need
			// a phone type other than PHONE_TYPE_NONE.
			if (!hasPhoneService()
					&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
		} else {
			Toast.makeText(
					this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// Every recognised group returns true even when its guard skips the action, so the menu
		// event counts as handled; an id of -1 falls through to the base class.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case MENUGROUP_SET_RINGTONE:
				// The system write-settings grant is sorted out first, through the settings screen
				// and onActivityResult, and setSoundWithPermission then handles the storage
				// permission.
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
					} else {
						setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
				}
				return true;
			case MENUGROUP_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
					} else {
						setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
					}
				}
				return true;
			case MENUGROUP_SET_ALARM:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
					} else {
						setSoundWithPermission(REQUEST_CODE_SET_ALARM, trackIndex);
					}
				}
				return true;
			case MENUGROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null
							&& track.isRemote()
							&& !track.type.isLiveStream()) {
						// A fresh request code per download keeps its auto-play PendingIntent
						// apart from earlier ones. When the cache service is not bound, the same
						// request is sent as a DOWNLOAD intent with AUTOPLAY set.
						int requestCode = RequestCodes.next();
						PendingIntent onCompletePending = buildPlayPendingIntent(
								this, playlist, trackIndex, track.title, requestCode);
						if (onCompletePending != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, onCompletePending);
							} else {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", onCompletePending);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast3269");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Download without auto-play, limited to remote tracks that are not live streams, sent
			// by direct call or by DOWNLOAD intent.
			case MENUGROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null
							&& track.isRemote()
							&& !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case MENUGROUP_CANCEL_DOWNLOAD:
				if (playlist != null
						&& audioCacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			// Shares describeTrack's text as text/plain; a missing playlist or track shows a toast
			// and no chooser opens.
			case MENUGROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							String shareText = describeTrack(track);
							if (shareText.length() == 0) {
								shareText = 
										getString(R.string.listening_to, 
												AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);									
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
				return true;
			case MENUGROUP_STREAM:
			case MENUGROUP_PLAY:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast3269");
				return true;
			// Pause and stop reach the service only when the chosen row is the service's current
			// track within this playlist; other rows are ignored.
			case MENUGROUP_PAUSE:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENUGROUP_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// For the service's current track the service seeks to 0 and the stored progress is
			// reset. For other tracks only the stored progress is reset, so the next playTrack
			// sends no resume position other than 0.
			case MENUGROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(trackIndex), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Only stores the item and opens the progress dialog; onPrepareDialog for
			// DIALOG_GETTING_INFO starts the actual fetch.
			case MENUGROUP_TRACK_INFO: 
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						trackInfoItem = track;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				return true;
			// Removes the cached copy by direct call, or by a DELETE intent when the cache service
			// is not bound; the DELETED broadcast then shows the toast.
			case MENUGROUP_DELETE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens the episode screen for the tapped index with CLEAR_TOP. The playlist is first
	 * published through setCurrentPlaylist, and the launch is wrapped in an ActivityLaunchAction
	 * passed to AdLoader.showInterstitial.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast3269_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast3269_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * Builds the per-track menu from the cache service's view of the track; without a bound cache
	 * service only Share can appear. Remote tracks not yet downloaded get download, cancel, stream
	 * and transport entries. Local or downloaded tracks get play, transport and delete entries
	 * based on the playlist's playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null
				|| !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem track = playlist.getItem(trackIndex);
		if (track != null) {
			menu.setHeaderTitle(track.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			if (track != null
					&& track.isRemote()
					&& !track.isLocalFile()
					&& !audioCacheService.isDownloaded(track.uri)) {
				// Download entries are hidden while the track is QUEUED, DOWNLOADING, DOWNLOADED
				// or PLAYING, and Download-and-play is also hidden while STREAMING. For example, a
				// QUEUED remote track shows Stream but neither download entry.
				if (showDownloadOption) {
					CacheItem.CacheState status = audioCacheService.getState(track.uri);
					if (status != CacheItem.CacheState.QUEUED
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING) {
						if (audioCacheService.getState(track.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(MENUGROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENUGROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENUGROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamStatus = audioCacheService.getState(track.uri);
				if (streamStatus != CacheItem.CacheState.STREAMING
						&& streamStatus != CacheItem.CacheState.DOWNLOADING
						&& streamStatus != CacheItem.CacheState.DOWNLOADED
						&& streamStatus != CacheItem.CacheState.PLAYING) {
					menu.add(MENUGROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				// Pause needs the current track to be playing; Stop needs playing or paused, and
				// Rewind then needs a position past 0. A non-current track with stored progress
				// above 0 gets Rewind alone.
				boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(MENUGROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack
						&& (audioService.isPlaying() 
								|| audioService.isPaused())) {
					menu.add(MENUGROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null 
							&& audioService.getPosition() > 0) {
						menu.add(MENUGROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(track.uri) > 0) {
					menu.add(MENUGROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Here Play is offered unless this row is the current track and the playlist state
				// is Playing. Pause is offered while Playing or Preparing, and Stop in any state
				// other than Stopped.
				boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				AudioService.PlaybackState trackState = playlist.playbackState;
				if (!isCurrentTrack
						|| trackState != AudioService.PlaybackState.Playing) {
					menu.add(MENUGROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if ((trackState == AudioService.PlaybackState.Playing)
							|| (trackState == AudioService.PlaybackState.Preparing)) {
						menu.add(MENUGROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if ((trackState != AudioService.PlaybackState.Stopped)) {
						menu.add(MENUGROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null 
							&& audioService.getPosition() > 0) {
						menu.add(MENUGROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(track.uri) > 0) {
					menu.add(MENUGROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				if (track != null
						&& audioCacheService.isDownloaded(track.uri)) {
					menu.add(MENUGROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(MENUGROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);	
		}
	}

	/**
	 * True when the bound service's playlist is this one by isSamePlaylist; false when either side
	 * is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant exists for system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephony == null
				|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				? true
						: false;
	}
	
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside taps go to onCancel.
	 */
	private void showPermissionRationale(
			String rationaleText, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder
		= new AlertDialog.Builder(this);
		builder.setMessage(rationaleText);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancel);
		builder.create().show();
	}
	
	/**
	 * Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
	 * animation when it finds the item.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears any remembered request, so a later menu rebuild does not start the animation
	 * again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * True for a non-null url that differs from lastBadHtml; onPrepareDialog uses it to choose
	 * between fetching live-stream info and showing an empty result.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null
				&& !url.equals(lastBadHtml);
	}
	
	/**
	 * Stores the pending choice and explains the need before opening the system write-settings
	 * screen for this package. onActivityResult with REQUEST_CODE_WRITE_SETTINGS resumes the
	 * action, and the negative button or a cancel drops it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
				);
	}
	
	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState can keep it.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Shows Share as an always-visible action or removes it. The refresh item is kept and cached
	 * only when needRefreshAction is set, and a remembered animation request is replayed once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable/disable "Go to current track" button
		MenuItem currentMenu = menu.findItem(R.id.goto_current_track);
		if (currentMenu != null) {
			boolean showButton = false;
			if (playlist != null 
					&& audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				if (playlistMatches
						&& playlistIndex != -1) {
					showButton = true;
				}
			}
			currentMenu.setVisible(showButton);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items handled here return true; others go to the base class. The repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch(item.getItemId()) {
		case R.id.preferences:
			itemHandled = true;
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// The break inside the check skips the toast; the toast appears only when the service is
		// not on this playlist or no current index is set.
		case R.id.goto_current_track:
			itemHandled = true;
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				if (playlistMatches
						&& playlistIndex != -1) {
					Intent intent = new Intent(this, Podcast3269_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlistIndex);
					Podcast3269_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			itemHandled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			itemHandled = true;
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast3269");
			break;
		case R.id.shuffle_mode_off: {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				itemHandled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				itemHandled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				itemHandled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		// Prefers the service's now-playing text, unless it equals the no_track string, followed
		// by its current item's uri. With no active service it uses describeTrack on the
		// playlist's current item, and with no text it falls back to the app name.
		case R.id.share:
			itemHandled = true;
			String shareText = "";
			if (audioService != null 
					&& audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioServiceTrack = audioService.getCurrentItem();
				if (audioServiceTrack != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioServiceTrack.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = 
						getString(R.string.listening_to, 
								AppUtils.getAppName(this, themeId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		}
		return itemHandled
				? true
						: super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen the pending action continues only when the grant is now
	 * present and both pending fields are set; otherwise the pending fields are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Android returns empty result arrays when the request is interrupted, hence the length check.
	 * The pending fields are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the list view, restores saved state and then picks the playlist source. If the
	 * manager is already loading or expanding, no new request is sent and the result comes back by
	 * broadcast. An expandable playlist is loaded asynchronously; otherwise it is built at once
	 * from the resource arrays and bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast3269_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppUtils.getAccentColor(this);
		}
		
		// Restore status from instance state
		boolean restoredLastRun = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was pending at save time; onCreate then passes a
			// maximum age of 0 to the load.
			restoredLastRun = trackInfoItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Track to start playing automatically, if any
		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		
		if (!Podcast3269_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast3269_track_types, R.array.Podcast3269_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(
						// Don't reload from the source when restoring track info state
						(showingTrackInfo || restoredLastRun)
						? 0
								// Otherwise reload after 24 hrs
								: 24*60*60*1000
						);
			} else {
				// Non-expandable playlists are filled synchronously through addTracks from the
				// four resource arrays and bound at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast3269/podcast_playlist_59";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast3269_track_files, R.array.Podcast3269_track_titles, R.array.Podcast3269_track_descriptions, R.array.Podcast3269_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast3269_Episode";
				playlist = resourceExpander.build();
				bindAdapter();
			}
		} else {
			// On a fresh start the expandable flag and refresh action are computed here; after
			// recreation the restored values stand. A running expansion gets its animation back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast3269_track_types, R.array.Podcast3269_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast3269_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is kept in displayRotation.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * The base class calls this to set the layout; this screen uses audio_main.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the banner into the same layout when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * Preparing DIALOG_GETTING_INFO starts the fetch. Live streams use Downloader, bundled assets
	 * use AssetInfoTask, and other tracks use RemoteInfoTask. Each one reports to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		// Sections with empty text are hidden together with their heading and divider line, so
		// blank artist, album and year from setTrackInfo leave no empty rows.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo
					&& trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out, restoring the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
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
		case DIALOG_GETTING_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// For a live stream whose uri differs from lastBadHtml a Downloader fetch
					// starts; for the same uri the empty result is shown at once.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						Downloader downloader = new Downloader(new Podcast3269TrackInfoDownloadListener(this, item));
						trackInfoTask = downloader;
						downloader.execute(item.uri);
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new Podcast3269TrackInfoLoadedCallback(this, item);
					
					if (item.isAsset()) {
						// Bundled asset file
						AssetInfoTask assetScraper = new AssetInfoTask(listener);
						trackInfoTask = assetScraper;
						try {
							String filename = item.uri;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null
									&& !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetScraper.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened still ends in the info dialog, filled
							// from the item alone with null as the result.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Remote file
						RemoteInfoTask streamScraper = new RemoteInfoTask(listener);
						trackInfoTask = streamScraper;
						streamScraper.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(Podcast3269.this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// OK and cancel both clear showingTrackInfo, so a later save no longer records the
			// dialog as open.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
					);
			dialog = builder.create();
			break;
		case DIALOG_GETTING_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and clears the pending item,
			// so a recreation will not start it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO);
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
	 * Cancels a running metadata fetch and drops the item and service references before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Marks that the activity is being rebuilt for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position is saved on each pause, so restoreListPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Used in onCreate instead
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The pending fetch item is stored only while set, which is how onCreate detects an unfinished
	 * fetch. The dialog's scroll offset is taken from the live view only while the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
				&& trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers each time the activity becomes visible;
	 * the null checks on the receivers stop a second registration if onStop has not run.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound with a START action and no startService call.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and then bound with BIND_IMPORTANT; when it is already
		// bound, the cache file selection from onServiceConnected is redone.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else {
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadCacheFileIfNotMarked("Podcast3269_cache.dat");
				}
			}
		}

		// Each receiver's filter lists the exact actions its onReceive handles, with the default
		// category added.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	/**
	 * For expandable playlists the manager's stored status decides what to do: EXPANDED expands
	 * again, and SAVED reloads with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast3269_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}

	/**
	 * Undoes onStart in an order that matters: the playlist is saved unless the manager is busy,
	 * the sync task is cancelled before the services go, and the adapter is cut off from the cache
	 * source before it is unbound.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Podcast3269_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		
		// The save is requested while audioCacheService still holds the bound instance, since the
		// unbind below sets it to null.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// Unregistering and nulling each receiver lets the next onStart register a new one.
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
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * The playlist is published to the manager before the SAVE intent, which carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager.action.SAVE", null, this, Podcast3269_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast3269_playlist.json");
		Podcast3269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service while it plays this playlist; otherwise they move the local cursor and redraw.
	 * Shuffle toggles the mode with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = playlist != null
						? playlist.getCurrentIndex()
								: 0;
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast3269");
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			String message;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
			// playlist or mode counted as OFF; setRepeatMode saves the new mode and shows its
			// message.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode
							: Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
}
