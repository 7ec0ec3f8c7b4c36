/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once from the main thread in onStartCommand. Each step
 * records its progress as a PlaylistStatus, both in a field and in private shared preferences, so
 * other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * helpers. Results go out as local broadcasts carrying the filename and playlist id. The loaded or
 * expanded playlist is kept in a static slot, and an expand request works on that slot, so it
 * needs an earlier successful load or a playlist set through setCurrentPlaylist.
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

public class Podcast35814_PlaylistManager extends IntentService {
	/**
	 * Each load, save or expand replaces these helpers, and onStartCommand and onDestroy read them
	 * from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared, so afterwards every load on this instance is
	 * reported as cancelled and expandPlaylist refuses to run.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last written by setStatus; the error and not-loaded broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast35814_PlaylistManager() {
		super("Podcast35814_PlaylistManager");
	}
	
	/**
	 * The maximum age of zero accepts a saved playlist of any age; a request without that extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.LOAD", null, context, Podcast35814_PlaylistManager.class);
		result.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return (result);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something; a stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return (result);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because IntentService queues intents for one worker thread, so a
		// cancel queued behind a running load or expand would be seen only after that work
		// finished. Marking the loader and expander lets the checks that follow them in
		// onHandleIntent report the request as cancelled.
		if ((intent != null) && ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day, but buildLoadIntent always passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over any result: even a fully loaded playlist is dropped
					// and reported through the error broadcast with CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// of PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The broadcast carries whichever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist came
						// back.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist = getCurrentPlaylist();
				if (srcPlaylist != null) {
					final String playlistID = srcPlaylist.id;
					// An absent id arrives as 0, and expandPlaylist passes all four ids to
					// getStringArray, which throws Resources.NotFoundException for an id that
					// names no resource.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename. A null filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					final Playlist playlist = expandPlaylist(srcPlaylist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// expandPlaylist has already set and broadcast the cancellation
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the source playlist before the expanded one
						// replaces it as current.
						AudioService.onPlaylistExpanded(srcPlaylist);
						
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with no playlist, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, because savePlaylist has replaced
		// the field with its save helper.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Accepts the saved file only when its timestamp lies within maxAgeMilliSecs before loading
	 * began. For example, with a one-day limit, a file stamped 30 hours before the start gives
	 * elapsed = 108,000,000 ms, which is above 86,400,000, so the status becomes STALE and null is
	 * returned. A timestamp after the start gives a negative elapsed and is also STALE, unless the
	 * limit is non-positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startAt = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					final long elapsed = startAt - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if ((maxAgeMilliSecs <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMilliSecs))) {
						// Only a fresh playlist is read into memory. AudioService is told about it
						// before onHandleIntent checks for cancellation.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		
		return (result);
	}
	
	/**
	 * Builds a new playlist from four string-array resources and copies the source's id, title,
	 * author, image, album and genre onto the expander. It returns null when the source or the
	 * resources are missing, or when a cancel has already arrived. In that last case it sets
	 * CANCELLED_EXPANDING and sends the error broadcast itself, which onHandleIntent relies on.
	 */
	private Playlist expandPlaylist(Playlist srcPlaylist, int filesResourceId, int titlesResourceId, int descriptionsResourceId, int trackTypesResourceId) {
		Playlist result = null;
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, srcPlaylist.id);
		} else {
			if (srcPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResourceId);
						final String[] titles = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.author = srcPlaylist.author;
						expander.imageUrl = srcPlaylist.imageUrl;
						expander.album = srcPlaylist.album;
						expander.genre = srcPlaylist.genre;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		}
		
		return (result);
	}
	
	/**
	 * Writes through a loader that wraps the playlist, ending in SAVED and PLAYLIST_SAVED, or in
	 * ERROR_SAVING and an error broadcast on bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	/**
	 * Because it is static, the playlist outlives this service instance and is shared with every
	 * caller of getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	static private Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The value is written with commit, which is synchronous, so readStatus in another component
	 * sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat them as
	 * optional, while STATUS is always present.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast35814_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Matches the start of the action names, but not of the extra keys, which lack the
	 * Podcast35814 part.
	 */
	final static public String getPrefix() {
		return ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.");
	}
	
	/**
	 * Reads only the stored status, which nothing here resets, so a service stopped in the middle
	 * of a step leaves its last value stored.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)  {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)  {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)  {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
}
