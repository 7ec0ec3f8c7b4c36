/*
 * Loads, expands and saves one playlist held in a static field, and reports each outcome through
 * local broadcasts. Intents with LOAD, EXPAND or SAVE actions run one at a time on the
 * IntentService worker thread in onHandleIntent. CANCEL is acted on at once in onStartCommand on
 * the main thread, by flagging the volatile fields the worker checks. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress through the static helpers without a service instance. LOAD fills sharedPlaylist,
 * EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier
 * load or setSharedPlaylist call.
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

public class Podcast584_PlaylistManager extends IntentService {
	
	/**
	 * Returns the prefix shared by this service's action and broadcast names; the extra keys use a
	 * different prefix without the Podcast584 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.";
	}
	
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue drains;
	 * later requests and other classes reach it through the accessors below.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Written on the main thread and read on the worker thread, hence volatile. Nothing resets it,
	 * so once set it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save, so it refers to whichever of those ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Podcast584_PlaylistManager() {
		super(Podcast584_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The worker thread is busy with the job being cancelled, so cancellation has to happen
		// here. Marking the loader and expander lets their running work stop, and the CANCEL
		// intent is still queued by super, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {		
		// During a save the loader holds the playlist being written, so it is left running; only a
		// pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename skips loading and sends ERROR_LOADING straight away.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is dropped and sharedPlaylist stays unchanged.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist without cancellation carries the status loadPlaylist
						// left, such as STALE or NOT_FOUND, so receivers can tell why nothing
						// loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
			    		broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// Needs a playlist from an earlier LOAD or setSharedPlaylist; without one the
				// request ends with ERROR_EXPANDING and no ids.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id must name a string-array resource, and the four arrays are handed to
					// expand together.
					final int filesArrayId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
					// A missing (null) filename passes this check, and savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// An earlier CANCEL on this instance ends the request before any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
				    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				    		if (expander != null) {
				    			final String[] files = res.getStringArray(filesArrayId);
								final String[] titles = res.getStringArray(titlesArrayId);
								final String[] descriptions = res.getStringArray(descriptionsArrayId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayId);
								// The expander copies the source playlist's metadata before
								// expanding, and build yields a new playlist that keeps the same
								// id.
								final Playlist.PlaylistExpander ex = expander;
								ex.author = playlist.author;
								ex.imageUrl = playlist.imageUrl;
								ex.album = playlist.album;
								ex.description = playlist.description;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    		}
						}
					}
					// Cancellation takes precedence even when build returned a playlist; in that
					// case sharedPlaylist keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist, before sharedPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever sharedPlaylist holds at this moment; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.CANCEL".equals(action)) {
				//implemented in onStartCommand()
			}
		}
	}
	
	/**
	 * The field is updated first, then preferences. commit writes synchronously, so once this
	 * returns, getStatus in the same process sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	/**
	 * Reads preferences rather than the field, so it works without a service instance and returns
	 * UNKNOWN if no status was ever stored. The value persists, so it is the last status set, not
	 * proof that a job is running. valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = appContext.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}			
		return status;
	}
	
	private void saveStatusPref(final String pref, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must cope with either
	 * extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The loader is stored in the field before load starts, so a CANCEL can reach it. For example,
	 * with a one-day limit and a file written two hours ago, age is 7200000 ms, which is within
	 * 86400000, so the playlist is read and marked FRESH. A timestamp in the future gives a
	 * negative age, which counts as STALE unless the limit is zero or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then detects the cancellation through loader.isCancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					//loading was cancelled
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long lastModified = loader.timestamp;
					final long age = now - lastModified;
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						//not loaded due to age
						setStatus(PlaylistStatus.STALE);
					}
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
	 * A maximum age of 0 disables the age check in loadPlaylist, so the file is read no matter how
	 * old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.LOAD", null, context, Podcast584_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the field. While the status is SAVING,
	 * onDestroy does not cancel that loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		boolean saved = false;
		try {
			loader.save(this, filename);
			// The flag is set only after save returns, so an IOException leads to exactly one
			// error broadcast below.
			saved = true;
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}			
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * All three checks read the persisted status, so a status left over from an earlier process
	 * also counts.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
}
