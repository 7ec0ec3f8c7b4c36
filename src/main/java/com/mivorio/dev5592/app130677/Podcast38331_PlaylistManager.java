/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome to local
 * broadcast receivers. Callers send LOAD, EXPAND, SAVE or CANCEL intents; onHandleIntent handles
 * the first three one at a time on the worker thread, while CANCEL is caught in onStartCommand on
 * the main thread so it can reach a job that is already running. Each job records its progress
 * through setStatus in both a volatile field and a private SharedPreferences entry, so the static
 * query helpers can read it without the service instance. The last loaded or expanded playlist is
 * kept in a static field for the whole process.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38331_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev5592.app130677";
	private static final String TAG = "com.mivorio.dev5592.app130677.Podcast38331.PlaylistManager";
	
	/**
	 * Key in the preferences file named TAG under which the status enum's name() is stored.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Actions.
	private static final String ACTION_LOAD = TAG + ".action.LOAD";
	private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	private static final String ACTION_SAVE = TAG + ".action.SAVE";
	private static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	
	// Extras.
	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast messages.
	private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

	/**
	 * Static so that getLoadedPlaylist and setLoadedPlaylist work without a service instance; the
	 * EXPAND and SAVE actions read it as their source playlist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent, this makes a LOAD or EXPAND handled later in this instance
	 * report a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receivers can match every action and broadcast name here, since all of them start with TAG
	 * followed by a dot.
	 */
	public static String getActionPrefix() {
		return TAG + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
	 * sees the expansion as still busy.
	 */
	static boolean isLoading(ContextWrapper _this) {
		PlaylistStatus status = readStatus(_this);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper _this) {
		return readStatus(_this) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper _this) {
		PlaylistStatus status = readStatus(_this);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the first job runs.
	 */
	static PlaylistStatus readStatus(ContextWrapper _this) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = _this.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs !=null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public Podcast38331_PlaylistManager() {
		super("Podcast38331_PlaylistManager");
	}
	
	/**
	 * The field feeds the broadcasts, and the preference feeds the static readers; writing both
	 * keeps them in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any long-running operations, except while saving.
		if (status != PlaylistStatus.SAVING) {
			// The loader is left running while saving so that a save in progress still finishes
			// when the service is destroyed.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
					this.loader.state = LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs before the intent is queued, so this cancellation reaches the
			// current job instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {				
				// Set 'cancelled' flag AND cancel current job.
				cancelled = true;
				if (this.loader != null)
					this.loader.state = LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) only when the extra
				// is absent; createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation takes priority over the result, so a playlist read just
					// before CANCEL arrived is reported as an error and is not broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Snapshotting the static field keeps one source playlist for this job even if
				// setLoadedPlaylist is called meanwhile.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the save may still be
					// attempted, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copy the source playlist's properties to the expander.
									expander.author = sourcePlaylist.author;
									expander.link = sourcePlaylist.link;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.description = sourcePlaylist.description;
									// The four string arrays are passed to expand together, and
									// build() produces the new playlist.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Status can only be CANCELLED_EXPANDING here if the cancelled branch above
					// ran, because this action set EXPANDING on entry.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding; already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService, the broadcast and loadedPlaylist all receive the
							// expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							broadcastPlaylistExpanded(playlist);
							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// so receivers see EXPANDED before SAVING or SAVED.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns null for stale, failed, cancelled or missing files, leaving the reason in status.
	 * For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning the timestamp is later than now, is also treated as
					// stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						// Playlist loaded and not stale.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field so that onDestroy and CANCEL see the save job, and
			// onDestroy skips cancelling it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes the preference synchronously on the calling thread, so the
				// status is stored before the broadcast that follows.
				editor.commit();
			}
		}
	}

	
	
	/**
	 * Sets the static loadedPlaylist before sending, so receivers that call getLoadedPlaylist see
	 * the new playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell NOT_FOUND, STALE, ERROR_LOADING or a
		// cancelled load apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * The filename and playlist id are added only when non-null; the status name is always
	 * included and gives the failed stage.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
