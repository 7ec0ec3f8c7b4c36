/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * It records progress as a PlaylistStatus in the status field and in a private shared-preferences
 * file, so other components can poll it through readStatus and the is* helpers. A loaded or
 * expanded playlist becomes the process-wide currentPlaylist, which later SAVE and EXPAND intents
 * work on, so a successful LOAD must come first. Outcomes are reported as local broadcasts. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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

public class Podcast36894_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy and broadcastError; volatile so each
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and never reset in the shown code, so it affects
	 * every later request handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest loader or expander so that CANCEL and onDestroy can stop the one in
	 * progress from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; replaced after a successful load or expand
	 * and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	public static String getPreferencePrefix() { return "com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager."; }
	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/** Convenience method to create an intent to load the playlist from the given filename. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist skip the timestamp check, so the file is accepted
		// however old it is.
		final long maxAgeDaysMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeDaysMillis);
		return intent;
	}

	/** Gets the current playlist status from the given context using a shared preferences file. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the file has no STATUS entry, as before the service has ever set a
		// status.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			if(prefs.contains(PREF_STATUS))
				savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Loads the playlist from the given filename into memory. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load() runs so that a CANCEL arriving on the main thread can
		// mark this loader cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load() so that the age is measured from when loading started.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					boolean loaded = false;
					long timestamp = playlistLoader.timestamp;
					if(maxAge <= 0) loaded = true;
					else {
						long age = startTime - timestamp;
						// Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
						// before startTime, age exceeds maxAge, so the status becomes STALE and
						// null is returned. A timestamp later than startTime gives a negative age
						// and is also treated as stale.
						if(age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
						} else {
							loaded = true;
						}
					}
					// FRESH and the AudioService notice follow only after readPlaylist returns; an
					// IOException from it skips both and records ERROR_LOADING.
					if(loaded) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistLoader.hasFailed()) {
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

	/** Saves the given playlist to the given filename. */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and
		// an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				} 
			} else return;
		} else error = true;
		// setStatus runs before broadcastError so that the broadcast carries ERROR_SAVING.
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here as well as loading in isLoading, so an expand reads as
		// busy to both checks.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Podcast36894_PlaylistManager() {
		super("Podcast36894_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise only a loader that is running or pending
		// is marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while a load or expand is still running on the worker thread.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked so that pollers see work in
				// progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the intent has no max-age
				// extra; createLoadIntent always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals leads to CANCELLED_LOADING, even if a
					// playlist was read.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);								
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_CANCEL.equals(action)) {//cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current now; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that the same playlist object is used throughout, even
				// if the static is replaced meanwhile.
				Playlist current = currentPlaylist;
				if(current != null) {
					String current_object_id = current.id;//for error message
					boolean saveAfterExpanding = false;
					// Each array id defaults to 0 when its extra is absent.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename other than the empty string; a null filename
					// still sets the flag and then fails in savePlaylist with ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) saveAfterExpanding = true;
					Playlist playlist = null;
					if(!cancelled) {
						Resources resources = this.getResources();
						if(resources != null) {
							// Starts from the current playlist's id and title and copies its
							// author, image, album and genre, so the expanded playlist keeps that
							// metadata.
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] types = resources.getStringArray(typesArrayId);
								playlistExpander.author = current.author;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.album = current.album;
								playlistExpander.genre = current.genre;
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					} else {//cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					// If getResources returned null, playlist is still null here and the inner
					// else records ERROR_EXPANDING.
					if(playlistExpander == null || !playlistExpander.isCancelled()) {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist as it was before expansion,
							// because currentPlaylist is replaced only afterwards.
							AudioService.onPlaylistExpanded(current);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// The save runs after the EXPANDED broadcast, so the stored status
							// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, current_object_id);
						}
					} else {//cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current_object_id);
					}
				} else {//nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	/**
	 * Each status change is written through to preferences so that readStatus in other components
	 * sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the new value is stored before the following
				// broadcast goes out.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String objectId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) 
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(objectId != null) 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, objectId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast36894.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager" + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager" + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager" + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager" + ".action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev5592.app130677.Podcast36894.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager" + ".broadcast.ERROR";

	/**
	 * Extras use a shorter prefix than actions and broadcasts, so senders and receivers must use
	 * these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager" + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager" + ".extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

}
