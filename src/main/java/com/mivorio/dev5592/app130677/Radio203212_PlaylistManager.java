/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. Each phase is recorded as a PlaylistStatus, both in a volatile field and in private
 * shared preferences, so the static helpers such as isBusy can read it from any context. The
 * static sharedPlaylist is set by a successful LOAD or EXPAND and is the input for EXPAND and
 * SAVE. Those two actions therefore need an earlier load or a setSharedPlaylist call. Results go
 * out as local broadcasts carrying the filename, status name or playlist id. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags cancellation and stops the current
 * loader or expander.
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

/**
 * Manages loading, expanding and saving of playlists.
 */
public class Radio203212_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance of the service; it stays null until a successful
	 * LOAD or EXPAND or a call to setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
		
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only CANCEL sets this, and nothing in this class clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The same field holds the loader for a LOAD and, after savePlaylist replaces it, the loader
	 * that writes a SAVE.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

    /**
     * Creates the loading service with the specified name.
     */
    public Radio203212_PlaylistManager() {
        super("Radio203212_PlaylistManager");
    }
    
    /**
     * A max age of 0 means loadPlaylist applies no age limit; without this extra, onHandleIntent
     * defaults to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.LOAD", null,
				context, Radio203212_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    /**
     * Loads a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {					   
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();   
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	
                	// Check the age of the playlist is within the specified limit
                	long age = now - loader.timestamp;
	        		// The && binds tighter than ||. With a limit of 86400000 and a timestamp two
	        		// hours old, age is 7200000 and the playlist is fresh. A timestamp in the
	        		// future gives a negative age, which counts as stale.
	        		if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
	        			
	        			// The playlist is loaded fresh
	        			playlist = loader.readPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			// A stale playlist is not read, so null is returned and the caller
	        			// broadcasts PLAYLIST_NOT_LOADED with status STALE.
	        			setStatus(PlaylistStatus.STALE);
	        		}
                } else if (loader.hasFailed()) {
                	// A cancelled load sets no status here; the caller sees loader.isCancelled()
                	// and sets CANCELLED_LOADING.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This must be caught before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the current status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Returned unchanged when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(
    			"com.mivorio.dev5592.app130677.Radio203212.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
    		String statusPreference = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
    		// name.
    		status = PlaylistStatus.valueOf(statusPreference);
    	}

    	return status;
    }
    
    /**
     * Returns the prefix prepended to name of the intent actions supported by this class.
     */
    public static String getPrefix() {
    	// The action strings in this class start with this prefix; the extra keys use a different
    	// one that has no Radio203212 segment.
    	return "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.";
    }

    /**
     * Saves the current status to shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field feeds the status extras of broadcasts, and the preference feeds the static
    	// helpers, so both must be updated.
    	this.status = status;
    	putStatus("STATUS", status);
    }
    
    /**
     * Returns the shared playlist.
     */
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    /**
     * Sets the shared playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
	
	/**
	 * Tests whether the playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the playlist manager is expanding or saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the playlist manager is busy, either loading or expanding.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// SAVING is not counted as busy here; isSavingOrExpanding covers it.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Broadcasts a status intent for the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);	
    }
    
    /**
     * The status extra takes the current field, so callers set the status before calling; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
		broadcastManager.sendBroadcast(intent);	
    }
    
    private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager",
    			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				ed.commit();
			}
		}
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast method depends on this, and onCreate always runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
    	// even while the worker is busy with another intent.
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				// Stop the loader
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
    			// super.onStartCommand is still called, so the CANCEL intent is queued as well;
    			// onHandleIntent ignores it.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    public void onDestroy() {
    	
    	// Perform cleanup here
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    }
		}
		
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

    /**
     * Handles intents passed for loading and expanding playlists.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		// LOAD and EXPAND return when done. SAVE falls through to the CANCEL test, which does not
		// match it.
		String action = intent.getAction();
        if ("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.LOAD".equals(action)) {
        	// Load a playlist
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			86400000L);
        	if (filename != null && !"".equals(filename)) {
	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            // Cancellation is checked first, so a cancelled load is reported as
	            // CANCELLED_LOADING even if a playlist came back. An expander left over from an
	            // earlier EXPAND in this instance also counts.
	            if (cancelled || loader != null && loader.isCancelled()
	            		|| expander != null && expander.isCancelled()) {
	            	// The loading was interrupted
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);	
	            } else if (playlist == null) {
	            	// The playlist could not be loaded
	                Intent statusIntent = new Intent();
	                statusIntent.setAction("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                statusIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
	            	statusIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
	                broadcastManager.sendBroadcast(statusIntent);        	
	            } else {
	                // Broadcast the loaded playlist
	                if (playlist != null) {
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		                // sharedPlaylist is set before the broadcast, so receivers can fetch it
		                // with getSharedPlaylist.
		                sharedPlaylist = playlist;
		            	broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		            	broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID",
		            			playlist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
	                }
	            }
        	} else {
        		// The filename is invalid
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
        	}
        	return;
        }
        
        if ("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.EXPAND".equals(action)) {
        	// Expand the current playlist
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// A local copy keeps the input fixed even if setSharedPlaylist is called during
        	// expansion.
        	Playlist currentPlaylist = sharedPlaylist;
        	if (currentPlaylist != null) {
        		String playlistId = currentPlaylist.id;
	            int resId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsResId = intent.getIntExtra(
	            		"com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int trackTypesResId = intent.getIntExtra(
	            		"com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
	            // An empty filename disables saving. A null filename with the flag set still
	            // triggers savePlaylist, which then reports ERROR_SAVING.
	            boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
	            		"com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	// This is checked before the resources are read, so a cancel that arrived earlier
	        	// skips the whole expansion.
	        	if (cancelled) {
	        		// The expansion was cancelled from outside
		            playlist = null;
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, currentPlaylist.id);	
	                return;
	        	} else if (currentPlaylist != null) {
		            Resources res = getResources();
		        	if (res == null) {
		        		// No resources are available that we can extract the playlist urls from
		        		playlist = null;
		        	} else {
		        		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		        		if (expander != null) {
		                
		                	// Read the track data from the resource arrays
		                	String[] urls = res.getStringArray(resId);
		                	String[] titles = res.getStringArray(titlesResId);
		                	String[] descriptions = res.getStringArray(descriptionsResId);
		                	String[] trackTypes = res.getStringArray(trackTypesResId);
		                	
		                	// Expand
		                	expander.author = currentPlaylist.author;
		                	expander.imageUrl = currentPlaylist.imageUrl;
		                	expander.description = currentPlaylist.description;
			            	expander.genre = currentPlaylist.genre;
		                	// The four resource arrays feed expand, and the playlist-level fields
		                	// copied above carry over from the current playlist.
		                	playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
		        		}
		        	}
	        	}

		        // Notify the main thread once done
	            if (expander != null && expander.isCancelled()) {
		            // The expansion was interrupted
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	            } else if (playlist == null) {
	            	// Unable to expand the playlist
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
	            } else {
	            	// The playlist expanded okay
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is passed the playlist from before expansion, while
	            	// sharedPlaylist below is replaced by the expanded one.
	            	AudioService.onPlaylistExpanded(currentPlaylist);
            	 	if (playlist != null) {
	                	// Broadcast changes to the expanded playlist
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                sharedPlaylist = playlist;
		            	broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID",
		            			playlist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
            	 	}

	                // Saving runs on this same worker thread, so the status moves from EXPANDED to
	                // SAVING and then to SAVED or ERROR_SAVING.
	                if (shouldSave) {
	                	// Save the expanded playlist
	                	savePlaylist(playlist, filename);
	                }
	            }
	        } else {
        		// There is no playlist available to expand
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
	        }
            return;
        }
        
        if ("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// A null sharedPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
        	savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
        }
        
        if ("com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancellation is handled in onStartCommand
        	return;
        }
	}

    /**
     * Saves the playlist to the file with the specified name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // This check also covers the EXPAND path, which can pass a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
        	// The filename and playlist are mandatory
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the load loader, and onDestroy skips cancelling it because the status is
        // now SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
                try {
                	// Write the playlist to the file
                    loader.save(this, filename);

                    // Broadcast the successful save
	                setStatus(PlaylistStatus.SAVED);
	            	broadcastPlaylistSaved(filename);
	            	return;
                } catch (IOException e) {
                	e.printStackTrace();
	            }
	        }
	        // This line is reached only when save throws an IOException; success returns earlier.
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
    }
}
