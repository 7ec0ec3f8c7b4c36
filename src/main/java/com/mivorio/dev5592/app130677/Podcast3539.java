/*
 * Shows a podcast episode list and connects it to a bound playback service, a bound download and
 * cache service, and a playlist manager service that loads, expands and saves the playlist. The
 * playlist is either built straight from resource arrays or, when expandable, delivered by the
 * manager through local broadcasts that replace the playlist field and hand it to the player.
 * onStart binds both services and registers four local receivers. onStop saves the playlist,
 * cancels the sync task, unbinds both services and unregisters the receivers. Per-row context
 * menus drive download, playback, rewind, delete, share and ringtone actions. The ringtone actions
 * go through write-settings and storage permission prompts. A track-info dialog fetches metadata
 * asynchronously and keeps it in fields that the saved-state bundle carries across recreation.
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
 * Acts as its own list click and context-menu listener for both the list listener and the adapter;
 * updateAdapter passes this activity to PlaylistAdapter in all three listener slots.
 */
public class Podcast3539 extends MivorioActivity
		implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
				PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * current playlist; only LOADED also saves it back. NOT_LOADED starts an expansion, which
	 * later produces EXPANDED. ERROR only matters for ERROR_EXPANDING, which hides the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist. It is true when the service is bound and either holds
				// no playlist or already holds this screen's playlist; computing it after the
				// assignment would compare against the new one.
				boolean keepPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				// Repeat mode is reset to OFF on every load. Shuffle mode is carried over through
				// getShuffleMode, which still sees the old playlist here; for example, an old
				// playlist in SHUFFLE passes SHUFFLE to the new one.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast3539_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the adapter redraws, so the new playlist already carries the
					// service's current index and playback state when rows are bound.
					syncPlaylistWithService(playlist);

					updateAdapter();
					// Writes the freshly loaded playlist back through the manager's SAVE action,
					// which also makes it the manager's current playlist.
					savePlaylist();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						// Player type 2 is the value every call site in this class passes to the
						// service, and the play intents use it as their PLAYER_TYPE extra.
						audioService.playerType = 2;
					}

					// Rebuilding the menu lets onPrepareOptionsMenu re-evaluate whether the
					// go-to-current-track item is visible for the new playlist.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist came back from the load, so the playlist is rebuilt
				// from the resource arrays through the manager's EXPAND action.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as for LOADED, with no save here because expandPlaylist
				// already asks the manager to save after expanding; this branch also ends the
				// refresh spinner.
				boolean keepPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast3539_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					updateAdapter();

					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No handling necessary
			} else if ("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra holds the name of a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for a name that matches no constant, and a missing
				// extra skips the switch entirely.
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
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
	 * Reacts to cache service broadcasts. It redraws rows on status changes, toasts when a cached
	 * file belonging to this playlist is deleted, starts a CacheSyncTask when one of this screen's
	 * cache files has loaded, and toasts any non-empty error message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
				if ((uri != null) && (uri.length() > 0)) {
					// indexOfUri returns -1 for a uri that is not in this playlist, so deletions
					// of other screens' files stay silent.
					if ((playlist != null) && (playlist.indexOfUri(uri) != -1)) {
						Toast.makeText(Podcast3539.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two file names that this activity selects and loads in cacheConnection
				// and onStart trigger a sync; loads of any other cache file are ignored.
				if ((filename != null) && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast3539_cache.dat"))) {
					// The field keeps only the most recently started task, and that is the one
					// onStop cancels.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				// No handling necessary
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast3539.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Brings the cache status of each playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Copied into a local so the whole pass works against one cache service instance, even
			// if onStop clears the field while this runs off the main thread.
			final AudioCacheService audioCacheService = Podcast3539.this.audioCacheService;
			boolean needsUpdate = false;

			// With no playlist or no bound cache service, nothing is reconciled and the task
			// reports false, so onPostExecute skips the redraw.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing a different playlist, rows are compared against
					// AudioItem.empty() rather than against that playlist's track.
					AudioItem current = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					int count = playlist.size();
					// The loop checks isCancelled on every row, so a cancel from onStop ends the
					// pass early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(current);

							if (audioCacheService.isTracked(uri)) {
								CacheItem cache = audioCacheService.getItem(uri);

								// Pin reconciliation. A pinned entry whose file is missing, or
								// whose storage is unavailable, is unpinned. An unpinned
								// DOWNLOADED entry is pinned if its file exists, otherwise reset
								// to NONE. For example, a DOWNLOADED entry whose file was removed
								// becomes NONE and sets needsUpdate.
								if (cache.pinned) {
									if (!(storageAvailable && cachedFileExists(cache.fileName))) {
										audioCacheService.setPinned(uri, false);
										needsUpdate = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(cache.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								CacheItem.CacheState status = cache.state;
								// QUEUED entries resume downloading only when downloads are
								// allowed and the item is remote and not a live stream. PLAYING or
								// STREAMING markers left on a row that is not the service's
								// current track are downgraded to STOPPED.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.download(item.uri, false);
										}
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if (!(isCurrentPlaylist && isCurrentItem)) {
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}

							// The service's current track takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise. This runs after the tracked-entry checks, so
							// for that uri it has the last word in this pass.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}

									audioCacheService.setState(uri, status);
									needsUpdate = true;
								} else if (audioService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;

									audioCacheService.setState(uri, status);
									needsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the pin and DOWNLOADED reconciliation runs;
					// queued downloads are not resumed and playing markers are left as they are.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cache = audioCacheService.getItem(uri);

								if (cache.pinned) {
									if (!(storageAvailable && cachedFileExists(cache.fileName))) {
										audioCacheService.setPinned(uri, false);
										needsUpdate = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(cache.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
			}

			return needsUpdate;
		}

		@Override
		protected void onPostExecute(final Object result) {
			// doInBackground returns a boolean on every path, so the autoboxed result unboxes
			// without a null check.
			boolean needsUpdate = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and at least one entry
			// changed during the pass.
			if (!isCancelled() && needsUpdate && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Reflects player broadcasts, but only while the service holds this screen's playlist.
	 * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and the time label, and
	 * ERROR puts the message into the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The check comes first, so errors and positions coming from another playlist's
			// playback never reach this screen.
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
				// Only acts while a seek bar reference exists; onStop sets it to null. A missing
				// position extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's result and error actions; neither branch
	 * changes any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Static, so every instance of this activity shares it. When false, the download and
	 * download-and-play context entries are left out of the menu.
	 */
	private static boolean downloadActionsEnabled = true;

	/**
	 * Shared checker that isParentReachable consults with the key "material".
	 */
	private static MivorioActivity.ParentChecker sharedFlags = new MivorioActivity.ParentChecker();

	/**
	 * Passed to AppUtils.getAppName to build fallback share text. It starts at -1 and is assigned
	 * once in onCreate.
	 */
	int artworkResId = -1;

	/**
	 * Last text put in the title view; it is saved to the instance bundle and re-applied in
	 * onCreate after recreation.
	 */
	private String statusText;

	/**
	 * The in-flight track-info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask currentTask;

	/**
	 * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to choose a fetch
	 * path, and it is saved as a parcelable so a recreated activity knows a fetch was pending.
	 */
	AudioItem pendingItem;

	/**
	 * Volatile so a write from another thread is visible to the main thread. hasChangedHtml
	 * compares a live stream's uri against it and skips the network fetch when they are equal.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; the dialog's OK button and cancel clear it.
	 * onCreate also uses it to load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the description area, re-applied by a posted scrollTo whenever the dialog
	 * is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True when the resource arrays describe a playlist that needs the manager to expand it. It
	 * chooses the load path in onCreate, gates reloading in onRestart and gates saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Request to play track 0 once both a playlist and the service exist; it is cleared after the
	 * first attempt whether or not playback starts.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Replaced wholesale by manager broadcasts, or by the service's own instance when the service
	 * already holds the same playlist, in which case both sides share one object.
	 */
	private Playlist playlist;
	private CacheStatusSource pendingRefreshTask;

	/**
	 * The seek bar and the two text views are looked up lazily and set to null in onStop;
	 * playTrack also drops titleView so the next setStatusText finds it again.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;

	private int toolbarColor;

	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
	 * permission result; -1 means nothing is pending. Every outcome resets both.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so repeated presses replace its text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;

	/**
	 * Binding is set when bindService is called and bound when the connection arrives. onStop
	 * unbinds if either is set, so a bind still in progress is also released. The cache pair works
	 * the same way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Ringtone, notification and alarm actions start disabled, so context groups 1 to 3 do
	 * nothing; sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;

	/**
	 * Assigned in onServiceConnected and set to null only in onDestroy; onStop unbinds without
	 * clearing it.
	 */
	private AudioService audioService;
	/**
	 * Assigned in cacheConnection and set to null in onStop when the cache service is unbound.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * A receiver field that is not null means the receiver is registered. onStart registers only
	 * null ones, and onStop unregisters each one and sets it to null.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables for dialog
	 * removal and showTrackInfo run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Records a refresh-progress request made before the menu item existed. onCreateOptionsMenu
	 * applies it, and it is saved across recreation.
	 */
	private boolean progressActive;
	private MenuItem refreshMenuItem;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * updateAdapter and onServiceConnected first sees both a playlist and the service tries to
	 * play it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			// The binder carries a reference to the service; the null check below covers get()
			// returning null.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();

			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();

				// A service with no playlist, or an empty one, adopts this screen's playlist. If
				// it already holds the same playlist, this screen adopts the service's instance so
				// index and state are shared, and the adapter is switched to it. A different
				// non-empty playlist is left playing.
				if ((current == null) || (current.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}

				// Syncing after binding lets row states reflect what the player is doing now.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// The service counts as idle when stopped, or when paused on another playlist. For
				// example, if it is paused on this same playlist, the auto-play is skipped, but
				// the request is still cleared so it is never retried.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Runs even when no playlist exists yet, so go-to-current-track visibility follows the
			// new binding.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();

			cacheBound = true;

			// Selects the shared cache file and then loads this screen's file unless it is already
			// marked. The LOADED broadcast for either name triggers a sync in
			// AudioCacheServiceReceiver.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast3539_cache.dat");

			// Marks the player active only when it holds this screen's playlist.
			if (audioService != null) {
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// Giving the adapter the cache service lets rows show download and progress state;
			// recyclerView is assigned in onCreate before any binding starts.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
			// Detaching the adapter's cache source stops rows from querying a service that is
			// gone.
			cacheBound = false;
			pendingRefreshTask = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Each tick shows or hides the current-time label according to blinkVisible and then flips it,
	 * so the label alternates between visible and hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position. A position of -1 shows "0:00". The runnable re-posts itself every
	 * 1000 ms only while the player is playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent under the caller's request code. Since
	 * PendingIntent identity includes the request code but not the extras, distinct codes keep one
	 * track's intent from replacing another's.
	 */
	static PendingIntent createPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
	                                         final String trackTitle, int id) {
		Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);

		return PendingIntent.getService(context, id, serviceIntent, 0);
	}

	/**
	 * Builds a PLAY intent carrying the track index, player type 2, the playlist id when there is
	 * a playlist, the manager's action prefix, and the title only when it is non-empty. It also
	 * embeds a PendingIntent that starts the manager loading "Podcast3539_playlist.json".
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
	                                      final String trackTitle) {
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast3539_PlaylistManager.getActionPrefix());

		if ((trackTitle != null) && (!trackTitle.isEmpty())) {
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
		}

		Intent managerIntent = Podcast3539_PlaylistManager.createLoadIntent(context,
				"Podcast3539_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
				managerIntent, 0);

		serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return serviceIntent;
	}

	/**
	 * Formats share text as the title, optional details in parentheses, then the uri, wrapped in
	 * R.string.listening_to. For example, title "Ep", album "A", artist "B" gives "Ep (A, B)
	 * <uri>", and title "Ep" with artist "B" only gives "Ep (B) <uri>". A year is parsed by
	 * DateParser and shown as an abbreviated-month date. With no title only the uri is used, and
	 * with neither the format gets an empty string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils
									.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils
									.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasYear) {
						Date d = DateParser.parse(year);
						title += DateUtils
								.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				// Adds the space that separates the title part from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				nowPlaying = title + item.uri;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the request first so it survives the permission prompt. If storage write permission
	 * is missing, it either shows a rationale dialog whose OK requests the permission, or requests
	 * it directly; either way the ringtone type is the request code, and
	 * onRequestPermissionsResult finishes the job. With the permission held, 1, 2 and 3 map to
	 * ringtone, notification and alarm, and any other code only clears the pending state.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		pendingPermRequest = ringtoneType;
		pendingPermIndex = index;
		if (android.support.v4.content.ContextCompat
				.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast3539.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermIndex = -1;
								break;
						}
					}
				};

				showPermissionDialog(message, listener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				return;
			}
		}

		switch (ringtoneType) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermRequest = -1;
		pendingPermIndex = -1;
	}

	/**
	 * Asks the manager to load the JSON playlist with maxAgeMS as its maximum-age extra. onCreate
	 * passes 0 while track info is shown or pending and one day otherwise. The outcome arrives as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMS) {
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.action.LOAD", null, this,
				Podcast3539_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast3539_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

		startService(serviceIntent);
	}

	/**
	 * Clears the in-flight task and then posts the UI work to the main-thread handler. The posted
	 * work removes progress dialog 3, fills the track-info fields and opens dialog 2. With a
	 * non-empty result, the stream's song title follows the item title after a blank line, and a
	 * status block is built. A null or empty result leaves only the title and description.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					if ((result != null) && (result != DownloadResult.empty())) {
						String shout;
						String newLine = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online text; the four lines after it show
						// listener counts, peak, maximum and bitrate, each separated by the
						// platform line separator.
						shout = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shout += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shout += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shout += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
						shout += newLine + getString(R.string.metadata_bitrate, result.bitrate);

						trackInfoShoutcast = shout;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE
	 * with a synchronous commit. A toast appears only for non-empty text; the options-menu entries
	 * pass null, so they change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			if ((toastText != null) && (toastText.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same click listener serves both OK and Cancel, and it tells them apart by the which
	 * argument; dismissing by back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
	                                  final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns false for a null or empty name or when the cache service is unbound; otherwise the
	 * service resolves the name to a path, which is checked on disk.
	 */
	private boolean cachedFileExists(final String localFile) {
		AudioCacheService service = audioCacheService;
		return (service != null) && (localFile != null) && (localFile.length() > 0)
				&& new File(service.getFilePath(localFile)).exists();
	}

	/**
	 * True when the url is non-null and differs from lastBadHtml; a null url gives false.
	 */
	private boolean hasChangedHtml(final String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then retries setRingtoneWithPermission if access was granted, or clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermRequest = ringtoneType;
		pendingPermIndex = index;
		int messageId = R.string.write_settings_permission_request;
		String message = getString(messageId);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingPermIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	// Hands the new playlist to the audio service, carrying over the track and state it is playing.
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// When the service's playlist does not match this screen's current field, it must
				// be the same playlist as newPlaylist or nothing is handed over. In that case the
				// index is re-derived. If the service's index is -1 or points at a different item
				// than the one playing, the playing item is looked up in newPlaylist, first by
				// identity and then by uri. For example, a match found at 5 makes 5 the current
				// index.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state lets the adapter draw the playing or paused row
				// straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for the saved state first, then looks up the title view lazily; setting the
	 * text is skipped while the layout has no such view.
	 */
	private void setStatusText(final String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index. The item comes from the adapter, so without an adapter
	 * or a bound service nothing else happens. The play intent carries SEEK_TO when the cache
	 * service has a saved progress of 0 or more, which resumes the track there. The service is
	 * bound here if it is not yet bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null) {
				int start = audioCacheService.getProgress(item.uri);
				if (start >= 0) {
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", start);
				}
			}
			startService(serviceIntent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and telephony present when setting a ringtone. Each failure shows its own
	 * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = ((playlist.isValidIndex(index)) ? playlist.getItem(index) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type except the three RingtoneManager constants,
	 * which are the only values setAsRingtone is called with here.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(typeId);
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with a playlist shell (name, shuffle mode, repeat OFF, detail activity)
	 * built without calling addTracks, then sends EXPAND with the four resource-array ids and
	 * SAVE_AFTER_EXPANDING. The result returns as PLAYLIST_EXPANDED, and the refresh spinner shows
	 * until then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast3539_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast3539/podcast_playlist_64";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast3539_Episode";
		Podcast3539_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast3539_track_files);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast3539_track_titles);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast3539_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast3539_track_types);
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast3539_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time; after that it swaps in the current playlist and, when
	 * bound, the cache source. It then restores the scroll position and runs the same one-time
	 * auto-play rule as onServiceConnected, returning early when nothing is requested.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast3539));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			}
		}

		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Takes the shuffle mode from the playlist, else from the service, else defaults to
	 * SEQUENTIAL.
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
	 * Scrolls to the index stored by saveListState, defaulting to the top, 0.
	 */
	private void restoreListPosition() {
		int listIndex;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible, such as an empty list)
	 * stored as 0. It also saves the playlist's playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise a phone type of NONE
	 * means the device cannot take calls.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the menu built, this expands the refresh item's action view; otherwise it records the
	 * request in progressActive so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Makes this playlist the manager's current playlist and then asks the manager to save it to
	 * "Podcast3539_playlist.json".
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.action.SAVE", null, this,
				Podcast3539_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast3539_playlist.json");

		Podcast3539_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Negative positions are ignored. The playlist reaches the episode screen through the
	 * manager's static current playlist, and the launch waits on the interstitial ad loader.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this,
				Podcast3539_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast3539_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(Podcast3539.this, new ActivityLaunchAction(Podcast3539.this, intent));
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row;
	 * onContextItemSelected decodes both. Except for share, entries are added only while the cache
	 * service is bound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Remote items that are not local files and not yet downloaded get the download,
				// stream and transport set. Every other item gets play, transport and delete
				// entries.
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadActionsEnabled) {
						CacheItem.CacheState status = audioCacheService.getState(item.uri);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is additionally hidden while it streams.
						boolean canDownload = ((status != CacheItem.CacheState.QUEUED) &&
								(status != CacheItem.CacheState.DOWNLOADING) &&
								(status != CacheItem.CacheState.DOWNLOADED) &&
								(status != CacheItem.CacheState.PLAYING));

						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0,
									R.string.audio_context_menu_download);
						}
					}

					boolean downloading = false;
					String uri = item.uri;
					if ((audioCacheService != null) && (audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING)) {
						downloading = true;
					}

					if (downloading) {
						menu.add(13, position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = true;

					CacheItem.CacheState streamStatus = audioCacheService.getState(item.uri);
					if ((streamStatus == CacheItem.CacheState.STREAMING) ||
							(streamStatus == CacheItem.CacheState.DOWNLOADING) ||
							(streamStatus == CacheItem.CacheState.DOWNLOADED) ||
							(streamStatus == CacheItem.CacheState.PLAYING)) {
						canStream = false;
					}

					if (canStream) {
						menu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}

					boolean samePlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));

					boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(position);

					// For the playing track, the live player decides: pause while playing, stop
					// while playing or paused, and rewind when its position is past 0. Other rows
					// offer rewind only when saved progress is positive.
					if (playingThisTrack) {
						if (audioService.isPlaying()) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}

						if (audioService.isPlaying() || audioService.isPaused()) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);

							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, position, 0,
										R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean samePlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));

					boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(position);

					AudioService.PlaybackState state = playlist.playbackState;

					// Here the playlist's stored playbackState decides. For example, the current
					// track in state Paused gets Play and Stop, plus Rewind if the player position
					// is positive.
					if (!playingThisTrack || (state != AudioService.PlaybackState.Playing)) {
						menu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}

					if (playingThisTrack) {
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}

					if (item != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							menu.add(19, position, 0,
									R.string.audio_context_menu_delete);
						}
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast3539_activity_title);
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

	/**
	 * Delegates to the static shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedFlags.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both values must still be set; a request cleared by cancelling the dialog is
					// not retried.
					if ((pendingPermRequest != -1) && (pendingPermIndex != -1)) {
						setRingtoneWithPermission(pendingPermRequest, pendingPermIndex);
					}
				} else {
					pendingPermRequest = -1;
					pendingPermIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play starts the service at the playlist's current index, or 0 without a playlist. Prev and
	 * next go to the service while it plays this playlist, and otherwise move this playlist's own
	 * index and redraw. Shuffle toggles only the playlist field. Repeat cycles OFF, then
	 * ONE_TRACK, then ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast3539");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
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
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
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
				String message;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
				}
				// The shared toast is created on first use and its text replaced on later presses.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * The item id is the row index, and -1 falls through to the superclass. Group 6 opens progress
	 * dialog 3, whose preparation starts the info fetch. Groups 11, 12 and 19 fall back to
	 * starting AudioCacheService with an intent when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				// Write-settings access is checked before storage permission; both prompts resume
				// through the pending request fields.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, artworkResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							int messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						int messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int id = RequestCodes.next();
						// A fresh request code per call keeps each track's autoplay PendingIntent
						// distinct.
						PendingIntent pendingIntent = createPendingIntent(this, playlist, index,
								audioItem.title, id);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}

							String eventName = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast3539");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(index);

				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast3539");
				break;
			}
			case 16:
				if ((audioService != null) && (playlist != null)) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(index);

					// For the playing track, this seeks to 0 and clears the saved progress.
					// Otherwise it only clears the saved progress, so the next playTrack sends
					// SEEK_TO 0. For example, a saved progress of 90000 becomes 0.
					if (playingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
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
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores track-info and UI state, and reads AutoPlayTrack only on a fresh
	 * launch. It then picks the playlist source. If the manager is idle, an expandable playlist is
	 * loaded and a fixed one is built from the arrays and shown at once. If the manager is busy,
	 * the flags are recomputed on a fresh launch and the spinner shows while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast3539_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (artworkResId == -1) {
			artworkResId = AppUtils.getAccentColor(this);
		}

		boolean isGettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = (pendingItem != null);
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

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		// Skipped when recreating from saved state, so a rotation does not auto-play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Always starts false here, so only autoPlayTrack can trigger auto-play.
		autoPlayPending = false;

		if (!Podcast3539_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast3539_track_types,
					R.array.Podcast3539_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(((showingTrackInfo || isGettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS));
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast3539/podcast_playlist_64";
				expander = expander.addTracks(this, R.array.Podcast3539_track_files,
						R.array.Podcast3539_track_titles, R.array.Podcast3539_track_descriptions,
						R.array.Podcast3539_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast3539_Episode";
				playlist = expander.build();

				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast3539_track_types,
						R.array.Podcast3539_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast3539_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast3539.this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 is the track-info alert. Dialog 3 is an indeterminate progress dialog whose cancel
	 * aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						// cancel(true) lets the running task be interrupted; the dialog is removed
						// so the next showDialog(3) builds and prepares it again.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is shown as an always-visible action with the share icon, or removed when
		// showShareAction is false.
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

		// The refresh item is kept only when needed, and a spinner request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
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
		AdLoader.loadBanner(Podcast3539.this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any in-flight track-info fetch so it cannot deliver to a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The two shuffle entries leave handled false, so the superclass also receives them.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Playlist current = playlist;
				boolean isCurrentPlaylist = false;
				int currentTrack = -1;

				if ((current != null) && (audioService != null)) {
					isCurrentPlaylist = current.isSamePlaylist(audioService.getPlaylist());
					currentTrack = current.getCurrentIndex();
				}

				// Opens the episode screen only when the service holds this playlist and it has a
				// current track; otherwise a toast explains there is none.
				if (isCurrentPlaylist && (currentTrack != -1)) {
					Intent intent = new Intent(this,
							Podcast3539_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast3539_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so restoreListPosition returns to
				// it once the expanded playlist arrives.
				saveListState();
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast3539");

				handled = true;
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String shareText = "";

				// While the service is active, its now-playing text is used unless it equals the
				// no_track placeholder, followed by the item's uri. Otherwise the text is built
				// from this playlist's current item. Empty text falls back to a line naming the
				// app.
				if ((audioService != null) && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += audioItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, artworkResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause keeps the stored scroll position current for restoreListPosition.
		saveListState();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Without a pending item, the dialog removal is posted to run after this preparation
		// finishes. A live stream is fetched with Downloader unless its uri equals lastBadHtml, in
		// which case empty info is shown. Assets are opened from the playlist folder, and other
		// items use RemoteInfoTask on their uri.
		if (id == 3) {
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			if (item.type.isLiveStream()) {
				if (hasChangedHtml(item.uri)) {
					pendingItem = item;

					Downloader.DownloadListener listener = new Podcast3539TrackInfoDownloadListener(this, item);

					Downloader task = new Downloader(listener);
					currentTask = task;
					task.execute(item.uri);
					return;
				}
				showTrackInfo(item, DownloadResult.empty());
				return;
			}

			pendingItem = item;

			TrackInfoTask.Listener listener = new Podcast3539TrackInfoLoadedCallback(this, item);

			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				currentTask = task;
				try {
					String uri = item.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					String filename;
					// For example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a
					// null or empty folder opens the uri as is.
					if ((folder == null) || "".equals(folder)) {
						filename = uri;
					} else {
						filename = folder + "/" + uri;
					}
					AssetFileDescriptor fd = getAssets().openFd(filename);
					task.execute(fd);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					currentTask = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}
			}

			RemoteInfoTask task = new RemoteInfoTask(listener);
			currentTask = task;
			task.execute(item.uri);
		} else if (id == 2) {
			// Fills the five sections. A section with empty text has its heading, divider and text
			// all set to GONE, and an empty title falls back to track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					v.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View dividerV = trackInfoView.findViewById(R.id.artist_heading);
				View liner = trackInfoView.findViewById(R.id.artist_line);
				v = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (dividerV != null) {
						dividerV.setVisibility(View.VISIBLE);
					}
					if (liner != null) {
						liner.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (dividerV != null) {
						dividerV.setVisibility(View.GONE);
					}
					if (liner != null) {
						liner.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				dividerV = trackInfoView.findViewById(R.id.album_heading);
				liner = trackInfoView.findViewById(R.id.album_line);
				v = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (dividerV != null) {
						dividerV.setVisibility(View.VISIBLE);
					}
					if (liner != null) {
						liner.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (dividerV != null) {
						dividerV.setVisibility(View.GONE);
					}
					if (liner != null) {
						liner.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				dividerV = trackInfoView.findViewById(R.id.year_heading);
				liner = trackInfoView.findViewById(R.id.year_line);
				v = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (dividerV != null) {
						dividerV.setVisibility(View.VISIBLE);
					}
					if (liner != null) {
						liner.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (dividerV != null) {
						dividerV.setVisibility(View.GONE);
					}
					if (liner != null) {
						liner.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				dividerV = trackInfoView.findViewById(R.id.shoutcast_heading);
				liner = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (dividerV != null) {
						dividerV.setVisibility(View.VISIBLE);
					}
					if (liner != null) {
						liner.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (dividerV != null) {
						dividerV.setVisibility(View.GONE);
					}
					if (liner != null) {
						liner.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				dividerV = trackInfoView.findViewById(R.id.description_heading);
				liner = trackInfoView.findViewById(R.id.description_line);
				v = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (dividerV != null) {
						dividerV.setVisibility(View.VISIBLE);
					}
					if (liner != null) {
						liner.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the description text has been laid
							// out; before that, the view has no height to scroll within.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (dividerV != null) {
						dividerV.setVisibility(View.GONE);
					}
					if (liner != null) {
						liner.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only while the service holds this playlist and
		// it has a current index.
		MenuItem gotoCurrentTrack = menu.findItem((R.id.goto_current_track));
		if (gotoCurrentTrack != null) {
			boolean enable = false;

			Playlist current = playlist;

			if ((current != null) && (audioService != null)) {
				boolean enableIt = current.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = current.getCurrentIndex();
				if (enableIt && (currentTrack != -1)) {
					enable = true;
				}
			}

			gotoCurrentTrack.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. A
		// denied or empty result does nothing, and the pending fields are cleared in every case.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermRequest = -1;
		pendingPermIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload here. An EXPANDED status triggers a fresh expansion,
		// and a SAVED status triggers a load with a one-day maximum age.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast3539_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view at save time so onPrepareDialog can restore
		// it after recreation.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys mirror the ones onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start so a changed preference applies when returning from
		// PodcastPreferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The player is bound without being started. The cache service is started and then bound,
		// so it keeps running after onStop unbinds it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else {
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadCacheFileIfNotMarked("Podcast3539_cache.dat");
				}
			}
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.broadcast.ERROR");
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

		// An expandable playlist is saved only while the manager is neither saving nor expanding.
		if (playlistExpandable) {
			if (!Podcast3539_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter's cache source is detached before the cache service is unbound, so rows stop
		// querying it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}

		// Called with the service reference before the field is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int windowColor) {
		// A swatch value of -1 leaves the previous toolbar color in place.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
