/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. onHandleIntent handles one intent at a time and branches
 * on its action. LOAD reads a file through a PlaylistLoader and checks how old it is. EXPAND
 * builds a larger playlist from four string-array resources and can then save it. SAVE writes the
 * current playlist to a file. A successful load or expansion is kept in the static
 * currentPlaylist, which the static accessors expose. Every status change is kept in a field and
 * also committed to private shared preferences, so other components can poll it through
 * readStatus. A CANCEL intent takes effect in onStartCommand, on the main thread, by flagging the
 * service and the live loader or expander while the worker may still be busy.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1582146708_ad5d7a902f_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f."
			+ "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f."
			+ "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f."
			+ "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f."
			+ "PlaylistManager.action.CANCEL";
	public static final String BROADCAST_HEADER
			= "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_HEADER + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_HEADER + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_HEADER + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_HEADER + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_HEADER + "PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS
			= "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000; this is the maximum age a LOAD uses when its intent has no
	 * EXTRA_MAX_AGE.
	 */
	public static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000L;

	public static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f."
			+ "PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives the service instance; a successful LOAD or EXPAND sets it, and EXPAND
	 * and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Podcast_1582146708_ad5d7a902f_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; the stored text is an enum name()
	 * written by saveStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus initialStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Podcast_1582146708_ad5d7a902f_PlaylistManager.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS)) {
			return initialStatus;
		}
		return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these helpers reads the persisted status once, so they reflect the last committed
	 * setStatus call, not the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// === Instance variables ===
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set, to true, by a CANCEL in onStartCommand; LOAD checks it after loading and
	 * EXPAND before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Podcast_1582146708_ad5d7a902f_PlaylistManager() {
		super("Podcast_1582146708_ad5d7a902f_PlaylistManager");
	}

	/**
	 * The status extra is the field's value at send time, so every caller sets the error status
	 * first; filename and id extras are added only when non-null.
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
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent fnfIntent = new Intent();
		fnfIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		fnfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fnfIntent.putExtra(EXTRA_STATUS, status.name());
		fnfIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(fnfIntent);
		return;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null when the load is cancelled, incomplete, stale, missing or fails. A cancelled or
	 * incomplete load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		// Stored in the field before load starts so a CANCEL or onDestroy arriving mid-load can
		// mark this loader cancelled.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began, not when
				// it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, accepted
				// under the one-day default; a timestamp later than now gives a negative age,
				// which counts as STALE whenever the maximum is positive.
				long age = now - loader.timestamp;
				// A maximum age of zero or less accepts any cached copy
				if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename fails at once with ERROR_SAVING; no loader
		// is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the loader field; onDestroy leaves it alone while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw; a successful save returned above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Podcast_1582146708_ad5d7a902f_PlaylistManager.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// sees the new value.
		editor.commit();
	}

	/**
	 * The field feeds the broadcast extras; the preference serves pollers outside this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this; IntentService runs onCreate before any
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left uncancelled while saving, so teardown does not mark an in-progress save
		// as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before any check so pollers see LOADING while the file is read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only to intents built elsewhere; createLoadIntent always
			// supplies 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DAY_IN_MILLISECS);

			// If we got no filename to load, then raise ERROR_LOADING status
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading, so a cancel overrides even a successful load and
			// currentPlaylist keeps its previous value.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Broadcast to the app that we're done loading,
				// and which playlist to pick up from here
				currentPlaylist = playlist;
				broadcastPlaylistLoaded(filename, playlist.id);
			} else {
				// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(filename);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Requires an earlier LOAD or setCurrentPlaylist; without one the code falls through
			// to ERROR_EXPANDING with no extras.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;

				// The caller must supply all four resource ids, since each is passed to
				// getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
				// An empty filename disables saving, but a missing one does not; then savePlaylist
				// reports ERROR_SAVING. For example, a null filename with the flag true gives save
				// = true.
				boolean save = !"".equals(filename) && saveAfterExpanding;
				Playlist newPlaylist = null;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding so a CANCEL can call cancel() on it
						// mid-run; the new playlist keeps the source's id, title and metadata.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							newPlaylist = expander.expand(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expansion is never published even
				// if build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the source playlist, before currentPlaylist is
					// replaced with the expanded one.
					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null) {
						currentPlaylist = newPlaylist;
						broadcastPlaylistExpanded(newPlaylist.id);
					}
					// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED or ERROR.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// If no playlist is loaded, savePlaylist turns this into ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand; by the time this queued intent arrives
			// there is nothing left to do.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a loader or
		// expander the worker is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Signal loader and expander to stop
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service; onDestroy then cancels any loader or expander that is still
			// running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
