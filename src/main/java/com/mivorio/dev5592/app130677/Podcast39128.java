/*
 * Activity that lists podcast episodes in a RecyclerView and drives playback, downloads and
 * ringtone setting for them. In onStart it binds AudioService for playback and AudioCacheService
 * for download and cache state, and registers four local broadcast receivers; onStop undoes all of
 * it. The playlist field is the shared state: it is built straight from resource arrays, or loaded
 * and expanded by the Podcast39128_PlaylistManager service, whose results arrive through
 * PlaylistManagerReceiver. It is handed to the audio service when that service binds, and
 * CacheSyncTask reconciles each item's cache state with the files on disk and with what is
 * playing. Context menu groups double as action codes, and the track info dialog is driven through
 * showDialog and onPrepareDialog, with its contents kept across recreation in the saved instance
 * state.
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

public class Podcast39128 extends MivorioActivity
	implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
				PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	
	/**
	 * -1 means the accent colour has not been looked up yet; onCreate fills it from AppUtils, and
	 * it is passed along when the app name is used as fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, or -1
	 * when nothing is pending; the rationale dialog also uses it as the permission request code.
	 */
	private int pendingPermissionGroup = -1;
	/**
	 * Playlist index of the track waiting on that grant, -1 when none; it is reset together with
	 * pendingPermissionGroup on every outcome.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * Static switch that decides whether the download entries are added to the item context menu.
	 */
	private static boolean s_showDownloadItems = true;

	private static MivorioActivity.ParentChecker s_parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog both switch on these.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart and playTrackAt
	 * do not bind a second time while the connection is still pending.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	/**
	 * cacheBound is set by the connection callback, while cacheStarted is set as soon as the cache
	 * service is started and bound in onStart; onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * These gate context menu groups 1 to 3 in onContextItemSelected; a group whose flag is false
	 * does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;

	/**
	 * Records a refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is inflated, and it is kept in the saved state.
	 */
	private boolean progressPending;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean showShareAction = true;

	private AudioService audioService;

	/**
	 * True when the playlist comes from the PlaylistManager service rather than straight from
	 * resources; it decides whether onStop saves and onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh item stays in the options menu.
	 */
	private boolean refreshNeeded;
	private boolean configChanging;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private String statusText;
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private CacheStatusSource metadataTask;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int pendingFlagsMask = s_ALL_FLAGS;
	private int lastFlagsMask = s_ALL_FLAGS;
	/**
	 * Asks refreshList or onServiceConnected to start the first track once both a playlist and the
	 * audio service are present.
	 */
	private boolean playlistRefreshPending;
	private int displayRotation = -1;
	private int toolbarColor;
	
	private static final int s_ALL_FLAGS = 0xDFFFFFFF;

	/**
	 * Contents of the track info dialog; onSaveInstanceState stores all of them and onCreate
	 * restores them, so the dialog can be rebuilt after recreation.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * The running track info task, cancelled from onDestroy or when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask loadingTask;
	/**
	 * Last stream URL recorded as bad; isNewBadHtml compares against it and it is saved under the
	 * "LastBad7Html" key. Volatile because it is read and written outside the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index to play automatically, taken from the "AutoPlayTrack" extra only on a fresh
	 * launch; -1 means none and it is reset once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created while the activity is being constructed, so posts run on the main thread; used to
	 * change dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the elapsed time label between visible and invisible, keeping the next state
	 * in blinkVisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? (View.VISIBLE) : (View.INVISIBLE));
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// The binder carries a reference to the service; the instance it yields may be null, which
		// the check a few lines down allows for.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;
			updateActionBarIfServiceChanged();
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// If the service has no playlist it adopts this one; if it already holds the same
				// playlist, the activity swaps to the service's instance so current index and
				// playback state agree, and the adapter is pointed at it too.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2 /*STREAM*/;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
					audioService.playerType = 2 /*STREAM*/;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// Starts a cache reconciliation now that playback state can be read from the
				// service.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// The service counts as idle when stopped, or when paused on some other playlist;
				// only then may an auto-play or pending refresh start a track. Either way the
				// request is consumed so it does not fire again on a later bind.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& ! playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					if (serviceIdle) {
						playTrackAt(0);
					}
					playlistRefreshPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide the current track
			// item against the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect the cache service is told which cache file is current and to load this
			// activity's own cache file unless it is already marked as loaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast39128_cache.dat");
			
			// Reactivates the audio service when it is already playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			
			// Gives the adapter its cache status source so rows can show download state; the
			// disconnect callback takes it away again.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}

			// Reconciles cache states now that the cache service is present.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the cache link so the adapter stops querying a service that is gone.
			cacheBound = false;
			metadataTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	// Updates the seek bar and the elapsed time once a second while the track is playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Shows the service's current position on the seek bar and as elapsed time; a position
			// of -1 shows "0:00". It re-posts itself every second only while playing, so it stops
			// by itself on pause or stop.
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
					return;
				}
				updateActionBarIfServiceChanged();
			}
		}
	};

	/**
	 * Background pass over every playlist item that brings the cache service's records in line
	 * with the files on disk and with the audio service's current item; it returns true when
	 * anything changed so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once, so that onStop clearing the field cannot affect this run.
			final AudioCacheService audioCacheService = Podcast39128.this.audioCacheService;
			// Set whenever a record is altered; it becomes the task result.
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable every existence check below is false, so
				// pinned items get unpinned and downloaded items fall back to NONE.
				boolean persistMetadata = StorageUtils.isExternalStorageAvailable();
				// Whether queued items may be handed back to the downloader during this pass.
				boolean queueCleanup = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean syncWithService = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead of the service's item, and syncWithService also blocks the
					// current-item branch below.
					AudioItem currentItem = (syncWithService) ? (audioService.getCurrentItem()) : (AudioItem.empty());
					int numTracks = playlist.size();
					// isCancelled is checked on each iteration, so cancelling from onStop ends the
					// loop early.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							boolean isCurrent = (item.isSameAs(currentItem));
							if (audioCacheService.isTracked(sourceUri)) {
								CacheItem cacheItem = audioCacheService.getItem(sourceUri);
								if (cacheItem.pinned) {
									// Unpin the item if its file no longer exists.
									boolean exists = (persistMetadata && cachedFileExists(cacheItem.fileName));
									if (! exists) {
										audioCacheService.setPinned(sourceUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the item if its file still exists.
									boolean exists = (persistMetadata && cachedFileExists(cacheItem.fileName));
									if (exists) {
										audioCacheService.setPinned(sourceUri, true);
									} else {
										audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote items that are not live streams are passed to
								// download again; live streams are never downloaded.
								if (queueCleanup && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && ! item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (! syncWithService || (! isCurrent))) {
									audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; a stopped service leaves the record as it
							// is.
							if (syncWithService && isCurrent) {
								// Check the playing and paused flags and update the indicator accordingly
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the pin and file-existence reconciliation
					// runs; playback states are left untouched.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							if (audioCacheService.isTracked(sourceUri)) {
								CacheItem cacheItem = audioCacheService.getItem(sourceUri);
								if (cacheItem.pinned) {
									// Unpin the item if its file no longer exists.
									boolean exists = (persistMetadata && cachedFileExists(cacheItem.fileName));
									if (! exists) {
										audioCacheService.setPinned(sourceUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the item if its file still exists.
									boolean exists = (persistMetadata && cachedFileExists(cacheItem.fileName));
									if (exists) {
										audioCacheService.setPinned(sourceUri, true);
									} else {
										audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Redraws only when the pass changed something and the task was not cancelled in the
		 * meantime.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (! isCancelled()) {
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	
	/**
	 * Wraps the play intent for AudioService in a PendingIntent; callers pass distinct request
	 * codes so one track's intent does not replace another's.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(
				context,
				requestCode,
				intent,
				0);
	}
	
	/**
	 * Builds the PLAY request for AudioService with track index, player type 2, playlist id,
	 * manager prefix and optional title. It also embeds a PendingIntent that asks the playlist
	 * manager to load the saved JSON playlist.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast39128_PlaylistManager.getPrefix());
		// The title extra is left out for null or empty titles.
		if (title != null && ! title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}
		Intent loadPlaylistIntent = Podcast39128_PlaylistManager.createLoadIntent(context, "Podcast39128_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text for an item. Example: title "Ep 1", artist "Ann", no album and a date
	 * gives "Ep 1 (Ann, <formatted date>) " followed by the item URI. With no title the URI alone
	 * is used, and with neither the label is empty. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or date is
				// present; each present part after the first is preceded by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date through DateUtils in the device's format.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				// Title is known to be non-empty on this branch, so a space always separates it
				// from the URI.
				trackLabel = ((title.length() > 0) ? (title + " ") : (title)) + item.uri;
			} else {
				// If the track has no title, show the URL.
				if (item.uri != null && item.uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Stores the request as pending, then checks storage write permission. Without it, a rationale
	 * dialog or a direct request is shown with the kind as request code, and
	 * onRequestPermissionsResult finishes the job. With it, kind 1, 2 or 3 maps to sound type 1, 2
	 * or 4 right away.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionGroup = type;
		pendingPermissionItem = trackIndex;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is used only when the platform says one should be shown; its
			// positive button requests the permission with the pending kind as request code, and
			// any other outcome clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Podcast39128.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingPermissionGroup);
									return;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									return;
								}
								default:
								{
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									return;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
			return;
		}
		// Menu kinds 1, 2 and 3 map to sound types 1, 2 and 4, the values getRingtoneTypeName
		// accepts.
		switch (type) {
		case 1:
		{
			setRingtoneOrSound(trackIndex, 1);
			break;
		}
		case 2:
		{
			setRingtoneOrSound(trackIndex, 2);
			break;
		}
		case 3:
		{
			setRingtoneOrSound(trackIndex, 4);
			break;
		}
		}
		// Cleared here because the request was completed with permission already held.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Negative indexes are ignored. The playlist is handed to the PlaylistManager so the episode
	 * activity can read it, and the launch goes through AdLoader.showInterstitial, which receives
	 * the launch as an action to run.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		
		// Put episode activities in the back stack so clicking Home will bring you back to the list.
		Intent intent = new Intent(this, Podcast39128_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast39128_PlaylistManager.setPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * not a live stream, and for ringtones (type 1) a device with telephony. Each failure shows a
	 * toast; otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * type.
	 */
	private void setRingtoneOrSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? (playlist.getItem(index)) : (null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (! isPhoneDevice() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set the selected track as the phone's ringtone, notification or alarm sound.
						Intent intent = new Intent(Podcast39128.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps sound type 1, 2 or 4 to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
		{
			resId = R.string.ringtone;
			break;
		}
		case 2:
		{
			resId = R.string.notification_sound;
			break;
		}
		case 4:
		{
			resId = R.string.alarm_sound;
			break;
		}
		default:
		{
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(resId);
	}
	
	/**
	 * Scrolls to the list position saved by savePrefs under "listIndex", or to the top when none
	 * was saved.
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
	 * Saves the first fully visible row, plus the playlist's playback state and current index when
	 * a playlist exists, into the activity's private preferences.
	 */
	private void savePrefs() {
		// Dump the list status.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is saved instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Save the player state along with the index of the current track.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// pauses or the playlist is refreshed.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Records the pending request and asks the user to grant write-settings access; OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes from
	 * there.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionGroup = type;
		pendingPermissionItem = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						return;
					}
					default:
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						return;
					}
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

	/**
	 * On return from the write-settings screen, if access was granted and a request is still
	 * pending, setting the sound resumes, which may still ask for storage permission; if access
	 * was refused the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * May be called by task listeners off the main thread, so the dialog change is posted to the
	 * handler. Clearing loadingTask and trackInfoItem first stops onSaveInstanceState from
	 * recording a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		loadingTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog, fills the info fields, starts the info dialog
					// scrolled to the top and shows it.
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					setTrackInfoFromResult(item, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With a non-empty download result the title gains the song title after two line breaks and
	 * the trackInfoShoutcast text lists status (online when status is non-zero), listeners, peak,
	 * maximum and bitrate. Otherwise only the item title is used. Artist, album and year are
	 * emptied, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfoFromResult(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		if (result != null && result != DownloadResult.empty()) {
			final String nl = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + nl + nl + result.getSongTitle()) : (item.title);
			shoutcastInfo = getString(result.status != 0 ? (R.string.metadata_status_online) : (R.string.metadata_status_offline))
					+ nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private static boolean updateActionBarIfServiceChanged() {
		return false;
	}

	/**
	 * Reads the cache field once so a concurrent onStop clearing it cannot cause a null
	 * dereference midway; null or empty names count as missing.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService cache = audioCacheService;
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Pushes newPlaylist to the audio service. If the service holds a playlist that is neither
	 * matched by the current one nor the same as the new one, nothing is changed. Otherwise the
	 * service's current track is carried into the new playlist and its playback state copied. A
	 * service with no playlist simply receives the new one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index that is not valid for the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2 /*STREAM*/;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone kinds used by setRingtoneWithPermission and map to
	 * sound types 1, 2 and 4. A cancelled request arrives with empty arrays and does nothing. The
	 * pending request is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case 1:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted.
				setRingtoneOrSound(pendingPermissionItem, 1);
			}
			break;
		}
		case 2:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted.
				setRingtoneOrSound(pendingPermissionItem, 2);
			}
			break;
		}
		case 3:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted.
				setRingtoneOrSound(pendingPermissionItem, 4);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * True for a non-null URL different from lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && ! url.equals(lastBadHtml));
	}

	/**
	 * Keeps the text for the saved state and looks up the title view lazily, since playTrackAt and
	 * onStop drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks up the elapsed time view lazily and ignores the call when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventCategory() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Moves the playlist cursor, then starts AudioService on that track if both the adapter item
	 * and the service are present. A progress saved in the cache is passed as SEEK_TO so playback
	 * resumes there. The service is bound if it is not yet, with serviceStarting guarding against
	 * a second bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (adapter.getItem(index)) : (null);
		if (item != null && audioService != null) {
			// Play the item.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2 /*STREAM*/;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast39128.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				// Negative progress means nothing saved, so the track starts from the beginning.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Dropped so setStatusText looks the view up again.
			titleView = null;
			if (! serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Transport buttons send the service's play, pause or stop action. Play resumes at the
	 * playlist's current index, or 0 without a playlist. Previous and next go through the service
	 * only while it plays this playlist; otherwise they move the local cursor and redraw.
	 */
	@Override
	public void onClick(View view) {
		Intent i;
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2 /*STREAM*/;
					i = new Intent(audioService.getPlayAction(), null, Podcast39128.this, audioService.getClass());
					i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
					i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(i);
					getEventCategory();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast39128");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					i = new Intent(audioService.getPauseAction(), null, Podcast39128.this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					i = new Intent(audioService.getStopAction(), null, Podcast39128.this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					i = new Intent(audioService.getPreviousAction(), null, Podcast39128.this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast39128.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					i = new Intent(audioService.getNextAction(), null, Podcast39128.this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast39128.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE and the toast names the new state;
				// without a playlist only the toast is shown.
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				// One Toast is reused, so quick taps replace the text instead of queueing toasts.
				if (toast == null) {
					toast = Toast.makeText(Podcast39128.this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? (playlist.repeatMode) : (Playlist.RepeatMode.OFF);
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing mode counts as
				// OFF.
				switch (mode) {
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist and persists its name under "REPEAT_MODE"
	 * in a named preferences file. A null or empty message skips the toast, which is how the
	 * options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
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
	 * True only when the service holds the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Takes the playlist's own shuffle mode first, then the service's, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Cancels a track info fetch still running so it cannot post into a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id is the action and its item id
	 * is the row index, which onContextItemSelected reads back. Cache-related entries appear only
	 * while the cache service is bound; share appears whenever sharing is enabled.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		
		if (playlist != null && playlist.isValidIndex(index)) {
			
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null) {
				// Remote items not yet downloaded get the download, cancel, stream, pause, stop
				// and rewind choices; local or downloaded items take the other branch.
				if (item != null && item.isRemote() && ! item.isLocalFile() && (! audioCacheService.isDownloaded(item.uri))) {
					if (s_showDownloadItems) {
						CacheItem.CacheState state = (audioCacheService != null) ? (audioCacheService.getState(item.uri)) : (null);
						// Downloading is offered only when the item is not queued, downloading,
						// downloaded or playing; "download and play" is also hidden while it
						// streams.
						boolean downloadable = (audioCacheService != null
								&& state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
						if (downloadable) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					// If it's downloading, give the user the opportunity to cancel.
					if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					// If it isn't already streaming, downloading or downloaded, offer to stream it.
					CacheItem.CacheState streamState = (audioCacheService != null) ? (audioCacheService.getState(item.uri)) : (null);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean streamable = (audioCacheService != null
							&& streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING);
					if (streamable) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// Show the pause/stop/rewind options if this is the currently playing item.
					boolean selectedItemIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					if (selectedItemIsPlaying && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (selectedItemIsPlaying && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// For any other row, rewind is offered when the cache holds a saved
						// position greater than zero.
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean selectedItemIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is current and its state is Playing; pause
					// appears while Playing or Preparing, stop unless Stopped, and delete for
					// downloaded files.
					if (! selectedItemIsPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (selectedItemIsPlaying) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on group id, with the item id as playlist index. Groups 1 to 3 set sounds through
	 * the permission flow, 4 shares, 6 fetches track info, 11 to 13 download or cancel, 14 and 15
	 * play, 16 to 18 pause, stop or rewind, 19 deletes. An index of -1 or an unknown group goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
			{
				if (ringtoneAllowed) {
					// Write-settings access is checked first; when missing, the user is sent to
					// the settings screen and the flow resumes from onActivityResult.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4:
			{
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildTrackLabel(audioItem);
							// Falls back to naming the app when the label comes out empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			}
			case 6:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to choose how to fetch the info.
						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			case 11:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
						// A fresh request code gives this download its own PendingIntent, which
						// the cache service uses to start playback once the file is ready.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventCategory();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast39128");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:		// fall through
			case 15:
			{
				playTrackAt(index);
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast39128");
				break;
			}
			case 16:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2 /*STREAM*/;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast39128.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.playerType = 2 /*STREAM*/;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast39128.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					// Rewinding the track that is playing seeks the service to 0 and clears the
					// saved position; for any other track only the saved position is cleared,
					// which removes its resume label.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2 /*STREAM*/;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						// Clear the "Resume from N:NN" label with a regular (non-streaming) rewind operation.
						audioCacheService.setProgress(playlist.getUri(index), 0);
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
			}
			case 19:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				handled = super.onContextItemSelected(item);
				break;
			}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Restores saved dialog and menu state, then gets a playlist. Unless the manager is already
	 * loading, an expandable playlist is requested from the manager, and otherwise one is built
	 * straight from the resource arrays. While a load is in flight, the result arrives through
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39128_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info is being restored when the dialog was showing or a fetch was in progress,
			// which changes the playlist age accepted below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh launch, so recreation does not restart
		// playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// playlistRefreshPending is always false from here on, so only an auto-play track starts
		// playback on its own.
		playlistRefreshPending = false;
		if (! Podcast39128_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39128_track_types,
					R.array.Podcast39128_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Reload right away when restoring track info, otherwise accept a playlist up to a day old.
				loadPlaylist((! trackInfoShowing && ! restoringTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast39128/podcast_playlist_16";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast39128_track_files,
						R.array.Podcast39128_track_titles,
						R.array.Podcast39128_track_descriptions,
						R.array.Podcast39128_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39128_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On recreation playlistExpandable and refreshNeeded came from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39128_track_types,
						R.array.Podcast39128_track_files);
			}
			// Shows the refresh animation while an expansion is still running.
			if (Podcast39128_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// Keeps the rotation seen at creation time.
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialogs are created once per id and refilled by onPrepareDialog on each show. Closing the
	 * info dialog clears trackInfoShowing. Cancelling the progress dialog cancels the fetch and
	 * removes the dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			}
			case GET_TRACK_INFO_DIALOG_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (loadingTask != null) {
							loadingTask.cancel(true);
							loadingTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar or removed. The refresh item is kept only when
	 * refreshNeeded and stored so the refresh animation can expand it; an animation requested
	 * earlier starts here.
	 */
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
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handles the options menu. The current track item opens the episode screen only when the
	 * service plays this playlist with a current index set. Shuffle choices change the playlist
	 * but leave handled false, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				boolean opened = false;
				if (playlist != null && audioService != null) {
					boolean syncWithService = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (syncWithService && currentIndex != -1) {
						intent = new Intent(Podcast39128.this, Podcast39128_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast39128_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
						opened = true;
					}
				}
				if (! opened) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			// The list position is saved before expanding so refreshList can scroll back to it.
			case R.id.refresh:
			{
				savePrefs();
				expandPlaylist();
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast39128");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share text prefers the service's now playing text, skipping the "no track"
				// string, followed by the current URI; otherwise the playlist's current item label
				// is used, and finally the app name.
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Podcast39128.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return (handled) || (super.onOptionsItemSelected(item));
	}

	/**
	 * When the refresh item does not exist yet, progressPending stays true and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean forStart = true;
		if (refreshMenuItem != null) {
			forStart = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressPending = forStart;
	}

	/**
	 * Collapses the refresh action view if present and clears any pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Stop the animation.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// List position and playback state are saved on every pause so restoreListPosition can
		// return to them.
		savePrefs();
		configChanging = false;
	}

	/**
	 * For the info dialog, each section (title, artist, album, year, trackInfoShoutcast,
	 * description) is shown only when its text is non-empty, with heading, divider and text hidden
	 * together. For the progress dialog, the fetch for trackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
			{
				if (trackInfoShowing && trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? (trackInfoTitle) : (getString(R.string.track_has_no_title)));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can be applied.
								scrollView.post(new Runnable() {
									@Override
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
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GET_TRACK_INFO_DIALOG_ID:
			{
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams are fetched with Downloader unless the URL equals lastBadHtml,
					// in which case an empty result is shown right away.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							Downloader task = new Downloader(new Podcast39128TrackInfoDownloadListener(this, item));
							loadingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new Podcast39128TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							loadingTask = task;
							try {
								String trackPath = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Asset paths are resolved inside the playlist folder when it is
								// set: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
								if (audioFolder != null && ! "".equals(audioFolder)) {
									trackPath = audioFolder + "/" + trackPath;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
							} catch (IOException e) {
								e.printStackTrace();
								loadingTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							loadingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch the progress dialog is removed again.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Shows the current track item only when the service plays this same playlist and a current
	 * index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean hideMenuItem = true;
			if (playlist != null && audioService != null) {
				boolean syncWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				hideMenuItem = (! syncWithService) || currentIndex == -1;
			}
			menuItem.setVisible(! hideMenuItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager-built playlists: an EXPANDED status triggers a new expansion, while SAVED
		// reloads the saved file if it is under a day old.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast39128_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Uses the same keys onCreate reads. A fetch in progress is recorded through trackInfoItem,
	 * and the dialog scroll offset is captured only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			// Save the previous scroll position.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Bind the playback service to this activity, if necessary.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound; BIND_AUTO_CREATE creates it for the binding.
		if (! serviceBound && ! serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, Podcast39128.this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// When already bound, only the cache file selection is redone.
		if (! cacheBound && ! cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast39128_cache.dat");
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so there is one registration per start.
		if (audioCacheReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
	}
	
	/**
	 * Reverses onStart. An expandable playlist is saved unless the manager is already saving, the
	 * sync task is cancelled, the audio service is unbound, the adapter loses its cache source,
	 * and a cache save is requested before the cache connection is dropped. Receivers are
	 * unregistered and view references cleared.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (! Podcast39128_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		// Cancel the cache sync task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
	
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
	
		// Runs before audioCacheService is set to null below, so the request is made while the
		// reference is still held.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * Updates the screen from AudioService broadcasts. Everything is ignored unless the service
	 * plays this activity's playlist: a state change redraws the list, a position change moves the
	 * seek bar and time, and an error message goes to the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore if it's not the same as our current playlist.
			if (! isPlayingThisPlaylist()) {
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
				} else {
					updateActionBarIfServiceChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text.
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Reacts to cache broadcasts. A status change redraws the list, a deletion of a file in this
	 * playlist shows a toast, and a load of either cache file name starts a new sync pass and
	 * redraws. An error shows its message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean statusChange = "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action);
			if (statusChange) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				boolean downloaded = "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action);
				boolean alreadyInCache = "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
				if (downloaded || alreadyInCache) {
					String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && playlist != null) {
						playlist.indexOfUri(fromUri);
					}
					return;
				} else {
					if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
						String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
						if (fromUri != null && fromUri.length() > 0) {
							if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
								Toast.makeText(Podcast39128.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
							}
						}
						return;
					} else {
						if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
							String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
							if (fileName != null && (fileName.equals("audio_cache.dat")
									|| fileName.equals("Podcast39128_cache.dat"))) {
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
						} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
							return;
						} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
							String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
							if (errorMessage != null && errorMessage.length() > 0) {
								Toast.makeText(Podcast39128.this, errorMessage, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. Load and expand both install the new
	 * playlist with repeat OFF and the previous shuffle mode, push it to the service and refresh
	 * the list. A load also saves it, a missing saved playlist triggers an expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: the service is followed
				// when it has no playlist or holds the same one.
				boolean syncWithService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the shuffle mode is carried over from the previous
				// playlist.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist newPlaylist = Podcast39128_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				} else {
					// A null result leaves the current playlist in place and ends handling.
					return;
				}

				syncPlaylistWithService(playlist);
				refreshList();

				savePlaylist();
				if (syncWithService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2 /*STREAM*/;
				}

				updateActionBarIfServiceChanged();
				supportInvalidateOptionsMenu();
			} else if ("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load failed because there was no saved playlist to load, so expand the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncWithService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist newPlaylist = Podcast39128_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();

					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2 /*STREAM*/;
					}

					supportInvalidateOptionsMenu();
				}
				// The animation stops even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist has been saved.
			} else if ("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
						break;
					}
					default:
					{
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
	 * results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.action.LOAD", null,
			Podcast39128.this, Podcast39128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39128_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.action.SAVE", null,
			Podcast39128.this, Podcast39128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39128_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE request
		// starts.
		Podcast39128_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying name, source, shuffle, repeat and detail
	 * activity, then sends the resource array ids to expand from. The manager saves to the JSON
	 * file after expanding and reports through PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast39128_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast39128/podcast_playlist_16";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39128_Episode";
		Podcast39128_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39128_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39128_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39128_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39128_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39128_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	
		startRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist and cache source,
	 * then restores the scroll position. With a playlist and service present, an auto-play track
	 * starts when the service is stopped or paused on another playlist; that request is then
	 * consumed.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast39128));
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
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean syncWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! syncWithService)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistRefreshPending) {
				boolean syncWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! syncWithService)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			playlistRefreshPending = false;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return s_parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 leaves the previous toolbar colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tabIndex) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	/**
	 * Before Android M apps need no runtime grant to write system settings, so true is returned
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without
	 * telephony, where setRingtoneOrSound refuses ringtones.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; read-only or absent storage gives
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
