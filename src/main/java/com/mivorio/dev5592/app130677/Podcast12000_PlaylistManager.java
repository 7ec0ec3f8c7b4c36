/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through getStatus and the is… helpers. A successful load or expand replaces the
 * static currentPlaylist, and later expand and save requests read it, so they depend on an earlier
 * load or on setCurrentPlaylist. A cancel request is acted on in onStartCommand on the main thread
 * as it arrives, setting flags the worker checks after loading or expanding.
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

public class Podcast12000_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREF_STATUS = "STATUS";

	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the stored status; broadcastError and the not-loaded broadcast put this
	 * value's name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Podcast12000_PlaylistManager() {
		super("Podcast12000_PlaylistManager");
	}

    /**
     * Create an Intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12000_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started through this
		// intent accepts the file however old it is; an intent without this extra gets the one-day
		// default read in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns the read playlist only when the loader neither failed nor was cancelled and its
	 * timestamp is within maxAgeMillisecs; otherwise it returns null and leaves the reason in
	 * status. Example: with a max age of 86400000 (one day) and a timestamp 90000000 ms before
	 * now, age exceeds the limit and status becomes STALE; a timestamp after now gives a negative
	 * age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before load runs, so the age is measured from the start of the load rather
				// than its end.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A cancelled loader returns null without changing status; the caller reports the
				// cancel.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long age = now - this.playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = this.playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works from any context even when this service is not running;
	 * UNKNOWN when nothing has been written yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			final String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			// Do nothing
		} else {
			setStatus(PlaylistStatus.SAVING);
	        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (this.playlistLoader == null) {
				return;
			} else {
				try {
					this.playlistLoader.save(this, filename);
					// Set only after save returns, so an IOException falls through to the
					// ERROR_SAVING branch below.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is up to date before any broadcast that
	 * follows on this thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String prefName, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers call setStatus before broadcastError to report
		// the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * @return true iff the playlist is currently being expanded
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true iff the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true iff the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled; a
		// pending or running expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// This runs on the main thread even while onHandleIntent is busy, so the cancel
			// reaches the job already running; the intent is still handed to super and later
			// reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			// Do nothing
		} else {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day (86400000 ms) is treated as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Checked before the null case, so a cancelled load reports CANCELLED_LOADING
					// even though playlist is null.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// If it was cancelled while loading, assume no
						// playlist to report yet
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					} else if (playlist == null) {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);					
					} else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);					
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the playlist kept by an earlier load or setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured so later error broadcasts still have the id.
					final String playlistId = playlist.id; 
					Playlist expandedPlaylist = null;
					// Resource id 0 never names a resource, so getStringArray would throw
					// Resources.NotFoundException; callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this test and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander constructor takes only id and title, so the
								// remaining metadata is copied from the source playlist.
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.imageUrl = playlist.imageUrl;
								this.playlistExpander.album = playlist.album;
								this.playlistExpander.genre = playlist.genre;
								expandedPlaylist = this.playlistExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes
								).build();
							}
						}
					}

					// The expander's own cancel flag is checked before the null result, so a
					// cancel during expand reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist; currentPlaylist is replaced
						// by the expanded one just after.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);					
						}
						if (saveAfterExpanding && expandedPlaylist != null) {
							// Saving runs in the same worker job, so status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist moves this straight to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
