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
 * Loads, expands and saves playlists using an IntentService.
 */
public class Podcast599_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent replaces
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sends local broadcasts about the progress of loading, expanding and saving the playlist.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag to indicate that the user wants loading or expanding to be cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The current playlist, shared with other classes through a static field.
	 */
	private static Playlist currentPlaylist;

	// Action for this service to load the playlist, given a filename.
	private static final String ACTION_LOAD =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.LOAD";

	// Action for this service to expand the playlist.
	private static final String ACTION_EXPAND =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.EXPAND";

	// Action for this service to save the playlist to a file.
	private static final String ACTION_SAVE =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.SAVE";

	// Action for this service to cancel loading or expanding.
	// Cancel is handled in onStartCommand, outside the worker thread, so that the flag
	// can be set while the work is in progress.
	private static final String ACTION_CANCEL =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.CANCEL";

	// Extra containing the filename for a playlist load request.
	private static final String EXTRA_FILENAME = 
		"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	
	// Extra containing the maximum age of a saved playlist which is to be loaded.
	// If the saved playlist is older than this, the status is set to STALE and it is not loaded.
	private static final String EXTRA_MAX_AGE = 
		"com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";


	// Prefix shared by the actions and broadcasts of this service.
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.";
	}
	
	// Extra containing the playlist status.
	private static final String EXTRA_STATUS = 
		"com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";

	// Extra containing the playlist ID.
	private static final String EXTRA_PLAYLIST_ID= 
		"com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of shared preferences into which the status is saved.
	 */
	private static final String PREF_FILE =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager";

	/**
	 * Key containing the status.
	 */
	private static final String TAG_STATUS = "STATUS";

	/**
	 * Broadcast to inform listeners that the playlist has been loaded successfully.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when the playlist could not be loaded, with the status and the filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when loading, expanding or saving fails or is cancelled, with the
	 * playlist status and, where known, the filename or the playlist ID.
	 */
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast sent when the playlist has been expanded, with its ID.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


	/**
	 * Broadcast sent when the playlist has been saved, with the filename.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public Podcast599_PlaylistManager() {
		// IntentService handles one intent at a time on a single worker thread, so load, expand
		// and save requests never overlap; only cancel is acted on outside that thread.
		super("Podcast599_PlaylistManager");
	}

	/**
	 * Creates an intent to load the playlist.
	 *
	 * @param context the context to use when creating the intent.
	 * @param filename filename of the saved playlist.
	 *
	 * @return the intent, ready to be passed to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The component is set explicitly, so the intent is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast599_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 loads the saved playlist whatever its age.
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE, maxAge);

		return intent;
	}

	/**
	 * Loads the playlist
	 *
	 * @param filename filename of the file from which the playlist is loaded.
	 * @param maxAge the maximum age above which no playlist is returned, or 0 for no limit.
	 *
	 * @return the loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {		
			try {
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Loading was neither cancelled nor failed.
					long age = now - this.loader.timestamp;
					// A negative age means the saved timestamp is later than now, and it is
					// treated as stale. Example: with maxAge 86,400,000 ms and a file saved 2
					// hours ago, the age is 7,200,000 ms and the playlist is loaded.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Either there is no age limit or the playlist is not stale.
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let the audio service know about the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// The status carries the failure reason; the caller reports it in the not-loaded
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				// Failed to load playlist.
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status from the shared preferences.
	 *
	 * @param contextWrapper a context wrapper, from which the preferences can be read.
	 *
	 * @return the status or PlaylistStatus.UNKNOWN if it cannot be read for any reason.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_FILE,
			Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(TAG_STATUS)) {
			// The stored string is an enum constant name written by saveStatus.
			result = PlaylistStatus.valueOf(sharedPrefs.getString(TAG_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Sets the static current playlist so that it can be accessed by other parts of the application.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast599_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist into the specified file.
	 * 
	 * @param trackList playlist to save.
	 * @param filename file into which the playlist is saved.
	 */
	private void savePlaylist(Playlist trackList, String filename) {
		// Null or empty input is reported as ERROR_SAVING and nothing is written.
		if (trackList == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save the playlist for next time.
		loader = new Playlist.PlaylistLoader(trackList);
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

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Sets the status, setting the value of the field and writing it back to the
	 * shared preferences so that it can be read by other classes.
	 * 
	 * param newStatus new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field must be updated before any broadcast, because broadcastError and the
		// not-loaded broadcast read it.
		saveStatus(TAG_STATUS, newStatus);
	}

	/**
	 * Sends a broadcast to say that the playlist has been saved, providing the filename
	 * into which it was saved.
	 * 
	 * @param filename filename into which it was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves the specified status into shared preferences under the specified key, so that it can be
	 * read by other classes.
	 * 
	 * param key key under which the status is saved.
	 * param status the playlist status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());

				// commit writes synchronously, so readStatus in other classes sees the new status
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to let the activities that are listening know that an error has occurred.
	 * 
	 * param filename filename of the playlist to load or save, or null.
	 * param playlistId ID of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers set the error status first.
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
	 * Gets the current playlist which can be accessed by classes other than this service.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast599_PlaylistManager.currentPlaylist;
	}

	/**
	 * Indicates whether the playlist is currently being expanded.
	 * 
	 * param contextWrapper a context wrapper, from which the preferences can be read.
	 * 
	 * @return true if the playlist is currently being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist is currently being loaded.
	 * 
	 * param contextWrapper a context wrapper, from which the preferences can be read.
	 * @return true if the playlist is currently being loaded or expanded, false otherwise.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist is currently being saved.
	 * 
	 * param contextWrapper a context wrapper, from which the preferences can be read.
	 *
	 * @return true if the playlist is currently being saved or expanded, false otherwise.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the playlist loader.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.isRunning() || this.loader.isPending())) {

			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop the playlist expander.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {			
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is one day: 24 * 60 * 60 * 1000 = 86,400,000
				// ms. createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				} else {
					// Load
					Playlist trackList = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled
					// request ends as CANCELLED_LOADING even if a playlist was read.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
						// User cancelled.						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (trackList != null) {							
							if (trackList != null) {
								// Let the listeners know that the playlist has been loaded.
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = trackList;

								messageIntent.putExtra(EXTRA_FILENAME, filename);
								messageIntent.putExtra(EXTRA_PLAYLIST_ID,
									trackList.id);

								this.broadcaster.sendBroadcast(messageIntent);
							}
						} else {
							// Tell the listeners that the playlist hasn't been loaded.
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status holds the reason set by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							messageIntent.putExtra(EXTRA_STATUS, this.status.name());
							messageIntent.putExtra(EXTRA_FILENAME, filename);

							this.broadcaster.sendBroadcast(messageIntent);
						}

						return;
					}
				}
			} else {
				// Expand
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					Playlist trackList = currentPlaylist;
					if (trackList == null) {
						// There is no playlist to expand.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);

						return;
					}
					String expandedId = trackList.id;

					// All four resource IDs must be supplied: 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check and
					// then makes savePlaylist report ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && 
						intent.getBooleanExtra(
							"com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

					// A cancel received before this point skips expansion entirely.
					if (this.cancelled) {
						// User cancelled.						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
						return;
					} else {
						if (trackList != null) {							
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(trackList.id, trackList.title);
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									this.expander.title = trackList.title;
									this.expander.author = trackList.author;
									this.expander.description = trackList.description;
									this.expander.imageUrl = trackList.imageUrl;
									expandedPlaylist = this.expander.expand(
										files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// This is checked again because a cancel can arrive while addTracks is
					// running.
					if (this.expander != null && this.expander.isCancelled()) {
						// User cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else {
						if (expandedPlaylist != null){
							setStatus(PlaylistStatus.EXPANDED);

							// Let the audio service know about the expanded playlist.
							AudioService.onPlaylistExpanded(trackList);

							if (expandedPlaylist != null) {
								// Let the listeners know that the playlist has been expanded.
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the current one before listeners
								// are told.
								currentPlaylist = expandedPlaylist;

								messageIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

								this.broadcaster.sendBroadcast(messageIntent);
							}

							// If the user had requested that the playlist be saved, then do this.
							if (savePlaylist) {
								// Saving runs on the same worker thread, so the status moves from
								// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else{
							// Failed to expand playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedId);
						}
					}
				} else {
					// Save
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// If no playlist has been loaded or expanded yet, this ends in
						// ERROR_SAVING.
						savePlaylist(Podcast599_PlaylistManager.currentPlaylist, filename);
					} else {
						// Cancel
						if (ACTION_CANCEL.equals(action)) {
							// Already handled in onStartCommand.
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for a cancel action.
		if (intent != null) {
			String action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be busy. The flag is never
				// cleared, so it affects every later request handled by this service instance.
				cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}

		// The super call still queues the intent, so cancel also reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
