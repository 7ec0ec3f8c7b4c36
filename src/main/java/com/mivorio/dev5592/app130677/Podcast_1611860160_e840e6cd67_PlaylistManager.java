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

/***
 * Manages loading and saving playlists, as well as playlist expansion.
 */
public class Podcast_1611860160_e840e6cd67_PlaylistManager extends IntentService {

	/**
	 * Description:  Load playlist and set as current playlist<br>
	 * Required Extras: {@link #EXTRA_FILENAME}<br>
	 * Optional Extras: {@link #EXTRA_MAX_AGE_MILLISECS}<br>
	 */
	public static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.LOAD";
	
	
	/**
	 * Save playlist to permanent storage<br> 
	 * Required Extras: {@link #EXTRA_FILENAME}<br>
	 */
	public static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.SAVE";
	
	/**
	 * Description:  Expand the current partial playlist<br>
	 * Required Extras: {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID}<br>
	 * Optional Extras: {@link #EXTRA_SAVE_AFTER_EXPANDING}, {@link #EXTRA_FILENAME}<br>
	 */
	public static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.EXPAND";
	
	/***
	 * Request to cancel processing for the action.
	 */
	public static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.CANCEL";
	
	/***
	 * Broadcast sent by PlaylistManager after loading playlist.
	 * Extras:  {@link #EXTRA_PLAYLIST_ID}, {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/***
	 * Broadcast sent by PlaylistManager after playlist was not loaded.
	 * Extras:  {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/***
	 * Broadcast sent by PlaylistManager after saving playlist.
	 * Extras:  {@link #EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/***
	 * Broadcast sent by PlaylistManager after expanding playlist.
	 * Extras:  {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/***
	 * Broadcast sent when there is an error during playlist processing.
	 * Extras:  {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	/***
	 * Maximum age of cached playlist in milliseconds to consider up-to-date.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	
	private static final String PREFS="com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager";
	private static final String PREFS_STATUS="STATUS";
    /**
     * Static so the playlist outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
 
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Kept in step with SharedPreferences by setStatus; the broadcasts send this field's name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
	
	public Podcast_1611860160_e840e6cd67_PlaylistManager() {
		super("Podcast_1611860160_e840e6cd67_PlaylistManager");
	}

	/**
	 * Shared prefix of every ACTION_ and BROADCAST_ string above; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.";
	}
	
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast_1611860160_e840e6cd67_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 disables the staleness check, so the cached
		// playlist is always used.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	// Returns null if the playlist is stale or could not be loaded
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

    	loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist playlist = null;
		try {
			// Taken before load(), so age is measured from when the request began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
	
			if (!loader.hasFailed() && !loader.isCancelled()) {
	
				// With a one-day maximum of 86,400,000 ms, a 25-hour-old file gives an age of
				// 90,000,000 and is stale. A timestamp in the future gives a negative age, which
				// is also stale.
				long age = now - loader.timestamp;
				// Check if the playlist is too old
				if ((maxAgeInMillisecs > 0) && (age < 0 || age > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    	
    }

   
    /***
     * Returns the last status of the PlaylistManager as reflected in the 
     * SharedPreferences.  Used to interrogate the last state of the PlaylistManager
     * since the last service creation.
     * @param c Context for obtaining SharedPreferences, usually an Activity 
     * which is calling the IntentService
     * @return Last status stored in the SharedPreferences.  It may be out of date if the
     * service was just created or was killed by the system.
     * {@link PlaylistStatus#UNKNOWN} if status was never stored.
     * 
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// The prefs file is the same one saveStatusPref writes.
    	SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREFS_STATUS)) {
    			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    // May be called in the background
    private void savePlaylist(Playlist outPlaylist, String filename) {
    	// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
    	// error broadcast.
    	if (outPlaylist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Save it to file
    		loader = new Playlist.PlaylistLoader(outPlaylist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			
    			// Returning here skips the ERROR_SAVING status and error broadcast below.
    			return;
    		}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Every change is committed to prefs at once, so the static status checks see it from other
     * components.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	saveStatusPref(PREFS_STATUS, s);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These checks read prefs, not the field, so they need no service instance. A value left by a
     * killed process can linger.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return (getStatus(c) == PlaylistStatus.EXPANDING);
    }
 
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus currentStatus = getStatus(c);
    	return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus currentStatus = getStatus(c);
    	return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING) {
			// Cancel any currently running loader
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Similarly cancel any running expander
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (86,400,000 ms); createLoadIntent always
				// passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L*1000L) ;
				if (filename != null && !"".equals(filename)) {
                    
					Playlist outPlaylist = loadPlaylist(filename, maxAge);
					// Check if playlist was cancelled during loading
					if (cancelled || loader != null && loader.isCancelled() || 
							expander != null && expander.isCancelled()) {
						// This is a cancelled load.  Don't set any playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// We got something
					if (outPlaylist != null) {
						if (outPlaylist != null) {
							Intent resultPlaylistLoaded = new Intent();
							resultPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							resultPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get this playlist.
							setCurrentPlaylist(outPlaylist);
			                resultPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							resultPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
		                    
			                broadcastManager.sendBroadcast(resultPlaylistLoaded);
			            }
						return;
					} else {
						// We did not obtain a playlist (e.g. stale, missing or unreadable file)
				        Intent resultPlaylistNotLoaded = new Intent();
				        resultPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        resultPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the status loadPlaylist left, e.g. STALE or NOT_FOUND, so
				        // receivers can tell why.
				        resultPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				        resultPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(resultPlaylistNotLoaded);

				        
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int fileResId = 0;
				int titleResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				// Captured before expansion so every error broadcast names the playlist being
				// expanded.
				String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// All four ids are required. A missing one stays 0, and getStringArray throws
				// Resources.NotFoundException for it, which is not caught here.
				fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(extraFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (currentPlaylist != null) {
					final Resources res = getResources(); 
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
						if (expander != null) {
							String[] files = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);
							// Metadata is copied from the current playlist before build(), so the
							// expanded playlist keeps it.
							expander.title = currentPlaylist.title;
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}			
				}
				// Check if expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Tell AudioService that we're done expanding
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
						Intent resultPlaylistLoaded = new Intent();
						resultPlaylistLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						resultPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultPlaylistLoaded);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED and
					// then SAVING and SAVED, or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, extraFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist outPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(outPlaylist, filename);
			} 
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/***
	 * Save status in SharedPreferences for future inquiry
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		// commit() writes synchronously, so the new status is on disk before setStatus returns.
		// The calling thread blocks on it.
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Cancel any currently running loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Similarly cancel any running expander
				if (expander != null) {
					expander.cancel();
				}
			
				// Stopping the service also runs onDestroy, and intents still queued are not
				// handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always carries the current status name. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent resultError = new Intent();
        resultError.setAction(BROADCAST_PLAYLIST_ERROR);
        resultError.addCategory(Intent.CATEGORY_DEFAULT);
        resultError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        resultError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        resultError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultError);
	
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent resultPlaylistSaved = new Intent();
		resultPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		resultPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		resultPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultPlaylistSaved);
	}

}
