/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one process-wide current playlist in a static field that load and expand replace and
 * save reads. Each request first records a status in private shared preferences through setStatus,
 * so other components can poll it with readStatus and the is... helpers. It then reports the
 * outcome as a local broadcast whose extras carry the filename, playlist id or status name. A
 * cancel intent is caught in onStartCommand on the main thread before it is queued, and it sets
 * volatile flags that the worker checks after loading or expanding; onDestroy makes the same
 * cancel requests.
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

/**
 * Service that loads, expands and saves playlists in the background.
 * Results are reported through local broadcasts; the last status is also
 * stored in shared preferences so it can be read with readStatus().
 */
public class Podcast_1608317087_063f2adfab_PlaylistManager extends IntentService {
	//	Broadcast / intent constants - INPUTS to this class.
	public static final String ACTIONPREFIX = "com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.";
	//	Input actions:
	public static final String ACTION_load = ACTIONPREFIX + "action.LOAD";
	//	Expands the current playlist.
	public static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	//	Saves the currentPlaylist under the passed filename.
	public static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	//	Cancels a running load or expand.
	public static final String ACTION_cancel = ACTIONPREFIX + "action.CANCEL"; 

	//	Extras for the actions and broadcasts:
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	/**
	 * Read by load and save, used as the save target by expand, and echoed in most broadcasts.
	 */
	public static final String EXTRA_filename = EXTRA_PREFIX + "FILENAME";
	/**
	 * Long extra: zero or less accepts a playlist of any age, and when the extra is absent
	 * onHandleIntent uses one day.
	 */
	public static final String extra_maxAgeMillisecs = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String extra_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_playlist_id = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * These four carry resource IDs of string arrays handed to the expander; an absent extra reads
	 * as 0.
	 */
	public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra; saving after expansion also needs a filename extra that is not empty.
	 */
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	//	Broadcast / intent constants - OUTPUTS from this class.
	private static final String broadcast_ACTIONPREFIX = Podcast_1608317087_063f2adfab_PlaylistManager.getActionPrefix() + "broadcast.";
	/**
	 * Sent with the filename and the loaded playlist's id after currentPlaylist has been replaced.
	 */
	public static final String broadcast_PLAYLIST_LOADED = broadcast_ACTIONPREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent for empty filenames, cancellations and failed expansions or saves; its status extra
	 * holds the status set just before sending.
	 */
	public static final String broadcast_ERROR = broadcast_ACTIONPREFIX + "ERROR";
	public static final String broadcast_PLAYLIST_EXPANDED = broadcast_ACTIONPREFIX + "PLAYLIST_EXPANDED";
	public static final String broadcast_PLAYLIST_SAVED = broadcast_ACTIONPREFIX + "PLAYLIST_SAVED";
	/**
	 * Sent when loading ended without a playlist, for example because the file was stale or not
	 * found.
	 */
	public static final String broadcast_PLAYLIST_NOT_LOADED = broadcast_ACTIONPREFIX + "PLAYLIST_NOT_LOADED";
	//	Extras for the above broadcasts:
	public static final String broadcast_extra_STATUS = extra_STATUS;
	/**
	 * Holds the last status under the key STATUS, shared by every instance of the service and by
	 * readStatus.
	 */
	private static final String prefFile = "com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager";
	/**
	 * Static, so callers read it without binding to the service; load and expand replace it, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread by onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Podcast_1608317087_063f2adfab_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Podcast_1608317087_063f2adfab_PlaylistManager");
	}
	
	//	Returns the prefix used for this service's actions.
	public static String getActionPrefix() {
		return Podcast_1608317087_063f2adfab_PlaylistManager.ACTIONPREFIX;
	}
	
	//	Creates a load-intent and returns it so it can be sent via startService.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast_1608317087_063f2adfab_PlaylistManager.ACTION_load, null, context, 
				Podcast_1608317087_063f2adfab_PlaylistManager.class);
		
		intent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename, filename);
		// Zero turns off the age check in loadPlaylist, so this intent loads a playlist whatever
		// its timestamp.
		intent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.extra_maxAgeMillisecs, 0L);
		
		return intent;
    }

	//	Call when the ACTION_load intent is delivered.
	//	A maxAgeMillisecs of zero or less accepts a playlist of any age.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist value = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load, so the age is measured from when loading began.
				long systemNow = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A cancelled loader takes neither branch, which leaves the status at LOADING and
				// value null for onHandleIntent to detect.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long millisecsAge = systemNow - loader.timestamp;
					// With systemNow 10000, timestamp 4000 and max 5000 the age is 6000, so the
					// playlist is STALE; with max 0 the same file is FRESH. A negative age, from a
					// timestamp later than systemNow, is STALE whenever a positive max applies.
					if ((maxAgeMillisecs <= 0) || ((0 <= millisecsAge) && (millisecsAge <= maxAgeMillisecs))) {
						value = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(value);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must come first to keep
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return value;
	}
	
	//	Reads the last status saved in the shared preferences.
	//	Returns UNKNOWN if there is no information about what the status was.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = contextWrapper.getSharedPreferences(prefFile, ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				// valueOf reverses the name() written by saveStatusPref; a stored string that is
				// not a constant name makes it throw IllegalArgumentException.
				value = PlaylistStatus.valueOf(
						pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	//	Returns the current playlist, or null if none has been set yet.
	static Playlist getCurrentPlaylist() {
		return Podcast_1608317087_063f2adfab_PlaylistManager.currentPlaylist;
	}
	
	//	Returns whether the last saved status is EXPANDING.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	//	Returns whether the last saved status is LOADING or EXPANDING.
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// A stored EXPANDING makes both this and isSaving true, so a caller can't tell the two
		// apart from these helpers alone.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	//	Returns whether the last saved status is SAVING or EXPANDING.
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//	Sets the current playlist for playing/showing.
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast_1608317087_063f2adfab_PlaylistManager.currentPlaylist = playlist;
	}

	//	Saves the playlist under the passed filename.
	//	A missing playlist or filename, or a failed write, is reported as ERROR_SAVING.
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null or empty filename skips the write and falls through to ERROR_SAVING below.
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so onDestroy checks for status SAVING to avoid
			// flagging this write as cancelled.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves that extra out.
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the status field read by broadcastError and onDestroy, and stores it so readStatus
	 * sees it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filenameSaved) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename, filenameSaved);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus statusToSave) {
		SharedPreferences pref = getSharedPreferences(prefFile, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, statusToSave.name());
				// commit writes synchronously, so the status is stored before the caller sends its
				// broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the status field, so callers must call setStatus before this to send the right
		// reason.
		errorIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_extra_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_playlist_id, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			//	Ask the loader to cancel.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			//	Ask the expander to cancel.
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast_1608317087_063f2adfab_PlaylistManager.ACTION_load.equals(action)) {
				// Recorded first so isLoading reports true for the whole request, until a later
				// status replaces it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename);
				//	Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(Podcast_1608317087_063f2adfab_PlaylistManager.extra_maxAgeMillisecs, 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked before the result, so a cancel that arrives after a successful read
				// still reports CANCELLED_LOADING and leaves currentPlaylist as it was.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						Podcast_1608317087_063f2adfab_PlaylistManager.currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename, filename);
						loadedIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_playlist_id, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_extra_STATUS, status.name());
					notLoadedIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (Podcast_1608317087_063f2adfab_PlaylistManager.ACTION_EXPAND.equals(action)) {
				//	Overwrite the currentPlaylist with the expanded one.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy, so a setCurrentPlaylist call from another thread can't change
				// which playlist is expanded partway through.
				Playlist currentPlaylist = Podcast_1608317087_063f2adfab_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					Resources res = getResources();
		
					String currentPlaylistID = currentPlaylist.id;
					int filesID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistAsFilename = intent.getStringExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename);
					// A null filename passes the empty check; savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(savePlaylistAsFilename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent started stops the work before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if ((currentPlaylist != null) && (res != null)) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (null != expander) {
							// Each ID must name a string array resource; 0, the default for a
							// missing extra, makes getStringArray throw
							// Resources.NotFoundException.
							String[] filenamesMask = res.getStringArray(filesID);
							String[] titleMask = res.getStringArray(titlesID);
							String[] descriptionMask = res.getStringArray(descriptionsID);
							String[] trackTypes = res.getStringArray(tracktypesID);
							
							//	Carry the playlist's details over to the expander.
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.link = currentPlaylist.link;
							expander.description = currentPlaylist.description;

							// A null result here falls through to ERROR_EXPANDING below.
							expandedPlaylist = expander.expand(filenamesMask, titleMask, descriptionMask, trackTypes).build();
						}
					}
	
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
	
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Podcast_1608317087_063f2adfab_PlaylistManager.broadcast_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Replaced before the broadcast, as for a load, so receivers read the
							// expanded playlist.
							Podcast_1608317087_063f2adfab_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_playlist_id, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (savePlaylistAfterExpanding) {
							// Runs after the expanded broadcast, so the stored status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePlaylistAsFilename);
						}
					}
					else {
						//	Expansion failed, report the error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
				else {
					//	There was no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is sent because there was no current playlist.
					broadcastError(null, null);
				}
			}
			else if (Podcast_1608317087_063f2adfab_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which may be one set through
				// setCurrentPlaylist rather than one loaded here.
				savePlaylist(Podcast_1608317087_063f2adfab_PlaylistManager.currentPlaylist, 
						intent.getStringExtra(Podcast_1608317087_063f2adfab_PlaylistManager.EXTRA_filename));
			}
			else if (Podcast_1608317087_063f2adfab_PlaylistManager.ACTION_cancel.equals(action)) {
				//	Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent == null) {
			// Passed through unchanged to IntentService's queueing.
			return super.onStartCommand(intent, flags, startID);
		}

		String action = intent.getAction();
		if (Podcast_1608317087_063f2adfab_PlaylistManager.ACTION_cancel.equals(action)) {
			// Runs on the main thread, so it reaches a load or expand already running on the
			// worker, which would only get to the queued cancel intent after that work ends.
			cancelled = true;

			//	Ask the loader to cancel.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			//	Ask the expander to cancel.
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then repeats the cancel requests; the
			// cancel intent is still queued below, where onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
}
