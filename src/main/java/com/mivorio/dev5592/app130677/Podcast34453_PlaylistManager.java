/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app through local broadcasts. Each request moves a
 * PlaylistStatus through stages such as LOADING then FRESH, or EXPANDING then EXPANDED then
 * SAVING. Every change goes through setStatus, which keeps it in a field and writes it to shared
 * preferences, so the static isBusy, isLoading and isExpanding queries can answer without a
 * service instance. A successful load or expand replaces the static current playlist, which a
 * later SAVE writes out. A CANCEL intent is caught on the main thread before queueing and signals
 * the active loader or expander.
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

public class Podcast34453_PlaylistManager extends IntentService {		
	/**
	 * Every action, broadcast and preference-file name is built from this prefix, so changing it
	 * changes what senders and receivers must match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.";
	}	

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast34453_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 switches off the freshness check in loadPlaylist, so loads started
		// through this helper accept a saved file of any age.
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These queries read the persisted status rather than the instance field, so they work from
	 * any component even when the service is not running.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by all callers and service instances; it is replaced after a successful load or
	 * expand and read by EXPAND as the base and by SAVE as the playlist to write.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Podcast34453_PlaylistManager() {
		super(Podcast34453_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // A running save is left alone, so the file write can finish; only a pending or running
        // load is marked cancelled.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
        	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
        	playlistBuilder.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread is busy with
			// the request being cancelled; a queued CANCEL would only run after that request
			// finishes.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();				
			}
		}
		// The intent is still queued, including CANCEL, which then reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus status;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore == null) { return null; }
		try {
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);

			// Cancelled loads return null without setting a status, which leaves it at LOADING.
			if(playlistStore.isCancelled() || playlistStore.hasFailed() ) { 
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null; 
			} else {
				// Example: with maxAge 86400000 and a file saved 1000 ms ago, age is 1000 and the
				// playlist is FRESH; a timestamp later than now gives a negative age, which is
				// STALE unless maxAge is 0 or less.
				long age = now - playlistStore.timestamp;
				if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					Playlist playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it as
					// the current one and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				setStatus(PlaylistStatus.STALE);
				return null;
			}
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);
		
		return null;		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status;
		// An invalid playlist or file name skips the write and reports ERROR_SAVING with an ERROR
		// broadcast carrying the given file name.
		if(playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
		} else {
			// SAVING is set again here because EXPAND can reach this method directly without
			// passing through the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) { return; }
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
			}
		}
		setStatus(status);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			final long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) { 
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Cancellation wins over a null result. The expander field persists across intents in
			// one service instance, so an earlier cancelled expand also marks this load as
			// cancelled.
			if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
			   (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();            
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This reads the field set inside loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} 
			
			if (playlist == null) { return; }
			
			Intent broadcastIntent = new Intent();            
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);				
			broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);

		} else	if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist base = getCurrentPlaylist();
			if(base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = base.id;
			// The caller must supply all four string-array resource ids; the expander receives one
			// array per id.
			int filesParam = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesParam = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsParam = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesParam = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
			// Saving after expanding needs both the flag and a non-empty file name; a missing file
			// name still passes this test and savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
				return;
			} else {
				Resources res = getResources();
                if(res != null) {
					playlistBuilder = new Playlist.PlaylistExpander(base.id, base.title);
					if(playlistBuilder != null) {
						String[] files = res.getStringArray(filesParam);
						String[] titles = res.getStringArray(titlesParam);
						String[] descriptions = res.getStringArray(descriptionsParam);
						String[] trackTypes = res.getStringArray(trackTypesParam);
						playlistBuilder.author = base.author;
						playlistBuilder.imageUrl = base.imageUrl;
						playlistBuilder.album = base.album;
						playlistBuilder.genre = base.genre;
						playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
					}
                }
			}
				
			// A cancel that arrives during expansion is detected only after expand and build
			// return.
			if(playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the base playlist, while the expanded one becomes current
				// and is broadcast.
				AudioService.onPlaylistExpanded(base);
				if(playlist != null) {
					Intent broadcastIntent = new Intent();            
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before sending, so receivers that call
					// getCurrentPlaylist see the expanded playlist.
					Podcast34453_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				if(saveAfter) {
					savePlaylist(playlist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} 
			
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist the last successful load or expand left as current; if none
			// exists, savePlaylist reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Callers must set the status before broadcastError, because that broadcast reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);		
	}
	
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file is named after the action prefix without its trailing dot, and
        // persistStatus uses the same name.
        SharedPreferences prefs = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
    			editor.putString(key, value.name());
    			// The commit is synchronous on the worker thread, so a readStatus call made after
    			// setStatus returns sees the new value.
    			editor.commit();
            }
        }		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();            
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}	
	
	/**
	 * The STATUS extra is always sent; FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();            
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) { broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename); }
		if(playlistId != null) { broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
