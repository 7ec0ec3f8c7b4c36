/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through LocalBroadcastManager. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static query methods can read progress from any
 * ContextWrapper without a service instance. The current playlist sits in a static field that
 * outlives each service instance; expand and save both work on it, so a successful load (or
 * setLoadedPlaylist) has to come first. A cancel intent is acted on in onStartCommand on the main
 * thread, where it flags the running loader or expander while onHandleIntent is still busy.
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
import java.util.concurrent.TimeUnit;

public class Podcast12450_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file holding the status; readStatus and writeStatus must use the
	 * same name.
	 */
	private static final String PREFERENCES = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager";

	/**
	 * Every action and broadcast string below begins with this prefix, which getActionPrefix hands
	 * out; the extra keys use a different prefix.
	 */
	private static final String BROADCAST_PLAYLIST_PREFIX = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.";

	/*
	 * Actions handled by this service
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.action.CANCEL";

	/*
	 * Broadcasts sent by this service
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev5592.app130677.Podcast12450.PlaylistManager.broadcast.ERROR";

	/*
	 * Intent extras
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent always puts 0 here, which turns off the age check in loadPlaylist; a load
	 * intent without this extra falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Keys for SharedPreferences
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Replaced by each load and by each save, so a cancel or onDestroy only reaches the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Kept in step with the stored status by setStatus; broadcastError and onDestroy read this
	 * copy, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist survives after the service stops once its queue is empty; shared with
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a load or
		// expand already running in onHandleIntent; the cancel intent is still passed on to super
		// and queued, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id ends the service, so onDestroy runs and intents
				// still waiting in the queue are not handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Podcast12450_PlaylistManager() {
		super("Podcast12450_PlaylistManager");
	}

	/*
	 * Create an Intent to attempt to load the playlist with the name passed in.
	 * 
	 * @param context - the context.
	 * @param playlistFileName - the name of the playlist file.
	 * @return the intent.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast12450_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/*
	 * Handle accordingly an intent that is received.
	 * 
	 * @param intent - the intent.
	 * @return nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding reports true to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1)); // default 24 hours
				// A missing or empty name gives ERROR_LOADING; broadcastError then omits the
				// filename extra because it is null or empty.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and loadedPlaylist is left unchanged.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						broadcastPlaylistLoaded(filename, newPlaylist);
					} else {
						// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// carries the reason it set, e.g. STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load; without one the else branch
				// below broadcasts ERROR_EXPANDING with no filename or id.
				final Playlist currentPlaylist = loadedPlaylist;
				
				String currentPlaylistId = null;
				Playlist updatedPlaylist = null;
				
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					
					// A missing extra leaves an id of 0, which getStringArray rejects with
					// Resources.NotFoundException, so senders must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty name; a null name passes this test but then
					// makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before expanding so a cancel arriving through
							// onStartCommand or onDestroy can stop it mid-run.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the current playlist's metadata so the expanded playlist
								// keeps the same id, title, genre and description.
								playlistExpander.name = currentPlaylist.id;
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.genre = currentPlaylist.genre;
								playlistExpander.description = currentPlaylist.description;
								
								updatedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						// broadcastPlaylistExpanded also swaps the static playlist for the
						// expanded one, so the save below and any later ACTION_SAVE write the
						// expanded version.
						broadcastPlaylistExpanded(updatedPlaylist);
						if (saveAfterExpanding) {
							// savePlaylist sets SAVED or ERROR_SAVING and sends its own broadcast,
							// replacing the EXPANDED status just written.
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds at this moment; if no playlist was loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file or throws. The status set
	 * here says which, except on cancel, where the status field stays LOADING.
	 */
	private Playlist loadPlaylist(final String loadFilename, final long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		// This local shadows the static field of the same name; only broadcastPlaylistLoaded
		// updates the shared playlist.
		Playlist loadedPlaylist = null;
		if (playlistStore != null) {
			try {
				// Taken before load so the time the load itself takes is not counted in the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, loadFilename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				} else {
					final long ageMillisecs = now - playlistStore.timestamp;
					// A maxAge of 0 or less skips the check. With maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before now, the age exceeds the limit and gives
					// STALE; a timestamp in the future gives a negative age and is STALE too.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is only read out of the loader once the file is known to be
						// fresh.
						loadedPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (final FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}	
	
	/*
	 * Save the playlist to storage. If the playlist or the file name is not
	 * supplied, or saving fails, then indicate an error with saving.
	 * 
	 * @param newPlaylist - the playlist to save.
	 * @param saveFilename - the name of the file.
	 * @return nothing.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String saveFilename) {
		// A null playlist or a null or empty name skips saving and falls through to the
		// ERROR_SAVING path at the end.
		if (newPlaylist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING keeps onDestroy from cancelling this
			// save.
			playlistStore = new Playlist.PlaylistLoader(newPlaylist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(saveFilename);
				// Returning here keeps a successful save from reaching the error broadcast below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	/*
	 * Retrieve PlaylistStatus from the preferences.
	 * 
	 * @param context - the context for getting the shared preferences.
	 * @return PlaylistStatus - the Playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
			// constant.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/*
	 * Update the play list status.
	 * 
	 * @param playlistStatus - the playlist status.
	 * @return nothing.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		// The field serves this instance's broadcasts, while the stored copy serves the static
		// readers in other components.
		status = playlistStatus;
		writeStatus(STATUS_KEY, playlistStatus);
	}

	/* 
	 * Write the playlist status to the preferences
	 * 
	 * @param playlistStatus - the playlist status.
	 * @return nothing.
	 */
	private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously on this worker thread, so a readStatus call made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Remember the loaded playlist and announce it.
	 * 
	 * @param filename the file the playlist was loaded from
	 * @param newPlaylist the loaded playlist
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist newPlaylist) {
		if (newPlaylist != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before sending so receivers that call
			// getLoadedPlaylist get the new one.
			loadedPlaylist = newPlaylist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist updatedPlaylist) {
		if (updatedPlaylist != null) {
			final Intent expanded = new Intent();
			expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expanded.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast for the same reason as in broadcastPlaylistLoaded.
			loadedPlaylist = updatedPlaylist;
			expanded.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
			broadcastManager.sendBroadcast(expanded);
		}
	}
	
	private void broadcastSaved(final String saveFilename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, saveFilename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * Announce an error together with the current status.
	 * 
	 * @param filename the playlist file, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// EXTRA_STATUS comes from the status field, so callers set the error status before calling
		// this.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Podcast12450_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it answers without a running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onDestroy() {
		/* cancel the loader unless a save is in progress. */
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, a pending or running expander is cancelled whatever the status is.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Get the prefix used by the actions.
     *
     * @return prefix.
     */
    public static String getActionPrefix() {
     	// Returns the common start of this service's action and broadcast strings.
     	return BROADCAST_PLAYLIST_PREFIX;
   }
}
