/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. LOAD reads a named file, EXPAND builds a fuller
 * playlist from the loaded one plus four string-array resources, and SAVE writes the loaded
 * playlist to a file. The playlist passes between requests and to callers only through a static
 * field. Each status change is also written to private SharedPreferences, which the static query
 * methods read. CANCEL is caught in onStartCommand on the main thread, where it flags the running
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

public class Podcast18358_PlaylistManager extends IntentService {

    // Playlist handed between requests via this static field
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are written on the worker thread in onHandleIntent and changed from the main
	 * thread in onStartCommand and onDestroy; volatile makes each thread see the other's latest
	 * reference or flag.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by broadcastError and by the NOT_LOADED broadcast;
	 * setStatus keeps it matched with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * An <code>IntentService</code> subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public Podcast18358_PlaylistManager() {
        super("Podcast18358_PlaylistManager");
    }
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
    	return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because the service needs a Context, which it
        // only gets once it is created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader stops before
     * read. Status is left at STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel, to
     * say which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Taken before load so the age is measured from the start of the request, not from
        		// when reading ends.
        		long now = System.currentTimeMillis();
    			loader.load(this, filename);
    	        if (!loader.hasFailed() && !loader.isCancelled()) {
	        		// Check the age of the document before calling read
	        		long age = now - loader.timestamp;
	        		// Example: with maxAge 86,400,000 (one day) and a file timestamp two days
	        		// back, age is 172,800,000, so the status is STALE and null is returned. A
	        		// timestamp later than now gives a negative age, which also counts as stale.
	        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
		    			playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);

