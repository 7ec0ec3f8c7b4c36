/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread. Each step records a status both in a field and in shared preferences, and static helpers
 * read it from there so other components can check progress without an instance. Results and
 * failures go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * shared across service instances, so an expand request relies on an earlier successful load or a
 * call to setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and
 * set flags that the worker checks between steps.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast600_PlaylistManager extends IntentService
{			
	/**
	 * The trailing dot makes this a prefix for the action and broadcast names below, while
	 * SHARED_PREFS_NAME, without the dot, names the preferences file.
	 */
	private static final String PREFS_NAME="com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.";
	private static final String SHARED_PREFS_NAME="com.mivorio.dev5592.app130677.Podcast600.PlaylistManager";
	private static final String EXTRA_PREFIX="com.mivorio.dev5592.app130677.PlaylistManager.";
	
	private static final String ACTION_SAVE=PREFS_NAME+"action.SAVE";
	private static final String ACTION_EXPAND=PREFS_NAME+"action.EXPAND";
	private static final String ACTION_LOAD=PREFS_NAME+"action.LOAD";
	private static final String ACTION_CANCEL=PREFS_NAME+"action.CANCEL";
	
	private static final String PLAYLIST_LOADED=PREFS_NAME+"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED=PREFS_NAME+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED=PREFS_NAME+"broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED=PREFS_NAME+"broadcast.PLAYLIST_SAVED";
	private static final String ERROR_LOADING=PREFS_NAME+"broadcast.ERROR";
	
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
	
	/**
	 * Preferences key under which the status enum's name is stored.
	 */
	private static final String STATUS="STATUS";
	
	/**
	 * Static, so a playlist survives this service being destroyed and recreated; the worker writes
	 * it, and getCurrentPlaylist reads it from other classes.
	 */
	private static Playlist currentPlaylist=null;
		
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader store;	
	private volatile PlaylistExpander builder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    
    public Podcast600_PlaylistManager()
    {
        super("Podcast600_PlaylistManager");
    }
    
    /**
     * Sets max age 0, which loadPlaylist treats as accepting a stored playlist of any age; without
     * this extra the load handler defaults to one day.
     */
    static Intent createLoadIntent(
			Context	context,
			String	filename)
    {
    	Intent intent=new Intent(ACTION_LOAD, null, context, Podcast600_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Returns the playlist only when the load neither failed nor was cancelled and its age passes
     * the limit; in every other case it returns null and, except on cancellation, records why in
     * the status.
     */
    private Playlist loadPlaylist(
    		String	filename,
    		long	maxAgeMillis)
    {
    	Playlist playlist	=null;
    	
	  	store=new PlaylistLoader();
	   	
		if(store!=null)
	   	{
	    	try
	    	{
	    		// Age is measured from just before the load starts, not after it finishes.
	    		long now=System.currentTimeMillis();
	    		store.load(this, filename);
	    		// A cancelled load leaves the status unchanged and returns null.
	    		if(!store.isCancelled()&&!store.hasFailed())
	    		{
        			long playlistAge=now-store.timestamp;
        			// Example: with a one-day limit, a playlist stored two hours ago is FRESH and
        			// one stored two days ago is STALE. A timestamp in the future gives a negative
        			// age and is STALE unless the limit is 0 or less.
        			if(maxAgeMillis<=0L||(playlistAge>=0L&&playlistAge<=maxAgeMillis))
        			{
        				playlist=store.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
    	    			
	    				// Notify the AudioService about the loaded playlist.
	    				AudioService.onPlaylistLoaded(playlist);
        			}
        			else
        			{
        				setStatus(PlaylistStatus.STALE);
        			}
        		}	    		
	    		else if(store.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	}
	    	catch(FileNotFoundException fileNotFoundException)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch(IOException ioException)
	    	{
	    		ioException.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	   	}   	
    	
    	return playlist;
    }
    
    /**
     * Reads the persisted status name written by saveStatus, giving UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistLoaderStatus=PlaylistStatus.UNKNOWN;		

		// Restore preferences
		SharedPreferences prefs=context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null)
		{
			if(prefs.contains(STATUS))
			{
				playlistLoaderStatus=PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
						
		return playlistLoaderStatus;
	}
    
	public static String getPrefsName()
	{
		return PREFS_NAME;
	}
    
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}    
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. The early return
     * after a successful save is what keeps the error status and broadcast from also being sent.
     */
    private void savePlaylist(
    		Playlist	playlist,
    		String		saveToFilename)
    {
    	if(playlist!=null&&(saveToFilename!=null&&!"".equals(saveToFilename)))
    	{
    		setStatus(PlaylistStatus.SAVING);
	
    		store=new PlaylistLoader(playlist);
	    	if(store==null)
	    	{
	    		return;
	    	}
	    	
	    	try
    		{
	    		store.save(this, saveToFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveToFilename);
	    		return;
    		}
    		catch(IOException ioException)
    		{
    			ioException.printStackTrace();
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveToFilename, null);
    }
    
    /**
     * Keeps the in-memory status, which the broadcasts report, and the persisted status, which the
     * static readers see, in step.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
		status=playlistStatus;
		saveStatus(STATUS, playlistStatus);    	
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent broadcastIntent=new Intent();
 		broadcastIntent.setAction(PLAYLIST_SAVED);
 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
 	   	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs=getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// following broadcast sees the new value.
				editor.commit();
			}
		}
	}
    
    /**
     * Reports the current status so receivers can tell which failure occurred; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent=new Intent();
 		broadcastIntent.setAction(ERROR_LOADING);
 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
 		if(filename!=null)
 		{
 			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
 		}
 		if(playlistId!=null)
 		{
 			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 		}
 	   	broadcastManager.sendBroadcast(broadcastIntent);
    }
        
    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work from any component without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
    
    @Override
    public void onCreate()
	{
		super.onCreate();
		// The broadcast manager must be in place before onHandleIntent runs; onCreate runs before
		// any intent is handled.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy()
	{
		// An in-progress save is not marked cancelled here, so teardown does not cancel its
		// loader; a pending or running expansion is cancelled regardless.
		if(status!=PlaylistStatus.SAVING&&store!=null&&(store.isPending()||store.isRunning()))
		{
			store.state=PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder!=null&&(builder.isPending()||builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent==null)
		{
			return;
		}
		
		String action=intent.getAction();
		
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename=intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age defaults to one day in milliseconds.
			long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if(filename==null||"".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist=loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, so a cancel that arrived mid-load is
				// reported as CANCELLED_LOADING even if a playlist came back.
				if(cancelled||(store!=null&&store.isCancelled())||(builder!=null&&builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				if(playlist!=null)
				{
					if(playlist!=null)
					{
						Intent broadcastIntent=new Intent();
				 		broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful, uncancelled load.
						currentPlaylist=playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				 		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				 	   	broadcastManager.sendBroadcast(broadcastIntent);
				 	   	
					}
				}
				else
				{
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, and it travels in the
					// broadcast so receivers can tell these apart.
					Intent broadcastIntent=new Intent();
			 		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
			 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			 		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			 		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			 	   	broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else
		if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist=null;
			// Expansion works from the shared playlist, not from anything in the intent, so an
			// earlier load or setCurrentPlaylist call is required.
			Playlist originalPlaylist=currentPlaylist;
			if(originalPlaylist==null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId=originalPlaylist.id;
			// Each resource id defaults to 0, which is not a valid resource, so callers need to
			// supply all four array ids.
			int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveToFilename=intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still enables it, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding=!"".equals(saveToFilename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Cancellation is checked before any resources are read, so a cancelled service skips
			// the expansion entirely.
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else
			if(originalPlaylist!=null)
			{
				Resources resources=getResources();
				if(resources!=null)
				{
					String[] files=null;
					String[] titles=null;
					String[] descriptions=null;
					String[] trackTypes=null;
					builder=new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if(builder!=null)
	    			{
						files=resources.getStringArray(filesResId);
						titles=resources.getStringArray(titlesResId);
						descriptions=resources.getStringArray(descriptionsResId);
						trackTypes=resources.getStringArray(trackTypesResId);
						// Carry the original playlist's attributes over to the expanded one.
						builder.author=originalPlaylist.author;
	    				builder.description=originalPlaylist.description;
	    				builder.imageUrl=originalPlaylist.imageUrl;
	    				builder.link=originalPlaylist.link;
	    				playlist=builder.expand(files, titles, descriptions, trackTypes).build();
	    			}
				}
			}
	    	
			// The builder's own cancel flag, set from onStartCommand or onDestroy, takes priority
			// over a result it may have produced.
			if(builder!=null&&builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			if(playlist!=null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// Notify the AudioService that the base playlist has been modified.
				AudioService.onPlaylistExpanded(originalPlaylist);
						
				if(playlist!=null)
				{
					Intent broadcastIntent=new Intent();
			 		broadcastIntent.setAction(PLAYLIST_EXPANDED);
			 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			 		// The expanded playlist replaces the shared one before the broadcast, so
			 		// receivers reading getCurrentPlaylist get the new version.
			 		currentPlaylist=playlist;
			 		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			 	   	broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the expand broadcast, and its SAVED or ERROR_SAVING status
				// overwrites EXPANDED as the final persisted status.
				if(saveAfterExpanding)
				{
					savePlaylist(playlist, saveToFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);				
			}
		}
		else
		if(ACTION_SAVE.equals(action))
		{
			// savePlaylist also sets SAVING, but only after its argument checks; setting it here
			// first covers the case where those checks fail.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else
		if(ACTION_CANCEL.equals(action))
		{
			// Do nothing (handled in onStartCommand).
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it reaches the worker queue, so a
	 * cancel takes effect while the worker is busy. cancelled stays true for the rest of this
	 * instance's life, so loads and expansions it handles afterwards report as cancelled. The
	 * cancel intent is still queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if(intent!=null)
		{
			String action=intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled=true;
				if(store!=null)
				{
					store.state=PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder!=null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startID);
	}
} // End of Podcast600_PlaylistManager.
