/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks the file's age and makes the result the static current playlist.
 * An expand fills that current playlist with tracks from four string-array resources through
 * Playlist.PlaylistExpander, and can then save it. A save writes the current playlist to a file.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static is... helpers, while a cancel intent is acted on in
 * onStartCommand on the main thread.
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

public class Podcast5364_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action strings, also reused to build the broadcast names, and exposed through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String BROADCAST_ERROR  = BROADCAST_PREFIX + "ERROR";

	/**
	 * Name of the private SharedPreferences file that holds the last status under KEY_STATUS,
	 * which readStatus reads back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast5364.PlaylistManager";
	
	/**
	 * Static, so it outlives one service instance; it is set by successful loads and expansions
	 * and by setCurrentPlaylist, and it is the source for both expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these while
	 * onHandleIntent drives them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	private static final String KEY_STATUS = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //should always be synched

	public Podcast5364_PlaylistManager() {
		super("Podcast5364_PlaylistManager");
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as accepting any age,
	 * so the 24-hour default in onHandleIntent applies only to load intents that lack the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast5364_PlaylistManager.ACTION_LOAD, null, context, Podcast5364_PlaylistManager.class);
		intent.putExtra(Podcast5364_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast5364_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns the parsed playlist or null and leaves the reason in status as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; a loader cancelled without failing sets no status, so the caller
	 * must detect the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field before use so that a cancel arriving on the main thread can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age compares the file's timestamp with the moment
				// the request started.
				long before = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long calculatedAgeMillis = before - loader.timestamp;

					// With before 10,000 and timestamp 4,000 the age is 6,000, so a maxAgeMillis
					// of 5,000 gives STALE, while 0 or less accepts any age; a negative age, from
					// a timestamp later than before, counts as stale whenever a limit is set.
					if (maxAgeMillis <= 0 || (calculatedAgeMillis >= 0 && calculatedAgeMillis <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the new playlist before onHandleIntent makes
						// it current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);

						playlist = null;
					}
				}
				else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}		
		
		return playlist;
	}
	
	
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, without this
		// method setting SAVING.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}

		// SAVING also makes onDestroy leave this loader alone, so a write in progress is not
		// marked cancelled.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	
	/**
	 * Every status change goes through here, so the field used in broadcasts and the stored copy
	 * that other components read stay equal.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(KEY_STATUS, s);
	}
	
	
	/**
	 * Lets any component with a Context query the status without a reference to the service; it
	 * returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Podcast5364_PlaylistManager.KEY_STATUS)) {
				String stringValue = prefs.getString(Podcast5364_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string is an enum name written by writeStatus, so valueOf maps it
				// back to the constant.
				retStatus = PlaylistStatus.valueOf(stringValue);
			}
		}

		return retStatus;
	}
	
	
	private void writeStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, stat.name());
				// commit writes synchronously, so the new status is stored before the next
				// broadcast is sent.
				edit.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is the current status name, so callers set the specific failure status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast5364_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(Podcast5364_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Podcast5364_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(Podcast5364_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast5364_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(Podcast5364_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * These checks read the persisted status rather than the field, so they work from outside the
	 * service and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast in this class goes through it, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A save is allowed to finish: a loader is marked CANCELLED only when it is pending or
		// running and no save is under way, while a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * Handles one intent at a time on the worker thread, dispatching on the action; each branch
	 * first sets an in-progress status.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Podcast5364_PlaylistManager.EXTRA_FILENAME);
				// Falls back to 86400000 ms, 24 hours, when the intent lacks the extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// A cancel flagged by onStartCommand during loading is reported as
					// CANCELLED_LOADING, replacing any status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}
					
					if (newPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(Podcast5364_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status tells receivers why nothing was loaded, for example STALE as
						// against NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Assigned before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a current playlist from an earlier load or from
				// setCurrentPlaylist; without one the request fails with ERROR_EXPANDING and
				// carries no ids.
				Playlist withoutTracks = currentPlaylist;

				if (withoutTracks != null) {
					String playlistId = withoutTracks.id;

					// Callers must supply all four string-array resource ids; the arrays reach
					// expand in the order files, titles, descriptions, track types.
					int res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs the flag and a filename other than empty; a null filename
					// passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterwards = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, withoutTracks.id);
						return;
					}
					else if (withoutTracks != null) {
						Resources appResources = this.getResources();
						if (appResources != null) {
							// Stored in the field before expanding, so onStartCommand or onDestroy
							// can cancel it mid-run.
							builder = new Playlist.PlaylistExpander(withoutTracks.id, withoutTracks.title);

							if (builder != null) {
								String[] resources = appResources.getStringArray(res);
								String[] titles = appResources.getStringArray(titlesRes);
								String[] descriptions = appResources.getStringArray(descriptionsRes);
								String[] trackTypes = appResources.getStringArray(typesRes);

								// Copies the track-less playlist's metadata onto the expander
								// before expand and build run.
								builder.title = withoutTracks.title;
								builder.author = withoutTracks.author;
								builder.description = withoutTracks.description;
								builder.imageUrl = withoutTracks.imageUrl;
								
								expanded = builder.expand(resources, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel is checked after the build and wins over any result the build
					// returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(withoutTracks);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Podcast5364_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save, which writes this same object.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfterwards) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current at this moment, loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//nothing
			}
		}
	}


	/**
	 * Runs on the main thread for every start request, before the intent is queued, so a cancel
	 * can act while the worker is busy by setting the flag, cancelling both workers and stopping
	 * the service; the intent is still queued, and its branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
