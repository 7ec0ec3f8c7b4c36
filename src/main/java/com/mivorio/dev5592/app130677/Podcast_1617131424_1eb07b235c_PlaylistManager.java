/*
 * Background IntentService that loads, expands and saves a playlist on request, reporting each
 * outcome with a local broadcast and recording progress as a PlaylistStatus name in private
 * SharedPreferences, where the static getStatus helpers read it. A LOAD reads a file through a
 * PlaylistLoader and accepts it only if its timestamp is within the allowed age. An EXPAND builds
 * a larger playlist from four string-array resources with a PlaylistExpander and can save the
 * result. A SAVE writes the current playlist. Loaded or expanded playlists are kept in a static
 * field, so EXPAND and SAVE depend on an earlier success. CANCEL is handled on the main thread by
 * setting flags that the worker thread checks.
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

public class Podcast_1617131424_1eb07b235c_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager.";
	
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Extra keys use a shorter prefix than ACTION_PREFIX, so senders and receivers must use these
	 * constants rather than build keys from the prefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TYPES = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set only by broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by EXPAND and
	 * SAVE; being static, it outlives each service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the stored preference; the error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Podcast_1617131424_1eb07b235c_PlaylistManager() {
		super("Podcast_1617131424_1eb07b235c_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		String statusName;

		prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so any file that reads successfully
	 * is accepted, unlike the 24 hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		long maxAgeMilliSeconds = 0;
		Intent intent;

		// Set up an Intent specific for this service's manager
		intent = new Intent(
				Podcast_1617131424_1eb07b235c_PlaylistManager.ACTION_LOAD, null, context, Podcast_1617131424_1eb07b235c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, maxAgeMilliSeconds);
		
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a save that is in progress
		// is left to finish.
		if ((status != PlaylistStatus.SAVING) 
				&& playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
		// effect at once instead of waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on, so onHandleIntent also receives it later and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist, expanded;
		String action, filename, playlistId;
		long maxAge;
		int filesResIds, titlesResIds, descResIds, typesResIds;
		// procstaticlists means "not yet handled": each outcome clears it, so at most one result
		// broadcast is sent per branch, and every LOAD path clears it before the EXPAND and SAVE
		// checks.
		boolean procstaticlists = true, save;
		Resources res;

		playlist = null;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000); // Defaults to 24 hours

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					procstaticlists = false;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// Cancellation is checked after loading, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if (procstaticlists
						&& (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))) {
					procstaticlists = false;
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
				if (procstaticlists && playlist != null) {
					procstaticlists = false;
					broadcastPlaylistLoaded(playlist, filename);
				}
				
				// The broadcast carries whatever status loadPlaylist() left: STALE, NOT_FOUND or
				// ERROR_LOADING. It stays LOADING if the loader was cancelled after open().
				if (procstaticlists && playlist == null) {
					procstaticlists = false;
					broadcastPlaylistNotLoaded(filename);
				}
			} // action.LOAD

			if (procstaticlists && ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the shared current playlist, so a LOAD or EXPAND must have succeeded
				// earlier in this process.
				playlist = currentPlaylist;
				expanded = null;
				save = false;
				
				if (playlist == null) {
					procstaticlists = false;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = playlist.id;
					filesResIds = intent.getIntExtra(EXTRA_FILES, 0);
					titlesResIds = intent.getIntExtra(EXTRA_TITLES, 0);
					descResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
					typesResIds = intent.getIntExtra(EXTRA_TYPES, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE, false);
					}
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						res = getResources();
						if (res != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand() runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						}
					}
					
					if (res != null && playlistExpander != null) {
						String[] files, titles, descs, types;
			
						files = res.getStringArray(filesResIds);
						titles = res.getStringArray(titlesResIds);
						descs  = res.getStringArray(descResIds);
						types  = res.getStringArray(typesResIds);
					
						// Metadata that the constructor does not take is copied over so the
						// expanded playlist keeps it.
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.author = playlist.author;
						playlistExpander.link = playlist.link;
					
						expanded = playlistExpander.expand(files, titles, descs, types).build();
					}
				
					// Checked after expand() returns, because a cancel can arrive from the main
					// thread during expansion.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						procstaticlists = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				
					if (procstaticlists && expanded != null) {
						procstaticlists = false;
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, while currentPlaylist and
						// the broadcast get the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expanded);
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					
					if (procstaticlists && expanded == null) {
						procstaticlists = false;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} // action.EXPAND

			if (procstaticlists && ACTION_SAVE.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist may overwrite this with ERROR_SAVING if the current playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);
			}

			if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it is read and fresh enough; otherwise it returns null and
	 * leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
	 * unchanged when the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		long elapsedTime;
		
		playlistLoader = new Playlist.PlaylistLoader(); 

		if (playlistLoader != null) {
			try {
				elapsedTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((! playlistLoader.isCancelled()) 
						&& (! playlistLoader.hasFailed())) {
					// Age is now minus the file's timestamp: with a max age of 86400000 and a file
					// saved two hours ago, 7200000 is within the limit and the playlist is FRESH;
					// a timestamp in the future gives a negative age and counts as STALE unless
					// max age is 0 or less.
					elapsedTime = elapsedTime - playlistLoader.timestamp;
					if (maxAgeMilliSeconds <= 0 
							|| (elapsedTime >= 0 
								&& elapsedTime <= maxAgeMilliSeconds)
						) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						// Update the status to indicate that this is an old copy
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Status needs to reflect that the main file was not found
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				// Status needs to show that there was a problem loading the file
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Writes both the field, which broadcasts read, and the preference, which getStatus callers
	 * read, so the two stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	private void putStatusPref(String key, PlaylistStatus type) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, type.name());
				// commit() writes synchronously, so the stored status is in place before the
				// broadcast that follows it; all callers run on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent;

		if (playlist != null) {
			intent = new Intent();
			intent.setAction(Podcast_1617131424_1eb07b235c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before the broadcast so that receivers calling
			// getCurrentPlaylist see the one just loaded.
			currentPlaylist = playlist;
			intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(Podcast_1617131424_1eb07b235c_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why no playlist was delivered.
		intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_FILENAME, filename);
			
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent;

		if (playlist != null) {
			intent = new Intent();
			intent.setAction(Podcast_1617131424_1eb07b235c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Receivers tell errors apart by EXTRA_STATUS; the filename and playlist id extras are added
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(Podcast_1617131424_1eb07b235c_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
			
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		}
		
		if (!errorSaving) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load-time loader with one wrapping the playlist; because status is
			// already SAVING, onDestroy leaves this loader alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					// An IOException from save() turns into ERROR_SAVING and an error broadcast
					// below instead of propagating.
					e.printStackTrace();
					errorSaving = true;
				}
			}
			else {
				errorSaving = true;
			}
		}
		
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sent only after save() has returned without an exception and status is SAVED.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(Podcast_1617131424_1eb07b235c_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1617131424_1eb07b235c_PlaylistManager.EXTRA_FILENAME, filename);
			
		broadcastManager.sendBroadcast(intent);
	}
}
