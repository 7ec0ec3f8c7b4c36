/*
 * Loads, expands and saves a playlist as an IntentService: work runs on its worker thread, and
 * each outcome goes out as a local broadcast. Every status change is stored both in a field and in
 * private SharedPreferences, so the static query helpers can read it from other components. Load
 * reads a file, rejects it when too old, and publishes it as the shared static current playlist.
 * Expand rebuilds the current playlist from four string-array resources, replaces it and can save
 * it. Cancel is handled on the main thread in onStartCommand, which marks the running loader or
 * expander so the worker's checks afterwards report a cancelled status.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast3539_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot; getStatus and putStatus drop that last character to name the
	 * preferences file, so both must keep deriving the name the same way.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast3539.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives a single service instance (an IntentService stops once its
	 * queue is empty) and stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours

	public Podcast3539_PlaylistManager() {
		super("Podcast3539_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
	 * intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(ctx, Podcast3539_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancellation or failure and the
	 * file is young enough. Otherwise it returns null and leaves a status naming the reason; on
	 * cancellation the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before load, so the time spent reading does not count toward the
			// playlist's age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
				long ageMillis = currentTimeMillis - playlistLoader.timestamp;
				// Example: with a max of 86,400,000 ms and a timestamp 90,000,000 ms old, the
				// playlist is STALE. A negative age, meaning a timestamp in the future, is also
				// treated as stale.
				if ((maxPlaylistAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxPlaylistAgeMillis))) {
		            setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService hears about the playlist before onHandleIntent makes it the current
	            // playlist.
	            AudioService.onPlaylistLoaded(playlist);
			} else if (playlistLoader.hasFailed()) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and gives UNKNOWN when no status has been written yet. valueOf
	 * expects the constant names that putStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING with an error broadcast, the same as an IOException. A successful save
	 * broadcasts the filename instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		try {
			if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	            setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	           	saved = true;
	            broadcastPlaylistSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * The field supplies EXTRA_STATUS in broadcasts; the preference backs the static queries, so
	 * both must change together.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus(PLAYLIST_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if ((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString(key, playlistStatus.name());
			// commit writes synchronously, so a static query right after setStatus sees the new
			// value.
			editor.commit();
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read only the persisted status, not the running instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save in progress can finish when the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the intent carries no max age.
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// turns the result into CANCELLED_LOADING even if a playlist was read.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading gave nothing: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the loader stopped without failing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
					return;
				}
				String inputPlaylistId = inputPlaylist.id;
				// All four ids must name string-array resources; each is read with getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save is considered only when the filename is not empty; a null filename passes
				// this test and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
		        if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, inputPlaylist.id);
		            return;
		        } else if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the input playlist's id and title and copies
						// the rest of its metadata before expanding the resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = inputPlaylist.author;
							playlistExpander.imageUrl = inputPlaylist.imageUrl;
							playlistExpander.description = inputPlaylist.description;
							playlistExpander.link = inputPlaylist.link;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, inputPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
		            // AudioService receives the input playlist; the expanded one becomes the
		            // current playlist below.
		            AudioService.onPlaylistExpanded(inputPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
			            // Saving runs only after the expanded broadcast, so receivers may get
			            // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error.
			            savePlaylist(playlist, filename);
					}
				} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, inputPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist also sets SAVING before writing; this earlier call makes the status
				// visible even when savePlaylist rejects its input.
				setStatus(PlaylistStatus.SAVING);
	            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the cancel intent is queued, so a load or expand
				// already in progress sees the flag when it checks after its work.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
