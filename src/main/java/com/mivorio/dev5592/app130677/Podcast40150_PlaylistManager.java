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

/**
 * Handles load, save and expand requests one at a time on a single worker thread. Status is
 * written to shared preferences so other components can query it through readStatus without
 * binding to the service.
 */
public class Podcast40150_PlaylistManager extends IntentService {
	
	/** Action for an Intent to load a playlist */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** Action for an Intent to save a playlist */
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/** Action for an Intent to expand a playlist */
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/** Action for an Intent to cancel a pending operation */
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/** Action for a broadcast indicating that a playlist was loaded */
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	
	/** Action for a broadcast indicating that a playlist was not loaded */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Action for a broadcast indicating that a playlist was saved */
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** Action for a broadcast indicating that an error occurred */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** Action for a broadcast indicating that a playlist was expanded */
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private final static String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";

	private final static String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";

	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";

	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";

	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";

	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the shared preferences file holding the status */
	private final static String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager";

	/** The playlist currently loaded in memory */
	private static Playlist currentPlaylist;
	
	/** The current operational status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	
	/** Default maximum age of the playlist in milliseconds before it becomes "stale" */
	private final static long MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // 1 day
	
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/** Loader used by the last load or save operation */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Expander used by the last expand operation */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * IntentService needs a no-argument constructor; the string names the worker thread.
	 */
	public Podcast40150_PlaylistManager() {
		super("Podcast40150_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check, so the file is used however old it is. Without
	 * this extra, onHandleIntent falls back to one day.
	 */
	static Intent newLoadIntent(Context context, String filename)  {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast40150_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
	 * cancelled load leaves the status at LOADING. Example: a file saved 10 hours ago
	 * has an age of 36000000 ms, which is within 86400000 ms, so it is FRESH. A timestamp in the
	 * future gives a negative age and counts as STALE whenever maxAge > 0.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {		
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {						
			// Load playlist from file
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Get age of playlist
					long age = millisecs - loader.timestamp;
					
					// If max age wasn't specified, or if it was specified and the playlist file is within that limit, use it
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Mark the playlist as stale
						setStatus(PlaylistStatus.STALE);		
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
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
	
	/**
	 * Returns the current status of the playlist manager, given a ContextWrapper
	 * (Service, Activity etc.)
	 * @param srcContext A ContextWrapper that can get the shared preferences
	 * @return The stored status value, if found; otherwise returns UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper srcContext) {
		// Get status of previous operation, if any
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Try to read from saved preferences
		SharedPreferences prefs = srcContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) { 
			// Check and see if status has been stored
			if (prefs.contains(PREF_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a current
				// enum name, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Static because the static action constants are built from it during class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast40150.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast. An IOException takes the same path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;		
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update the status
			setStatus(PlaylistStatus.SAVING);
			
			// Save playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {					
					loader.save(this, filename);
					
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			// Update the status
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Updates both the in-memory and the stored status. broadcastError reads the field, so call
	 * this first.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Shared by storeStatus and readStatus. Changing it makes any previously stored status read as
	 * UNKNOWN.
	 */
	private final static String PREF_KEY_STATUS = "STATUS";
	
	private void storeStatus(final String prefKey, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the stored status is already updated before any
				// broadcast that follows.
				editor.commit();
			}
		}	
	}
	
	private void broadcastError(final String filename, final String playlistId) {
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
	
	
	/**
	 * Returns the current playlist, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the stored status says that a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the stored status says that a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the stored status says that a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		// Must exist before onHandleIntent runs, since every broadcast goes through it.
		super.onCreate();
		// Create instance of broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop loader if its active
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stop expander if its active
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation, so every failure below overwrites it.
			setStatus(PlaylistStatus.LOADING);
			// Get filename to load
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}					
			
			// Load playlist from disk
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Was the operation cancelled?
			if (cancelled ||
					(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					// The current playlist is set before the broadcast so receivers can read it
					// through getCurrentPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set current playlist
					setCurrentPlaylist(playlist);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// Covers stale, not-found, unreadable and failed loads. The status extra tells
				// them apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding needs a playlist already loaded by an earlier load or set through
			// setCurrentPlaylist.
			Playlist basePlaylist = getCurrentPlaylist();
			if (basePlaylist == null) {
				// Set error status and broadcast the error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String pid = basePlaylist.id;
				// Each resource id defaults to 0 when absent. getStringArray throws
				// Resources.NotFoundException for id 0, so all four ids must be supplied.
				int resId = intent
						.getIntExtra(
								Podcast40150_PlaylistManager.EXTRA_FILES_RES_ID,
								0);
				int titleResId = intent
						.getIntExtra(
								Podcast40150_PlaylistManager.EXTRA_TITLES_RES_ID,
								0);
				
				int descResId = intent
						.getIntExtra(
								Podcast40150_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
								0);
				
				int trackTypesResId = intent
						.getIntExtra(
								Podcast40150_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
								0);
				
				// Determine if we should save the expanded playlist
				boolean savePlaylist = false;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylist = intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// Store expanded playlist
				Playlist expandedPlaylist = null;
				
				// Build the full playlist
				// Was the operation cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}				
				else {
					Resources resources = null;
					if (basePlaylist != null && 
							(resources = getResources()) != null) {				
						// Kept in a field so a cancel request or onDestroy can stop it.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							// Get playlist parameters
							String[] files = resources
									.getStringArray(resId);
							String[] titles = resources
									.getStringArray(titleResId);
							String[] descriptions = resources
									.getStringArray(descResId);
							String[] trackTypeSpecs = resources
									.getStringArray(trackTypesResId);
							
							// Run the expansion
							expander.author = basePlaylist.author;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.description = basePlaylist.description;
							expander.link = basePlaylist.link;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypeSpecs).build();
						}					
					}
				}
				
				// Check whether the task was cancelled while executing.
				if (expander != null && expander.isCancelled()) {
					// Set status and broadcast error that the task was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
				}
				else if (expandedPlaylist != null) {
					// Set status
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(basePlaylist);
					
					// Broadcast completion event
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set current playlist
						setCurrentPlaylist(expandedPlaylist);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Write expanded playlist to disk if requested
					if (savePlaylist) {
						// This overwrites the EXPANDED status with SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else { // If we get here, an error occurred
					// Set error status and broadcast the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			}
			
		}		
		else if (ACTION_SAVE.equals(action)) {
			// Update the status
			setStatus(PlaylistStatus.SAVING);
			
			// Get the playlist
			Playlist playlist = getCurrentPlaylist();
			
			// Get the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the playlist
			savePlaylist(playlist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
		
	/**
	 * Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect on the
	 * running operation at once.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// Stop expander if its active
			if (expander != null)
				expander.cancel();
			
			// Stopping the service also triggers onDestroy, which cancels any active loader or
			// expander again.
			this.stopSelf();
		}
			
		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
