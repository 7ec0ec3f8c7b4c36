/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome as a local broadcast, and records its progress as a status name in private
 * SharedPreferences. Callers send LOAD, EXPAND, SAVE or CANCEL intents. LOAD reads a stored
 * playlist through a Playlist.PlaylistLoader, checks its age and installs it as the static current
 * playlist. EXPAND builds a new playlist from string-array resources with a
 * Playlist.PlaylistExpander, replaces the current playlist and can then save it. CANCEL is acted
 * on in onStartCommand, so it can flag the loader or expander while the worker thread is still
 * busy with them.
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

public class Podcast3267_PlaylistManager extends IntentService {
	/**
	 * 3,600,000 ms per hour × 24 = 86,400,000 ms, one day. It applies only when a LOAD intent has
	 * no max-age extra; createLoadIntent always sets 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 		3600000L * 24;

	private static final String PACKAGE_PLAYLIST_MANAGER = 		"com.mivorio.dev5592.app130677.Podcast3267.PlaylistManager";
	private static final String EXTRA_PREFIX = 					"com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	private static final String ACTION_PLAYLIST_LOAD = 			PACKAGE_PLAYLIST_MANAGER + ".action.LOAD";	
	private static final String EXTRA_MAX_AGE_MILLISECS_KEY = 	EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND set it, EXPAND and SAVE
	 * read it, and other components can reach it through the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The four volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast3267_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
		
		return intent;
	}
	
	private static final String ACTION_PLAYLIST_EXPAND = 		PACKAGE_PLAYLIST_MANAGER + ".action.EXPAND";	
	private static final String EXTRA_FILES_RES_ID_KEY = 			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID_KEY = 			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = 	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID_KEY =	 	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = 	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_PLAYLIST_CANCEL = 		PACKAGE_PLAYLIST_MANAGER + ".action.CANCEL";
	
	private static final String ACTION_PLAYLIST_SAVE = 			PACKAGE_PLAYLIST_MANAGER + ".action.SAVE";
	
	public static String getActionPrefix() {
		return PACKAGE_PLAYLIST_MANAGER + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String PREF_STATUS_KEY = 				"STATUS";
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		boolean savedStatus = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences settings = context.getSharedPreferences(
    	        PACKAGE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	    
		if ((settings != null) && settings.contains(PREF_STATUS_KEY)) {
		    savedStatus = true;
		}
		
    	if (savedStatus) {
    		return PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	else {
    		return status;
    	}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Keeps the field and the persisted copy in step. broadcastError reads the field, so setStatus
	 * must be called before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(PREF_STATUS_KEY, status);		
	}

	private static final String ACTION_PLAYLIST_LOADED = 		PACKAGE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_FILENAME_KEY = 			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID_KEY = 		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 	PACKAGE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS_KEY = 				EXTRA_PREFIX + "STATUS";
	private static final String ACTION_PLAYLIST_EXPANDED = 		PACKAGE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	
	private LocalBroadcastManager broadcastManager = null;
	
	public Podcast3267_PlaylistManager() {
		super("Podcast3267_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);	    
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader holds a save, so only a pending or running load is
		// marked cancelled; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
	    	storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename fails at once; with null, the error broadcast carries
				// no filename extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Installed before the broadcast, so receivers that call
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {					
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field and keeps the pre-expansion playlist for the
				// rest of the branch.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
				else {
					String playlistId = currentPlaylist.id;
									
					// A missing extra yields resource id 0, which is passed to getStringArray
					// unchanged.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
					// Saving needs the flag and a non-empty filename. A null filename still reads
					// the flag, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
					
					Playlist playlist = null;
					
					// Catches a cancel that arrived before expansion started, before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);					
						return;
					}
					else {
						Resources resources = getResources();
						
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carries the playlist's author, image, album and genre over to
								// the expanded playlist.
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.album = currentPlaylist.album;
								expander.genre = currentPlaylist.genre;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// Cancellation takes precedence over a null or built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the static current one before
							// receivers are told its id.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME_KEY));
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread. Setting
		// the loader state and cancelling the expander lets the running step see the request. The
		// intent is still passed to super, so it is queued too, but onHandleIntent does nothing
		// with it.
		if ((intent != null) && (ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
		    if (storage != null) {
		    	storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null) {
		    	expander.cancel();
		    }
			stopSelf();		    
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeded and passed the age check. Otherwise it
	 * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled
	 * load returns null with the status still at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		boolean loadSucceeded = false;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
			    // The time is taken before loading, so the time spent loading does not count
			    // towards the age.
			    long nowTimeSecs = System.currentTimeMillis();
				
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					loadSucceeded = true;
				}
				
			    if (loadSucceeded) {
				    long ageMillisecs = nowTimeSecs - storage.timestamp;
						
				    // && binds tighter than ||, so the test reads maxAge <= 0 or 0 <= age <=
				    // maxAge. Example: maxAge 86,400,000 and a timestamp two hours old gives age
				    // 7,200,000, which is FRESH. A timestamp in the future gives a negative age,
				    // which is STALE unless maxAge <= 0.
				    if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)) {
				    	playlist = storage.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
				    }
				    else {
					    setStatus(PlaylistStatus.STALE);
				    }
			    }
			    else if (storage.hasFailed()) {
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
	 * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(
    	        PACKAGE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

    	if (settings != null) {
    	    SharedPreferences.Editor editor = settings.edit();
    	    if (editor != null) {
        	    editor.putString(key, status.name());
        	    editor.commit();
    	    }
    	}
	}

	/**
	 * Wraps the playlist in a new loader that replaces storage; the SAVING status set first is
	 * what keeps onDestroy from cancelling it. Every path that does not reach the return falls
	 * through to ERROR_SAVING and an error broadcast: null playlist, null or empty filename, or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);			
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);							
		broadcastError(filename, null);						
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed and how. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_KEY, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	private static final String ACTION_PLAYLIST_SAVED = 		PACKAGE_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = 		PACKAGE_PLAYLIST_MANAGER + ".broadcast.ERROR";
}
