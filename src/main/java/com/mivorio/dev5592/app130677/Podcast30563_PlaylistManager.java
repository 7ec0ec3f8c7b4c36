/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one action
 * intent at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query progress from any ContextWrapper. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The static currentPlaylist is shared by every
 * instance: a successful load or expand replaces it, and EXPAND and SAVE read it, so a playlist
 * must be loaded or set through setCurrentPlaylist first. CANCEL is handled in onStartCommand on
 * the main thread, where it sets flags that the worker checks after each step.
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

public class Podcast30563_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names start with this prefix, and getPrefix returns it so other
	 * components can match them.
	 */
	private static final String PREFIX = "com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.";
	
	// Extras use a prefix without the podcast part
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = 
		PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_LOAD = 
			PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = 
			PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = 
			PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = 
			PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, just before the matching broadcast.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Only ever set to true, in onStartCommand, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread
	 * to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
    
	public Podcast30563_PlaylistManager() {
		super("Podcast30563_PlaylistManager");
		
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests age only when the
	 * limit is positive; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent retVal = new Intent(ACTION_LOAD,
				null, context, Podcast30563_PlaylistManager.class);
		retVal.putExtra(EXTRA_FILENAME, filename);
		retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retVal;
	}
	
	
	/**
	 * Returns null whenever the playlist is stale, missing, failed or cancelled, and leaves the
	 * reason in status. Example: with a limit of 86,400,000 ms and a timestamp 25 hours old, age
	 * is 90,000,000, which is too large, so the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Age is measured from before the load began.
				long now = java.lang.System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader matches neither branch, so status stays LOADING and null is
				// returned; onHandleIntent then sees loader.isCancelled.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillis>0 && ((age<0) || (age>maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	 * Gives UNKNOWN when nothing has been written yet; valueOf throws IllegalArgumentException for
	 * a stored name that is not an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			retVal = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	

	/**
	 * @return the prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * @param playlist the playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast30563_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * plus an error broadcast; a successful save returns early, before that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the field and the preferences together; commit is synchronous, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp!=null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit!=null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it works without an instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The status name is always added; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses broadcastManager, and it is set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING, so a save in progress is not cancelled; a
		// running or pending expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to one day (86,400,000 ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns; any of the three
					// flags turns the result into CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist!=null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before sending, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist!=null) {
					final String currentPlaylistId = sourcePlaylist.id;
					// Missing extras give resource id 0; getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here, but savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// A cancel that arrives before expansion starts returns at once, without
					// touching the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources!=null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander!=null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = sourcePlaylist.author;
									expander.genre = sourcePlaylist.genre;
									expander.album = sourcePlaylist.album;
									expander.imageUrl = sourcePlaylist.imageUrl;
									Playlist.PlaylistExpander pe =  expander.expand(
														files, 
														titles, 
														descriptions,
														trackTypes);
									playlist = pe.build();
								}
							}
						}
					}
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist from before expansion;
							// currentPlaylist is replaced just below.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist!=null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving overwrites EXPANDED with SAVING, then with SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if currentPlaylist is
				// null.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches a job the
    	// worker is still running.
    	final String action = ((intent!=null) ? (intent.getAction()) : (null));
		if (ACTION_CANCEL.equals(action)) {
    		cancelled = true;
    		// The loader is cancelled by setting its state directly; the expander goes through
    		// cancel().
    		if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander!=null) expander.cancel();
    		stopSelf();
	    }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
