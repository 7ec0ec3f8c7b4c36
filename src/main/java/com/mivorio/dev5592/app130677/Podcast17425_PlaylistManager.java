/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * result through local broadcasts. A load reads a file through a PlaylistLoader, rejects it if it
 * is too old, and stores the result in the static currentPlaylist. An expand builds a new playlist
 * from currentPlaylist plus four string-array resources, replaces currentPlaylist with it and can
 * then save it. Each step writes its status both to a volatile field and to shared preferences, so
 * the static query helpers can report progress from other components. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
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

public class Podcast17425_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String SP_STORE = "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	/**
	 * Equals 86,400,000 ms and is the default maximum age when a load intent carries no age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = (long) 24 * 60 * 60 * 1000;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist; load, expand and save all read or replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the running job so that a cancel or onDestroy on the main thread can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast17425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because only positive
		// ages are compared; this differs from the one-day default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. On cancel or
	 * failure the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading starts, so a cancel arriving during load can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Taken before loading, so the time spent reading does not count toward the playlist's
			// age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: timestamp 1,000, currentTime 90,000,000 and max 86,400,000 give an age of
			// 89,999,000, which is over the limit, so the result is STALE. A negative age, meaning
			// a timestamp later than now, is also treated as stale.
			long ageOfPlaylist = currentTime - loader.timestamp;
			if (maxAgeMillisecs > 0) {
				if (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told of the playlist only after the status is FRESH.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper, not only the service. It
	 * returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SP_STORE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SP_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the extra keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing so that isSavingOrExpanding reports true and onDestroy does not
		// cancel the loader during the write.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader in the field with one that wraps the playlist to save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds this instance's broadcasts; the preferences feed readStatus and its
		// callers.
		status = newStatus;
		writeStatus(SP_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SP_STORE,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, newStatus.name());
		// commit writes synchronously, so the status is stored before the next step runs; this is
		// acceptable because it runs on the worker thread.
		editor.commit();
	}

	private void broadcastError(String filename, String trackAddedId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure or cancellation happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (trackAddedId != null) {
			// Callers pass a playlist id here, not a track id.
			intent.putExtra(EXTRA_PLAYLIST_ID, trackAddedId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Like the other is-helpers, this returns the last status written to preferences,
		// whichever instance wrote it.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.LOADING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.SAVING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	public Podcast17425_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Podcast17425_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish its file write; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set first so that isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist thePlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading returns and before the result is used, so a cancel discards
			// even a playlist that loaded.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if ((loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (thePlaylist != null) {
				if (thePlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast is sent so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = thePlaylist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
					broadcastManager.sendBroadcast(i);
				}

			} else {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlistToExpand = Podcast17425_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;

				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String targetFilename = intent
						.getStringExtra(EXTRA_FILENAME);

				boolean doSave = false;
				// Saving happens only when EXTRA_SAVE_AFTER_EXPANDING is true and the filename is
				// not empty; a null filename passes this test but savePlaylist then rejects it
				// with ERROR_SAVING.
				if (!"".equals(targetFilename)) {
					doSave = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancel that arrives before expansion skips reading the resources.
				if (cancelled) {
					// Expansion is skipped
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand == null) {
					expandedPlaylist = null;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							// The descriptions array is passed third, in the position the expander
							// takes as authors.
							final String[] authors = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the source's metadata onto the expander so the built playlist
							// keeps it.
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.genre = playlistToExpand.genre;

							expandedPlaylist = expander.expand(files, titles,
									authors, trackTypes).build();
						}
					}
				}

				// A cancel during expansion discards the built playlist, and currentPlaylist is
				// left unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist before expansion; currentPlaylist is
					// replaced with the expanded one just below, before the broadcast.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					if (doSave) {
						// On success savePlaylist overwrites the EXPANDED status with SAVING and
						// then SAVED.
						savePlaylist(expandedPlaylist, targetFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else {
				// Reached when no playlist is loaded, so the error broadcast has no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds now, which may be the result of an earlier load
			// or expand.
			savePlaylist(currentPlaylist, fileToSave);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					// Unlike onDestroy, this marks the loader cancelled even while a save is in
					// progress.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, and onDestroy then cancels any pending or running expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
