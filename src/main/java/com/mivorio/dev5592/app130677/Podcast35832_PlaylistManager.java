/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and accepts it only if it is young enough. EXPAND rebuilds the current in-memory
 * playlist from four string-array resources and can then save it. SAVE writes the current playlist
 * to a file. Each step records its progress through setStatus, which updates the volatile field
 * and commits it to a private preferences file, so other components can poll it through the static
 * getStatus, isLoading, isExpanding and isBusy. Results reach the app as local broadcasts, while a
 * CANCEL intent is acted on early, in onStartCommand.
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

public class Podcast35832_PlaylistManager extends IntentService {
	/**
	 * Shared across the process through getCurrentPlaylist. It is replaced after each successful
	 * load or expansion and by setCurrentPlaylist, and EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
    /**
     * The loader, expander and cancel fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent uses them on the worker thread. The
     * loader field holds whichever loader ran last, whether for loading or for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. LOAD reads it after loading and EXPAND reads it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus. broadcastError and the NOT_LOADED broadcast send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	public Podcast35832_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Podcast35832_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(Podcast35832_PlaylistManager.ACTION_LOAD, null, context, Podcast35832_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
		// onHandleIntent would fall back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/** Name prefix returned by {@link #getPreferencesName()}. */
    static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.";  
    /** The name of the shared preferences file that holds the playlist status. */
    private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager";
    
    /** The name of a string preference to indicate playlist status. */
    private static final String KEY_STATUS = "STATUS";  
    
    /** An action for this Service to take. */
    static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.LOAD";
    /** An action for this Service to take. */
    static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.EXPAND";
    /** An action for this Service to take. */
    static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.SAVE";
    /** An action for this Service to take. */
    static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.CANCEL";
    
    /** An action broadcast from within this IntentService. */
    static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** An action broadcast from within this IntentService. */
    static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** An action broadcast from within this IntentService. */
    static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** An action broadcast from within this IntentService. */
    static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** An action broadcast from within this IntentService. */
    static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.ERROR";
    
