/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. A load reads a playlist from a file and
 * may reject it as too old. An expand builds a larger playlist from the last loaded one plus
 * string-array resources, and can then save it. A save writes whichever playlist was stored last.
 * The static currentPlaylist links these steps, so an expand or save needs an earlier load or
 * setCurrentPlaylist. Each status change is also written to SharedPreferences, so other components
 * can query progress with readStatus without binding to the service.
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
 * <p>
 * This class centralizes and manages the loading, saving, and expanding
 * of playlists.
 * </p>
 * <p>
 * When this class performs a load, expand, or save operation, it broadcasts an
 * Intent to all subscribers when the operation is complete, or if the operation
 * did not complete for some reason.
 * </p>
 */
public class Podcast30069_PlaylistManager extends IntentService {

	/**
	 * Request actions and broadcast actions share this prefix, which ends with a dot.
	 */
	private final static String ACTION_PREFIX = Podcast30069_PlaylistManager.getActionPrefix();
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		
	/**
	 * Static, so it outlives a single service instance: load and expand replace it, while expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist; 
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Builds the intent that starts a load of the playlist stored at path.
	 */
	static Intent createLoadIntent(final Context context, final String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30069_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, path);
		// A maximum age of 0 accepts the playlist however old it is.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public Podcast30069_PlaylistManager() {
		super("Podcast30069_PlaylistManager");
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		// Needs the service context, so it is created here rather than at field initialisation;
		// every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Tell a running loader or expander to stop.
				if (loader != null) {					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {					
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still queued; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
	public void onDestroy() {
    	// While saving, loader holds the saver made by savePlaylist, so it is not marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null) {
	    	if (loader.isPending() || loader.isRunning()) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
		if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
	    		expander.cancel();
	    	}
		}
		super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			
			final String path = intent.getStringExtra(PARAM_FILENAME);
			// If the extra is missing the maximum age is 86400000 ms, which is 24 hours.
			long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000l);
			// A null path sends an error broadcast without a filename extra.
			if (path == null || "".equals(path)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
				return;
			}
			final Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
			
			// The loader or expander may have been cancelled from onStartCommand while
			// loadPlaylist was running.
			if (cancelled ||
				(loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(path, null);
				return;
			}
	
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver calling getCurrentPlaylist gets this
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(PARAM_FILENAME, path);
					loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(PARAM_STATUS, status.name());
				notLoadedIntent.putExtra(PARAM_FILENAME, path);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}		
		} 
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding builds on the playlist from the last load; with none, the error broadcast
			// has neither a filename nor an id.
			Playlist playlistFromLoading = currentPlaylist;
			Playlist playlist = null;
			if (playlistFromLoading == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String previousPlaylistId = playlistFromLoading.id;
				
				// String-array resource ids, passed to expand in this order: files, titles,
				// descriptions, track types.
				int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				String path = intent.getStringExtra(PARAM_FILENAME);
				// An empty path turns saving off; a null path leaves it on, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(path) && 
				 							 intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistFromLoading.id);
					return;
				}
				else if (playlistFromLoading == null) {
					playlist = null;
				} else {
				
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						this.expander = 
							new Playlist.PlaylistExpander(playlistFromLoading.id, playlistFromLoading.title);
						if (this.expander == null) {
							playlist = null;
						} 
						else {
							
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist takes its author, album, genre and image from
							// the loaded one.
							this.expander.author = playlistFromLoading.author;
							this.expander.album = playlistFromLoading.album;
							this.expander.genre = playlistFromLoading.genre;
							this.expander.imageUrl = playlistFromLoading.imageUrl;
							playlist =
								expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				
				
				// Checked after expand returns, since a cancel may arrive while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
					return;
				}
				
				if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist from loading, not the expanded one.
					AudioService.onPlaylistExpanded(playlistFromLoading);
					
					if (playlist != null) {
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					if (saveAfterExpanding) {
						// The expanded playlist is saved to the same path given with the expand
						// request.
						savePlaylist(playlist, path);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
			} 
		}
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Use the currently loaded playlist.
			savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
		} 
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Returns the playlist, or null after setting a status that gives the reason: a cancelled load
	 * returns null without a status, and the caller detects it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
	
		// Stored in the field so a cancel can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading, so the age does not include the time spent reading the
				// file.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled())
					return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// If we specify a maxAgeMillisecs greater than zero, don't allow
				// expired playlists to be returned.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				Playlist playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {

		// Rejects a missing playlist or an empty filename, and sends an error broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist for writing and replaces the loader field, which
		// onDestroy then leaves alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}		
	}

	/**
	 * Extra keys for request and broadcast intents; they use a different prefix from the actions.
	 */
	private static final String PREFIX = "com.mivorio.dev5592.app130677.";
	
	private static final String PARAM_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String PARAM_FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID"; 
	private static final String PARAM_TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String PARAM_DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String PARAM_TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String PARAM_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PARAM_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	/**
	 * How old the playlist is allowed to be when it is loaded.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID"; 
	
	/**
	 * Also names the SharedPreferences file, with the trailing dot removed.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast30069_PlaylistManager.currentPlaylist = playlist;
	}

	private void broadcastSaved(final String path) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name; the filename and playlist id are
		// added only when non-null.
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Writes to preferences on every change, so readStatus in another component sees the
		// latest state.
		saveStatus("STATUS", status);
	}

	static PlaylistStatus readStatus(final ContextWrapper c) {
		String statusName = PlaylistStatus.UNKNOWN.name(); 
		// The file name must match the one saveStatus uses: the action prefix without its trailing
		// dot.
		SharedPreferences preferences = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		}
		// Gives UNKNOWN when no status has been stored yet.
		return PlaylistStatus.valueOf(statusName);
	}

	static boolean isExpanding(final ContextWrapper c) {
		return Podcast30069_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistStatus status = Podcast30069_PlaylistManager.readStatus(c);
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistStatus status = Podcast30069_PlaylistManager.readStatus(c);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;				
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next broadcast is sent.
				editor.commit();
			}
		}
	}
	
}
