/*
 * Runs playlist load, expand and save jobs as an IntentService: callers send intents, each is
 * handled one at a time on the service's worker thread, and results go out as local broadcasts
 * carrying a filename, playlist id or status name. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus and is* helpers can report
 * progress to other components without binding to the service. A static currentPlaylist is shared
 * across jobs: a successful load or expand replaces it, and expand and save read from it. Cancel
 * intents are intercepted in onStartCommand, which flags the running loader or expander and stops
 * the service.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1628611898_ff3a1497f2_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev5592.app130677";
	private static final String ACTION_NAME = PACKAGE_NAME + ".Podcast_1628611898_ff3a1497f2.";
    private static final String PREFS_NAME = ACTION_NAME + "PlaylistManager";
    private static final String ACTION_PREFIX = ACTION_NAME + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * Equals 86,400,000 ms and is used only when a load intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 1 day in milliseconds
	/**
	 * Static, so it outlives any one service instance; set by setCurrentPlaylist and by the loaded
	 * and expanded broadcasts, and read as the input of expand and save jobs.
	 */
	private static Playlist currentPlaylist;

    public Podcast_1628611898_ff3a1497f2_PlaylistManager() {
		super("Podcast_1628611898_ff3a1497f2_PlaylistManager");
	}
	
	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, so a load started this way
	 * is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1628611898_ff3a1497f2_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
	
	/**
	 * Returns the stored playlist only when the loader neither failed nor was cancelled and its
	 * timestamp passes the age check; otherwise returns null after recording NOT_FOUND, STALE or
	 * ERROR_LOADING. A cancelled load sets no status here and leaves that to onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the volatile field rather than a local so onStartCommand and onDestroy can mark
        // this loader cancelled while it runs.
        playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long age = now - playlistStorage.timestamp;
					// Example: maxAge 86,400,000 with a timestamp two hours old gives age
					// 7,200,000, so the playlist is FRESH; a timestamp later than now makes age
					// negative and the playlist STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStorage.hasFailed()) {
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
	 * Returns the status last persisted by any instance of the service, or UNKNOWN if none has
	 * been written, so it works from any context without the service running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS_KEY)) {
				final String statusName = pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast, as does a thrown IOException; only a completed save records SAVED and
	 * broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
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
	 * Updates the field used for the status extra in broadcasts and the persisted copy read by
	 * readStatus; commit writes synchronously, so the status is stored before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and the cancel path writes these while a job reads them.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast method uses it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well, so this is true through both load and expand jobs.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING the loader is left alone so a save in progress is not cut off;
	 * otherwise a pending or running loader is marked cancelled. A pending or running expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isPending() || playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always sends 0, meaning
				// no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three signals counts as cancellation: the service flag, the loader,
					// or an expander left in the field by an earlier expand job of this instance.
					// A cancelled load broadcasts ERROR with status CANCELLED_LOADING.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
	                   	// A null playlist here follows NOT_FOUND, STALE or ERROR_LOADING, and the
	                   	// not-loaded broadcast carries that status name.
	                   	if (playlist != null) {
	    					broadcastPlaylistLoaded(filename, playlist);
	                	} else {
	    					broadcastPlaylistNotLoaded(filename);
	                	}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the shared currentPlaylist, so a load or setCurrentPlaylist
				// must come first; without one the job ends in ERROR_EXPANDING with an error
				// broadcast that has neither filename nor id.
				Playlist in = currentPlaylist;
				if (in != null) {
					final String inId = in.id;
					// Each id names a string-array resource; the four arrays are read and passed
					// to expand in the same order.
					final int filesResId =			intent.getIntExtra(	EXTRA_FILES_RES_ID,			0);
					final int titlesResId =			intent.getIntExtra(	EXTRA_TITLES_RES_ID,		0);
					final int descriptionsResId =	intent.getIntExtra(	EXTRA_DESCRIPTIONS_RES_ID,	0);
					final int trackTypesResId =		intent.getIntExtra(	EXTRA_TRACK_TYPES_RES_ID,	0);
					final String filename =			intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra set to true and a filename other than the empty
					// string.
					final boolean shouldSave = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist out = null;
					// A cancel that arrived before this point ends the job before any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inId);
						return;
					} else {
						if (in != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(in.id, in.title);
								if (playlistExpander != null) {
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Copies the source metadata so the expanded playlist keeps
									// the same author, image, description and link.
									playlistExpander.author = in.author;
									playlistExpander.imageUrl = in.imageUrl;
									playlistExpander.description = in.description;
									playlistExpander.link = in.link;
									
									out = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation can also land while expand runs, so the expander is checked
					// again after it returns.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inId);
					} else {
                       	// On success broadcastPlaylistExpanded makes the expanded playlist the new
                       	// currentPlaylist, and only afterwards is the optional save run, moving
                       	// the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                       	if (out != null) {
                       		setStatus(PlaylistStatus.EXPANDED);
    						AudioService.onPlaylistExpanded(in);
                        	broadcastPlaylistExpanded(out);
                        	if (shouldSave) {
                        		savePlaylist(out, filename);
                        	}
                    	} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    						broadcastError(null, inId);
                    	}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Publishes the playlist as currentPlaylist before sending, so receivers can fetch it with
	 * getCurrentPlaylist; only the filename and id travel in the intent.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and id are added only when non-null: load errors pass the filename, expand errors
	 * the source playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores the enum name so readStatus can turn it back into a PlaylistStatus with valueOf.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel takes effect here while a job still occupies the worker thread. Every intent, cancel
	 * included, is still passed to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
