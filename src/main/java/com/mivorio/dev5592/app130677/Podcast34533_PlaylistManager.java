/*
 * Runs playlist work on the single worker thread of an IntentService: it loads a stored playlist,
 * builds an expanded playlist from string-array resources, and saves a playlist to a file. Each
 * request arrives as an intent whose action picks a branch in onHandleIntent, and results go out
 * as local broadcasts. The static currentPlaylist is shared state: load and expand replace it, and
 * save writes it out. Each step also records a PlaylistStatus in private shared preferences, which
 * other components read through the static readStatus helpers. Cancel intents act early in
 * onStartCommand on the main thread, setting flags that the worker thread checks after each long
 * step.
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

public class Podcast34533_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot so that the action and broadcast names appended to it stay separated.
	 */
	private static final String ACTION_PREFIX						= "com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.";
	private static final String EXTRA_PREFIX						= "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	private static final String ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND						= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL						= ACTION_PREFIX + "action.CANCEL";
	
	public  static final String BROADCAST_ACTION_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public  static final String BROADCAST_ACTION_LOAD_FAILED		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_ACTION_EXPANDED			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_ACTION_SAVED				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String  BROADCAST_ACTION_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
	 * without its last separator.
	 */
	public static final String  PLAYLIST_STATUS_PREFS				= ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );
	public static final String EXTRA_FILENAME						= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS							= EXTRA_PREFIX + "STATUS";
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;	
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is visible to the package through
	 * getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
		
	public Podcast34533_PlaylistManager()
	{
		super( "Podcast34533_PlaylistManager" );		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below goes through this manager, so only receivers in the same process
		// get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * Unlike an intent without the max-age extra, which falls back to the one-day default in
	 * onHandleIntent, this intent accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Podcast34533_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );  //  a max age of 0 skips the staleness check
		return intent;
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
	    // This runs on the main thread before the intent joins the queue, so a cancel reaches work
	    // that is already running on the worker thread; the cancel intent is still queued and
	    // later reaches onHandleIntent, where it does nothing.
	    if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
	        cancelled = true;
	        
			//  cancel loading, if running
            if ( playlistStorage != null )
            	playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			//  cancel expanding, if running
			if ( playlistBuilder != null )
				playlistBuilder.cancel();

            stopSelf();
        }
        
        return super.onStartCommand( intent, flags, startId );             
	}
	
	/**
	 * Returns null on cancellation, load failure, staleness or a missing file. It sets the
	 * matching status for all of these except cancellation, which leaves the status at LOADING for
	 * the caller to replace.
	 */
	private Playlist loadPlaylist( String filename, long expiration )
	{
		Playlist playlist = null;
		
		// Kept in a field so that onStartCommand and onDestroy can mark this load as cancelled
		// from another thread.
		playlistStorage = new Playlist.PlaylistLoader();
		
		if ( playlistStorage != null )
		{
			try
			{
				//  Get current time
				long now = System.currentTimeMillis();

				playlistStorage.load( this, filename );

				//  Check for cancellation or error loading
				if ( playlistStorage.isCancelled() || playlistStorage.hasFailed() )
				{
					if ( playlistStorage.hasFailed() )
						setStatus( PlaylistStatus.ERROR_LOADING );
					return null;
				}
				
				//  If a maximum age was set...
				long originalPlaylistAge = now - playlistStorage.timestamp;				
				if ( expiration > 0 )
				{
					//  If the original playlist is too old, set status to STALE and return without playlist
					if ( originalPlaylistAge < 0 || originalPlaylistAge > expiration )
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}
				}	

				playlist = playlistStorage.readPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				
				// AudioService hears only about fresh playlists, and it hears before any broadcast
				// is sent.
				AudioService.onPlaylistLoaded( playlist ); 
			}
			catch( FileNotFoundException ignore )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Any stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;  
		SharedPreferences settings = contextWrapper.getSharedPreferences( PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE );
		if ( settings != null )
		{
			if ( settings.contains( "STATUS" ) )
				result = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
	    return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void saveStatus( String key, PlaylistStatus value ) 
	{
		SharedPreferences settings = getSharedPreferences( PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE );
	    if ( settings != null )
	    {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if ( editor != null )
	    	{
		    	editor.putString( key, value.name() );
		    	// commit writes synchronously, so readStatus sees the new value once setStatus
		    	// returns.
		    	editor.commit();
	    	}
	    }
	}
	
	/**
	 * Sends the status field as it stands, so callers must call setStatus before this.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ACTION_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	/**
	 * Updates both the in-memory copy, which onDestroy and the broadcasts use, and the persisted
	 * copy, which the static readers use.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( "STATUS", status );
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// An empty or null filename, or a null playlist, fails at once with ERROR_SAVING and an
		// error broadcast.
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		// Replaces the field, so onDestroy now finds this save, sees SAVING and leaves it alone.
		playlistStorage = new Playlist.PlaylistLoader( playlist );
		if ( playlistStorage == null )
			return;
		
		try
		{
			playlistStorage.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( filename );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	@Override 
	public void onDestroy()
	{
		//  If nothing is being saved, cancel the loading, if running
		if ( status != PlaylistStatus.SAVING && playlistStorage != null )
		{
			if ( playlistStorage.isPending() || playlistStorage.isRunning() )
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//  cancel expanding, if running
		if ( playlistBuilder != null && ( playlistBuilder.isPending() || playlistBuilder.isRunning() ) )
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();		
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Intents are handled one at a time, in arrival order, on the worker thread.
	 */
	@Override
	protected void onHandleIntent( Intent workIntent )
	{
		String action, playlistId;
		long expiration;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String filename;
		boolean saveAfterExpanding;
		Playlist loadedPlaylist, newPlaylist, sourcePlaylist;
		Resources res;
		String[] sourceUrls, trackTitles, descriptions, trackTypeStrings;
		
		if ( workIntent != null )
		{
			// Gets data from the incoming Intent
			action 		= workIntent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				
				filename = workIntent.getStringExtra( EXTRA_FILENAME );
				
				//  defaults to one day
				expiration = workIntent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}			

				//  Attempt to load the playlist
				loadedPlaylist = loadPlaylist( filename, expiration );

				//  skip making the calls below if cancelled or the playlistStorage or playlistBuilder are cancelled
				if ( cancelled ||
						( playlistStorage != null && playlistStorage.isCancelled() ) ||
						( playlistBuilder  != null && playlistBuilder.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				if ( loadedPlaylist != null )
				{
					if ( loadedPlaylist != null )
					{
						// Broadcasts the Intent to receivers 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_ACTION_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					// Broadcasts the Intent to receivers 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_ACTION_LOAD_FAILED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );					
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{		
				setStatus( PlaylistStatus.EXPANDING );

				//  work on a snapshot of the current playlist
				sourcePlaylist = currentPlaylist;
				if ( sourcePlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				// Kept so that error broadcasts can name the playlist even after currentPlaylist
				// changes.
				playlistId = sourcePlaylist.id;

				// Each resource id is 0 when its extra is absent.
				filesResId				= workIntent.getIntExtra( EXTRA_FILES_RES_ID,			0 );
				titlesResId				= workIntent.getIntExtra( EXTRA_TITLES_RES_ID,			0 );
				descriptionsResId		= workIntent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,	0 );
				trackTypesResId			= workIntent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,		0 );
				filename				= workIntent.getStringExtra( EXTRA_FILENAME );
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding		= !"".equals( filename ) && workIntent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				
				newPlaylist = null;
				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, sourcePlaylist.id );
					return;
				}
				else
				{
					// Build the expanded playlist from the resource arrays
					res = getResources();
					if ( res != null )
					{
						//  initialize the playlistBuilder
						playlistBuilder = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );											
						if ( playlistBuilder != null )
						{
				          	sourceUrls 			= res.getStringArray( filesResId );
				           	trackTitles 		= res.getStringArray( titlesResId );
							descriptions		= res.getStringArray( descriptionsResId );
				           	trackTypeStrings 	= res.getStringArray( trackTypesResId );
						
				           	playlistBuilder.title = sourcePlaylist.title;
				           	playlistBuilder.author = sourcePlaylist.author;
				           	playlistBuilder.description = sourcePlaylist.description;
				           	playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
		
				           	// The four arrays go to expand together, with titles, descriptions and
				           	// types given alongside the source URLs.
				           	newPlaylist = playlistBuilder.expand( sourceUrls, trackTitles, descriptions, trackTypeStrings ).build();
						}
					}
				}

				// A cancel outranks a playlist that was built, so a cancelled expansion never
				// replaces currentPlaylist.
				if ( playlistBuilder != null && playlistBuilder.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( newPlaylist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService is given the source playlist, not the newly built one.
					AudioService.onPlaylistExpanded( sourcePlaylist );
					
					if ( newPlaylist != null )
					{
						// Broadcasts the Intent to receivers 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_ACTION_EXPANDED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Replaced before the broadcast, so receivers read the expanded playlist
						// from getCurrentPlaylist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}

					// Runs after the expanded broadcast on the same thread, so the final status is
					// SAVED or ERROR_SAVING and not EXPANDED.
					if ( saveAfterExpanding )
						savePlaylist( newPlaylist, filename );							
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// Saves whatever currentPlaylist holds at this point. If it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				filename = workIntent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				//  cancelling is handled in onStartCommand()
			}
		}
	}
}
