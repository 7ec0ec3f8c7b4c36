/*
 * Runs playlist loading, expansion and saving as an Android IntentService, so each LOAD, EXPAND or
 * SAVE intent is handled in turn on one worker thread, while CANCEL is acted on at once from
 * onStartCommand. Results reach other components through local broadcasts. The playlist last
 * loaded or expanded is held in a static field that EXPAND and SAVE take as input, so a successful
 * LOAD or a call to setCurrentPlaylist must come first. Every status change goes both to a
 * volatile field and to private SharedPreferences, which the static readStatus helpers read so
 * callers can check progress without binding to the service.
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

public class Radio1043_PlaylistManager extends IntentService 
{
	/**
	 * Returned by getActionPrefix; ACTION_BASE and BROADCAST_BASE both begin with this string.
	 */
	private static final String NAME_PREFIX               = "com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.";
	private static final String ACTION_BASE               = "com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.action.";
	private static final String ACTION_LOAD               = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND             = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE               = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL             = ACTION_BASE + "CANCEL";
	private static final String EXTRA_BASE                = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	/**
	 * Read by LOAD: 0 or less turns the age check off, and an absent extra falls back to 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID        = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME            = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries the name of a PlaylistStatus value in NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS              = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID         = EXTRA_BASE + "PLAYLIST_ID";

	private static final String BROADCAST_BASE            = "com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR           = BROADCAST_BASE + "ERROR";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev5592.app130677.Radio1043.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the status name for readStatus to find.
	 */
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
    /**
     * Written on the worker thread by onHandleIntent and read or cancelled from the main thread in
     * onStartCommand and onDestroy, hence volatile. A save replaces playlistLoader with a loader
     * wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last stored by setStatus; error and NOT_LOADED broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * same service instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Shared across service instances and callers; replaced after a successful load or expansion
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    public static String getActionPrefix()
    {
    	return NAME_PREFIX;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so a playlist loaded
     * through this intent is accepted however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio1043_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise turns the stored name back into
     * a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null)
    	{
    		if(prefs.contains(STATUS_KEY) == true)
    			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    /**
     * This and the next two checks read the persisted status, so they reflect the last setStatus
     * call even from outside the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	result = (status == PlaylistStatus.EXPANDING);
    	return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    	return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
    	result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    	return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
    }

    public Radio1043_PlaylistManager() 
	{
		super("Radio1043_PlaylistManager");
	}

    @Override
    public void onCreate() 
    {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
    	// A save in progress is left to finish: only when status is not SAVING is a pending or
    	// running loader marked cancelled, while an active expander is cancelled either way.
    	if(status != PlaylistStatus.SAVING)
    	{
    		if(playlistLoader != null)
    		{
    			if((playlistLoader.isPending() == true) || (playlistLoader.isRunning() == true))
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if(playlistExpander != null)
    	{
    		if((playlistExpander.isPending() == true) || (playlistExpander.isRunning() == true))
    			playlistExpander.cancel();
    	}
		super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	//When this service is started to handle an Intent we come here.
    	//CANCEL is handled here because onHandleIntent only gets to an intent once
    	//the current task has finished
    	if(intent != null)
    	{
    		final String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action) == true)
    		{
    			// The flag and the cancelled loader and expander states let the worker thread
    			// notice on its next check; stopSelf then ends the service, which runs onDestroy.
    			cancelled = true;
    			if(playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(playlistExpander != null)
    				playlistExpander.cancel();

    			this.stopSelf();
    		}
    	}
        // The CANCEL intent is still passed on, so it is also queued for onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action) == true)
			{
    			setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra gives 24*60*60*1000 = 86,400,000 ms; intents from
				// createLoadIntent carry 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); //24 hours

				if((filename != null) && ("".equals(filename) != true))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand can arrive while loadPlaylist runs on this
					// thread, so all three cancel signals are checked after it returns; any one of
					// them makes the load report CANCELLED_LOADING.
					if((cancelled == false) && 
						((playlistLoader == null) || (playlistLoader.isCancelled() != true)) && 
						((playlistExpander == null) || (playlistExpander.isCancelled() != true)))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
				    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    	// The static playlist is set before the broadcast goes out, so
				    	    	// receivers calling getCurrentPlaylist see the new one.
				    	    	setCurrentPlaylist(playlist);
				    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	    	broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
			    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	    	// This is STALE, NOT_FOUND or ERROR_LOADING.
			    	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    	    	broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
		            {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		            }
				}
				else
				{
	    			// A null or empty filename never reaches loadPlaylist and is reported as
	    			// ERROR_LOADING.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
			}
			else if(ACTION_EXPAND.equals(action) == true)
			{
    			setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					// Kept so error broadcasts can name the playlist that was being expanded.
					String origPlaylistId = playlist.id;
					// Missing resource ids default to 0, which Resources.getStringArray rejects by
					// throwing Resources.NotFoundException.
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename       = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the extra,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					if(cancelled != true)
					{
						if(playlist != null)
						{
			    			Resources resources = getResources();
			    			if(resources != null)
			    			{
			    				// A new expander is made for each EXPAND and carries over the
			    				// source playlist's id, title, description, link, image URL and
			    				// genre before the four resource arrays are expanded and built.
			    				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

			    				if(playlistExpander != null)
			    				{
					    			String[] files        = resources.getStringArray(filesResId);
					    			String[] titles       = resources.getStringArray(titlesResId);
					    			String[] descriptions = resources.getStringArray(descriptionsResId);
					    			String[] trackTypes   = resources.getStringArray(trackTypesResId);

					    			playlistExpander.description = playlist.description;
					    			playlistExpander.link = playlist.link;
					    			playlistExpander.imageUrl = playlist.imageUrl;
					    			playlistExpander.genre = playlist.genre;
				    				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    				}
			    			}
						}
					}
					else
		            {
		    			// A cancel seen before expansion starts returns at once without building
		    			// anything.
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
		            }
					// A cancel that arrives during expand is caught through the expander itself,
					// since the cancelled flag is only checked before expansion starts.
					if((playlistExpander == null) || (playlistExpander.isCancelled() != true))
					{
						if(expandedPlaylist != null)
						{
			    			setStatus(PlaylistStatus.EXPANDED);
			    			// AudioService is told before currentPlaylist is swapped, so during
			    			// that call getCurrentPlaylist still returns the unexpanded playlist.
			    			AudioService.onPlaylistExpanded(playlist);

			    			if(expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
				    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    	setCurrentPlaylist(expandedPlaylist);
				    	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    	    	broadcastManager.sendBroadcast(broadcastIntent);
							}

			    			// Saving comes after the EXPANDED broadcast, so receivers get that
			    			// broadcast even if the save then fails and sends ERROR.
			    			if(saveAfterExpanding == true)
			    				savePlaylist(expandedPlaylist, filename);
						}
						else
						{
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					}
					else
		            {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
		            }
				}
				else
				{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action) == true)
			{
    			// savePlaylist sets SAVING again and reports SAVED or ERROR_SAVING; a null current
    			// playlist or empty filename ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String   filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action) == true)
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}

	//Load - playlist
	//Returns null if the playlist is stale, missing or could not be loaded
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist  = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// Captured before load runs, so time spent loading does not count toward the age.
				final long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null.
				if((playlistLoader.isCancelled() != true) && (playlistLoader.hasFailed() != true))
				{
					long ageMillis = timeNow - playlistLoader.timestamp;
					// With the 24 hour default, a playlist stamped 2 hours ago gives ageMillis
					// 7,200,000 and is FRESH, while one stamped 25 hours ago gives 90,000,000 and
					// is STALE; a timestamp later than timeNow makes ageMillis negative and STALE
					// unless maxAgeMillis is 0 or less.
					if((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						// Only this branch yields a playlist; stale, failed, missing or cancelled
						// loads return null with status STALE, ERROR_LOADING, NOT_FOUND or still
						// LOADING.
						playlist = playlistLoader.readPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
			    	}
					else
					{
			    		setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.hasFailed() == true)
				{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to report NOT_FOUND instead of ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}
	
	//Save - playlist
	//Broadcasts PLAYLIST_SAVED on success, ERROR otherwise
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if(playlist != null)
		{
			if((filename != null) && ("".equals(filename) == false))
			{
		    	setStatus(PlaylistStatus.SAVING);

    			// Because status is SAVING by now, onDestroy leaves this loader running instead of
    			// marking it cancelled.
    			playlistLoader = new Playlist.PlaylistLoader(playlist);
    			if(playlistLoader != null)
    			{
					try 
					{
			    		playlistLoader.save(this, filename);
			    		setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
			    		saved = true;
			    		// Returning here skips the error path below; an IOException from save
			    		// falls through to it with saved still false.
			    		return;
					}
					catch(IOException e) 
					{
						e.printStackTrace();
			    	}
    			}
			}
		}
		if(saved == false)
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
		
	/**
	 * Updates the in-memory field and the persisted copy together, so readStatus in other
	 * components agrees with the status sent in broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit blocks until the write is done, so the stored status is in place before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status tells receivers which failure occurred; filename and id are added
    	// only when known, so receivers must allow for either being absent.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if(id != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reached only from savePlaylist after its filename check, so the filename here is always
    	// non-null and non-empty.
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
