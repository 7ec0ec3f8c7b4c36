package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it takes effect without waiting behind queued intents.
 */
public class Podcast685_PlaylistManager extends IntentService {
	
	/* Statics */			

	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Required public no-args constructor.
	 */
	public Podcast685_PlaylistManager() {
		
		super("Podcast685_PlaylistManager");
		
	}

	/* Static Methods */		

	/**
	 * Convenience method to create an intent for loading the playlist.
	 * 
	 * @param context Current context or application context.
	 * @param filename Name of the file to load the playlist from.
	 * 
	 * @return An Intent for loading the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		// maxAge 0 makes loadPlaylist skip the staleness check. An intent without this extra gets
		// 24 hours in onHandleIntent.
		Intent intent = new Intent(context, Podcast685_PlaylistManager.class);
		
		intent.setAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check.
		
		return intent;

	}
	
	/**
	 * Convenience method to load the playlist.
	 * 
	 * @param filename File to load the playlist from.
	 * @param maxAgeMilliseconds Maximum age to use the existing playlist without reloading.
	 * 
	 * @return The loaded Playlist or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
	
		if (playlistLoader != null) {
			
			try {
				
				// Taken before open so the age is measured from the request time, not from when
				// opening ends.
				final long now = System.currentTimeMillis();
	
				playlistLoader.load(this, filename);
	
				// A cancel sets no status here, so it stays as the caller left it (LOADING from
				// onHandleIntent).
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					
					/* Error occurred or loading was cancelled while opening the file. */
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else {
					
					boolean proceedLoading = true;
					
					if (maxAgeMilliseconds > 0) {
						
						// Example: with maxAge 86400000 and a file modified 25 hours ago, age is
						// 90000000, so the file is STALE and null is returned. A negative age
						// (lastModified in the future) also counts as stale.
						long age = (now - playlistLoader.timestamp);
						
						if (age < 0 || age > maxAgeMilliseconds) {
						
							/* Playlist is stale. */
							
							setStatus(PlaylistStatus.STALE);
							
							proceedLoading = false;
							
						}
						
					}
					
					if (proceedLoading) {
						
						playlist = playlistLoader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Runs before onHandleIntent checks for cancellation or stores
						// loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
												
					}
					
				}
			
			}
			catch (FileNotFoundException e) {
				
				// FileNotFoundException extends IOException, so this catch must stay before the
				// IOException one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}
			catch (IOException e) {
	
				e.printStackTrace();
	
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return playlist;
	
	}
	
	/**
	 * Reads the current playlist load/save/expand status (shared preference).
	 * 
	 * @param contextWrapper Current context or its wrapper.
	 * @return The read PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Mode 0 is MODE_PRIVATE. The file name must match the one in saveStatusPref, or stored
		// statuses are not found.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) { 
			
			// valueOf throws IllegalArgumentException for a stored name that is not a current enum
			// constant, so renaming a constant breaks reading older stored values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
	
	}

	/**
	 * Returns the prefix of the PlaylistManager's intent names.
	 */
	public static String getPackagePrefix() {
		
		// Matches the action and broadcast names. The extra keys use
		// "...app130677.PlaylistManager." without "Podcast685.", so they do not start with this
		// prefix.
		return "com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.";
		
	}
	
	/**
	 * Sets the statically loaded playlist.
	 * 
	 * @param playlist Playlist to set statically.
	 */
	static void setPlaylist(final Playlist playlist) {
		
		loadedPlaylist = playlist;
		
	}

	/**
	 * Saves the playlist to the file.
	 * 
	 * @param playlist Playlist to save.
	 * @param filename Name of the file to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching any
		// file.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);		
			
			return;
			
		} 
		
		/* Save the updated playlist. */
	
		setStatus(PlaylistStatus.SAVING);
			
		// Replaces any loader left from loading, so onDestroy and CANCEL act on this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader != null) {
		
			try {
				
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
					
			}
			catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
				
			}
			
		}
		
	}

	/**
	 * Sets a new status.
	 * 
	 * @param status New status.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		// The in-memory value feeds the STATUS extras of broadcasts. The preference lets other
		// components read the status without this instance.
		this.status = status;
		
		saveStatusPref("STATUS", status);
		
	}

	/**
	 * Broadcasts a playlist saved intent with the saved filename.
	 * 
	 * @param filename Name of the saved file.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent savedIntent = new Intent();
			
		savedIntent.setAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_SAVED");
		
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(savedIntent);
		
	}

	/**
	 * Saves a String status preference.
	 * 
	 * @param key Key of the String status preference.
	 * @param status The status.
	 */
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		
		final String prefsKey = "com.mivorio.dev5592.app130677.Podcast685.PlaylistManager";
	
		SharedPreferences prefs; 
		SharedPreferences.Editor prefsEditor;
	
		prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
		
		if (prefs != null) {
		
			prefsEditor = prefs.edit();
		
			if (prefsEditor != null) {
	
				prefsEditor.putString(key, status.name());
				
			    // commit() writes synchronously on the worker thread, so the status is stored
			    // before any broadcast that follows.
			    prefsEditor.commit();
			    
			}
		
		}
		
	}

	/**
	 * Broadcasts an intent indicating an error has occurred.
	 * 
	 * @param filename The filename to load or save playlist, if applicable.
	 * @param playlistId Id of existing playlist, if applicable.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.ERROR");
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the in-memory status, so callers must call setStatus before broadcastError.
		errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			
			errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
			
		}
		
		if (playlistId != null) {
			
			errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		}
		
		broadcastManager.sendBroadcast(errorIntent);
		
	}
	
	/**
	 * Returns the statically loaded playlist.
	 * 
	 * @return The statically loaded playlist.
	 */
	static Playlist getPlaylist() {

		return loadedPlaylist;
		
	}	
	
	/**
	 * Indicates whether the playlist is being expanded.
	 * 
	 * @param contextWrapper Current context or its wrapper.
	 * @return True if the stored status is expanding.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		final boolean isExpanding = 
			(status == PlaylistStatus.EXPANDING);
		
		return isExpanding;
		
	}
		
	/**
	 * Indicates whether the playlist is being loaded or expanded.
	 * 
	 * @param contextWrapper Current context or its wrapper.
	 * @return True if the stored status is loading or expanding.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		final boolean isLoading =
			(status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
			
		return isLoading;
		
	}
		
	/**
	 * Indicates whether the playlist is being saved or expanded.
	 * 
	 * @param contextWrapper Current context or its wrapper.
	 * @return True if the stored status is saving or expanding.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		final boolean isSaving =
			(status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
			
		return isSaving;
		
	}
	
	/* Overrides */

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {

		// Skipped while SAVING so a write in progress is not cut off.
		if (status != PlaylistStatus.SAVING //Don't cancel while saving.
				&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel load.

		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {

			playlistExpander.cancel(); //cancel expand.

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// always passes 0.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L); //24*60*60*1000 = 24hrs

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);		

					return;

				} 

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Checked after loading, so a playlist read before a cancel is discarded and not
				// stored, even though AudioService was already notified in loadPlaylist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);		

					return;

				}

				if (playlist != null) {
					
					// Store the loaded playlist statically.
					
					loadedPlaylist = playlist;

					// Notify that loading has completed.
					
					if (playlist != null) {

						final Intent completeIntent = new Intent();

						completeIntent.setAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_LOADED");

						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

						completeIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);

						completeIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(completeIntent);

					}

				} else {

					final Intent completeIntent = new Intent();

					completeIntent.setAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Here status can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
					// loader was cancelled during open.
					completeIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());

					completeIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(completeIntent);
					
				}
				
				return;

			} else if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				/* Expand the loaded playlist with the tracks from the resource arrays. */

				final Playlist currentPlaylist = loadedPlaylist;

				if (currentPlaylist != null) {

					final String id = currentPlaylist.id;

					// All four resource ids are required. A missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");

					// Only an empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false 
							: intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist updatedPlaylist = null;

					// Checked once before expanding. A later cancel is caught by the isCancelled
					// check below.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);		

						updatedPlaylist = null;		

						return;

					} else if (currentPlaylist != null) {

						final Resources resources = this.getResources();

						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (playlistExpander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;

								updatedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

							}

						}

					}

					// Takes priority over a successfully built playlist, so a cancelled expand is
					// never stored or saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);		

						return;

					}

					if (updatedPlaylist != null) { 

						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the playlist from before expansion; loadedPlaylist is replaced
						// only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
												
						if (updatedPlaylist != null) {

							final Intent completeIntent = new Intent();

							completeIntent.setAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers calling getPlaylist get the
							// expanded playlist.
							loadedPlaylist = updatedPlaylist;

							completeIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);

							broadcastManager.sendBroadcast(completeIntent);

						}

						if (saveAfterExpanding) {

							savePlaylist(updatedPlaylist, filename);

						}

						return;

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, id);		

						return;

					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);	

					return;

				}
				
			} else if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist may replace this with ERROR_SAVING, for example when no playlist is
				// loaded.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME")
				);

			} else if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.CANCEL".equals(action)) {

				//Do nothing. Handled in onStartCommand.

			}

		}

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread before super queues the intent, so running work is flagged at
		// once. The queued CANCEL itself does nothing in onHandleIntent.
		if (intent != null && "com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (playlistLoader != null) {

				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel load.

			}

			if (playlistExpander != null) {
			
				playlistExpander.cancel(); //cancel expand.
				
			}
		
			// stopSelf() without a start id stops the service even if other start requests are
			// pending.
			stopSelf();

		} 

		return super.onStartCommand(intent, flags, startId);

	}
	
}
