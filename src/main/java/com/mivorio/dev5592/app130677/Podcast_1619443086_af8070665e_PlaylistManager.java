/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist from a file,
 * expanding the loaded playlist with tracks taken from string-array resources, and saving it back
 * to a file. Each step records a PlaylistStatus in a volatile field and also commits it to private
 * SharedPreferences, so the static query helpers can report progress to other components. Outcomes
 * go out as local broadcasts carrying the status, filename and playlist id. Load, expand and save
 * share the static loadedPlaylist, so expand and save only succeed once a load or
 * setLoadedPlaylist has filled it. Cancel requests are caught in onStartCommand before they are
 * queued.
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

// Loads, expands and saves the audio playlist on the IntentService worker thread
public class Podcast_1619443086_af8070665e_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60l * 60l * 24l * 1000l;
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager";
	private static final String PREFERENCES_KEY_PLAYLIST_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the playlist outlives each service instance; an IntentService stops once its queue
	 * drains, and later EXPAND and SAVE intents must still find the playlist.
	 */
	private static Playlist loadedPlaylist;
	
	public Podcast_1619443086_af8070665e_PlaylistManager() {
		super(Podcast_1619443086_af8070665e_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Reads the persisted status, so any component can call it; it gives UNKNOWN when no status
	 * has ever been committed.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFERENCES_KEY_PLAYLIST_STATUS)) result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_PLAYLIST_STATUS,  PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.EXPANDING;
	}
	
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the filename is checked, so callers polling
				// getStatus see the load as started.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// If playlist was not loaded (because it didn't exist or was too old)
					// or quit early for some other reason (e.g. exception)
					// or if the loading was cancelled, don't broadcast that we loaded
					// something because we didn't. Otherwise, we will report that we
					// loaded something that we didn't actually load ...
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded. This is STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					} else if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver that reacts by sending EXPAND
						// or SAVE finds the playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String filename = null;
				String playlistId = null;
				
				// Expansion builds on an earlier load; without one it fails at once with
				// ERROR_EXPANDING.
				if(loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = loadedPlaylist.id;
					// Missing resource extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if(loadedPlaylist != null) {
						final Resources r = getResources();
						
						if(r == null) playlist = null;
						else {
							// The expander starts from the loaded playlist's id and title, and the
							// metadata copied below carries author, image, description and link
							// into the expanded result.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							
							if(expander == null) playlist = null;
							else {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
																
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.description = loadedPlaylist.description;
								expander.link = loadedPlaylist.link;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expansion because a cancel may land while expand is running.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist here; the static field
						// is replaced with the expanded one only below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if(save) savePlaylist(playlist, filename);
					} else { // unrecoverable error, nothing worth saving
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static field holds, which may be a loaded or an
				// expanded playlist.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // Cancelling is handled in onStartCommand
			}
		}
	}
		
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader, which also replaces the loader field that cancel and onDestroy
	 * act on.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status extra is read from the field, so every caller sets the status first and this
	 * reports why the step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	// Returns the loaded playlist, null otherwise
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) try {
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			
			if(!loader.isCancelled() && !loader.hasFailed()) {
				long age = start - loader.timestamp;
				
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is read in full and handed to AudioService.
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} else if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * The field serves broadcasts from this instance, and the committed preference serves the
	 * static getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_KEY_PLAYLIST_STATUS, status);
	}
	
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast goes
		// through this manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is acted on at once instead of waiting in the queue
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while the worker may be busy, so it flags the service
			// and moves the loader and expander into their cancelled states directly. The intent
			// is still passed to super and queued, where onHandleIntent ignores it.
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		// If we're currently saving, we can't interrupt it.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading
			}
		}
		
		// Expansion is cancelled whatever the status.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus from another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the preferences name with a trailing dot appended.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will work on without running a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static Intent buildLoadIntent(Context context, String audioPlaylistFilename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1619443086_af8070665e_PlaylistManager.class);
		i.putExtra(Podcast_1619443086_af8070665e_PlaylistManager.EXTRA_FILENAME, audioPlaylistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is accepted.
		i.putExtra(Podcast_1619443086_af8070665e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

}
