/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app as a local broadcast. Each step writes a
 * PlaylistStatus to private SharedPreferences, so other components can check progress through the
 * static readStatus helpers without binding to the service. The static currentPlaylist links the
 * requests: a successful load or expand sets it, and later EXPAND and SAVE requests read it, so a
 * load or setCurrentPlaylist call must come first. Cancellation is handled on the main thread
 * through volatile fields that the running loader or expander checks.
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

public class Podcast686_PlaylistManager extends IntentService {
	
	// action strings used in intents sent to this service
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.CANCEL";
	
	// extras used in intents sent to this service
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// action strings used in intents broadcast by this service
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED= "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.ERROR";
	
	// extras used in intents broadcast by this class
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * it is never reset to false, so any later LOAD or EXPAND in the same instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance; set by the loaded and expanded broadcasts and
	 * by setCurrentPlaylist, and used as the base for EXPAND and the source for SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on every load and every save; onStartCommand and onDestroy set its state to
	 * CANCELLED directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last persisted status, used as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS = "STATUS";
	
	private static final String PREFS_FILENAME = "com.mivorio.dev5592.app130677.Podcast686.PlaylistManager";
	
	public static String getKeyPrefix() {
		return PREFS_FILENAME + ".";
	}
	

	public Podcast686_PlaylistManager() {		
		super("Podcast686_PlaylistManager");
	}

	// creates an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast686_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file is read
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// create local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because queued intents run one at a
		// time, so a queued cancel would only arrive after the work it was meant to stop had
		// finished.
		if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent's CANCEL branch does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so isLoadingOrExpanding reports true to other
				// components while the file loads.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always puts 0.
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					sendErrorBroadcast(filename, null);
					return;
				}
				// A null result with no cancellation means loadPlaylist has already stored STALE,
				// NOT_FOUND or ERROR_LOADING, which the not-loaded broadcast carries.
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over a result: even a fully read playlist is dropped and
				// CANCELLED_LOADING is reported. The expander test also covers an expander left
				// over from an earlier EXPAND in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// cancelled - send status update
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (newPlaylist != null) {
					// send broadcast with new playlist
					sendLoadedBroadcast(newPlaylist, filename);
				} else {
					// send broadcast with status
					sendNotLoadedBroadcast(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				Playlist newPlaylist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				
				// Copied into a local so a setCurrentPlaylist call during expansion cannot change
				// the base partway through.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				playlistId = basePlaylist.id;
				
				// The four ids default to 0 when absent, which is not a valid resource id, so
				// callers must supply all of them.
				int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a null filename with the flag set gives true here, and savePlaylist
				// then reports ERROR_SAVING after the EXPANDED broadcast.
				saveAfterExpanding = !("".equals(filename)) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before reading resources, so a cancel that arrived earlier skips the
				// expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// create PlaylistExpander
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							// instruct expander to load resource string arrays
							String[] files = r.getStringArray(playlistFilesResId);
							String[] titles = r.getStringArray(playlistTitlesResId);
							String[] descriptions = r.getStringArray(playlistDescriptionsResId);
							String[] trackTypes = r.getStringArray(playlistTrackTypesResId);
							// The expander gets only id and title from its constructor, so the
							// base's other metadata is copied across to keep it in the expanded
							// playlist.
							expander.author = basePlaylist.author;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.album = basePlaylist.album;
							expander.genre = basePlaylist.genre;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand is visible only through the expander, so it
				// is checked before publishing any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				if (newPlaylist != null) {
					// AudioService gets the base playlist, while the broadcast below replaces
					// currentPlaylist with the expanded one. The optional save then overwrites
					// EXPANDED with its own SAVING and SAVED or ERROR_SAVING status.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);
					sendExpandedBroadcast(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}
	
	/**
	 * These read the persisted status, which stays at its last value after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = readStatus(context);
		return (myStatus == PlaylistStatus.LOADING || 
				myStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = readStatus(context);
		return (myStatus == PlaylistStatus.SAVING || 
				myStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(
					STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}
	

	// loads a Playlist using playlist loader and returns it
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// start timing
				long startTime = System.currentTimeMillis();
				// load file
				loader.load(this, filename);
				// get playlist if not cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time the request started. Example: with a max of
					// 86,400,000 ms and a file modified 90,000,000 ms earlier, age exceeds the max
					// and STALE is returned. A negative age, from a timestamp in the future, is
					// also treated as stale.
					if (maxAgeMillisecs > 0) {
						// is file "fresh"?
						long lastModified = loader.timestamp;
						long age = startTime - lastModified;
						if (age < 0 || age > maxAgeMillisecs) {
							// file is too old or just wrong, so return no result
							setStatus(PlaylistStatus.STALE);
							return result;	// result is still null
						}
					}
					// FRESH is also set when the age check was skipped because the max age was 0.
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					// A cancelled load that did not fail sets no status here; onHandleIntent sets
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	// creates and sends "LOADED" broadcast
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist see the loaded playlist,
		// which becomes the base for later EXPAND and SAVE requests.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// creates and sends "EXPANDED" broadcast
	private void sendExpandedBroadcast(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Makes the expanded playlist the one a later SAVE or EXPAND uses.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// saves playlist to storage
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, for example a SAVE sent before any load, ends here with ERROR_SAVING.
		if (playlist == null || 
				filename == null || "".equals(filename)) {
			// can't save - set status to "error" and send "not saved" message
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader wraps the playlist for writing and replaces the field; onDestroy skips
		// cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			// success - send update
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);	
			sendErrorBroadcast(filename, null);
		}
	}

	// creates and sends "SAVED" broadcast
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// creates and sends "ERROR" broadcast
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the specific state, such as ERROR_LOADING or CANCELLED_EXPANDING, so one action
		// covers every failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	// creates and broadcasts "not loaded" message
	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Pending or running loads are cancelled on destroy, but a loader that is saving is left
		// to finish.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// accessor for currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// mutator for currentPlaylist
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code supply the base for EXPAND or SAVE without a load.
		currentPlaylist = playlist;
	}
}