    /** The name of a String extra data field, both received by and broadcast from this Service. */
    static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    /** The name of a String extra data field when broadcasting the action from this Service. */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    /** The name of an int extra data field when receiving the EXPAND action on this Service. */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    /** The name of an int extra data field when receiving the EXPAND action on this Service. */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    /** The name of an int extra data field when receiving the EXPAND action on this Service. */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The name of an int extra data field when receiving the EXPAND action on this Service. */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The name of a long extra data field when receiving the action on this Service. */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The name of a boolean extra data field when receiving the EXPAND action on this Service. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The name of a String extra data field when broadcasting the ERROR and NOT_LOADED actions from this Service. */
    static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Obtained here so that every broadcast, all of them local to the app, has a manager
	    // before onHandleIntent runs.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Only a loader that is still pending or running is cancelled. While status is SAVING, the
        // loader field holds the saving loader, which is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
		}
        
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		long currentTime;
		long age;
		Playlist playlist = null;
		// A fresh loader is stored in the field on each call so that onStartCommand and onDestroy
		// can mark it cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
            try {
            	// The clock is read before the load, so time spent loading does not count toward
            	// the file's age.
            	currentTime = System.currentTimeMillis();
            	
            	loader.load(this, filename);
                
                // If the load is cancelled, no status is set here and null is returned; status
                // stays LOADING and onHandleIntent checks for cancellation. A failed load sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	age = currentTime - loader.timestamp;
    				// A max age of zero or less accepts any age; otherwise the age must lie
    				// between 0 and the limit. With the one-day default of 86400000 ms, a file
    				// stamped 3600000 ms ago is read, one stamped 90000000 ms ago is STALE, and a
    				// timestamp later than the clock gives a negative age and is also STALE.
    				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
    					playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The audio side is told only once status is FRESH. Publishing the
                        // playlist and broadcasting it are left to onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
    				} else {
	                    // A stale file is not read, so null is returned and onHandleIntent
	                    // broadcasts NOT_LOADED with status STALE.
	                    setStatus(PlaylistStatus.STALE);
    				}
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, which is kept apart from other I/O
                // failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        String value;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // If nothing has been stored yet, the result is UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Reads the value committed by putStatusPref from any service instance. The stored string
        // must be an enum constant name, or valueOf throws IllegalArgumentException.
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            value = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        
        return status;
    }
    
    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }
	
    /**
     * Sets the now-current playlist to make available statically.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves one playlist to the given file.
     * @param playlist
     * @param playlistFilename
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips writing and falls through to the
        // ERROR_SAVING broadcast below.
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
        	
        } else {
	        setStatus(PlaylistStatus.SAVING);
	        
	    	// The loader field is reused for saving, which is why onDestroy leaves it alone while
	    	// status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	
	    	if (loader == null) {
	    		return;
	    	}
	    	
	    	try {
	    		loader.save(this, playlistFilename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(playlistFilename);
	    		// Returning here means the error path below runs only when the arguments were
	    		// rejected or save threw.
	    		return;
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	}
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }
    
	private void setStatus(PlaylistStatus s) {
        status = s;
        // commit writes synchronously on this thread, so a getStatus call made right after the
        // change sees the new value.
        putStatusPref(KEY_STATUS, status);
	}

	private void broadcastSaved(String playlistFilename) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ACTION_SAVED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
	    
	    localBroadcastManager.sendBroadcast(broadcast);
    }
	    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        
        status = getStatus(contextWrapper);
        // EXPANDING also counts as loading, so callers waiting on a load also wait for an
        // expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        
        status = getStatus(contextWrapper);
        // Busy means a save or an expansion is under way; LOADING alone does not count.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        
        sharedPreferences = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Send a broadcast error result.
     * @param filename The file read or written.
     * @param playlistId The in-memory playlist trying to be expanded.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a local broadcast.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is taken from the field, so callers set the failure status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(broadcast);    
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	String action;
    	String filename;
        Intent broadcastIntent;
    	Playlist playlist = null;
        long maxAgeMillis;
        
        if (intent != null) {
        	action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action)) {                    
                // LOADING is recorded first, so pollers see the service at work even when the
                // filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is one day; createLoadIntent
                // passes 0 instead.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
	        	playlist = loadPlaylist(filename, maxAgeMillis);
	        	
	        	// Cancellation overrides any result. Even a playlist that loaded before the cancel
	        	// arrived is dropped and reported as CANCELLED_LOADING.
	        	if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
	        	}
                
            	if (playlist != null) {
                	if (playlist != null) {
            			// Send a local broadcast.
            			broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The static field is set before the broadcast goes out, so receivers can
            			// fetch the playlist through getCurrentPlaylist.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	localBroadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
        			// Send a local broadcast.
        			broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	
        			// Status here is STALE, NOT_FOUND or ERROR_LOADING.
        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	localBroadcastManager.sendBroadcast(broadcastIntent);
                }
        	} else if (ACTION_EXPAND.equals(action)) {
        		String[] filesList;
        		String[] titlesList;
        		String[] descriptionsList;
        		String[] trackTypesList;
        		Resources resources;
        		String playlistId = null;
        		int filesResId;
        		int titlesResId;
        		int descriptionsResId;
        		int trackTypesResId;
        		boolean saveAfterExpanding;
                // This local hides the static field. Unqualified uses below refer to the playlist
                // captured when expansion started.
                Playlist currentPlaylist;
        		
                setStatus(PlaylistStatus.EXPANDING);
                
                currentPlaylist = Podcast35832_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the extra says. A null filename
                    // does not, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                    	saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
	    				resources = getResources();
	    				if (resources != null) {
	    					// The expander starts from the current playlist's id and title. The
	    					// metadata fields copied below let the rebuilt playlist keep them.
	    					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	
	        				if (expander != null) {
		    					// All four resource ids are needed here, and an absent extra reads
		    					// as 0.
		    					filesList = resources.getStringArray(filesResId);
		                        titlesList = resources.getStringArray(titlesResId);
	        					descriptionsList = resources.getStringArray(descriptionsResId);
	        					trackTypesList = resources.getStringArray(trackTypesResId);
	        					
		                        expander.description = currentPlaylist.description;
		                        expander.author = currentPlaylist.author;
		            			expander.imageUrl = currentPlaylist.imageUrl;
		                        expander.link = currentPlaylist.link;
	                			playlist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();	    
	                		} else {
	        					playlist = null;
	            			}
	                	} else {
	        			    playlist = null;
	            		}
                    } else {
                        playlist = null;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            	// Cancellation during expansion is checked after the build, so a finished result
            	// is discarded.
            	if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
	            	return;
            	}
                
            	if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Receives the playlist captured at the start of expansion, not the rebuilt
                    // one.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    
                	if (playlist != null) {
            			// Send a local broadcast.
            			broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The name is qualified because the local hides the static field. The
            			// rebuilt playlist replaces the shared one before the broadcast.
            			Podcast35832_PlaylistManager.currentPlaylist = playlist;
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	localBroadcastManager.sendBroadcast(broadcastIntent);
                	}
                	
                	if (saveAfterExpanding) {
                		// Runs after the EXPANDED broadcast and leaves status at SAVED or
                		// ERROR_SAVING.
                		savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
        	} else if (ACTION_SAVE.equals(action)) {
        		Playlist pl;
        		
                setStatus(PlaylistStatus.SAVING);
                pl = Podcast35832_PlaylistManager.getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	// This is handled on the main thread, not the worker thread, which may be busy with
	    	// the very work being cancelled.
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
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
    	
    	// Passing every intent on queues CANCEL too, which is why it also reaches onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
}