		                // Runs only after the status is FRESH, so the audio side is told only
		                // about a playlist that passed the age check.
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
        }

        return playlist;    
    }

    /**
     * Reads the status persisted by saveStatusPref; the key literal here matches PREF_STATUS. With
     * no stored value the result is UNKNOWN, and a stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
            	String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            	
            	status = PlaylistStatus.valueOf(statusString);
            } 
        }
        
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Broadcast actions are built as ACTION_PREFIX + ".broadcast.<NAME>", so receivers can append
	 * "broadcast.<NAME>" to this value to match them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setLoadedPlaylist(Playlist l) {
		loadedPlaylist = l;
	}
	
    /**
     * A null or empty filename, or a null playlist, skips the write and reports ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
	        	try {
		    			loader.save(this, filename);
		    			// SAVED is set before the broadcast so receivers that query readStatus on
		    			// receipt already see it.
		    			setStatus(PlaylistStatus.SAVED);
		    			
		    			// Broadcast on success of a save
		                broadcastPlaylistSaved(filename);
	        	}
	        	catch (IOException e) {
	        		e.printStackTrace();
	        		setStatus(PlaylistStatus.ERROR_SAVING);

	        		broadcastError(filename, null);
	        	}
	        }
    	}
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);

    		broadcastError(filename, null);
    	}
    }

    /**
     * Each call persists at once with commit, so a status set just before a broadcast can be read
     * by the receiver.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	
        saveStatusPref(PREF_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send back original file name to differentiate original file and save as
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatusPref(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status (e.g., LOADING, CANCELLED_LOADING, ERROR_LOADING) and filename to the Intent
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

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			// CANCEL still reaches here because onStartCommand passes it to the queue after acting
			// on it; no branch below does anything with it.
			final String action = intent.getAction();  // LOAD, EXPAND, SAVE or CANCEL
	        if (ACTION_LOAD.equals(action)) {
	        	// Blocks (within the IntentService thread) until loaded
	    		setStatus(PlaylistStatus.LOADING);

	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// When the extra is absent the default of one day applies; intents from
	        	// createLoadIntent always set 0.
	        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
	        	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);

		    		broadcastError(filename, null);				
				} else {
				    Playlist playlist = loadPlaylist(filename, maxAge);
				    // A cancel seen by any of the three flags wins over whatever loadPlaylist
				    // returned, so a playlist read just before the cancel is discarded.
				    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		
				    	broadcastError(filename, null);
				    } else {
					    if (playlist != null) {
					    	// Success, broadcast loaded
					        if (playlist != null) {
					            Intent iii = new Intent();
					            iii.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
					            iii.addCategory(Intent.CATEGORY_DEFAULT);

					            // Send back playlist only via static field and playlist ID via Intent
	                            loadedPlaylist = playlist;
					            
					            iii.putExtra(EXTRA_FILENAME, filename);          	
					            iii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);          	

					            broadcastManager.sendBroadcast(iii);
	                        }
						} else {
				        	// Error, broadcast not loaded
					        Intent iii = new Intent();
					        iii.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
					        iii.addCategory(Intent.CATEGORY_DEFAULT);

				            // Add status (e.g., LOADING, CANCELLED_LOADING, ERROR_LOADING) and filename to the Intent
					        iii.putExtra(EXTRA_STATUS, status.name());  

					        iii.putExtra(EXTRA_FILENAME, filename);          	

					        broadcastManager.sendBroadcast(iii);				
						}
	        		}
	    		}	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Blocks (within the IntentService thread) until expanded
	    		setStatus(PlaylistStatus.EXPANDING);

		        // Get playlist (static field, not extra)
		        Playlist p = loadedPlaylist;

		        if (p == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);

		            broadcastError(null, null);
		        } else {
		        	String playlistId = p.id;

		            // A missing extra leaves 0, which is not a valid resource id, so
		            // getStringArray below throws Resources.NotFoundException for it.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A missing filename gives null, which passes the empty-string test; if the
			        // flag is set, savePlaylist then rejects the null name with ERROR_SAVING.
			        final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			        Playlist playlist = null;

			        // Checks a cancel that arrived before this request started work; the return
			        // leaves loadedPlaylist unchanged.
			        if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			    		broadcastError(null, p.id);
			    		return;
			        } else {
		        		Resources res = getResources();
		        		if (res != null) {
					        // Initialize.
					        expander = new Playlist.PlaylistExpander(p.id, p.title);
					        if ( expander != null ) {
					            String[] files = res.getStringArray(filesResId);
					            String[] titles = res.getStringArray(titlesResId);
					            String[] descriptions = res.getStringArray(descriptionsResId);
					            String[] trackTypes = res.getStringArray(trackTypesResId);

					            // Copies the metadata not passed to the constructor, so the built
					            // playlist keeps the loaded one's author, image, album and genre.
					            Playlist.PlaylistExpander ex = expander;
					            ex.author = p.author;
					            ex.imageUrl = p.imageUrl;
					            ex.album = p.album;
					            ex.genre = p.genre;
					            playlist = ex.expand(files, titles, descriptions, trackTypes).build();
					        }
		        		}
			        }

		            // Checked after expand so a cancel during expansion reports
		            // CANCELLED_EXPANDING and the result is not stored.
		            if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			    		broadcastError(null, playlistId);
		            } else {
		                if (playlist != null) {
				    		setStatus(PlaylistStatus.EXPANDED);

		        			AudioService.onPlaylistExpanded(p);
				    		
					        if (playlist != null) {
						        Intent savedIntent = new Intent();
						        savedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
						        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                            // Replaces the loaded playlist with the expanded one before the
	                            // broadcast, so later SAVE or EXPAND requests work on the expanded
	                            // version.
	                            loadedPlaylist = playlist;
                                
		                        savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);          	

		                        broadcastManager.sendBroadcast(savedIntent);		
	                        }			            			
		            			
	                        // Save the expanded playlist if requested
	                        if (saveAfter) {
	                        	// Runs after the EXPANDED broadcast, so receivers see
	                        	// PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or an error for
	                        	// the save.
	                        	savePlaylist(playlist, filename);
	                        }
		                } else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);

				    		broadcastError(null, playlistId);
		                }
		            }
		        }	        	
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Blocks (within the IntentService thread) until saved
	    		setStatus(PlaylistStatus.SAVING);

	        	// Saves whatever the last LOAD or EXPAND stored; if none has succeeded this is
	        	// null and savePlaylist reports ERROR_SAVING.
	        	Playlist playlist = loadedPlaylist;
	        	
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Handled in onStartCommand
	        }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Intercept cancel before it is queued for onHandleIntent
    	if (intent != null) {
			final String action = intent.getAction();
	        // Handled here on the main thread because the worker thread is busy with the current
	        // request and would reach a queued CANCEL only after it ends.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}

	        	stopSelf();
	        }
    	}
    	
    	// Called for every intent, CANCEL included, so the base class still queues it for
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
	
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677" + ".Podcast18358.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;  // 1 day
    
}
