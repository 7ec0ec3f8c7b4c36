/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by an action name built from the action prefix. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * getStatus, isLoading, isExpanding and isBusySaving queries can read progress from any
 * ContextWrapper. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. A successful load or expand also stores the playlist in the static currentPlaylist,
 * which later expand and save requests work on. A cancel intent is acted on in onStartCommand on
 * the main thread, so it can flag the loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Podcast16253_PlaylistManager extends IntentService {

	/**
	 * Builds a load request aimed at this service; the max age of 0 makes loadPlaylist accept a
	 * stored playlist of any age, whereas a load intent without this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD,
				null, context, Podcast16253_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expand intent also carries a filename that is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Action and broadcast names are this prefix plus a suffix; onHandleIntent compares against
	 * the full concatenation, so an intent carrying only a suffix such as "action.LOAD" matches
	 * nothing.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.";
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so it is shared with the static accessors and outlives a service instance; set when
	 * a load or expand is broadcast, and read by later expand and save requests.
	 */
	private static Playlist currentPlaylist = null;

	private static final String SHARED_PREFS = "com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it, so it stays set for the remaining requests this instance handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced for each load, save or expand, and read from the main thread by onStartCommand and
	 * onDestroy so they can reach the running job.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status, falling back to UNKNOWN when the preferences or the key are
	 * absent; Enum.valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS))) {
			rtn = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rtn;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isBusySaving, so during an expansion
	 * isExpanding, isLoading and isBusySaving all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * In-memory copy of the last status, used for the EXTRA_STATUS value of the error and
	 * not-loaded broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast16253_PlaylistManager() {
		super("Podcast16253_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is only marked cancelled when the status is not SAVING, while an expander that
		// is pending or running is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
    
    @Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;
    	// Runs on the main thread before the intent is queued, so a cancel takes effect at once;
    	// the intent is still passed to super and queued, where onHandleIntent ignores it.
    	if (   (intent != null) 
    		&& (action = intent.getAction()) != null  
    		&& (getActionPrefix() + ACTION_CANCEL).equals(action)) {

    		cancelled = true;
    		
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}

    	
    	return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					/* 
					 * Only report the result of the load if neither this service 
					 * nor the loader or the expander has been cancelled 
					 */
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
									&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						// A cancelled load replaces whatever status loadPlaylist set and is
						// reported as an error rather than as loaded or not loaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist from the last load or expand; if there is none
				// it reports ERROR_EXPANDING with neither filename nor id.
				Playlist expandedPlaylist = currentPlaylist;
				if (expandedPlaylist != null) {
					String playlistId = expandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the extra set savePlaylist runs
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					} else if (expandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id, title, description, image URL, author and
							// link of the current playlist, and the four string arrays are passed
							// in files, titles, descriptions, track types order.
							playlistExpander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = expandedPlaylist.description;
								playlistExpander.imageUrl = expandedPlaylist.imageUrl;
								playlistExpander.author = expandedPlaylist.author;
								playlistExpander.link = expandedPlaylist.link;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(playlist);
						// Saving comes after the broadcast, so savePlaylist moves the status on to
						// SAVED or ERROR_SAVING and sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
					}
				} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist leads savePlaylist to report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The loader is stored in the field before loading so a cancel can reach it. Age is the start
	 * time minus the loader timestamp: with maxAge at one day (86,400,000 ms) and a timestamp two
	 * hours before start, age is 7,200,000 and the playlist is read and marked FRESH; a timestamp
	 * after start gives a negative age and STALE. Returns null for stale, failed, cancelled,
	 * missing or unreadable files; a cancel without failure leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null; 
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = start - playlistLoader.timestamp;
					if (maxAge <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e){
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Wraps the playlist in a new loader held in the field for the duration of the save; success
     * is set only when save returns without an IOException, and a null playlist or a null or empty
     * filename counts as failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
    			try {
					playlistLoader.save(this, filename);
		    		success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	if (success) {
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

	/**
	 * The field is set before the preferences so the broadcast that follows carries the same
	 * status; commit writes synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS,
		        Context.MODE_PRIVATE);
		if(sharedPreferences != null){
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    if(editor != null){
		        editor.putString(key, status.name());
		        editor.commit();
		    }
		}
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code replace the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
