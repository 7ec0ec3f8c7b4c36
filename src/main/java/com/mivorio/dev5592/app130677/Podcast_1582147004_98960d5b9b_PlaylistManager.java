/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and keeps a single static shared Playlist that other components read through getSharedPlaylist.
 * Each step records a PlaylistStatus in a volatile field and also in private SharedPreferences, so
 * readStatus and the isXxx helpers can check progress from any ContextWrapper. Results go out as
 * local broadcasts carrying the filename, playlist id and status name. A cancel request is handled
 * in onStartCommand on the calling thread, where it flags the service and cancels the active
 * loader or expander. Save and expand both act on whatever playlist an earlier load or expand left
 * shared.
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

public class Podcast_1582147004_98960d5b9b_PlaylistManager extends IntentService {

	/**
	 * Request and broadcast actions share this prefix, which getActionPrefix exposes so receivers
	 * can build filters. Extras use the shorter EXTRA_PREFIX instead.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.";

	// Actions at client initiated
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Acted on in onStartCommand. When this intent later reaches onHandleIntent, no branch matches
	 * it, so nothing more happens there.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast event actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent parameters
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
    /**
     * Static, so it outlives each service instance. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setSharedPlaylist write it. The save and expand branches read
     * it as their input.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value last persisted by setStatus. The error and not-loaded broadcasts send this
	 * field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread. savePlaylist also swaps in its own loader.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request. It is checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Podcast_1582147004_98960d5b9b_PlaylistManager() {
		super("Podcast_1582147004_98960d5b9b_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string comes from
	 * status.name() in writeStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String storedStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getSharedPlaylist() {
		return currentPlaylist;
	}
	
	static void setSharedPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A running save keeps its loader untouched, so file writing is not interrupted. The expander
     * is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
    	// Stop file I/O that is still in progress unless a save is running
    	if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if ((expander != null) && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
    	// Retrieve the action and any parameters
		if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		// Get the params
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
	    		// createLoadIntent sets 0, and loadPlaylist treats that as no age limit.
	    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    		if ((filename != null) && !"".equals(filename)) {
	    			// Load the playlist file
	    			Playlist pl = loadPlaylist(filename, maxAgeMillis);
	    			// Broadcast an event indicating whether the playlist file was successfully loaded or not
	    			if (!cancelled && ((fileLoader == null) || !fileLoader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
	    				if (pl != null)
	    					broadcastPlaylistLoaded(filename, pl);
	    				else
	    					broadcastPlaylistNotLoaded(filename);
	    			} else {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    		} else {
	    			// Filename wasn't specified
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    	} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Get the params
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Use the currently loaded shared playlist
	    		savePlaylist(currentPlaylist, filename);
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Use the currently loaded shared playlist
	    		Playlist input = currentPlaylist;
	    		if (input != null) {
		    		// The id is captured up front so every error broadcast below names the input
		    		// playlist.
		    		String plId = input.id;
		    		Playlist output = null;
		      		// Get the params
		    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Only an empty filename switches saving off here. A null filename still reads
		    		// the flag, and savePlaylist then rejects it.
		    		final boolean saveFile = !"".equals(filename)
		    						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
		    						: false;
		    		// The check comes before the expander exists, so a cancel that arrived while a
		    		// previous request ran stops this one before any work starts.
		    		if (cancelled) {
		    			// Service was cancelled, set state and broadcast error
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, input.id);
	    				return;
		    		} else if (input != null) {
		    			Resources res = getResources();
		    			if (res != null) {
		        			// Create the expander task
		        			expander = new Playlist.PlaylistExpander(input.id, input.title);
		        			if (expander != null) {
		        				// Load the resources arrays and set them into the expander task
			        			String[] files = res.getStringArray(filesResId);
			        			String[] titles = res.getStringArray(titlesResId);
			        			String[] descriptions = res.getStringArray(descriptionsResId);
			        			String[] trackTypes = res.getStringArray(trackTypesResId);
			        			// Use the currently loaded shared playlist
			        			expander.author = input.author;
			        			expander.imageUrl = input.imageUrl;
			        			expander.album = input.album;
			        			expander.genre = input.genre;
			        			// Expand the playlist
			        			output = expander.expand(files, titles, descriptions, trackTypes)
			        						.build();
		        			}
		    			}
		    		}
		    		// Broadcast an event indicating whether the playlist was successfully expanded or not
		    		if ((expander == null) || !expander.isCancelled()) {
		    			if (output != null) {
			    			// Playlist expanded, set state and broadcast success event before saving
			    			setStatus(PlaylistStatus.EXPANDED);
			    			AudioService.onPlaylistExpanded(input);
			    			// Broadcast the successful playlist expanded event
			    			broadcastPlaylistExpanded(output);
			    			// Save the expanded playlist file (if requested)
			    			if (saveFile) savePlaylist(output, filename);
		    			} else {
			    			// Set state and broadcast error
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, plId);
		    			}
		    		} else {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			// Expander was cancelled, set state and broadcast error before returning
	    				broadcastError(null, plId);
		    		}
	    		} else {
	    			// No playlist to expand
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		cancelled = true;
	    		if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (expander != null) expander.cancel();
	    		stopSelf();
	    	}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The time is taken before loading, so elapsed time is measured from the request. For example,
	 * with maxAgeMillis 86400000 and a file stamped 90000000 ms earlier, elapsed exceeds the
	 * limit, the status becomes STALE and null is returned. A timestamp in the future gives a
	 * negative elapsed value and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// Load from file
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned. onHandleIntent then reports the cancellation.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Enforce max age restriction
					long timestamp = fileLoader.timestamp;
					long elapsedMillis = currentTimeMillis - timestamp;
					if (maxAgeMillis > 0) {
						// If max age is specified, skip loading stale cached files.
						if ((elapsedMillis < 0L) || (elapsedMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return pl;
						}
					}
					// This does not make the result the shared playlist. broadcastPlaylistLoaded
					// does that.
					pl = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(pl);
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * A null or empty filename, or a null playlist, fails at once without touching the file
	 * system.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || "".equals(filename) || (filename == null)) {
			// Filename wasn't specified
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Try to save
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left by an earlier load, so a later cancel or onDestroy targets
			// this save.
			fileLoader = new Playlist.PlaylistLoader(pl);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the successful playlist saved event
				broadcastPlaylistSaved(filename);
				// The early return skips the error block. Only an IOException reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through to next code block
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Keeps the field and the persisted copy in step. Because commit is synchronous, a readStatus
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	this.writeStatus("STATUS", status);
    }
    
	private void writeStatus(String key, PlaylistStatus status) {
	   	SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager", MODE_PRIVATE);
	   	if (sharedPrefs != null) {
	   		SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
	   		if (prefsEdit != null) {
	   			prefsEdit.putString(key, status.name());
	   			prefsEdit.commit();
	   		}
	   	}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before the broadcast, so receivers calling getSharedPlaylist
		// get the loaded playlist.
		currentPlaylist = pl;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist output) {
		if (output != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the shared one before receivers are notified.
			currentPlaylist = output;
			intent.putExtra(EXTRA_PLAYLIST_ID, output.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and playlist id are added only when known. The status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a cached file is loaded whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
        		context, Podcast_1582147004_98960d5b9b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
