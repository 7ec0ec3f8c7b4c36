/*
 * An activity that lists the podcast's episodes in a RecyclerView and controls playback by binding
 * to AudioService, while AudioCacheService tracks each episode's download state. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves state, cancels the
 * cache sync, unbinds and unregisters them in a set order. The playlist comes from one of two
 * places. When the resource arrays mark it as not expandable, onCreate builds it directly.
 * Otherwise Podcast40151_PlaylistManager loads or expands it in the background and broadcasts the
 * result, which replaces the playlist field and resyncs it with the audio service. Context menu
 * entries carry the action in their group id and the list row in their item id.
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
 * The adapter reports row taps and context menu requests back to this class through the listener
 * interfaces. onClick handles the transport buttons.
 */
public class Podcast40151 extends MivorioActivity
	implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
	// keys for saved preference names
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * These ids pass through showDialog, onCreateDialog and onPrepareDialog. Preparing the
	 * progress dialog starts the metadata fetch, and when the fetch ends the info dialog shows the
	 * result.
	 */
	private static final int DIALOG_TRACK_PROGRESS = 3;

	// Whether download options appear in the item context menu
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Static, so one checker serves every instance of this activity. It is only consulted by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. The platform matches PendingIntents by
	 * intent identity and request code, not by extras. With flags 0 an equal match returns the
	 * existing intent with its old extras, so callers pass a fresh id such as RequestCodes.next()
	 * to keep each track's extras.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackNum, final String title, final int id)
	{
		Intent playIntent = buildPlayIntent(context, playlist, trackNum, title);
		PendingIntent intent = PendingIntent.getService(context, id, playIntent, 0);
		return intent;
	}

	/**
	 * Builds the PLAY intent for AudioService. The player type 2 here is the same value this class
	 * assigns to audioService.playerType. The playlist id is added only for a non-null playlist,
	 * and the title only when it is non-empty. The service therefore has to cope with either extra
	 * being absent.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackNum, final String title)
	{
		// Intent that starts playback of the given track
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackNum);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		// Lets the service address the playlist manager's actions when it needs to reload this
		// playlist itself.
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast40151_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}

		// PendingIntent the service can use to load the saved playlist
		Intent loadIntent = Podcast40151_PlaylistManager.createLoadIntent(context, "Podcast40151_playlist.json");
		// A fresh request code keeps this nested load intent from matching, and so reusing, a
		// PendingIntent created earlier for the same load action.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}

	/**
	 * Set in audioConnection.onServiceConnected and cleared only in onDestroy. It is null until
	 * the first bind completes, which is why almost every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * isNewBadHtml compares an item's uri against this value. A live stream whose uri equals it
	 * skips the metadata download and shows empty metadata instead. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded. In that case the playlist
	 * is loaded, expanded and saved through the manager service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, whichever of onServiceConnected or setupAdapter first sees a usable service plays
	 * track 0 if the service is idle. Both then clear the flag, so it fires at most once.
	 */
	private boolean autoStartPending;
	private View infoView;
	/**
	 * currentTask is the metadata task in flight and pendingItem is the item it is for. Both are
	 * cleared by showTrackInfo, by cancelling the progress dialog and by onDestroy. pendingItem is
	 * also kept in the saved state so the fetch can restart after recreation.
	 */
	TrackInfoTask currentTask;
	AudioItem pendingItem;
	private boolean retainingInstance;
	/**
	 * applyTrackInfo fills these fields and onPrepareDialog renders them. They survive recreation
	 * through onSaveInstanceState and onCreate.
	 */
	int infoScrollY;
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a spinner request made before the menu existed, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
	 * the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private String statusText;

	private Playlist playlist;

	private CacheStatusSource adapterSource;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	/**
	 * The requested flags are set before a bind completes, so a second onStart does not bind
	 * twice. onStop unbinds when either flag is set, which covers a bind that never connected.
	 */
	private boolean cacheBound, cacheBindRequested;
	private Podcast40151.CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	/**
	 * -1 means the accent colour has not been fetched yet. onCreate fills it only in that case.
	 */
	int accentColor = -1;
	/**
	 * The group is 1, 2 or 3 for ringtone, notification or alarm, and the same number is used as
	 * the permission request code. The item is the playlist row. Both return to -1 once a request
	 * finishes, is refused or is cancelled.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reread from preferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	/**
	 * Same two-flag pattern as the cache service: bound after connection, requested from the
	 * moment bindService is called.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeBlinkOn = false;

	/**
	 * Created during activity construction on the main thread, so runnables posted to it run on
	 * the UI thread even when posted from background callbacks.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;
	/**
	 * The launch intent's AutoPlayTrack extra, read only on a fresh start. -1 means no auto-play,
	 * and the first consumer resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the result broadcasts of SetRingtoneService. It is registered in onStart and
	 * unregistered in onStop like the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. A load or an expansion replaces the playlist
	 * field, a failed load falls back to expanding from resources, and an expansion error just
	 * hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This has to be worked out before playlist is replaced, because it compares the
				// service's playlist against the old one. A service with no playlist counts as
				// ours.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));
				// A freshly loaded playlist always starts with repeat off, but it keeps the
				// shuffle mode that getShuffleMode reads from the old playlist or the service.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast40151_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and playback state into the new instance
					// before the adapter is rebuilt, so the row marked as current matches what is
					// playing.
					syncPlaylistWithService(playlist);
					setupAdapter();
					// Writes the playlist back with the modes just applied.
					savePlaylist();
					if (isPlaying)
					{
						// The service gets the new instance only when it was playing this
						// playlist, so playback of another playlist is not taken over.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved copy to load, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except that no save follows: expandPlaylist asks the
				// manager to save after expanding. The refresh spinner is then collapsed because
				// the expansion it stood for has finished.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast40151_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupAdapter();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (stringStatus != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the status extra must be an exact constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status)
					{
						// Only an expansion error needs handling here, because only expansion
						// shows the refresh spinner.
						case ERROR_EXPANDING:
							Podcast40151.this.hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the audio service's current state,
	 * off the main thread. doInBackground returns a Boolean saying whether any record changed, and
	 * onPostExecute redraws the list only then. startCacheSync creates a new task on each call,
	 * and onStop cancels the one still referenced.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		public CacheSyncTask()
		{
			super();
		}

		/**
		 * Synchronize cache status to find and fix missing files, etc.
		 */
		@Override
		protected final Object doInBackground(final Object... params)
		{
			boolean changed;
			// A local snapshot, so the field being cleared on the main thread by onStop cannot
			// turn null partway through the loop.
			final AudioCacheService cacheService = Podcast40151.this.cacheService;
			if (playlist == null || cacheService == null)
			{
				changed = false;
			}
			else
			{
				// When external storage is unavailable, assetExists is false for every item. Every
				// pinned item is then unpinned, and every unpinned DOWNLOADED item is reset to
				// NONE.
				boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
				boolean assetExists;
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				String uri;
				int count;
				if (audioService != null)
				{
					boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing another playlist, its current item is ignored.
					// isCurrentItem is only acted on together with isMyPlaylist anyway.
					AudioItem currentItem = isMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;
					changed = false;
					count = playlist.size();
					// count is read once, and the loop exits early when the task is cancelled,
					// leaving later items unchecked.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						uri = item.uri;
						isCurrentItem = item.isSameAs(currentItem);
						if (cacheService.isTracked(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							// Rule: a pinned record must have its file. If the file is missing,
							// the pin is dropped.
							if (cacheItem.pinned)
							{
								assetExists = cacheEnabled && isCachedFile(cacheItem.fileName);
								if (!assetExists)
								{
									cacheService.setPinned(uri, false);
									changed = true;
								}
							}
							else
							{
								// An unpinned DOWNLOADED record is pinned when its file exists and
								// reset to NONE when it does not. Either outcome counts as a
								// change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									assetExists = cacheEnabled && isCachedFile(cacheItem.fileName);
									if (assetExists)
									{
										cacheService.setPinned(uri, true);
									}
									else
									{
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto download allowed, a QUEUED remote item that is not a live
							// stream is handed to the downloader again. Local items and live
							// streams stay queued.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// Add to download queue
								if (item.isRemote() && !item.type.isLiveStream())
								{
									cacheService.download(item.uri, false);
								}
							}
							else
							{
								// Example: item 4 is marked PLAYING but the service is on item 2,
								// or on another playlist. Item 4 is set to STOPPED, so at most the
								// real current item shows a playing state.
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
								{
									if (!isMyPlaylist || !isCurrentItem)
									{
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// This runs whether or not the uri is tracked, so the current item gets a
						// PLAYING, STREAMING or PAUSED record from the service's live state. A
						// stopped service leaves the record as it is.
						if (isMyPlaylist && isCurrentItem)
						{
							// Set cached status of currentItem
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else
							{
								if (audioService.isPaused())
								{
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file and pin checks run. No playback
					// states are touched, because there is no current item to compare against.
					changed = false;
					count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						uri = item.uri;
						if (cacheService.isTracked(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								assetExists = cacheEnabled && isCachedFile(cacheItem.fileName);
								if (!assetExists)
								{
									cacheService.setPinned(uri, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									assetExists = cacheEnabled && isCachedFile(cacheItem.fileName);
									if (assetExists)
									{
										cacheService.setPinned(uri, true);
									}
									else
									{
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// changed is a primitive boolean, so the task's result is always a non-null Boolean.
			// That makes the unboxing cast in onPostExecute safe to perform.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			boolean changed = (Boolean)result;
			// onPostExecute runs on the UI thread. The isCancelled check stops a task cancelled by
			// onStop from touching the list afterwards.
			if (!isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with AudioCacheService broadcasts. It redraws rows on status changes,
	 * reports deletions and errors in toasts, and starts a cache sync once either cache file has
	 * loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// recyclerView is assigned in onCreate before any receiver is registered, so it is
				// not checked for null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// The toast appears only when the deleted file belongs to a track in this
				// playlist, where indexOfUri is not -1.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
				{
					Toast.makeText(Podcast40151.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
				{
					String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
					if (filename != null)
					{
						// Either of the two cache files this activity selects in onStart or on
						// connection can trigger a resync and redraw.
						if (filename.equals("audio_cache.dat") || filename.equals("Podcast40151_cache.dat"))
						{
							startCacheSync();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Toast.makeText(Podcast40151.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Forwards AudioService broadcasts to the UI, but only while the service is playing this
	 * activity's playlist. Broadcasts about other playlists are dropped before the action is read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayerActive())
			{
				return;
			}
			// Any state change redraws every row, so the play and pause markers follow the
			// service.
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Positions are in milliseconds. The seek bar uses the same unit, so the value
					// goes to setProgress unchanged, and a missing extra reads as 0.
					int millis = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millis);
					String duration = TimeFormatter.formatMillis(millis);
					setCurrentTimeText(duration);
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Errors are shown in place of the track title. setTrackTitle also stores the
					// text so it survives recreation.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles binding to AudioService. On connect it works out who owns the playlist, starts a
	 * cache sync and runs any pending auto-play. Only a disconnect clears the bound flag.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The null check below covers a binder reference that no longer yields a service.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Three cases. An idle service with no playlist or an empty one takes this
					// playlist. A service already on the same playlist is adopted. A service on a
					// different playlist is left alone.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// The service is idle, so give it this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					else
					{
						// The service already has a playlist
						boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
						if (samePlaylist)
						{
							// Sharing the service's instance means that index and state changes
							// made by the service show up directly in this activity and its
							// adapter.
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					startCacheSync();
					// && binds before ||, so this means stopped, or paused on a different
					// playlist. Example: when paused on this same playlist, serviceIdle is false
					// and auto-play does not restart it.
					boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()));
					// An explicit track wins over the generic auto start. Both requests are
					// cleared even when the service is busy, so neither fires later.
					if (autoPlayTrack >= 0)
					{
						if (serviceIdle)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoStartPending = false;
					}
					else
					{
						if (autoStartPending)
						{
							if (serviceIdle)
							{
								playTrack(0);
							}
							autoStartPending = false;
						}
					}
				}
			}
			// The goto current track item depends on audioService, so the menu is rebuilt once the
			// service arrives.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Looks the view up lazily and caches it. playTrack and onStop null some cached views, and
	 * this lookup recovers after that.
	 */
	private void setCurrentTimeText(final String duration)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(duration);
		}
	}

	/**
	 * Each run flips timeBlinkOn, so successive runs alternate between hidden and shown. Starting
	 * from false, the first run hides the time.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 is passed to the seek bar as it is, and the time label
					// shows 0:00 for it.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Reposting happens only while the service is playing, so a pause or stop
						// ends the loop until something posts the runnable again.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles binding to AudioCacheService. On connect it selects the cache files, reactivates the
	 * audio service if it is on this playlist, gives the adapter its status source and starts a
	 * sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is made current first. The podcast-specific file is then
			// loaded only if the service has not already marked it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast40151_cache.dat");
			if (audioService != null)
			{
				if (playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setActive(true);
					}
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheStatusSource(cacheService);
			}
			// The sync needs cacheService, so it can only start once the bind has delivered it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			// The adapter loses its status source on disconnect, so rows stop reading state from
			// the service.
			adapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Each call starts a new task without cancelling the previous one, so runs can overlap. The
	 * field keeps only the latest task, which is the one onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheTask = new CacheSyncTask();
		if (cacheTask != null)
		{
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Returns false for a missing service or an empty file name. Otherwise it checks that the file
	 * exists at the path the service resolves for that name.
	 */
	private boolean isCachedFile(final String path)
	{
		final AudioCacheService service = cacheService;
		return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
	}

	/**
	 * A null uri returns false, as does a uri equal to the last stored value. Any other uri counts
	 * as new.
	 */
	private boolean isNewBadHtml(final String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Takes the shuffle mode from the playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter on first use, or swaps in the current playlist and cache source after
	 * that. It then restores the saved scroll position and runs any pending auto-play under the
	 * same idle rule used by onServiceConnected.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// specify an adapter
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			// cacheService may still be null here. The cache connection supplies it to the adapter
			// once bound.
			adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast40151);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					playlistAdapter.setCacheStatusSource(cacheService);
				}
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as stopped, or (paused and different playlist). Example: when paused on
				// this playlist, nothing is auto-played.
				if (audioService.isStopped() || audioService.isPaused() && (!samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else
			{
				if (autoStartPending)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && (!samePlaylist))
					{
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and saves its name under REPEAT_MODE in
	 * private preferences. commit writes the change synchronously. A non-empty message goes into
	 * one reused toast, so repeated taps replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Reads the row index written by saveState. With nothing stored it scrolls to row 0.
	 */
	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keeps the text in statusText as well, so onSaveInstanceState can store it and onCreate can
	 * show it again.
	 */
	private void setTrackTitle(final String displayText)
	{
		statusText = displayText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(displayText);
		}
	}

	/**
	 * Makes trackIndex current, fetches that row through the adapter, hands the playlist to the
	 * service and starts it with the PLAY action. It does nothing when the adapter has no item at
	 * that index or the service is not bound yet.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = null;
		AudioItem startItem = null;
		if (adapter != null)
		{
			playlistAdapter = (PlaylistAdapter)adapter;
			startItem = playlistAdapter.getItem(trackIndex);
		}
		if (startItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				if (cacheService != null)
				{
					// Resume from the saved position, if any
					final int progress = cacheService.getProgress(startItem.uri);
					// A stored progress of 0 or more resumes from that position. A negative value
					// starts from the beginning.
					if (progress >= 0)
					{
						serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
					}
				}
				startService(serviceIntent);
				// Forces the next setTrackTitle to look the view up again.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, and chooses how the playlist is
	 * obtained. When the manager is idle, an expandable playlist is loaded through it and a fixed
	 * one is built from resources. When the manager is already loading or expanding, nothing new
	 * is started.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast40151_activity_title);
		// findViewById here needs the layout to be in place once super.onCreate has returned.
		// Otherwise recyclerView is null and the next line throws.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item counts as restoring track info, which changes the playlist
			// max age passed below.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity, for example on
		// rotation, does not replay the auto-play track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		// When the manager is already busy, the flags are only recomputed on a fresh start and the
		// spinner is shown during an expansion. The running job's broadcast delivers the playlist.
		if (!Podcast40151_PlaylistManager.isLoadingOrExpanding(this))
		{

			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40151_track_types, R.array.Podcast40151_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload at most once a day unless the activity is being recreated
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built synchronously from the four resource arrays with
				// repeat off, then attached straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast40151/podcast_playlist_21";
				expander = expander.addTracks(this, R.array.Podcast40151_track_files, R.array.Podcast40151_track_titles, R.array.Podcast40151_track_descriptions, R.array.Podcast40151_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40151_Episode";
				playlist = expander.build();
				setupAdapter();
			}

		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40151_track_types, R.array.Podcast40151_track_files);
				needRefreshAction = (playlistExpandable);
			}
			if (Podcast40151_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		{
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			AdLoader.loadBanner(this, adLayout);
		}

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast40151_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Stores the first fully visible row, and the playback state and current index when a playlist
	 * exists. When no row is fully visible, NO_POSITION (-1) is replaced by 0.
	 */
	private void saveState()
	{
		if (layoutManager != null)
		{
			// Ensure only the first fully-visible item not the
			// first *partially*-visible item
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Prepares newPlaylist to take over from the service's playlist. When the service's playlist
	 * differs from this.playlist, the current track is carried over by item or by uri. The
	 * playback state is then copied, and the service is pointed at newPlaylist. If the service is
	 * on a different playlist altogether, the method returns early and the service keeps its own.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Take the current track from the service's playlist
					int currentLocalIndex = servicePlaylist.getCurrentIndex();
					if (currentLocalIndex == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(currentLocalIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentLocalIndex = newPlaylist.indexOf(currentItem);
							if (currentLocalIndex == -1)
							{
								currentLocalIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentLocalIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentLocalIndex))
					{
						newPlaylist.setCurrentIndex(currentLocalIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback index are stored on every pause, so restoreListScroll
		// can return to them after a restart.
		saveState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On return to an expandable playlist, an EXPANDED status triggers a fresh expansion. A SAVED
	 * status triggers a load limited to a day-old copy.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast40151_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 are the group numbers passed by requestSoundWithPermission. The pending
	 * fields are reset after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate falls back to 0.
		if (showingTrackInfo && infoView != null)
		{
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				infoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services unless a bind is already bound or pending. Receivers are created and
	 * registered only when the field is null, which onStop ensures by nulling each one after
	 * unregistering it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev5592.app130677.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Start the service as well as binding to it
			startService(downloadIntent);
			bindService(downloadIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else
		{
			// When the cache service is already bound, the cache files are reselected, because
			// another screen may have switched the current file.
			if (cacheBound)
			{
				if (cacheService != null)
				{
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.loadCacheFileIfNotMarked("Podcast40151_cache.dat");
				}
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * The order matters. The playlist is saved first, unless the manager is already saving or
	 * expanding. The sync is cancelled before the services go away, and the adapter drops its
	 * cache source before the unbind. requestSaveCache runs while cacheService is still set,
	 * because the cache block below clears it.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable &&
				!Podcast40151_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheStatusSource(null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so lookups after restart find the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled so it cannot post into a destroyed activity. pendingItem
		// is dropped for the same reason.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// infoView is kept because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll offset.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int button)
						{
							// Both dismiss paths clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_TRACK_PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					// Cancelling also removes the dialog, so the next showDialog creates it afresh
					// and onPrepareDialog starts a new fetch.
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						Podcast40151.this.removeDialog(DIALOG_TRACK_PROGRESS);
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

	/**
	 * Runs on every showDialog, including re-showing after recreation. For the info dialog it
	 * fills each section. For the progress dialog it starts the metadata fetch for pendingItem,
	 * choosing the task by item type.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView textView = (TextView)infoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or missing title falls back to the no-title string.
					textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}

				View heading = (View)infoView.findViewById(R.id.artist_heading);
				View verticalLine = (View)infoView.findViewById(R.id.artist_line);
				// Pattern repeated for artist, album, year, stream stats and description: a
				// non-empty field shows its heading, divider line and text, and an empty one hides
				// all three.
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.VISIBLE);
					}
					textView = (TextView)infoView.findViewById(R.id.artist_text);
					if (textView != null)
					{
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.GONE);
					}
					textView = (TextView)infoView.findViewById(R.id.artist_text);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = (View)infoView.findViewById(R.id.album_heading);
				verticalLine = (View)infoView.findViewById(R.id.album_line);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.VISIBLE);
					}
					textView = (TextView)infoView.findViewById(R.id.album_text);
					if (textView != null)
					{
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.GONE);
					}
					textView = (TextView)infoView.findViewById(R.id.album_text);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = (View)infoView.findViewById(R.id.year_heading);
				verticalLine = (View)infoView.findViewById(R.id.year_line);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.VISIBLE);
					}
					textView = (TextView)infoView.findViewById(R.id.year_text);
					if (textView != null)
					{
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.GONE);
					}
					textView = (TextView)infoView.findViewById(R.id.year_text);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = (View)infoView.findViewById(R.id.shoutcast_heading);
				verticalLine = (View)infoView.findViewById(R.id.shoutcast_line);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.VISIBLE);
					}
					textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (textView != null)
					{
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.GONE);
					}
					textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = (View)infoView.findViewById(R.id.description_heading);
				verticalLine = (View)infoView.findViewById(R.id.description_line);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.VISIBLE);
					}
					textView = (TextView)infoView.findViewById(R.id.description_text);
					if (textView != null)
					{
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until the description has been laid out,
							// so the restored offset is not cut off by a view that has not been
							// measured yet.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null)
					{
						verticalLine.setVisibility(View.GONE);
					}
					textView = (TextView)infoView.findViewById(R.id.description_text);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		{
			if (id == DIALOG_TRACK_PROGRESS)
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// For a live stream, a Downloader fetches the stream's metadata. A uri equal
					// to lastBadHtml skips the fetch and shows the info dialog with empty
					// metadata.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;
							PodcastDownloadListener listener = new PodcastDownloadListener(this, item);
							Downloader downloader = new Downloader(listener);
							currentTask = downloader;
							downloader.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						pendingItem = item;
						PodcastTrackInfoListener listener = new PodcastTrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask tagTask = new AssetInfoTask(listener);
							currentTask = tagTask;
							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "pods" and uri "a.mp3" open "pods/a.mp3", while
								// a null or empty folder opens "a.mp3". An IOException clears the
								// task state and posts a PodcastRefreshTask instead.
								String fullPath = (folder == null) || "".equals(folder) ?
										uri : folder + "/" + uri;
								AssetFileDescriptor fd = getAssets().openFd(fullPath);
								tagTask.execute(fd);
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new PodcastRefreshTask(this, item));
								}
							}
						}
						else
						{
							// Any item that is neither an asset nor a live stream has its tags
							// read remotely from its uri.
							RemoteInfoTask infoTask = new RemoteInfoTask(listener);
							currentTask = infoTask;
							infoTask.execute(item.uri);
						}
					}
				}
				else
				{
					if (uiHandler != null)
					{
						// Without a pending item there is nothing to fetch, so an error task is
						// posted instead.
						uiHandler.post(new PodcastTrackInfoErrorTask(this));
					}
				}
			}
		}
	}

	/**
	 * Clears the task state at once, then posts the dialog swap to the UI handler so it is safe to
	 * call from a background listener. The scroll offset is reset because new content starts at
	 * the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Podcast40151.this.removeDialog(DIALOG_TRACK_PROGRESS);
					applyTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields from the item and the optional stream metadata. Example: title "Ep 1"
	 * with song "Song" gives "Ep 1", two line separators, then "Song". The stats text lists online
	 * or offline, listeners, peak, max and bitrate, one per line. Artist, album and year are
	 * always cleared, which hides those sections.
	 */
	void applyTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		String delim = System.getProperty("line.separator");
		// The comparison is by reference, so only the shared empty instance, not an equal-looking
		// result, counts as no metadata.
		if (metadata == null || metadata == DownloadResult.empty())
		{
			infoTitle = item.title;
			infoShoutcast = "";
		}
		else
		{
			if (metadata.getSongTitle().length() > 0)
			{
				infoTitle = item.title + delim + delim + metadata.getSongTitle();
			}
			else
			{
				infoTitle = item.title;
			}
			infoShoutcast = "" +
					getString(metadata.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
					delim + getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
					delim + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
					delim + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
					delim + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor)
	{
		// -1 means no colour was extracted, so the previous swatch is kept.
		if (titleColor != -1)
		{
			toolbarSwatch = titleColor;
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request, which onCreateOptionsMenu replays.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			// Shown once the menu item exists
			refreshInProgress = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is not
	 * replayed later.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed. Its reference is
		// stored so the spinner can be toggled later.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track is shown only when the service is on this playlist and that playlist has
	 * a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isSame && index != -1)
				{
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * Both buttons share one listener and the which argument tells them apart. A cancel outside
	 * the buttons goes to cancelListener.
	 */
	void showPermissionDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending request and offers the system write-settings screen for this package. Its
	 * result returns to onActivityResult under request code 50, which continues with the storage
	 * permission.
	 */
	void requestWriteSettings(final int group, final int item)
	{
		pendingPermissionGroup = group;
		pendingPermissionItem = item;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
									startActivityForResult(intent, 50);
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
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Sets the sound at once when storage permission is held. Otherwise it asks for the
	 * permission, with an explanation first when the platform suggests one, using the group number
	 * as the request code. onRequestPermissionsResult finishes the job.
	 */
	void requestSoundWithPermission(final int group, final int item)
	{
		pendingPermissionGroup = group;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the group stored when the dialog opened, because the
									// listener runs later.
									ActivityCompat.requestPermissions(Podcast40151.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionGroup);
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
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						group);
			}
		}
		else
		{
			// Permission has already been granted
			switch (group)
			{
			case 1:
				setAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(item, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Checks that storage is mounted, a playlist exists, the index is valid, the track is not a
	 * live stream, and, for ringtones only, that the device is a phone. It then hands the item,
	 * folder and type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsSound(final int index, final int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem dropdownTrack = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (dropdownTrack != null)
				{
					if (dropdownTrack.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						boolean phone = isPhoneDevice();
						if (!phone && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", dropdownTrack);
							intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String unableToSetMessage = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
			Toast.makeText(this, unableToSetMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type.
	 */
	private String getSoundName(int type)
	{
		String providerName;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			providerName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			providerName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			providerName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return providerName;
	}

	/**
	 * Dispatches the transport buttons and the shuffle and repeat toggles by view id. Play, pause
	 * and stop act only when the service is bound. Previous and next go to the service when it
	 * plays this playlist, and otherwise just move the local index.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Starts from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast40151");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else
			{
				if (id == R.id.stop)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (id == R.id.prev)
					{
						if (isPlayerActive())
						{
							Intent intent = new Intent(
									audioService.getPreviousAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
						else
						{
							if (playlist != null)
							{
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						if (id == R.id.next)
						{
							if (isPlayerActive())
							{
								Intent intent = new Intent(
										audioService.getNextAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.indicator_shuffle)
							{
								String message;
								// Any mode other than SEQUENTIAL counts as on, so a tap turns it
								// off. With no playlist only the toast appears.
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								{
									message = getString(R.string.audio_shuffle_is_on);
									if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
								}
								else
								{
									message = getString(R.string.audio_shuffle_is_off);
									if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
								}
								if (toast == null)
								{
									toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
								}
								toast.setText(message);
								toast.show();
							}
							else if (id == R.id.indicator_repeat)
							{
								// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or
								// mode is treated as OFF, so the first tap selects ONE_TRACK.
								Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null ?
										playlist.repeatMode : Playlist.RepeatMode.OFF;
								switch (nextMode)
								{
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
				}
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row, passing the playlist through the manager's
	 * static slot. An interstitial may show first, and ActivityLaunchAction then starts the
	 * screen.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position < 0)
		{
			return;
		}

		Intent intent = new Intent(Podcast40151.this, Podcast40151_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast40151_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLaunchAction(Podcast40151.this, intent));
	}

	/**
	 * Builds the row's context menu. Each entry's group id names the action and its item id is the
	 * row position. Which entries appear depends on whether the item is remote and not yet
	 * downloaded, on its cache state, and on whether it is the service's current item.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null)
			{
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri))
				{
					if (downloadOptionsEnabled)
					{
						final String uri = item.uri;
						CacheItem.CacheState state;
						// The assignment inside the condition reads the state once. Example: NONE
						// offers download and play plus download. STREAMING offers only download.
						// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offers neither.
						boolean addDownloadAndPlay = (cacheService != null) &&
								((state = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED) &&
								(state != CacheItem.CacheState.DOWNLOADING) &&
								(state != CacheItem.CacheState.DOWNLOADED) &&
								(state != CacheItem.CacheState.PLAYING);
						if (addDownloadAndPlay)
						{
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					final boolean canCancelDownload = cacheService != null &&
							cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (canCancelDownload)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// The stream option excludes STREAMING, DOWNLOADING, DOWNLOADED and PLAYING,
					// so a QUEUED item can still be streamed.
					boolean addStream = (cacheService != null) &&
							((streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING) &&
							(streamState != CacheItem.CacheState.DOWNLOADING) &&
							(streamState != CacheItem.CacheState.DOWNLOADED) &&
							(streamState != CacheItem.CacheState.PLAYING);
					if (addStream)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					final boolean isCurrentItem = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentItem && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// For downloaded or local items, the playlist's own playback state decides the
					// entries. Play is hidden only while this row is current and Playing.
					final boolean isCurrentItem = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					final AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrentItem || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentItem)
					{
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && cacheService.isDownloaded(item.uri))
					{
						// Existing file
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position. NO_POSITION (-1) goes straight to super, and unknown groups
	 * do too through the default case.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION)
		{
			Intent intent;
			final int groupId = item.getGroupId();
			// Group 6 stores the item and opens the progress dialog. Preparing that dialog starts
			// the metadata fetch.
			if (groupId == 6)
			{
				final AudioItem clickedItem = playlist != null ? playlist.getItem(position) : null;
				if (clickedItem != null)
				{
					pendingItem = clickedItem;
					showDialog(DIALOG_TRACK_PROGRESS);
				}
			}
			else
			{
				switch (groupId)
				{
				case 1:
					// Setting a sound needs the write-settings permission first, then the storage
					// permission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundWithPermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundWithPermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundWithPermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null)
							{
								// Falls back to the app name when the built text comes out empty.
								String messageText = getNowPlayingText(trackItem);
								if (messageText.length() == 0)
								{
									messageText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem dropdownAudioItem = playlist.getItem(position);
						if (dropdownAudioItem != null &&
								dropdownAudioItem.isRemote() &&
								!dropdownAudioItem.type.isLiveStream())
						{
							// A PendingIntent that plays this row is handed to the cache so
							// playback can start when the download finishes. Without a bound cache
							// service, a DOWNLOAD intent carrying AUTOPLAY goes to the service
							// instead.
							PendingIntent alternate = createPlayPendingIntent(this, playlist, position,
									dropdownAudioItem.title, RequestCodes.next());
							if (alternate != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(dropdownAudioItem.uri, false, true,
											alternate);
								}
								else
								{
									intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
											dropdownAudioItem.uri);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
											alternate);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast40151");
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem alternateAudioItem = playlist.getItem(position);
						if (alternateAudioItem != null && alternateAudioItem.isRemote() && !alternateAudioItem.type.isLiveStream())
						{
							// The same download request reaches the service either by intent or by
							// a direct call, depending on whether the bind has completed.
							if (cacheService == null)
							{
								intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
										alternateAudioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								cacheService.download(alternateAudioItem.uri, false);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null)
						{
							cacheService.cancelDownload(clickedItem.uri);
						}
					}
					break;

				// Stream and play both start the row through playTrack. Whether it streams or
				// plays the cached file is decided by the service.
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast40151");
					break;

				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only on the row the service is currently playing in
						// this playlist. Other rows are ignored.
						boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentItem)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentItem)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						// For the current row, playback seeks to 0 and the stored progress is
						// reset. For any other row only the stored progress is reset, and only
						// when the cache service is bound.
						boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentItem)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null)
						{
							// A delete sent by intent when the cache service is unbound reaches
							// the same deletion as the direct call.
							if (cacheService == null)
							{
								intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
										clickedItem.uri);
								startService(intent);
							}
							else
							{
								cacheService.deleteCachedFile(clickedItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Code 50 is the write-settings screen. If the permission is now granted and a request is
		// pending, the storage permission step follows. Otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
				{
					// Request user to grant write external storage permission.
					requestSoundWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the options menu. Unhandled items, and the shuffle items that leave handled false,
	 * also go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		Intent intent;
		switch (item.getItemId())
		{
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;

		case R.id.goto_current_track:
			intent = null;
			if (playlist != null && audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isSame && index != -1)
				{
					intent = new Intent(this, Podcast40151_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast40151_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (intent != null)
			{
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		// Saves the scroll position first, since expansion rebuilds the list.
		case R.id.refresh:
			saveState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast40151");
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		// While the service is active, the message is the now-playing text, followed by the
		// current item's uri. Otherwise it describes the playlist's current item, and with nothing
		// at all it falls back to the app name.
		case R.id.share:
			String messageText = "";
			if (audioService != null && audioService.isActive())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					messageText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null)
				{
					if (messageText.length() > 0)
					{
						messageText += " ";
					}
					messageText += trackItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					messageText = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (messageText.length() == 0)
			{
				messageText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved JSON, passing maxAge in milliseconds. The outcome arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.action.LOAD", null, this,
				Podcast40151_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40151_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.action.SAVE", null, this,
				Podcast40151_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40151_playlist.json");
		// The manager saves the playlist held in its static slot, so that slot must be filled
		// before the service starts.
		Podcast40151_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the manager an empty template playlist, then asks it to fill it from the four resource
	 * arrays and save it afterwards. The spinner stays expanded until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast collapses it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast40151_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast40151/podcast_playlist_21";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40151_Episode";
		Podcast40151_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40151_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40151_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40151_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40151_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40151_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	// True if the audio service is playing this activity's playlist
	private boolean isPlayerActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings permission, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneDevice()
	{
		boolean phone;
		// Without a TelephonyManager the device is treated as a phone. Otherwise any phone type
		// other than NONE counts as a phone.
		TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager == null)
		{
			phone = true;
		}
		else
		{
			phone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phone;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text as "title (artist, album, date) uri" and omits the missing parts. Example:
	 * title "Ep", artist "A", album "B" and no date give "Ep (A, B) " followed by the uri. A
	 * missing title leaves just the uri. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem item)
	{
		String messageText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String artist, album, date;
				artist = item.artist;
				album = item.album;
				date = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				String itemText = item.title;
				if (hasArtist || hasAlbum || hasDate)
				{
					itemText += " (";
					if (hasArtist)
					{
						itemText += artist;
						if (hasAlbum)
						{
							itemText += ", " + album;
						}
						if (hasDate)
						{
							// The date string goes through DateParser and is shown as an
							// abbreviated date.
							Date d = DateParser.parse(date);
							itemText += ", " + DateUtils.formatDateTime(this,
									d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else
					{
						if (hasAlbum)
						{
							itemText += album;
							if (hasDate)
							{
								Date d = DateParser.parse(date);
								itemText += ", " + DateUtils.formatDateTime(this,
										d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						{
							if (hasDate)
							{
								Date d = DateParser.parse(date);
								itemText += DateUtils.formatDateTime(this,
										d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					itemText += ")";
				}
				if (itemText.length() > 0)
				{
					itemText += " ";
				}
				messageText += itemText + item.uri;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					messageText += item.uri;
				}
			}
		}
		messageText = getString(R.string.listening_to, messageText);
		return messageText;
	}

}
