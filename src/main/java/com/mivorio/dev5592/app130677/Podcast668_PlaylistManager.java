/*
 * Runs playlist work on a background queue, where each intent asks to load a playlist file, expand
 * the current playlist from string-array resources, or save it, and each outcome is reported by a
 * local broadcast. The loaded or expanded playlist is kept in a static field that other components
 * read through getSharedPlaylist. Each step's status goes both into a field and into private
 * shared preferences, so the static status queries work without a service instance. A cancel
 * intent is acted on as soon as it arrives, and the worker checks the cancel flags after each long
 * step. Expanding starts from the shared playlist, so it needs an earlier load or a call to
 * setSharedPlaylist.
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
 * As an IntentService, intents are handled one at a time on a single worker thread in arrival
 * order, while onStartCommand runs on the main thread before each intent is queued.
 */
public class Podcast668_PlaylistManager extends IntentService {

	public Podcast668_PlaylistManager() {
		super("Podcast668_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a value
            	// of zero or less turns off the age check in loadPlaylist.
            	final long maxAgeMilList = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); 
            	if (fileName != null && !"".equals(fileName)) {
					final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilList);
					
					// If the loading was cancelled, report it and stop
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
						return;
					}

					if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver that calls getSharedPlaylist sees the new playlist.
							sharedPlaylist = newPlaylist;
			            	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

			            	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		            	broadcastManager.sendBroadcast(broadcastIntent);					
					}
            	} else {
            		// A missing or empty filename is reported as a load error; status is set first
            		// because sendErrorBroadcast reads the status field.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(fileName, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy keeps the whole expansion working on one playlist even if
            	// setSharedPlaylist replaces the static field meanwhile.
            	final Playlist parentPlaylist = sharedPlaylist;
            	if (parentPlaylist != null) {
	            	String parentPlaylistId = parentPlaylist.id;
	            	// get the array resource ids
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, since "".equals(null) is false;
	            	// savePlaylist then rejects it and reports ERROR_SAVING.
	            	final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

	        		Playlist playlist = null;
	        		
	            	// If the expanding was cancelled, report it and don't expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, parentPlaylist.id);
						return;
					} else {
		            	if (parentPlaylist != null) {
			            	Resources res = getResources();
			            	if (res != null) {
			                	// Kept in a field so onStartCommand and onDestroy can cancel it
			                	// from the main thread while expand runs here.
			                	expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title); 
			            		if (expander != null) {
			                    	String[] filesArray = res.getStringArray(filesResId);
			                    	String[] titlesArray = res.getStringArray(titlesResId);
			                    	String[] descriptionsArray = res.getStringArray(descriptionsResId);
			                    	String[] trackTypesArray = res.getStringArray(trackTypesResId);
			                    	// The parent's author, image, album and genre are copied onto
			                    	// the expander before expand, so the built playlist carries
			                    	// them.
			                    	expander.author = parentPlaylist.author;
			                    	expander.imageUrl = parentPlaylist.imageUrl;
			                    	expander.album = parentPlaylist.album;
			                    	expander.genre = parentPlaylist.genre;
			            			playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			            		}
			            	}
		            	}
					}

					// If the expanding was cancelled, report it and stop
					if (expander != null && expander.isCancelled()) {
						// This second check catches a cancel that arrived while expand was
						// running; the check above only sees one that arrived earlier.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, parentPlaylistId);
						return;
					}

	            	if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService gets the parent playlist, because sharedPlaylist is not yet
	                	// replaced by the expanded one at this point.
	                	AudioService.onPlaylistExpanded(parentPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
			            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	broadcastManager.sendBroadcast(broadcastIntent);
						}
	            		// The save runs after the EXPANDED broadcast, and savePlaylist then
	            		// overwrites the EXPANDED status with SAVING and SAVED or ERROR_SAVING.
	            		if (save) {
	            			savePlaylist(playlist, filename);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	sendErrorBroadcast(null, parentPlaylistId);
					}
            	} else {
            		// Without a shared playlist there is nothing to expand, so the error broadcast
            		// carries neither a filename nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Whatever playlist is shared gets saved; if none is shared, savePlaylist reports
            	// ERROR_SAVING.
            	final Playlist playlist = sharedPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
        	}
		}
	}
	
	/**
	 * Returns the parsed playlist or null, and sets the status along the way. If the loader was
	 * cancelled, it returns null and leaves the status at LOADING, so the caller's cancel check
	 * decides what to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilList) {
    	Playlist playlist = null;
    	// Stored in the field so a cancel on the main thread can mark this loader CANCELLED while
    	// load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) { 
	        try {
	        	final long start = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (!loader.isCancelled()) {
	        		// If the loading was not cancelled then go ahead and parse 
	        		if (!loader.hasFailed()) {
			    		// get the last modified date and don't parse files older than the maximum age (if one is given)
			    		final long lastModTime = loader.timestamp;
			        	// Example: with the one-day default, a file last modified two days before
			        	// start gives modAge = 172,800,000 > 86,400,000, so it is STALE. A
			        	// timestamp later than start gives a negative age and is also treated as
			        	// STALE.
			        	final long modAge = start - lastModTime;
			        	// createLoadIntent passes 0 here, so those loads skip the staleness check.
			        	if (maxAgeMilList > 0) {
			        		if (modAge < 0 || modAge > maxAgeMilList) {
						    	playlist = null;
						    	setStatus(PlaylistStatus.STALE);
				        		return playlist;
							}
			        	}

			            playlist = loader.readPlaylist(this);
				    	
			            setStatus(PlaylistStatus.FRESH);
		            	// AudioService is told about the new playlist before onHandleIntent sends
		            	// the loaded broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        			return playlist;
	            	}
		    	}
	        } catch (FileNotFoundException fnfe) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first;
	        	// otherwise a missing file would be reported as ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        return playlist;
    }
	
	/**
	 * Ends in SAVED only when loader.save returns without an IOException. A null playlist, a null
	 * or empty filename, or a failed write all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees the SAVING status and leaves this
			// save running.
			loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) { 
		        try {
		        	loader.save(this, filename);
			    	saved = true;
		            setStatus(PlaylistStatus.SAVED);
                	sendPlaylistSavedBroadcast(filename);
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
	        }
		}

		if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
		}
    }
	
	/**
	 * Tells listeners which file was written, once the status is already SAVED.
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    	broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
     * The status extra comes from the status field, so every caller sets the status first. The
     * filename and id extras are left out when null, so receivers must expect either one to be
     * absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}

    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * Only action and broadcast names use this prefix; the extra keys below are separate fixed
	 * strings.
	 */
	public static  String getActionPrefix() {
    	return "com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.";
    }
    
	// public actions
	
	public static  String ACTION_LOAD =  getActionPrefix() + "action.LOAD";
	public static  String ACTION_EXPAND =  getActionPrefix() + "action.EXPAND";
	public static  String ACTION_CANCEL =  getActionPrefix() + "action.CANCEL";
	public static  String ACTION_SAVE =  getActionPrefix() + "action.SAVE";

	/**
	 * These are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
	 * registered in this process get them.
	 */
	public static  String BROADCAST_PLAYLIST_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static  String BROADCAST_PLAYLIST_NOT_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static  String BROADCAST_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static  String BROADCAST_PLAYLIST_SAVED =  getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static  String BROADCAST_ERROR =  getActionPrefix() + "broadcast.ERROR";

	public static  String EXTRA_FILENAME =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static  String EXTRA_PLAYLIST_ID =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static  String EXTRA_FILES_RES_ID =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static  String EXTRA_TITLES_RES_ID =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static  String EXTRA_DESCRIPTIONS_RES_ID =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static  String EXTRA_TRACK_TYPES_RES_ID =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static  String EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static  String EXTRA_STATUS =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static  String EXTRA_MAX_AGE_MILLISECS =  "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by the worker thread and cancelled from the main thread in onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by onStartCommand on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it lasts beyond one service instance and is read by other components through
	 * getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Set in onCreate, which the framework runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String PERSIST_PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast668.PlaylistManager";
    private static final String PLAYLIST_MANAGER_KEY_STATUS = "STATUS";
    
	/**
	 * A maximum age of 0 makes the load skip the staleness check.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Reads the name written by persistStatus and maps it back with valueOf; it returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PERSIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Don't let the service's instance stop saving!
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		// A loader doing a save is left alone when the status is SAVING, so destroying the
    		// service does not cut the write short.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            // Handled here on the main thread because the worker is busy with the current intent;
            // a queued cancel would only run after that intent finished.
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}	
            	if (expander != null) {
            		expander.cancel();
            	}

        		// no need to send a broadcast back from the cancel since it will be coming from the load or expand later
            	
            	stopSelf();
            }
		}
		// The cancel intent is still queued by super, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * The field serves this instance, and the persisted copy serves the static status queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
        persistStatus(PLAYLIST_MANAGER_KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PERSIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
	        	ed.putString(key, value.name());
                // commit writes before returning, so a status query made right afterwards reads
                // the new value.
                ed.commit();
	        }
		}
    }
}
