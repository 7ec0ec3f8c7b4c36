/*
 * onCreate builds the playlist or asks the playlist manager service to load or expand it; onStart
 * binds the audio and cache services and registers four local receivers, and onStop may save, then
 * unbinds and unregisters. Manager results arrive by broadcast, and the new playlist then goes to
 * the audio service with its place kept before the adapter is refreshed. Each service connection
 * starts a CacheSyncTask that reconciles cache records with files and the playing track. Track
 * info uses two managed dialogs sharing the pendingItem, pendingTask and trackInfo fields, and
 * ringtone actions chain a settings check, a storage permission request and SetRingtoneService.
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
 * Podcast episode list. It binds the audio and cache services, shows each episode's cache and
 * playback state, and handles play, download, ringtone and share actions. Playlists are loaded,
 * expanded and saved through Podcast32843_PlaylistManager and reported back by broadcast.
 */
public class Podcast32843 extends MivorioActivity
		implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * AUDIO_CACHE_FILE and CACHE_FILE are set on the cache service on every connect and on every
	 * start while bound, and a LOADED broadcast naming either file starts a new sync.
	 */
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	/**
	 * File the playlist manager loads from and saves to; the play pending intent also carries a
	 * load request for it.
	 */
	private static final String PLAYLIST_FILE = "Podcast32843_playlist.json";
	private static final String CACHE_FILE = "Podcast32843_cache.dat";

	/**
	 * Keys in this activity's own preferences, written by saveScrollPosition. Only the list index
	 * is read back, by restoreScrollPosition.
	 */
	private static final String KEY_TRACK_LIST_POSITION_Track = "listIndex";
	private static final String KEY_CURRENT_TRACK_Track = "currentTrack";
	private static final String KEY_PLAYER_STATE_Track = "playerState";

	/**
	 * Bundle keys for onSaveInstanceState. The scroll key is written only while the info dialog is
	 * showing, so onCreate falls back to 0 when it is missing.
	 */
	private static final String KEY_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_INSTANCE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String KEY_INSTANCE_START_REFRESH_ANIM = "StartProgressWhenActionReady";
	private static final String KEY_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_INSTANCE_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialog API: 3 is the indeterminate progress dialog whose preparation
	 * starts the lookup, and 2 is the info dialog filled from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Static and never reassigned in this class, so the download entries depend only on the item's
	 * cache state.
	 */
	private static boolean downloadMenuEnabled = true;

	private SeekBar seekBar;
	private TextView statusView;
	private TextView currentTimeView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text given to the status view. It is kept apart from the view so it can be saved and
	 * shown again after recreation.
	 */
	private String statusText;

	// Services and binding
	int colorIndex = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * cacheBindRequested is set when bindService is called and cacheBound when the connection
	 * arrives. onStop unbinds when either is set and then clears both, so each start binds at most
	 * once.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private Playlist playlist;
	private CacheStatusSource cacheStatusSource;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * True when the track resources need expanding through the manager. It decides whether the
	 * playlist is loaded on create, saved on stop and reloaded or expanded on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both service and playlist are ready. refreshList and
	 * onServiceConnected reset it after acting on it.
	 */
	private boolean playFirstOnLoad;
	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	private boolean refreshSpinning;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
	 * across recreation with the other menu flags.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean retainingInstance;
	/**
	 * Latest sync task. Each connection or cache reload replaces it, and onStop cancels it and
	 * clears the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read in onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Info dialog content. setTrackInfo or the lookup callbacks write these before dialog 2 is
	 * shown, onPrepareDialog reads them, and they are saved with the instance state so a recreated
	 * dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before dialog 3, that dialog's
	 * preparation reads it, and a result, error or cancel clears it.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by download callbacks, which may run off the main thread; volatile makes the new
	 * value visible to the main thread. A live stream whose URI equals it is not downloaded again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be open. Its OK button and cancel clear it, onPrepareDialog fills
	 * the views only while it is set, and onCreate uses it to pick the playlist age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * Each flag gates one context group: ringtone 1, notification 2, alarm 3. shareEnabled gates
	 * group 4 and shareActionEnabled the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private int displayRotation = -1;
	/**
	 * Track index to start once service and playlist are both ready, or -1 for none.
	 * onServiceConnected or refreshList uses it up once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Intent actions for the playlist manager, cache service and audio service. The manager
	 * actions include this class name, matching the broadcast actions the playlist receiver
	 * filters on.
	 */
	private static final String ACTION_PLAYLIST_LOAD =
			"com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND =
			"com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE =
			"com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.SAVE";
	private static final String ACTION_CACHE_START =
			"com.mivorio.dev5592.app130677.AudioCache.action.START";
	private static final String ACTION_CACHE_DOWNLOAD =
			"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE =
			"com.mivorio.dev5592.app130677.AudioCache.action.DELETE";
	private static final String ACTION_AUDIO_START =
			"com.mivorio.dev5592.app130677.audio.action.START";
	private static final String ACTION_AUDIO_PLAY =
			"com.mivorio.dev5592.app130677.audio.action.PLAY";

	private static final String EXTRA_TRACK_INDEX =
			"com.mivorio.dev5592.app130677.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI =
			"com.mivorio.dev5592.app130677.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY =
			"com.mivorio.dev5592.app130677.extra.AUTOPLAY";
	private static final String EXTRA_PLAYER_TYPE =
			"com.mivorio.dev5592.app130677.extra.PLAYER_TYPE";
	private static final String EXTRA_AUTOPLAY_INTENT =
			"com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev5592.app130677.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT =
			"com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
			"com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE =
			"com.mivorio.dev5592.app130677.extra.TITLE";
	private static final String EXTRA_SEEK_TO =
			"com.mivorio.dev5592.app130677.extra.SEEK_TO";

	/**
	 * Pending ringtone request: type 1, 2 or 3 and the list position, or -1 for none. The
	 * permission dialogs, onActivityResult and onRequestPermissionsResult all read and clear
	 * these.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Kept outside 1 to 3, which are used as storage permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single reused toast for the shuffle and repeat messages.
	 */
	private Toast toast = null;
	private int pendingSeek = -536870913;
	private int savedSeek = -536870913;

	/**
	 * serviceBindRequested is set when bindService is called, in onStart or playTrack, and
	 * serviceBound when the connection arrives. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// An empty service gets this playlist. If it already holds the same playlist as
				// another object, the service's object is adopted, so rows and service share one
				// index and state. A different playlist on the service is left untouched.
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(current)) {
					// The adapter is pointed at the adopted object, so its rows read the same
					// playlist the service moves through.
					playlist = current;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}

				// Replaces the reference to an earlier sync task. Only the latest one is cancelled
				// in onStop.
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// Same rule as in refreshList: a pending auto-play starts only when the service is
				// idle in this sense, and the request is dropped either way.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					if (serviceIdle) {
						playTrack(0);
					}
					playFirstOnLoad = false;
				}
			}
			// Rebuilds the menu so the go-to-current-track item follows the new binding.
			supportInvalidateOptionsMenu();

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The cache files are set first, and a sync follows once the adapter has a cache source.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file names are set before the sync task below reads any records.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(AUDIO_CACHE_FILE);
			cacheService.loadCacheFileIfNotMarked(CACHE_FILE);
			if (audioService != null && playlist != null) {
				// The audio service is activated only when it already plays this playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			// Rows read their cache state from the service, so the adapter gets it as soon as the
			// service exists.
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(cacheService);
			}
			// The sync runs after this screen's cache files are set, so the rows reflect those
			// records.
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The adapter stops querying a disconnected cache service.
			cacheBound = false;
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	// Blinks the current time view
	private boolean timeVisible = false;
	/**
	 * Each tick flips the current time between visible and invisible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The old value sets visibility before the flip. timeVisible starts false, so the
				// first tick hides the time and the second shows it.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs every 1000 ms only while the service is playing. Anything else, including
			// pause, stops the loop until it is posted again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position is available. The time display then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast32843.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so posted runnables update the UI there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared preferences file used by setRepeatMode, separate from this activity's own
	 * getPreferences file.
	 */
	private static final String PREFS_NAME_CART = "com.mivorio.dev5592.app130677.SoundBoardActivity";

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32843_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int unused) {
		// -1 means no color; the previous toolbarColor is then kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast32843_Episode.class);
		// CLEAR_TOP closes any screens above an existing episode screen in the task instead of
		// stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// The episode screen gets only the index. The playlist itself goes through the manager's
		// static slot.
		Podcast32843_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Builds the menu from the item's cache and playback state. Remote items not yet
		// downloaded get download, cancel and stream actions; other items get play and delete.
		// Both branches add pause, stop and rewind depending on whether this row is the service's
		// current track.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				// Local files and items already in the cache take the else branch below.
				if (item != null && item.isRemote()
						&& !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
					if (downloadMenuEnabled) {
						String url = item.uri;
						CacheItem.CacheState state;
						// Download is offered only when nothing is queued or running and the item
						// is neither downloaded nor playing. Example: a STOPPED item gets both
						// download entries, a QUEUED one gets none.
						boolean offerDownload =
								cacheService != null
										&& (state = cacheService.getState(url)) != CacheItem.CacheState.QUEUED
										&& state != CacheItem.CacheState.DOWNLOADING
										&& state != CacheItem.CacheState.DOWNLOADED
										&& state != CacheItem.CacheState.PLAYING;
						if (offerDownload) {
							// Download-and-play is hidden while the item is streaming, because it
							// is already playing.
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, position, 0,
									R.string.audio_context_menu_download);
						}
					}

					String url = item.uri;
					// Cancel is offered only while a download is running.
					boolean cancelDownload =
							cacheService != null
									&& cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
					if (cancelDownload) {
						contextMenu.add(13, position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState state;
					// Only these four states hide stream, so a QUEUED item still offers it.
					boolean offerStream = cacheService != null
							&& (state = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (offerStream) {
						contextMenu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}

					// Pause and stop apply only when this row is the service's current track on
					// this playlist.
					boolean playingThis = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// In this branch pause and stop follow the service's live state, while the
					// else branch reads the playbackState stored on the playlist.
					if (playingThis && audioService.isPlaying()) {
						contextMenu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}

					if (playingThis
							&& (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// For rows that are not playing, rewind depends on a saved resume position
						// above 0.
						if (cacheService.getProgress(item.uri) > 0) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean playingThis = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// Read from the playlist object, which setCurrentPlaylistFor fills from the
					// service.
					AudioService.PlaybackState p = playlist.playbackState;
					// Play is hidden only for the current row while it plays. Any other row, or
					// the current row while paused or stopped, offers play.
					if (!playingThis || p != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}
					if (playingThis) {
						if (p == AudioService.PlaybackState.Playing
								|| p == AudioService.PlaybackState.Preparing) {
							contextMenu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}

						// Stop is offered in every state but Stopped, including paused and
						// preparing.
						if (p != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(item.uri) > 0) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for files in the audio cache.
					if (item != null && cacheService.isDownloaded(item.uri)) {
						contextMenu.add(19, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for every valid row, whatever its cache state.
			if (shareEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items are created with the list position as item id and the action as group id.
		// -1 marks an item this screen did not add.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 (ringtone, notification, alarm) first need write-settings access and
			// then storage permission. The group number becomes the permission type and the
			// permission request code.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String message = describeItem(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppUtils.getAppName(this, colorIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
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
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// pendingItem must be set before showDialog, because preparing dialog 3
						// reads it to start the lookup; if it is null there, the dialog removes
						// itself.
						pendingItem = selectedItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote()
							&& !selectedItem.type.isLiveStream()) {
						Intent serviceIntent;
						// Each pending intent gets a fresh request code. PendingIntent.getService
						// with flags 0 returns an existing matching intent with its old extras,
						// which would replay an earlier track index.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = getPlayPendingIntent(this,
								playlist, position, selectedItem.title, requestCode);
						if (pendingIntent != null) {
							// With the service bound the download starts by direct call. Otherwise
							// the same request goes as an ACTION_CACHE_DOWNLOAD intent, which also
							// starts the service.
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
							} else {
								serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
								serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast32843");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Live streams and non-remote items are skipped without a message.
					if (selectedItem != null && selectedItem.isRemote()
							&& !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false);
						} else {
							Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;

			// Stream and play share one path; playTrack resumes from the cache's saved position
			// when there is one.
			case 14: // stream
			case 15: { // play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast32843");
				break;
			}

			case 16:
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// Only the service's current track on this playlist can be paused, so a menu
					// opened for another row does nothing. The service is marked active with
					// player type 2 before each command, as in playTrack.
					if (playingThis) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThis) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 18:
				// Rewinding clears the saved position as well as seeking, so the next play starts
				// at 0 and the rows show the reset.
				boolean update = false;
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThis) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						update = true;
					} else if (cacheService != null) {
						// A row that is not playing only has its saved position reset.
						cacheService.setProgress(playlist.getUri(position), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (cacheService != null) {
							// Without a bound service the delete goes as an ACTION_CACHE_DELETE
							// intent, in the same way as a download.
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent serviceIntent = new Intent(ACTION_CACHE_DELETE, null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its conditions failed and nothing happened.
		return true;
	}

	/**
	 * Builds a service PendingIntent that plays trackIndex of the playlist; download-and-play
	 * passes it as the autoplay intent, so playback can start when the download ends.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
											  int trackIndex, String description,
											  int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex,
				description);
		// Flags 0 mean that an equal intent with the same request code reuses the earlier
		// PendingIntent and its extras. Callers therefore pass a unique request code.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent createPlayIntent(Context context,
										   Playlist playlist,
										   int trackIndex,
										   String description) {
		Intent intent = new Intent(ACTION_AUDIO_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		// Player type 2 matches the value this screen gives audioService.playerType everywhere
		// else.
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast32843_PlaylistManager.getActionPrefix());
		if (description != null && !description.isEmpty()) {
			intent.putExtra(EXTRA_TITLE, description);
		}
		Intent loadIntent = Podcast32843_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		// Alongside the playlist id, the play intent carries a pending load request for
		// PLAYLIST_FILE. It draws its own request code so it never collapses into an earlier one.
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	private String describeItem(AudioItem item) {
		// Builds "Title (Album, Artist, Date) uri", leaving out missing parts. For example, title
		// "Ep 1" with artist "Jo" and nothing else gives "Ep 1 (Jo) uri". Without a title, only
		// the URI is used. The result is always wrapped in listening_to.
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
						}
						if (haveYear) {
							// The stored date string is parsed and written back as an abbreviated,
							// localized date.
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						title = title + artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (haveYear) {
							Date date = DateParser.parse(year);
							title = title + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				// The title is non-empty here, so a space always separates it from the URI.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				result = title;
			} else {
				// An item with neither title nor URI yields listening_to with an empty argument.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a tap
	 * outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Entry point for live-stream results. The download listener calls it, and onPrepareDialog
	 * calls it directly with DownloadResult.empty() for a URI equal to lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		// Cleared before posting, so a second result for the same request finds nothing pending.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// The download callback may run off the main thread, so the dialogs are switched on
			// the handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, DownloadResult metadata) {
		// Fills only the title and stream status lines. Artist, album and year are blanked so
		// values from an earlier track do not show.
		String shoutcast;
		// A stream without metadata, or returning the shared empty result (compared by identity),
		// shows only the item title.
		if (metadata != null && metadata != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item title "News" with song title "Live" gives "News", two line breaks,
			// then "Live"; an empty song title leaves just "News".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle() : item.title;
			// A nonzero status picks the online text. Listener counts, peak, maximum and bitrate
			// follow on separate lines, five lines in all.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String url) {
		// A null URL always counts as not new.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String filename) {
		// False when the cache service is unbound or the filename is null or empty.
		AudioCacheService service = cacheService;
		return service != null && filename != null && filename.length() > 0
				&& new File(service.getFilePath(filename)).exists();
	}

	/**
	 * The view is looked up on first use and then cached.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int position) {
		// The index is set before the service is told, so the adapter highlights the row even when
		// no service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, not the playlist, so without an adapter nothing is sent
		// to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(position);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			// The service always gets this screen's playlist before the play command, which
			// replaces whatever it held.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			if (cacheService != null) {
				// A negative saved position adds no seek extra, so playback starts from the
				// service's default.
				int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra(EXTRA_SEEK_TO, seekTo);
				}
			}
			startService(intent);
			// Forces the status view to be looked up again on the next update.
			statusView = null;
			// Playing before the service is bound also binds it with the same play intent.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private void refreshList() {
		// The adapter is created once, then updated in place so the list keeps its scroll state.
		if (episodeList == null) {
			return;
		}
		if (episodeList.getAdapter() == null) {
			// cacheService may still be null here; the cache connection attaches it later through
			// setCacheStatusSource.
			episodeList.setAdapter(new PlaylistAdapter(this, this,
					this,
					playlist, cacheService,
					R.layout.podcast_list_row_podcast32843));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheStatusSource(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or paused on another playlist, so
			// an active session is not interrupted. The request is used up either way.
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnLoad) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !playingThis)) {
					playTrack(0);
				}
			} else {
				// Nothing pending, so playFirstOnLoad is left as it is.
				return;
			}
			playFirstOnLoad = false;
		}
	}

	/**
	 * Used to filter audio broadcasts and to choose between the service and a local move for prev
	 * and next.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so no prompt is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestRingtonePermission(int permissionType, int trackIndex) {
		// Remembers what to set and for which track, because the permission and settings results
		// arrive later in separate callbacks. Both values are reset to -1 once handled or refused.
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

			// Maps the group number to a RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm.
			switch (permissionType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		} else {
			// ActivityCompat asks for a rationale only after an earlier refusal; the system
			// request then follows only if the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored type, not the parameter. The dialog can
										// outlive this call, and the type may have been reset to
										// -1 meanwhile.
										ActivityCompat.requestPermissions(Podcast32843.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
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
						});
			} else {
				// The permission type 1, 2 or 3 is the request code, and
				// onRequestPermissionsResult maps it back to the ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
	}

	/**
	 * Always explains first; the system settings screen opens only on OK, and any other choice
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package. The
								// outcome comes back through onActivityResult with
								// REQUEST_CODE_WRITE_SETTINGS.
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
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
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Resumes with the storage permission step only if a request is still pending.
				// Cancelling the dialog clears both values.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 are the permission types from requestRingtonePermission.
			// pendingPermissionTrack still holds the position here because it is cleared only
			// after the switch.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, including ones for other request codes.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
		// blocks setting a ringtone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes, so storage mounted read-only counts as not mounted.
		String storageStatus = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageStatus);
	}

	/**
	 * Needs mounted external storage and a valid index. The actual work is done by
	 * SetRingtoneService, which gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {

					// Live streams cannot be stored as a sound. The ringtone type also needs a
					// phone radio, while notification and alarm sounds do not.
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Item, folder and type go to the service as extras; its outcome comes
						// back as a RINGTONE_SET or ERROR broadcast.
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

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
				// Only the three RingtoneManager types used in this class are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setCurrentPlaylistFor(Playlist p) {
		// Hands p to the service while keeping its place. If the service holds the same playlist
		// as a different object, its current index is carried over to p. The service's index is
		// used if it still points at the playing item. Otherwise p is searched for the playing
		// item, first by identity and then by URI. If the service holds a different playlist, the
		// method returns without replacing it.
		if (audioService != null && p != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// When current.matches(playlist) holds, the index recovery is skipped and only the
				// playback state is copied.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(p)) {
						return;
					}
					int index = current.getCurrentIndex();
					// Example: the service index is 4 but its current item now sits at 6 in p. The
					// identity or URI search returns 6, and p's current index becomes 6.
					if (index == -1
							|| !AudioItem.areSame(current.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = p.indexOf(playingItem);
							if (index == -1) {
								index = p.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one beyond p's size, leaves p's own current index
					// unchanged.
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// Copies the live playback state so the list rows show play/pause correctly before
				// the next state broadcast arrives.
				p.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = 2;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
				getApplicationContext(), Podcast32843_PlaylistManager.class);

		// An empty shell playlist carrying name and modes is published before the manager starts,
		// so the manager sees this screen's settings while expanding.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.name = "Podcast32843/podcast_playlist_39";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast32843_Episode";
		Podcast32843_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager receives the track arrays by resource id, not their contents.
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast32843_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast32843_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast32843_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast32843_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager saves the expanded playlist itself, so the EXPANDED broadcast handler does
		// not save again.
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED arrives or an ERROR status of ERROR_EXPANDING
		// is reported.
		startRefreshAnimation();
	}

	/**
	 * Preference order: the playlist's mode, then the service's when no playlist exists, then
	 * SEQUENTIAL when neither is available.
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

	/**
	 * Reads the index saved by saveScrollPosition, or 0 (the top) when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(KEY_TRACK_LIST_POSITION_Track, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible. It is saved as 0 so restoring scrolls to the top.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_TRACK_LIST_POSITION_Track, index);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE_Track, playlist.playbackState.name())
								.putInt(KEY_CURRENT_TRACK_Track, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before the activity
					// may be killed after onPause.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the interface
		setToolbarTitle(R.string.Podcast32843_activity_title);
		episodeList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring the list itself when item content changes.
		episodeList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);

		if (colorIndex == -1) {
			colorIndex = AppUtils.getAccentColor(this);
		}
		// Restores the dialog fields and menu flags. The managed dialog API recreates open dialogs
		// after this, and onPrepareDialog fills them from these fields.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_INSTANCE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_INSTANCE_LAST_BAD_HTML);

			// getParcelable returns null when the key was not saved, which happens whenever no
			// request was pending.
			pendingItem = savedInstanceState.getParcelable(KEY_INSTANCE_GETTING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(KEY_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_INSTANCE_TRACK_INFO_SCROLL, 0);

			statusText = savedInstanceState.getString(KEY_INSTANCE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(KEY_INSTANCE_START_REFRESH_ANIM);
			needRefreshAction = savedInstanceState.getBoolean(KEY_INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// A track index passed by the launcher is played once the service is bound and the
			// playlist is ready. -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;

		// While the manager is already loading, for example after a rotation, no second load is
		// started. The result arrives through PlaylistManagerReceiver.
		if (!Podcast32843_PlaylistManager.isLoading(this)) {
			// The track types and files arrays decide between the manager path and the direct
			// build below.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast32843_track_types, R.array.Podcast32843_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A playlist up to one day old is reused: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAge = 1000 * 60 * 60 * 24;
				// When restoring an open or pending track-info dialog, the age limit is 0 instead
				// of a day.
				if (showingTrackInfo || (pendingItem != null)) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Without expandable tracks, the playlist is built straight from the resource
				// arrays and needs no manager service.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name = "Podcast32843/podcast_playlist_39";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Podcast32843_track_files,
						R.array.Podcast32843_track_titles,
						R.array.Podcast32843_track_descriptions,
						R.array.Podcast32843_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast32843_Episode";
				// The playlist shows at once. With no service bound yet, refreshList only fills
				// the adapter and skips auto-play.
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// After recreation the restored flag is kept. It is recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast32843_track_types, R.array.Podcast32843_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast32843_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a change made in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// serviceBindRequested blocks a second bind while a connection is still pending. Both
		// flags are reset in onStop after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Set up playlist and player service

			Intent serviceIntent = new Intent(ACTION_AUDIO_START, null, this,
					AudioService.class);
			// Bound with ACTION_AUDIO_START and player type 2; playTrack binds with its play
			// intent instead.
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(ACTION_CACHE_START, null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheIntent);
			// BIND_IMPORTANT asks the system to treat the service as important to this client when
			// ranking process priority.
			bindService(cacheIntent,
					cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			// An already bound cache service may have been pointed at another screen's files, so
			// ours are set again.
			if (cacheService != null) {
				cacheService.setCurrentFile(AUDIO_CACHE_FILE);
				cacheService.loadCacheFileIfNotMarked(CACHE_FILE);
			}
		}

		// Each receiver is registered at most once per start. onStop unregisters it and nulls it,
		// which lets the next onStart register it again.
		if (cacheReceiver == null) {
			// Cache events for all items. The receiver checks membership in this playlist only
			// where it matters, for example on DELETED.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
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
			// Only this screen's manager broadcasts match, since their action names include
			// Podcast32843.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		// Cleared on pause, so it is true only between retaining an instance and the next pause.
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on every stop unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Podcast32843_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no row refresh
		// follows. The loop also stops at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter is detached from the cache service before unbinding, so rows stop querying
		// it.
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}

		// Called while cacheService is still set. It is nulled only after the unbind below.
		AudioCacheService.requestSaveCache(this, cacheService);
		// The save request above runs before this, while cacheService is still the bound instance.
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
		// setStatusText looks the status view up again on its next call.
		statusView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The pending item is saved so that a restored progress dialog can start its fetch again.
		if (pendingItem != null) {
			state.putParcelable(KEY_INSTANCE_GETTING_TRACK_INFO, pendingItem);
		}
		state.putString(KEY_INSTANCE_LAST_BAD_HTML, lastBadHtml);
		state.putBoolean(KEY_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(KEY_INSTANCE_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}
		state.putString(KEY_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(KEY_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(KEY_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(KEY_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(KEY_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(KEY_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(KEY_INSTANCE_START_REFRESH_ANIM, refreshSpinning);
		state.putBoolean(KEY_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(KEY_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(KEY_INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only during a configuration change, and cleared again in the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Stops an in-flight track-info fetch from calling back into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped; onStop has already unbound the service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, the manager's last status decides whether to expand again or
		// reload the saved playlist.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast32843_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Same one-day limit as in onCreate.
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated with no parent because the AlertDialog provides the container; the view
				// is kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cleared on OK or cancel, so saved state no longer reports the
								// dialog as open and onPrepareDialog stops filling it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							/** Called when the dialog is cancelled. */
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, so a late result cannot open the
				// info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only an active task triggers cleanup. Without one the progress dialog
						// closes through its normal cancel.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View view;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream status, description) shows heading,
				// divider and text together when its value is non-empty and hides all three
				// otherwise. Example: a tag with only a year shows the title and the year section.
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					// The saved offset is applied only when a description is shown; the other
					// sections apply no scroll.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// trackInfoScrollY is read when the posted runnable runs, so it uses
							// the value current at that moment.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the restored text has been
								// laid out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO:
				// Live streams are queried for server metadata; other items have their
				// tags read from an asset or a remote file.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						// A live stream whose URL equals lastBadHtml is not queried again. The
						// dialog shows only the title.
						if (isNewHtml(item.uri)) {
							Downloader.DownloadListener callback = new Podcast32843TrackInfoDownloadListener(this, item);
							Downloader downloader = new Downloader(callback);
							// pendingTask is set before execute, so cancelling dialog 3 reaches
							// the running task.
							pendingTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							// Even without a download the result goes through showTrackInfo, which
							// posts the dialog swap, so dialog 3 does not stay open.
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						// Non-stream items have their tags read from an asset file descriptor or
						// from the remote URI.
						TrackInfoTask.Listener callback = new Podcast32843TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "audio" and uri "ep1.mp3" give
								// "audio/ep1.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								// openFd throws for a missing asset or one stored compressed. The
								// catch below then clears the request and posts the error
								// runnable, which removes dialog 3.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Podcast32843TrackInfoErrorRunnable(this));
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							pendingTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// With no pending item, for example a dialog 3 restored after its request had
					// ended, the dialog removes itself. The removal is posted, so it runs after
					// preparation finishes.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pendingItem = null;
							pendingTask = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent serviceIntent;
		switch (v.getId()) {
			// Play hands this playlist to the service and plays its current index; an index of -1
			// is sent unchanged.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Without a playlist, track 0 is requested.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast32843");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.prev:
				// When the service plays this playlist, it moves the track. Otherwise only the
				// local selection moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				String msg;
				// The toggle follows getShuffleMode. With no playlist the toast still shows, but
				// no mode is stored.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					msg = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					msg = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(msg);
				toast.show();
				break;

			case R.id.indicator_repeat: {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
				// counts as OFF, so the next tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionEnabled) {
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
		// The refresh action exists only for expandable playlists, and it picks up a spin request
		// made before the menu was built.
		if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can expand or collapse its
			// action view later.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered in refreshSpinning and replayed in
		// onCreateOptionsMenu. The flag means "start when the action is ready", not "spinning".
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Shown only when the service plays this playlist and a current track is set.
			boolean enabled =
					(playlist != null
							&& audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.getCurrentIndex() != -1);
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				result = true;
				break;

			case R.id.refresh:
				// The position is saved first, because refreshList scrolls back to it once the
				// expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast32843");
				result = true;
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playingThis =
							playlist.isSamePlaylist(audioService.getPlaylist());
					int selectedPosition = playlist.getCurrentIndex();
					if (playingThis && selectedPosition != -1) {
						Intent gotoItemIntent = new Intent(this, Podcast32843_Episode.class);
						gotoItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gotoItemIntent.putExtra("TRACK_INDEX", selectedPosition);

						// Hands the playlist over through the manager's static slot, as
						// onItemClick does.
						Podcast32843_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(gotoItemIntent);
						result = true;
						break;
					}
				}
				// Reached whenever there is no current track to open. The item still counts as
				// handled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The repeat menu entries pass no message, so no toast appears, unlike the repeat
			// indicator.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// The shuffle entries change only the playlist and leave result false, so the base
			// class also receives them.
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
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;

			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isActive()) {
					// The service's now-playing text is used unless it is empty or the "no track"
					// placeholder. The current item's URI is appended after a space.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else {
					// Without an active service the playlist's current item is described instead.
					// describeItem already wraps it in listening_to.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						message = describeItem(currentItem);
					}
				}

				// Falls back to naming the app when nothing else could be described.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			}
		}
		// Unknown ids, and handled ones that left result false, fall through to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String msg) {
		// The mode goes to the service, the playlist and the preferences file, each where
		// available, so all three agree.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// The repeat mode is kept in the PREFS_NAME_CART preferences file under "REPEAT_MODE", in
		// addition to the service and playlist.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_CART, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				// One Toast is reused, so quick taps replace its text instead of queueing several
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	private void setStatusText(String text) {
		// The text is kept for onSaveInstanceState as well as shown.
		statusText = text;
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.track_title);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE if it is younger than the given age. The result comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this,
				Podcast32843_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this,
				Podcast32843_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is handed over through the manager's static slot, because the intent
		// carries only the filename.
		Podcast32843_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reconciles cache records with files on disk and the playing track. It is started on every
	 * cache or audio service connection and whenever a cache file reloads.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
			super();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The service is read once into a local, so a later change to the field does not
			// affect this run.
			final AudioCacheService cacheService = Podcast32843.this.cacheService;
			boolean updated = false;
			// Without a playlist or a cache service the task returns false, and no rows are
			// redrawn.
			if (playlist == null || cacheService == null) {
				if (playlist != null) {
					AudioCacheService s = cacheService;
				}
				return Boolean.valueOf(updated);
			} else {
				// The storage and auto-fetch settings are read once for the whole loop.
				boolean canStore = StorageUtils.isExternalStorageAvailable();
				boolean autofetch = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThis =
							playlist.isSamePlaylist(audioService.getPlaylist());
					// With the service on another playlist, playingThis is false and playingItem
					// is AudioItem.empty(). The playing-state update below then skips every row,
					// and every leftover PLAYING or STREAMING record is set to STOPPED.
					AudioItem playingItem =
							playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int counter = playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop stops the
					// loop between items.
					for (int i = 0; i < counter && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playing = item.isSameAs(playingItem);
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// A record flagged as downloaded loses the flag when storage is
								// unavailable or its file no longer exists.
								if (cacheItem.pinned) {
									if (!canStore
											|| !cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Example: an unpinned DOWNLOADED record whose file exists
									// becomes pinned; if the file is gone or storage is
									// unavailable, its state becomes NONE.
									if (canStore
											&& cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(url, true);
									} else {
										cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState persistentState = cacheItem.state;
								// Items left QUEUED are fetched again only when auto-fetch is on.
								// Live streams and non-downloadable items are never fetched.
								if (autofetch
										&& persistentState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()
											&& !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (persistentState == CacheItem.CacheState.PLAYING
										|| persistentState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING left over from an earlier session is
									// set to STOPPED unless this exact item is the one the service
									// is playing now.
									if (!playingThis || !playing) {
										cacheService.setState(url,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The item the service is playing gets its state from the service:
							// STREAMING or PLAYING while audio runs, PAUSED while paused. Stopped
							// leaves the record as it is.
							if (playingThis && playing) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pin and file checks run; no download or
					// playing state is touched.
					int counter = playlist.size();
					for (int i = 0; i < counter && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!canStore
											|| !cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canStore
											&& cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(url, true);
									} else {
										cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected void onPostExecute(final Object updated) {
			// Rows are redrawn only when some record changed.
			if (!isCancelled()) {
				if (((Boolean) updated).booleanValue() && episodeList != null) {
					RecyclerView.Adapter adapter = episodeList.getAdapter();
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
	 * LocalBroadcastManager delivers on the main thread, so the adapter can be refreshed directly.
	 * Any status change redraws all rows, because each row reads its state from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Only deletions of files that belong to this playlist are announced.
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast32843.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// A reloaded cache file, either the shared one or this screen's, invalidates the
				// cached states, so they are synced again.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILE)
						|| filename.equals(CACHE_FILE))) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors are shown for any item, not only for this playlist's.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast32843.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Playback broadcasts are ignored while the service plays a different playlist, so
			// they cannot change this list's seek bar or rows.
			boolean playingPlaylist = isPlayingPlaylist();
			if (!playingPlaylist) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent
							.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter
								.formatMillis(position));
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				// Errors replace the status line and are saved with it across recreation.
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service if it plays this playlist or none.
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A new playlist always starts with repeat OFF and keeps the shuffle mode of the
				// previous playlist, which is read before the swap.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playing flag above was computed against the old playlist, before this swap.
				// That is the comparison that decides whether the service was on this playlist.
				Playlist newPlaylist = Podcast32843_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setCurrentPlaylistFor runs before refreshList, so the rows already show the
					// service's index and state when they are bound.
					setCurrentPlaylistFor(playlist);
					refreshList();
					// A freshly loaded playlist is written back at once. The expanded branch below
					// skips this, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt by expanding the track
				// resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast32843_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistFor(playlist);
					refreshList();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
