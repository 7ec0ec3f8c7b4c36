/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current step is kept both in the status field
 * and in private SharedPreferences, so other components can poll it through readStatus and the
 * is... helpers. A playlist produced by a load or expand is held in a static field that later
 * expand and save requests read, so a load (or setCurrentPlaylist) must come first. Cancel
 * requests skip the queue in onStartCommand and flag the active loader or expander, which the
 * worker checks once a step returns.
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

public class Radio39574_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Radio39574.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
		
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Appends '.' to PREFERENCES_NAME. readStatus and saveStatus open the name without it.
	 */
	public static String getPrefix() {
		
		return PREFERENCES_NAME + '.';
	}
	
	/**
	 * Reads the stored copy kept by setStatus, so it works without a service instance; with no
	 * stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		
		final PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		
		final PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist value) {
		
		currentPlaylist = value;
	}
	
	public Radio39574_PlaylistManager() {
		
		super("Radio39574_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While SAVING, the loader field holds the saving loader (see savePlaylist), so it is left
		// alone and the write is not cut short.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				// Cancel the loading.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (intent != null) {
			// IntentService queues intents in onHandleIntent behind any running request, so
			// cancelling has to happen here, on arrival, to reach a load or expand already in
			// progress.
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
		
		// The cancel intent is still queued; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME),
					noFilename = "";
				// With no extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// made.
				if (filename == null || noFilename.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel that lands during loadPlaylist leaves the status at LOADING, so it
					// is set to CANCELLED_LOADING here.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						final Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(pl);
						
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						
						broadcastManager.sendBroadcast(broadcast);
						
					} else {
						final Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist pl = getCurrentPlaylist();
				
				if (pl != null) {
					final String plId = pl.id;
					
					Playlist expandedPl = null;
					
					// Each id defaults to 0, so callers must supply all four for getStringArray to
					// find the arrays.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME),
						noFilename = "";
					
					// A null filename passes this test; savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !noFilename.equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						
						final Resources res = getResources();
						
						if (res != null) {
							
							// Stored in the field before expanding so a cancel from onStartCommand
							// or onDestroy can reach it.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								
								final String[] files = res.getStringArray(filesId),
									titles = res.getStringArray(titlesId),
									descriptions = res.getStringArray(descriptionsId),
									trackTypes = res.getStringArray(trackTypesId);
								
								final Playlist.PlaylistExpander exp = expander;
								// The expander takes the current playlist's metadata, so the built
								// playlist keeps it.
								exp.description = pl.description;
								exp.imageUrl = pl.imageUrl;
								exp.author = pl.author;
								exp.genre = pl.genre;
								
								expandedPl = exp.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(pl);
						
						if (expandedPl != null) {
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							setCurrentPlaylist(expandedPl);
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saves under the filename from the expand intent, moving the status on
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					// No current playlist, so no id can be sent with the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist pl = getCurrentPlaylist();
				
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step. commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Takes the key as a parameter, but every call shown passes PREF_STATUS.
	 */
	private void saveStatus(final String name, final PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every error shares this one action; the status name in EXTRA_STATUS tells receivers the
	 * cause, so setStatus must run before each call.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		
		Playlist pl = null;
		
		// Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age measures how old the saved copy was when the
				// request started.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// If open leaves the loader cancelled, null is returned and the status is left
				// unchanged; a failed loader sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = now - loader.timestamp;
					
					// A limit of 0 or less turns the check off. With the 24-hour default, a copy
					// stamped 25 hours earlier has age 90000000 > 86400000 and is STALE; a
					// timestamp later than now gives a negative age and is STALE too, and no
					// playlist is read.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, so a missing file reports NOT_FOUND, not
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	private void savePlaylist(final Playlist pl, final String filename) {
		
		if (pl != null && filename != null && !"".equals(filename)) {
			
			// Set again here because the expand path reaches this method without passing through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			
			// A loader wrapping the playlist does the writing and is kept in the field, which is
			// why onDestroy leaves it alone while SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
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

		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {

       Intent intent = new Intent(ACTION_LOAD, null, context, Radio39574_PlaylistManager.class);

       intent.putExtra(EXTRA_FILENAME, filename);
       // A max age of 0 turns the staleness check off, so any saved copy that opens without
       // failing loads as FRESH.
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

       return intent;
    }
}
