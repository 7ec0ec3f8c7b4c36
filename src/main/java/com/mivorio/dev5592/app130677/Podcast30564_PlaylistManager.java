/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * stores its progress as a status name in a private preference file, and reports each outcome with
 * local broadcasts. onHandleIntent picks the branch from the intent action. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save commands and other
 * components read. Cancel intents are handled in onStartCommand on the main thread, so they can
 * stop a loader or expander that is still running. Other components can read the stored status
 * through readStatus and the is… helpers.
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

public class Podcast30564_PlaylistManager extends IntentService {
	/**
	 * Returns the same text as ACTION_PREFIX, so the action built in createLoadIntent equals
	 * ACTION_LOAD.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.";
	}

	// Static helpers for enqueueing commands
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component class means this intent is delivered only to this service.
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast30564_PlaylistManager.class);
			// The literal key equals EXTRA_FILENAME.
			result.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
			// A max age of 0 disables the staleness check.
			result.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	//
	// Public static fields.
	//
	public static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.";

	// Actions.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";

	// Broadcast events
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	//
	// Private static fields.
	//
	private static final String STORE_ALIAS = "com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager";
	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000; // 24 hours in milliseconds

	// Current Playlist instance, shared with other components.
	private static Playlist currentPlaylist = null;

	//
	// Private fields.
	//
	// Playlist loading/saving and expanding.
	private volatile PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// For broadcasting Intents
	private LocalBroadcastManager broadcastManager;


	//
	// Constructors.
	//

	// Need a no-argument constructor since IntentService does not define a default constructor.
	public Podcast30564_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Podcast30564_PlaylistManager");
	}


	//
	// Accessors.
	//

	// Getters
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Setters
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// Status private accessors
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy within this instance. The preference copy feeds
		// readStatus in other components.
		this.status = status;
		putStatusPref("STATUS", status);
	}

	// Status public accessors
	// The stored status is the most recent one set by the service, so these
	// return true while the corresponding action is in progress.
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast30564_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast30564_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast30564_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		// commit writes synchronously, so the new status is stored before the worker thread goes
		// on to the next step.
		SharedPreferences appSettings = getSharedPreferences(STORE_ALIAS, Context.MODE_PRIVATE);
		if (appSettings == null) {
			return;
		}
		SharedPreferences.Editor settings = appSettings.edit();
		if (settings != null) {
			settings.putString(key, value.name());
			settings.commit();
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences appSettings = context.getSharedPreferences(
				STORE_ALIAS, Context.MODE_PRIVATE);
		if ((appSettings != null) && appSettings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(appSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	//
	// Service lifecycle methods.
	//
	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts sent through this manager reach only receivers registered in this app
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Allow the loader to continue if it's trying to save data to prevent corruption.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// A loader that is neither running nor pending has finished, so its state is left as
			// it is.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = LoaderState.CANCELLED; // Do a hard cancellation.
			}
		}

		if ((expander != null)) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one after another. A LOAD followed by an EXPAND
		// therefore expands the playlist that the LOAD stored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default of 86400000, a file stamped 25 hours ago counts as
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel that arrives during loading wins, even if a playlist was read. The
				// status then becomes CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// p could be null if an error occured
				if (p == null) {
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
					// reported failure without throwing.
					broadcastPlaylistNotLoaded(filename);
				} else {
					broadcastPlaylistLoaded(filename, p);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or expand, or one set through
				// setCurrentPlaylist.
				Playlist p = getCurrentPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = p.id;
				// Extract Intent info.
				final int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test. savePlaylist then rejects it
				// with ERROR_SAVING.
				final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(p.id, p.title);
						if (expander != null) {
							// Each id is resolved to a string array. The arrays are passed to
							// expand in the order files, titles, descriptions, track types.
							final String filesResId[] = res.getStringArray(nFilesResId);
							final String titlesResId[] = res.getStringArray(nTitlesResId);
							final String descriptionsResId[] = res.getStringArray(nDescriptionsResId);
							final String trackTypesResId[] = res.getStringArray(nTrackTypesResId);
							// Copies the current playlist's metadata onto the expander before
							// expand runs.
							expander.author = p.author;
							expander.imageUrl = p.imageUrl;
							expander.description = p.description;
							expander.link = p.link;
							expandedPlaylist = expander.expand(filesResId, titlesResId, descriptionsResId, trackTypesResId).build();
						}
					}
				}

				// Don't try to save if expanded playlist is null
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before any broadcast goes out.
					AudioService.onPlaylistExpanded(p);
					// Set current playlist
					if (expandedPlaylist != null) {
						// broadcastPlaylistExpanded also makes the expanded playlist the current
						// one, so a later SAVE writes the expanded version.
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// If save option selected
					if (shouldSave) {
						// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a
		// command already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// This cancels the loader forcibly.
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still active.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	//
	// Private interface.
	//

	// These private methods manage the playlist:
	// Load, expand, and save. They can only be accessed by the
	// service itself.

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;
		// Each load gets a fresh loader, held in the field so onStartCommand and onDestroy can
		// cancel it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent loading does not add to the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel without a failure leaves the status at LOADING and returns null.
				// onHandleIntent then reports it as CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was stopped before it finished.
					if (loader.hasFailed() && !loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long lastModifiedSec = loader.timestamp;
					// Examples with a max age of 86400000: a timeDiff of 90000000 is stale. A
					// timestamp 100000 ms ahead of the clock gives timeDiff -100000, which is also
					// stale.
					long timeDiff = currentTimeMillis - lastModifiedSec;
					// Note: Since using long, need to check for overflow. Also max age must be positive -- 0 means no age check.
					if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
						// The stored playlist is too old.
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(p);

				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist(final Playlist p, final String filename) {
		// Invalid input is reported as ERROR_SAVING, with the filename attached when it is not
		// null.
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field while the status is SAVING, so onDestroy leaves this loader running.
		loader = new PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this,
					filename
			);
			// Reached only if save returns without throwing. An IOException falls through to
			// ERROR_SAVING below.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Broadcasting methods
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, for example ERROR_LOADING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the expanded one.
			Podcast30564_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the loaded playlist becomes current before receivers are told.
			Podcast30564_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

}
