/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static query helpers
 * can report progress from any component while the service runs. A successful load or expand
 * replaces the static current playlist, which later expand and save requests read as their input,
 * so a load has to come first. Cancel requests are caught in onStartCommand, which flags the
 * running loader or expander and stops the service.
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

public class Podcast3269_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// On Load action, params, (passed in)
	private static final String INPUT_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	/**
	 * Limit in milliseconds on the playlist's age; createLoadIntent passes 0, which turns the age
	 * check off, while an intent without this extra gets the 24-hour default in onHandleIntent.
	 */
	private static final String INPUT_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// On Expand action, params (passed in)
	private static final String INPUT_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// For Expand action, resources are read from actual resource ids
	private static final String INPUT_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these extras holds a string-array resource id; the expand branch reads all four
	 * arrays and hands them to the expander together.
	 */
	private static final String INPUT_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INPUT_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INPUT_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// IntentService can update clients with following events
	private static final String BROADCAST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry the current status name, plus the filename or playlist id when the
	 * failing step knows it.
	 */
	private static final String BROADCAST_ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

	// param names for a (not-)loaded playlist broadcast:
	private static final String OUTPUT_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String OUTPUT_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";

	// the local broadcast manager used to notify clients within the app
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance; it is the input for expand and save
	 * requests and is replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the not-loaded and error broadcasts read it to
	 * say why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onDestroy and onStartCommand can cancel the job the worker thread is
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Podcast3269_PlaylistManager() {
		super("Podcast3269_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, so the loaded playlist is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast3269_PlaylistManager.ACTION_LOAD, null,
			context,
			Podcast3269_PlaylistManager.class);
		intent.putExtra(Podcast3269_PlaylistManager.INPUT_FILENAME, filename);
		intent.putExtra(Podcast3269_PlaylistManager.INPUT_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 *
	 * @param pathOrUrl
	 *          location of the playlist file
	 * @param maxAgeMilliSecs
	 *          maximum allowed age of the playlist; 0 or less disables the check
	 * @return Playlist object, or null if failed to load
	 */
	private Playlist loadPlaylist(String pathOrUrl, long maxAgeMilliSecs) {
		// Returns null on every path except an uncancelled, successful load that passes the age
		// check; the reason is left in status for the caller's broadcast.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so age is measured from the start of the load.
			// With maxAge 86400000 and a timestamp 90000000 ms earlier, age exceeds the limit and
			// the status becomes STALE.
			long now = System.currentTimeMillis();
			loader.load(this, pathOrUrl);
			// A cancelled load leaves the status at LOADING and returns null.
			if ((!loader.isCancelled()) && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// if playlist is too old
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

		/**
		 * Reads the status from the same preferences file that saveStatus writes, so any
		 * ContextWrapper can query it; an absent key yields UNKNOWN.
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf needs an exact constant name, which saveStatus provides by storing
				// value.name().
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static public String getActionPrefix() {
		return "com.mivorio.dev5592.app130677." + "Podcast3269.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		// An empty or null filename or no playlist ends the save at once with ERROR_SAVING and an
		// error broadcast, without touching the loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// A new loader wrapping the playlist replaces the field, so onDestroy then sees the save
		// job while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVED is set only after save returns without an IOException.
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	/**
	 * Updates the field and persists it, so the static readers and this instance agree.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(INPUT_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);

	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast3269.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(OUTPUT_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(INPUT_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(OUTPUT_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished work when the service is destroyed; a loader is left alone while status
	 * is SAVING so the save can run on.
	 */
	@Override
	public void onDestroy() {
		// ensure loader cancelled when IntentService killed, unless it is saving
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			// Cancellation of the loader is done by setting its state directly; the expander below
			// has a cancel method instead.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before any checks so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String pathOrUrl = intent.getStringExtra(Podcast3269_PlaylistManager.INPUT_FILENAME);

				// if caller doesn't supply maxAge, 24 hrs is default
				long maxAge = intent.getLongExtra(Podcast3269_PlaylistManager.INPUT_MAX_AGE_MILLISECS, 86400000L); //  (24 x 60 x 60 x 1000)
				// note: intentService will only handle 1 intent at a time, so must wait until finish

				if ((pathOrUrl == null) || ("".equals(pathOrUrl))) {
					// Reported as ERROR_LOADING with the error broadcast, not as a not-loaded
					// broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathOrUrl, null);
					return;
				}

				// actual load attempt
				Playlist loadedPlaylist = loadPlaylist(pathOrUrl, maxAge);

				// Checked after the load returns, so a cancel that arrived during loading turns
				// any result into CANCELLED_LOADING and nothing is published.
				if (// don't broadcast a load that was cancelled
					cancelled || (loader != null) && (loader.isCancelled()) ||
						(expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pathOrUrl, null);
					return;
				}

				// The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
				if (loadedPlaylist == null) {
					// broadcast BROADCAST_NOT_LOADED_ACTION, & pass status and filename
					Intent notLoadedIntent = new Intent();
					// Reached for NOT_FOUND, STALE or ERROR_LOADING; receivers tell them apart by
					// the status extra.
					notLoadedIntent.setAction(Podcast3269_PlaylistManager.BROADCAST_NOT_LOADED_ACTION);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(Podcast3269_PlaylistManager.OUTPUT_STATUS, status.name());
					notLoadedIntent.putExtra(Podcast3269_PlaylistManager.INPUT_FILENAME, pathOrUrl);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}

				if (loadedPlaylist != null) {
					// now broadcast playlist loaded, and pass the playlist id
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(Podcast3269_PlaylistManager.BROADCAST_LOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before sending, so a receiver calling
					// getCurrentPlaylist sees the new one.
					setCurrentPlaylist(loadedPlaylist);
					loadedIntent.putExtra(Podcast3269_PlaylistManager.INPUT_FILENAME, pathOrUrl);
					loadedIntent.putExtra(Podcast3269_PlaylistManager.OUTPUT_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expand left in the static
				// field.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				int resId = 0;

				if (unexpandedPlaylist != null) {
					final String currentPlaylistId = unexpandedPlaylist.id;
					// A missing extra gives resource id 0.
					final int filesResId = intent.getIntExtra(INPUT_FILES_RES_ID, resId);
					final int titlesResId = intent.getIntExtra(INPUT_TITLES_RES_ID, resId);
					final int descriptionsResId = intent.getIntExtra(INPUT_DESCRIPTIONS_RES_ID, resId);
					final int trackTypesResId = intent.getIntExtra(INPUT_TRACK_TYPES_RES_ID, resId);
					// A null filename passes the empty-string test below; savePlaylist's own guard
					// then reports ERROR_SAVING.
					final String pathOrUrl = intent.getStringExtra(Podcast3269_PlaylistManager.INPUT_FILENAME);
					// only save afterwards when requested and the filename isn't empty
					final boolean saveAfterFlag = intent.getBooleanExtra(INPUT_SAVE_AFTER_EXPANDING, false) &&
						(!"".equals(pathOrUrl));

					// A cancel received before expansion starts stops it with CANCELLED_EXPANDING
					// and reports the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// setting expander here allows onDestroy to abort expander when service killed
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null) {
									// The four arrays are passed in this order to expand, which
									// pairs files with titles, descriptions and track types.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// copy the playlist's defaults into the expander
									expander.author = unexpandedPlaylist.author;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									expander.album = unexpandedPlaylist.album;
									expander.genre = unexpandedPlaylist.genre;

									// expand returns the expander, whose build produces the new
									// playlist object.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// a cancelled expansion is reported as cancelled, not as an error
					if ((expander != null) && expander.isCancelled()) {
						// Checked before the null test so a cancelled expansion is not reported as
						// ERROR_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}

					// Null here means resources or the expander were unavailable, or build
					// returned null.
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before the static playlist is replaced by the
						// expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Podcast3269_PlaylistManager.BROADCAST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the current playlist is swapped before the
							// broadcast goes out.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(Podcast3269_PlaylistManager.OUTPUT_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterFlag) {
							// Saving runs after the expanded broadcast, so receivers get EXPANDED
							// first and then SAVED or an error.
							savePlaylist(expandedPlaylist, pathOrUrl);
						}

					}
				} else {
					// EXPANDED playlist can only be made from an unexpanded one, so this is an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only if its argument checks pass; otherwise it
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INPUT_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread, because onHandleIntent would only see it after the
			// running request finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf lets onDestroy cancel any job still pending or running.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent; a cancel intent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
