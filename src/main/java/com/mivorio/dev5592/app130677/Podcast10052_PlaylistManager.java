/*
 * Runs playlist loading, expanding and saving as queued background jobs in an IntentService and
 * reports each outcome through local broadcasts. onStartCommand runs on the main thread and can
 * flag a cancel while onHandleIntent works on the worker thread, so the loader, expander and
 * cancel flag are volatile. Each job moves the status through LOADING, EXPANDING or SAVING to a
 * final value via setStatus, which also writes it to SharedPreferences so other components can
 * poll it through readStatus. The shared static current playlist is replaced just before the
 * loaded or expanded broadcast is sent, so receivers can fetch it from getCurrentPlaylist.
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

public class Podcast10052_PlaylistManager extends IntentService {
    /**
     * Loader of the running load or save job; it is replaced by each loadPlaylist and savePlaylist
     * call, and cancelling sets its state directly.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    // Properties
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared for the life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist shared with other components; the LOAD, EXPAND and SAVE jobs read or replace it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Reads the persisted status, so it works from any component without a service instance;
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;					
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;					
	}


    /**
     * Also true while EXPANDING, matching the case where an expand job may end by saving.
     */
    static boolean isSaving(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * The preference string used for accessing the shared preferences containing the status.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager";
	
        public Podcast10052_PlaylistManager() {
		super("Podcast10052_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left to finish, so a write in progress is not abandoned; a
	 * pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * A cancel intent must be handled here because onHandleIntent runs queued intents one at a
	 * time, so a cancel would otherwise wait until the running job ended. Every intent, including
	 * the cancel, is still passed on and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	 	if (intent != null) {
	            final String action = intent.getAction();
	 		if (Actions.ACTION_CANCEL.equals(action)) {
	 			this.cancelled = true;
	 			if (this.playlistStore != null) {
	 				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
	 	if (intent != null) {
	            final String action = intent.getAction();

		    if (Actions.ACTION_LOAD.equals(action)) {
	 	    	setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
			    // Without the extra, the allowed age defaults to 86400000 ms, which is 24 hours;
			    // zero or less turns the age check off.
			    final long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
			    // A null or empty filename ends the job with ERROR_LOADING before any loader is
			    // created.
			    if (filename == null || "".equals(filename)) {
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    		    sendErrorBroadcast(filename, null);
	    		    return;
				} else {
						playlist = loadPlaylist(filename, maxAge);
			    }
	    	

			    // Cancellation takes priority over a result, so a playlist loaded just before a
			    // cancel is discarded and never broadcast.
			    if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())))	{
	    	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	    sendErrorBroadcast(filename, null);
	            } else if (playlist != null)  {
	            	sendPlaylistLoadedBroadcast(playlist, filename);
	            } else {
	    	    	// Reached for STALE, NOT_FOUND and ERROR_LOADING results; the broadcast
	    	    	// carries the status name so receivers can tell them apart.
	    	    	sendPlaylistNotLoadedBroadcast(filename);
	            }
			} else if (Actions.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the current playlist, so a LOAD or an earlier EXPAND must
				// have set it first.
				Playlist srcPlaylist = getCurrentPlaylist();
				if (srcPlaylist == null)  {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String id = srcPlaylist.id;

	    	    final int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
	    	    final int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
	            // A null filename still makes saveAfter true when the flag is set; savePlaylist
	            // then rejects it with ERROR_SAVING.
	            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	    	    // A cancel that arrived before this point stops the job before any resource arrays
	    	    // are read.
	    	    if (this.cancelled) {
		    	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	    sendErrorBroadcast(null, srcPlaylist.id);
		    	    return;
	    	    } else if (srcPlaylist != null) { 
	    	    	final Resources resources = this.getResources();
	    	    	if (resources != null)  {
	    	    		// The four resource ids from the intent must each name a string array; the
	    	    		// expander takes copied author, image, album and genre and builds the
	    	    		// expanded playlist from the arrays.
	    	    		this.playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
	    	    		if (this.playlistExpander != null) {
	    	    			/**
	    	    			 * Get the arrays from the resources.
	    	    			 */
	    	    			final String[] an_array_of_files = resources.getStringArray(filesResId);
	    	    			final String[] an_array_of_titles = resources.getStringArray(titlesResId);
	    	    			final String[] an_array_of_descriptions = resources.getStringArray(descriptionsResId);
	    	                final String[] an_array_of_types = resources.getStringArray(trackTypesResId);
	    	                /**
	    	                 *  Set properties.
	    	                 */
	    	                this.playlistExpander.author = srcPlaylist.author;
	    	                this.playlistExpander.imageUrl = srcPlaylist.imageUrl;
	    	                this.playlistExpander.album = srcPlaylist.album;
	    	                this.playlistExpander.genre = srcPlaylist.genre;
	    	                /**
	    	                 *  Expand the tracks using the arrays.
	    	                 */
	    	    			playlist = this.playlistExpander
	    	    	                           .expand(an_array_of_files, an_array_of_titles, an_array_of_descriptions, an_array_of_types)
	    	    	                           .build();
	    	    		}
	    	    	}
	    	    }

			    // An expander cancelled during expand is reported as CANCELLED_EXPANDING even if
			    // build returned a playlist.
			    if (this.playlistExpander != null && this.playlistExpander.isCancelled())	{
	    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		    sendErrorBroadcast(null, id);
	            } else if (playlist == null)  {
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		    sendErrorBroadcast(null, id);
	            } else {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// The audio service is told about the source playlist, while the broadcast
	            	// below installs and announces the expanded one.
	            	AudioService.onPlaylistExpanded(srcPlaylist);
	            	sendPlaylistExpandedBroadcast(playlist, null);
		            // Saving follows the expanded broadcast, so receivers see EXPANDED before the
		            // status moves on to SAVING and then SAVED or ERROR_SAVING.
		            if (saveAfter && playlist != null) {
		        	    savePlaylist(playlist, filename);
		            }
	            }
			} else 	if (Actions.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
			} else if (Actions.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when it is read fresh, and null for stale, cancelled, missing or
	 * failed files. A cancelled load sets no status here, so the caller's cancel check decides the
	 * outcome.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
        		// The clock is read before loading, so time spent loading does not add to the
        		// file's age.
        		final long now = System.currentTimeMillis();
        		this.playlistStore.load(this, filename);
	            if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
            		final long age = now - this.playlistStore.timestamp;
                    // Example: now 1000, timestamp 400, age 600; with maxAge 500 the file is STALE
                    // and not read. A timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            		    playlist = this.playlistStore.readPlaylist(this);
    				    setStatus(PlaylistStatus.FRESH);
    				    AudioService.onPlaylistLoaded(playlist);
                    } else {
    				    setStatus(PlaylistStatus.STALE);
                    }

			    } else if (!this.playlistStore.isCancelled()) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			    }
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}	
		return playlist;
	}

	/**
	 * Builds a fresh loader around the playlist and writes it. Success or failure is reported both
	 * in the status and as a broadcast, and an IOException is turned into ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
		{
    	    setStatus(PlaylistStatus.ERROR_SAVING);
		    sendErrorBroadcast(filename, null);
	    	return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistStore means onDestroy now sees a SAVING status and leaves this loader
		// running.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);

		if (this.playlistStore == null)
		{
    	    return;
		}

		boolean success = true;
		try {
			this.playlistStore.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }

	/**
	 * Every status change is committed to preferences at once, so readStatus in another component
	 * sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    saveStatus("STATUS", status);
    }

	/**
	 * Intent actions handled by this service.
	 */
	static class Actions {
		
        public static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.LOAD";
        
        public static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.EXPAND";
        
        public static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.SAVE";
 
        public static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.CANCEL";
 
	};
	
	
 	/**
 	 * The playlist becomes current before the broadcast goes out, so a receiver that calls
 	 * getCurrentPlaylist gets this playlist.
 	 */
 	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast10052_PlaylistManager.setCurrentPlaylist(playlist);
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
 		broadcastManager.sendBroadcast(intent);
    }
      
	/**
	 * Carries no playlist id, since no playlist exists; the status extra holds the reason.
	 */
	private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.BROADCAST_PLAYLIST_NOT_LOADED);
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
        /**
         * Add extra data to indicate the error or not-found result.
         */
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        }
 		broadcastManager.sendBroadcast(intent);
    }
        
	/**
	 * Shares the loaded broadcast's steps: the expanded playlist replaces the current one before
	 * receivers are told.
	 */
	private void sendPlaylistExpandedBroadcast(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast10052_PlaylistManager.setCurrentPlaylist(playlist);
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
 		broadcastManager.sendBroadcast(intent);
    }
        
	private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        }
 		broadcastManager.sendBroadcast(intent);
    }
        
     
	/**
	 * Used for failures and cancellations of every job; the status extra names which, and the
	 * filename or playlist id is added only when known.
	 */
	private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        /**
         * Add extra data so that the appropriate error can be displayed.
         */
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
        	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", id);
        }
		broadcastManager.sendBroadcast(intent);
    }
   	
	
  
   /**
	 * Broadcast actions sent by this service.
	 */
    class Broadcasts {

    	/**
    	 * Sent when a playlist was loaded.
    	 */
          public static final String BROADCAST_PLAYLIST_LOADED = 
                "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_LOADED";

    	/**
    	 * Sent when a playlist could not be loaded.
    	 */
          public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
              "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

            /** 
    	 * Sent when a playlist was saved.
    	 */
          public static final String BROADCAST_PLAYLIST_SAVED = 
              "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_SAVED";

          public static final String BROADCAST_PLAYLIST_EXPANDED = 
                "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    	/**
    	 * Sent when loading, expanding or saving failed or was cancelled.
    	 */
          public static final String BROADCAST_ERROR = 
              "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.ERROR";

    };

	/**
	 * Returns the preference file name followed by a dot.
	 */
	public static String getKeyPrefix() {
		return KEY_PREFIX + ".";
	}

	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, as saveStatus writes, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Writes the status under the given key in the same preference file that readStatus reads.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
			    // commit writes synchronously on the worker thread, so the value is on disk before
			    // the next step.
			    editor.commit();
	        }
	    }
	}	
		
	/**
	 * Builds a LOAD intent for this service; it still has to be started by the caller.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent( Actions.ACTION_LOAD, null, context, Podcast10052_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
	    // A max age of zero turns off the freshness check, so any stored copy of the file is
	    // accepted.
	    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}
}
