/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and stores a status string in SharedPreferences. Callers queue
 * ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, and onHandleIntent handles them one at a
 * time. A successful load or expand stores its result in the static currentPlaylist, which expand
 * and save then read, so a playlist must be set first, by a load or by setCurrentPlaylist.
 * ACTION_CANCEL is intercepted in onStartCommand on the main thread: it raises a flag and cancels
 * the active loader or expander while the worker is still busy.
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

public class Podcast_1624908726_d7503c4192_PlaylistManager extends IntentService
{ 
	/**
	 * Actions and broadcasts share this prefix, but extras use the separate EXTRA_PREFIX, so
	 * receivers should match against these constants rather than build names themselves.
	 */
	private static final String ACTION_PREFIX 							= "com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.";

	static final String ACTION_LOAD 									= ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND 									= ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE 									= ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL									= ACTION_PREFIX + "action.CANCEL";
 
	static final String BROADCAST_PLAYLIST_LOADED						= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED					= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED						= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR									= ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED						= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX 							= "com.mivorio.dev5592.app130677.PlaylistManager.";

    static final String EXTRA_FILENAME	 								= EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID	 							= EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID	 							= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID	 					= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID	 					= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFS_NAME 			= "com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * getter; load and expand write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. It is volatile because the main thread reads it in
	 * onDestroy while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned by loadPlaylist and savePlaylist on the worker thread and cancelled from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Raised by ACTION_CANCEL and checked by the load and expand branches after their work, so a
	 * cancel that arrives mid-read is still reported as a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Podcast_1624908726_d7503c4192_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Podcast_1624908726_d7503c4192_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1624908726_d7503c4192_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent; 
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale or throws. On cancel the status is
	 * left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
				{
					result = null;
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// check for staleness
					long ageOfPlaylist = now - loader.timestamp;
					// With a maxAge of 86400000 and a timestamp 90000000 ms old, the age exceeds
					// the limit and the status becomes STALE; a negative age (a timestamp in the
					// future) is also stale; a maxAge of 0 skips the check entirely.
					if ((maxAgeInMilliseconds > 0) &&
							((ageOfPlaylist < 0) || (ageOfPlaylist > maxAgeInMilliseconds)))
					{
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is read only once it is known to be fresh, and AudioService
						// is told before onHandleIntent sends its broadcast.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to keep NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			// If the key was never written, the result is UNKNOWN. valueOf throws
			// IllegalArgumentException if the stored string is not a constant name.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status, so other components can query progress without
		// binding to the service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast below has a
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			// don't cancel during save if at all possible
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled even during a save, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	// runs in bg thread
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is missing; createLoadIntent
				// passes 0 instead.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if ((null != fileName) && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
					// A cancel can land during the read through the flag or through the loader
					// state, and an expander left over from an earlier expand in this instance is
					// checked as well.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					if (null != playlist)
					{
						if (null != playlist)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else
				{
					// A null or empty filename ends here with the same error broadcast as a
					// cancel, but with status ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlistStartedWith = null;
				Playlist playlist = null;
				String playlistId = null;
				String fileName = null;
				
				setStatus(PlaylistStatus.EXPANDING);
					
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean doSaveAfterExpanding = false;
			
				// passed in data:
				playlistStartedWith = currentPlaylist;
				if (playlistStartedWith != null)
				{
					playlistId = playlistStartedWith.id;
					// Any id absent from the intent stays 0, so callers must pass all four array
					// ids for getStringArray below to resolve.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: with the flag set, doSaveAfterExpanding is
					// true, savePlaylist rejects the null name, and the result is ERROR_SAVING
					// plus an error broadcast.
					doSaveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The cancel flag is checked before the resource arrays are read and expanded, so
				// a cancelled request skips that work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistStartedWith.id);
					return;
				}
				else if (playlistStartedWith != null)
				{
					Resources res = getResources();
					if (null != res)
					{
						// Metadata is copied from the starting playlist, so the expanded playlist
						// keeps its id, title, description, image, author and link.
						expander = new Playlist.PlaylistExpander(playlistStartedWith.id, playlistStartedWith.title);
						if (expander != null)
						{
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander.description = playlistStartedWith.description;
							expander.imageUrl = playlistStartedWith.imageUrl;
							expander.author = playlistStartedWith.author;
							expander.link = playlistStartedWith.link;
							playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (null != playlist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while the
					// expanded one replaces currentPlaylist just below.
					AudioService.onPlaylistExpanded(playlistStartedWith);
					
					if (null != playlist)
					{
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						currentPlaylist = playlist;
						broadcaster.sendBroadcast(playlistExpandedIntent);
					}

					// The save runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (doSaveAfterExpanding)
					{
						// chain call
						savePlaylist(playlist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = null;
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// leads to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Updates both the field and the preferences; every broadcastError call relies on the field
	 * having been set first.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so that onDestroy, seeing SAVING, leaves this write
			// running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
	
			try
			{
				// go ahead and save playlist to specified file
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or after an IOException from save; a successful save
		// returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(playlistSavedIntent);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failure status before broadcasting.
		// Filename and playlist id are added only when non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{	
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
	    	String action = intent.getAction();
	    	// This runs on the main thread, so the cancel reaches a loader or expander the worker
	    	// is still running. stopSelf leads to onDestroy, and the cancel intent queued by super
	    	// is ignored by onHandleIntent because no branch matches it.
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;
	    		if (loader != null)
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
	    		}
	    		if (expander != null)
	    		{
	    			expander.cancel();
	    		}
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
