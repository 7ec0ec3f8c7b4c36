/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader, checks its age and publishes the result in the static currentPlaylist.
 * An expand builds a larger playlist from string-array resources on top of currentPlaylist, and a
 * save writes currentPlaylist to a file. Each status change is stored both in a field and in
 * private shared preferences, so other components can poll it through the static status helpers. A
 * cancel intent is caught on the main thread and flags the running loader or expander.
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

public class Radio52414_PlaylistManager extends IntentService {
	public Radio52414_PlaylistManager() {
		super("Radio52414_PlaylistManager");
	}

	/**
	 * onHandleIntent handles these actions. ACTION_CANCEL is caught in onStartCommand instead, and
	 * when it later reaches onHandleIntent it matches no branch.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them.
	 * PLAYLIST_ERROR carries the status name in EXTRA_STATUS, plus whichever of the filename and
	 * playlist ID is known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.ERROR";

	private static final String PROP_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";

	/**
	 * This is 86,400,000 ms, used only when a load intent has no max-age extra. A value of 0 or
	 * less turns the staleness check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1440 * 60000L; // 1 day

	/**
	 * Because it is static, the last loaded or expanded playlist outlives this service instance,
	 * and it is the input to every expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader_;
	private volatile Playlist.PlaylistExpander expander_;
	private volatile boolean cancelled_;

	private LocalBroadcastManager broadcastManager_;

	/**
	 * Action and broadcast strings start with this prefix; the extra keys use a shorter one and do
	 * not.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than status_, so any component can call it without a
	 * reference to the service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored. The stored value is an enum name
	 * written by saveStatus, so valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PROP_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager_ = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left to finish writing; otherwise a pending or
		// running load is marked cancelled. The expander is cancelled in either case.
		if (status_ != PlaylistStatus.SAVING && loader_ != null) {
			if (loader_.isPending() || loader_.isRunning())
				loader_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander_ != null) {
			if (expander_.isPending() || expander_.isRunning())
				expander_.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Passes a max age of 0, so loads started this way skip the staleness check and accept a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio52414_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, loadPlaylist
			// sets STALE and returns null.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked before the result, so a load cancelled after the file was read is still
			// reported as CANCELLED_LOADING and currentPlaylist stays unchanged. On cancel,
			// loadPlaylist returns null without touching the status, so LOADING is replaced here.
			if (cancelled_ || (loader_ != null && loader_.isCancelled()) || (expander_ != null && expander_.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers can fetch it through
					// getCurrentPlaylist once they get the ID.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager_.sendBroadcast(loadedIntent);
				}
			} else {
				// The status is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status_.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager_.sendBroadcast(notLoadedIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = basePlaylist.id;
			// Resource IDs missing from the intent read as 0, which is not a valid resource, so
			// getStringArray would throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			if (cancelled_) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else {
				if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander_ = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander_ != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							expander_.title = basePlaylist.title;
							expander_.description = basePlaylist.description;
							expander_.author = basePlaylist.author;
							expander_.imageUrl = basePlaylist.imageUrl;
							playlist = expander_.expand(files, titles, descriptions, types).build();
						}
					}
				}
			}

			// Checked again after expand because a cancel can arrive from the main thread while it
			// runs. playlistId was captured earlier, so the error still names the base playlist.
			if (expander_ != null && expander_.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is given the base playlist; the expanded one only becomes
				// currentPlaylist below.
				AudioService.onPlaylistExpanded(basePlaylist);

				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager_.sendBroadcast(expandedIntent);
				}

				// Saving after the broadcast moves the status from EXPANDED through SAVING to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current at that moment; if nothing was loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * The field is read for broadcast extras, and the preference is read by other components
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status_ = newStatus;
		saveStatus(PROP_STATUS, newStatus);
	}

	/**
	 * Sent for every failure and cancel; receivers tell the cases apart by the status extra, for
	 * example CANCELLED_LOADING versus ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status_.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager_.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load, so a later cancel or onDestroy acts on this save
		// loader.
		loader_ = new Playlist.PlaylistLoader(playlist);
		if (loader_ == null)
			return;

		try {
			loader_.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager_.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, loader error, stale data, a missing file or an I/O error. All but a
	 * cancel change the status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader_ = new Playlist.PlaylistLoader();
		if (loader_ == null)
			return playlist;

		try {
			// Taken before load, so time spent reading the file does not add to the age.
			long now = System.currentTimeMillis();
			loader_.load(this, filename);
			if (loader_.isCancelled()) {
				return playlist;
			}

			if (loader_.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			long age = now - loader_.timestamp;
			// A timestamp in the future gives a negative age and also counts as stale. With maxAge
			// 0 or less the whole test is skipped.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader_.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Reached only when readPlaylist returns without throwing; the status is already FRESH
			// when AudioService is told.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first for a
			// missing file to be reported apart from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void saveStatus(String pname, PlaylistStatus ps) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null)
			return;
		edit.putString(pname, ps.name());
		// commit writes synchronously, so readStatus called right after setStatus returns sets the
		// new value.
		edit.commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one by
			// one, so a cancel handled there would only run after the work it should stop.
			if (action != null && ACTION_CANCEL.equals(action)) {
				// Both the load and expand branches of onHandleIntent check this flag, so it also
				// catches work that has no loader or expander yet.
				cancelled_ = true;
				if (loader_ != null)
					loader_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander_ != null)
					expander_.cancel();
				// stopSelf leads to onDestroy, which repeats the cancellation except that it
				// leaves a running save alone.
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
