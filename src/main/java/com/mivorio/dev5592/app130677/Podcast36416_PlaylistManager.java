/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the work by intent action. LOAD reads a saved
 * file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata. SAVE writes the current playlist.
 * The static currentPlaylist is the shared state: loading and expanding replace it, and saving
 * reads it. setStatus writes each status to private SharedPreferences so other components can poll
 * it, and CANCEL acts in onStartCommand on the main thread.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36416_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read the helper of the latest
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set to true, so later loads and expansions handled by the same service
	 * instance take the cancelled path.
	 */
	private volatile boolean cancelled;

	/**
	 * The static field outlives the service instance, so a playlist loaded by one run is still
	 * there for an EXPAND or SAVE handled after the service restarts.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast36416_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String PREFERENCES_PREFIX = "com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager";
	/**
	 * The SharedPreferences file name is the prefix without the trailing dot that this adds.
	 */
	public static String getNamePrefix() { return PREFERENCES_PREFIX + "."; }

	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev5592.app130677.Podcast36416.PlaylistManager.broadcast.ERROR";

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the saved
	 * timestamp is within maxAgeMSecs. For example, with a one-day limit of 86400000 and a
	 * timestamp 90000000 ms before now, the status becomes STALE and the result is null. A
	 * timestamp in the future gives a negative age and is also stale. A cancelled load returns
	 * null and leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			Playlist playlist = null;
			// The time is taken before the load, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			// The loader is already in the field while this runs, so a CANCEL from onStartCommand
			// can mark it cancelled mid-load.
			loader.load(this, fileName);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// A max age of zero or less means the saved playlist never goes stale
				long age = now - loader.timestamp;
				if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the caller sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			this.status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			this.status = PlaylistStatus.ERROR_LOADING;
		}

		// Both catch branches only set the field, and this single call persists the status they
		// chose.
		setStatus(this.status);
		return null;
	}

	/**
	 * A null playlist, or a null or empty file name, is reported as ERROR_SAVING with an error
	 * broadcast and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING is set before the loader is stored, so onDestroy sees SAVING and leaves the save
		// running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value as soon as setStatus returns.
				ed.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	/**
	 * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status goes out as its enum name. The file name and playlist id are added only when
	 * non-null, so receivers must cope with either one being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The explicit 0 overrides the one-day default that onHandleIntent uses when the extra is
	 * missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Playlist loading is done in this background service
		Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast36416_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);

		// MaxAge = 0 means the saved playlist never expires.
		result.putExtra(Podcast36416_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Podcast36416_PlaylistManager() {
		super("Podcast36416_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is not cut off. The
		// expander below is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the caller gives no max age, a saved playlist older than 86400000 ms (24
				// hours) counts as stale.
				final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMSecs);
					// If loading was cancelled, ignore these results
					if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())
					) {
						// Any cancel flag wins over a result, so even a successfully loaded
						// playlist is dropped and reported as CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else
						if (playlist != null) {
							loadedPlaylist(playlist, fileName);
						} else {
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the open was cancelled.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once, so the whole expansion works on this snapshot
				// even if another thread replaces the field.
				Playlist playlist = currentPlaylist;
				String playlistId = (playlist != null)
					? playlist.id : null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all four ids.
					final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test. For example, a null name with
					// the flag true still calls savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If loading was cancelled, ignore these results
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] files = res
									.getStringArray(filesResId);
								final String[] titles = res
									.getStringArray(titlesResId);
								final String[] descriptions = res
									.getStringArray(descriptionsResId);
								final String[] trackTypes = res
									.getStringArray(trackTypesResId);
								// The metadata is copied onto the expander before expand so the
								// built playlist carries the same author, image, description and
								// link.
								this.expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.description = playlist.description;
								this.expander.link = playlist.link;
								expandedPlaylist = this.expander.expand(
									files, titles, descriptions,
									trackTypes
								).build();
							}
						}
					}
					// A cancel seen after expand takes precedence over a built playlist, which is
					// then discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the playlist after expansion.
						AudioService.onPlaylistExpanded(playlist);
						playlist = expandedPlaylist;
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the stored status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. If no playlist is current, it replaces SAVING
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Create PlaylistLoader & save the current Playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand()
			}
		}
	}

	/**
	 * The static field is set before sending, so listeners of the LOADED broadcast can read the
	 * playlist through getCurrentPlaylist.
	 */
	private void loadedPlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while the worker is still busy. The queued CANCEL later reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state
						= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running, unless the loader is saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
