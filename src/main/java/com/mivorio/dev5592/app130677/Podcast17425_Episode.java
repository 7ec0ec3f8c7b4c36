/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel or delete it. The playlist and the trackIndex field decide which
 * episode is shown. They come from the playlist manager, the launching intent or saved state, and
 * showTrack copies the item's data into the views. On start the activity binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. The service connections and
 * receivers then keep the play/pause buttons, seek bar, status text and menu items in step with
 * the services until onStop unbinds and unregisters everything. Most actions find their target
 * through getCurrentKey, the uri of the playlist item at trackIndex.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

/**
 * Nearly every method reads the same two fields, playlist and trackIndex, plus the two service
 * references. The references are null before a connection is made and again after onStop. Every
 * use of them must therefore be null-checked.
 */
public class Podcast17425_Episode
	extends MivorioActivity
{
	/**
	 * -1 means the value is not resolved yet. onCreate replaces it with the result of
	 * AppUtils.getActivityIndex, and showTrack passes it to AppUtils.getActivityName to build the
	 * analytics category.
	 */
	int accentColor = -1;

	// Set to false to disable download actions.
	private static boolean downloadAllowed = true;
	/**
	 * Static, so one checker serves every instance. isParentReachable asks it about this activity
	 * with the "material" argument.
	 */
	private static ParentChecker	parentChecker = new ParentChecker( );

	// Context menu item ids.
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	/**
	 * onContextItemSelected matches on the ids 11 to 19. addMenuItem relies on them being
	 * distinct, so that findItem can tell whether an entry was already added.
	 */
	private static final int MENU_DELETE = 19;

	///////////////////////////////////////////////////////////////////////////
	// Member variables
	///////////////////////////////////////////////////////////////////////////

	// The playlist the audio item belongs to (may be null)
	private Playlist playlist;
	// This is the TRACK_INDEX value of the intent that created the activity.
	// If -1, either the playlist is null or the TRACK_INDEX extra wasn't found.
	private int		trackIndex = -1;

	/**
	 * Read only in onCreateOptionsMenu: true pins the share item to the action bar, false removes
	 * it from the menu.
	 */
	private	boolean				showShareAction = true;

	// The View that is responsible for the play/pause toggle.
	private View				buttonsView;
	/**
	 * Found lazily in onCreate and again in setPlayPauseVisible, which keeps exactly one of the
	 * play and pause buttons visible.
	 */
	private ImageButton			playButton;
	private ImageButton			pauseButton;

	// Hold onto the ProgressBar
	private ProgressBar			downloadProgress;

	// Audio Service
	// The AudioService reference, and a flag to track when Bind is called
	// successfully.
	private AudioService		audioService;
	/**
	 * Becomes true only once onServiceConnected gets a non-null service. A connection that yields
	 * null leaves it false.
	 */
	private boolean				serviceBound;
	/**
	 * Set before bindService is called, so a second onStart before the connection arrives does not
	 * bind twice. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean				serviceBindRequested;
	/**
	 * Null means not registered: onStart creates and registers it, and onStop unregisters it and
	 * nulls it again. The same pattern applies to the two receivers below.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheService cacheService;
	/**
	 * Set in onServiceConnected even when the service reference turns out null, so onStop still
	 * unbinds.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	// Handler for posting messages to the UI thread on a timed delay.
	private final Handler uiHandler = new Handler( );

	// SeekBar
	// The main seek bar, and the current time and total time views.
	private SeekBar seekBar;
	
	// Views
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusText;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu has been inflated, which is why
	 * every use is guarded.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// The default mode to use when playing a track, defaults to STREAM.
	private PlayerType playbackMode = PlayerType.STREAM;
	
	// Listener objects/////////////////////////////////////////////////////////
	
	// Play click listener. Uses the default play mode.
	private final class PlayClickListener
		implements View.OnClickListener
	{
		@Override
		public final void onClick( View view )
		{
			// playCurrentTrack decides from the item and the cache whether the track is played
			// locally, from the cache, streamed or downloaded first.
			playCurrentTrack( playbackMode );
			getActivityTitleForAnalytics( );
			Analytics.trackEvent( "Podcast Episode", "Play", "Podcast17425" );
		}
	}
	
	/**
	 * One instance serves both the play button and, while paused or stopped, the whole buttons
	 * view; setPlayPauseVisible swaps the buttons view's listener.
	 */
	private PlayClickListener	playClickListener = new PlayClickListener( );

	// Pause click listener.
	private final class PauseClickListener
		implements View.OnClickListener
	{
		@Override
		public final void onClick( View view )
		{
			// pausePlayback does nothing unless the service is currently on this very episode.
			pausePlayback();
		}
	}
	
	private PauseClickListener	pauseClickListener = new PauseClickListener( );
	
	// Member variables
	private boolean blinkVisible;
	
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	
	/**
	 * On connection, decides which playlist wins: ours, the service's, or both are left alone. It
	 * then refreshes the seek bar, menu items and blinking to match the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection( )
	{
		// Called when the connection is made.
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// The Binder should be of type ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			
			// Get the service reference. If it is null, return.
			audioService = (AudioService) binder.serviceReference.get( );

			if ( audioService == null )
			{
				return;
			}
			
			// The service is bound.
			serviceBound = true;
			
			// Sync the state of the service with the UI.
			updateSeekBar( );
			
			if ( playlist != null )
			{
				// The service keeps playing its own playlist unless it is empty, the same as ours,
				// or idle. Only in the empty or idle cases is ours handed over, with player type
				// 2.
				Playlist servicePlaylist = audioService.getPlaylist( );
				
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				else if ( playlist.isSamePlaylist( servicePlaylist ))
				{
					// For the same playlist, the service's instance is adopted, so that
					// getCurrentIndex and the playback state read here are the ones the service
					// updates.
					playlist = servicePlaylist;
				}
				// The passed in playlist is different from the one the service is working with.
				else if ( (servicePlaylist.playbackState == PlaybackState.Preparing)
							|| (servicePlaylist.playbackState == PlaybackState.Playing) 
							|| (servicePlaylist.playbackState == PlaybackState.Paused))
				{
					// Leave the playlist the service is busy with alone.
				}
				else
				{
					// Update the service with the new playlist. This does not start
					// playback of the track, it just lets the service have a playlist.
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu, because the Go To and download items depend on the
				// service that has just connected.
				supportInvalidateOptionsMenu( );
				
				if ( audioService != null )
				{
					// If the current playing item matches the current item displayed
					// and the service state is Paused, stop the blinking time display.
					if ( playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused )
					{
						AudioItem audioItem;
						
						audioItem = playlist.getCurrentItem();
						
						if ( audioItem != null
							&& audioItem.isSameAs( audioService.getCurrentItem()))
						{
							stopBlinking( );
							return;
						}
					}
				}
			}
			else
			{
				// Without a playlist of our own, the service's playlist is adopted only if it is
				// non-empty, uses player type 2 and belongs to this screen. Ownership is matched
				// by the exact activityClassName, or by this class name containing ownerName. For
				// example, an ownerName that is a prefix of this class name matches.
				Playlist servicePlaylist = audioService.getPlaylist( );
				if ( servicePlaylist != null
					&& servicePlaylist.size() > 0
					&& audioService.getPlayerType() == 2 )
				{
					String clsName = Podcast17425_Episode.this.getClass().getName();
					if ( clsName.equals( servicePlaylist.activityClassName )
						|| clsName.contains( servicePlaylist.ownerName ))
					{
						playlist = servicePlaylist;
						// Jumps the display to whatever track the service is on.
						showTrack( playlist.getCurrentIndex( ));
					}
				}
			}
	    }

	    // Called when the bind is lost
	    @Override
	    public final void onServiceDisconnected( ComponentName className )
	    {
	    	// Clearing both fields makes every guarded call below treat the service as absent
	    	// until onStart binds again.
	    	serviceBound = false;
			audioService = null;
	    }
	};
	
	
	private ServiceConnection cacheConnection = new ServiceConnection( )
		{
			// Called when the connection is made.
			@Override
			public final void onServiceConnected( ComponentName className, IBinder service )
			{
				// The Binder should be of type ServiceBinder.
				ServiceBinder binder = (ServiceBinder) service;
				
				// Get the service reference.
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				if ( cacheService != null )
				{
					// Load the cache file.
					cacheService.setCurrentFile( "audio_cache.dat" );
					cacheService.loadCacheFileIfNotMarked( "Podcast17425_cache.dat" );
					
					if ( playlist != null )
					{
						AudioItem audioItem;
						
						audioItem = playlist.getItem( trackIndex );
					
						if ( audioItem != null )
						{
							// Now that cache states are readable, the status text for the shown
							// episode is refreshed.
							updateCacheStatus( audioItem.uri );
							
							// If the audio service is not playing this track, restore the
							// seek position from the cache.
							if (!((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)))
							{
								restoreSeekProgress( audioItem.uri );
							}
						}
						
						// Download, cancel and delete visibility all depend on the cache service,
						// so they are re-evaluated now that it is available.
						updateCacheMenuItems();
					}
				}
			}

		    // Called when the bind is lost
		    @Override
		    public final void onServiceDisconnected( ComponentName className )
		    {
		    	cacheBound = false;
		    	cacheService = null;
		    }
		};

	// Blinking timer for the Current Time text.
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
		{ @Override public final void run( )		{
			if ( currentTimeView != null )
			{
				// Shows the view when the flag is true and then flips the flag, so successive
				// ticks alternate visible and invisible.
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}});
	
	// Runnable to update the progress of the seekbar.
	private	Runnable progressUpdater = new Runnable( )
	{
		@Override
		public final void run( )
		{
			// If either the Seek Bar or the Audio Service is null, or nothing
			// is playing or paused, return.
			if ( seekBar == null
				|| audioService == null
				|| (audioService.isPlaying() == false && audioService.isPaused() == false) )
			{
				return;
			}
			
			// Check the playlists.
			boolean samePlaylists;
			
			samePlaylists = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( )));
			
			// When the service is on another track, the bar is left as it is, but the loop keeps
			// running while anything plays.
			if ( samePlaylists
				&& audioService.currentTrackIndex == trackIndex )
			{
				int position = audioService.getPosition( );
				
				// Non-positive positions are shown as 0:00 rather than passed to the formatter.
				if ( position > 0 )
				{
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.formatMillis( position ));
				}
				else
				{
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
			}
			
			// If the service is still playing, run this again in one second.
			if ( audioService.isPlaying( ))
			{
				// Posted on the seek bar's own message queue, so the next tick also runs on the UI
				// thread.
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};
	
	/**
	 * Category string used with the base activity's analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics( )
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics( )
	{
		return getString( R.string.Podcast17425_activity_title );
	}
	
	@Override
	public String[] getParentClassNamesArray( )
	{
		// The class names come from a resource array rather than code, so the parent list can
		// change without touching this class.
		return getResources( ).getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isParentReachable( )
	{
		return parentChecker.isReachable( this, "material" );
	}
	
	/**
	 * Lazily caches the seek bar; callers null-check the result because the layout may lack it.
	 */
	private SeekBar getSeekBar( )
	{		
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		
		return seekBar;
	}
	
	/**
	 * Only delegates. The saved track index is read back in onCreate instead.
	 */
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	/**
	 * Default tint applied to the controls when neither a swatch text color nor a toolbar theme
	 * color is available.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * A toolbarTextColor of -1 means "take it from the toolbar theme". If the theme attribute does
	 * not resolve (id 0), the previous tintColor is kept. The chosen color tints the play and
	 * pause icons and colors five text views.
	 */
	private void applyToolbarColor( int toolbarTextColor )
	{
		if ( toolbarTextColor == -1 )
		{
			int	toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			
			if ( toolbarTheme != 0 )
			{
				toolbarTextColor = ThemeUtils.extractColor( ThemeUtils.resolveTheme( this, toolbarTheme ));
				tintColor = toolbarTextColor;
			}
		}
		else
		{
			tintColor = toolbarTextColor;
		}
		
		ImageView	imageView;
		
		imageView = (ImageView) findViewById( R.id.play );
		if ( imageView != null )
		{
			// SRC_IN keeps the icon's shape and alpha but replaces its color with the tint.
			imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		
		imageView = (ImageView)findViewById( R.id.pause );
		if ( imageView != null )
		{
			imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView textView;
		
		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( tintColor );
		}
		
		textView = (TextView)findViewById( R.id.status_text );
		if ( textView != null )
		{
			textView.setTextColor( tintColor );
		}
		
		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
		{
			textView.setTextColor( tintColor );
		}
		
		textView = (TextView) findViewById( R.id.track_text );
		if ( textView != null )
		{
			textView.setTextColor( tintColor );
		}
		
		textView = (TextView)findViewById( R.id.date_text );
		if ( textView != null )
		{
			textView.setTextColor( tintColor );
		}
	}
	
	/**
	 * Prefers the cache service's state, and falls back to defaultState when the service is
	 * unbound or reports NONE. For example, a default of PLAYING with a cache state of DOWNLOADED
	 * returns DOWNLOADED.
	 */
	private CacheState resolveCacheState( String filename, CacheState defaultState )
	{
		CacheState cacheState;
		
		if ( cacheService != null )
		{
			cacheState = cacheService.getState( filename );
		}
		else
		{
			cacheState = CacheState.NONE;
		}
		
		if ( cacheState != CacheState.NONE )
		{
			defaultState = cacheState;
		}
		
		return defaultState;
	}
	
	// Shares the current episode.
	private void onShare( )
	{
		// Builds "Title (author, album, date) uri" for the share text. The parentheses appear only
		// when at least one of the three is non-empty, and each missing part is skipped without
		// leaving a stray comma.
		String shareText = "";
		String title = getTitle( ).toString( );
		
		if ( this.playlist != null )
		{
			AudioItem audioItem;
			
			audioItem = playlist.getItem( trackIndex );

			if ( audioItem != null )
			{
				String author;
				String category;
				String date;
				boolean showAuthor;
				boolean showCategory;
				boolean showDate;
				
				title = audioItem.title;
				
				author = audioItem.artist;
				category = audioItem.album;
				date = audioItem.date;

				showAuthor = (author != null && author.length() > 0);
				showCategory = (category != null && category.length() > 0);
				showDate = (date != null && date.length() > 0);
				
				if ( showAuthor || showCategory || showDate )
				{
					title += " (";
					
					if ( showAuthor )
					{
						title += author;
						
						if ( showCategory )
						{
							title += ", " + category;
						}
						
						if ( showDate )
						{
							// A date that DateParser cannot read is silently left out rather than
							// shown raw.
							Date dateVal = DateParser.parse( date );
							
							if ( dateVal != null )
							{
								title += ", " + DateUtils.formatDateTime( this, dateVal.getTime(), 
															DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
							}
						}
					}
					else if ( showCategory )
					{
						title += category;
						
						if ( showDate )
						{
							Date dateVal = DateParser.parse( date );
							
							if ( dateVal != null )
							{
								title += ", " + DateUtils.formatDateTime( this, dateVal.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
							}
						}
					}
					else if ( showDate )
					{
						Date dateVal = DateParser.parse( date );
						
						if ( dateVal != null )
						{
							// In the date-only branch there is no leading comma, because nothing
							// precedes the date inside the parentheses.
							title += DateUtils.formatDateTime( this, dateVal.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
						}
					}
					
					title += ")";
				}
				
				shareText = title;
				shareText += " ";
				shareText += audioItem.uri;
			}
		}
		else
		{
			// Without a playlist only the activity title is shared, with no uri.
			shareText = title;
		}
		
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		// The assembled text is wrapped in the listening_to string resource as its format
		// argument.
		intent.putExtra( Intent.EXTRA_TEXT, getString( com.mivorio.dev5592.app130677.R.string.listening_to, shareText ) );
		startActivity( intent );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId( ))
		{
			case com.mivorio.dev5592.app130677.R.id.preferences:
			{
				Intent intent;
				
				intent = new Intent( this, PodcastPreferences.class );
				startActivity( intent );
				
				return true;
			}
			
			case com.mivorio.dev5592.app130677.R.id.share:
			{
				onShare( );
				return true;
			}
			
			// Jumps to the playlist's current track. A current index of -1 or a missing playlist
			// shows a toast instead, and the item is still reported as handled.
			case com.mivorio.dev5592.app130677.R.id.goto_current_track:
			{
				int messageId;
				
				if ( playlist != null )
				{
					int currentIndex;
					
					currentIndex = playlist.getCurrentIndex( );
					if ( currentIndex != -1 )
					{
						showTrack( currentIndex );
						return true;
					}
					else
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}
			    
			    Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show( );
				return true;
			}
			
			case com.mivorio.dev5592.app130677.R.id.rewind:
			{
				// Seeks the service's current track to zero and clears the saved progress of the
				// playlist's current item. The visible bar is reset only when that track is this
				// episode.
				if ( isPlaylistActive( ))
				{
					audioService.seekTo( 0 );
					
					if ( cacheService != null && playlist != null )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null )
						{
							cacheService.setProgress( currentItem.uri, 0 );
						}
					}
					
					if ( getSeekBar( ) != null && isPlayingCurrentTrack( ))
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
				}
				
				return true;
			}
			
			case com.mivorio.dev5592.app130677.R.id.stop:
			{
				if ( isPlaylistActive( ))
				{
					Intent	stopIntent;
					
					// Stopping goes through a STOP intent to the service rather than a direct call
					// on the bound reference.
					stopIntent = new Intent( "com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext( ), AudioService.class );
					startService( stopIntent );
				}
				
				return true;
			}
			
			// Download current file.
			case com.mivorio.dev5592.app130677.R.id.download:
			{
				// Uses the bound service directly when possible. Otherwise a DOWNLOAD intent
				// carries the uri with autoplay off, and starting the service delivers it.
				if ( cacheService != null )
				{
					cacheService.download( getCurrentKey( ), false );
				}
				else
				{
					Intent	downloadIntent;
					
					downloadIntent = new Intent( "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
		    		downloadIntent.putExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentKey( ));
		    		downloadIntent.putExtra( "com.mivorio.dev5592.app130677.extra.AUTOPLAY", false );
		    		startService( downloadIntent );
				}
				
				return true;
			}
			
			// Cancel download.
			case com.mivorio.dev5592.app130677.R.id.cancel_download:
			{
				// Unlike download and delete, cancelling has no intent fallback and does nothing
				// while the cache service is unbound.
				if ( cacheService != null )
				{
					cacheService.cancelDownload( getCurrentKey( ));
				}
				
				return true;
			}
			
			// Delete downloaded file.
			case com.mivorio.dev5592.app130677.R.id.delete:
			{
				if ( cacheService != null )
				{
					cacheService.deleteCachedFile( getCurrentKey( ));
				}
				else
				{
					Intent	deleteIntent;
					
					deleteIntent = new Intent( "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext( ), AudioCacheService.class );
		    		deleteIntent.putExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentKey( ));
		    		startService( deleteIntent );
				}
				
				return true;
			}
		}
		
		// Ids not handled above, such as home/up, go to the base activity.
		return super.onOptionsItemSelected( item );
	}
	
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( com.mivorio.dev5592.app130677.R.menu.podcast_episode_options_menu, menu);
		
		// Hold on to the GoTo Track menu item. It is shown/hidden appropriately.
		gotoTrackItem = menu.findItem( com.mivorio.dev5592.app130677.R.id.goto_current_track );
		
		downloadItem = menu.findItem( com.mivorio.dev5592.app130677.R.id.download );
		cancelDownloadItem = menu.findItem( com.mivorio.dev5592.app130677.R.id.cancel_download );
		deleteItem = menu.findItem( com.mivorio.dev5592.app130677.R.id.delete );
		
		if ( showShareAction == true )
		{
    		MenuItem item = menu.findItem( com.mivorio.dev5592.app130677.R.id.share );

    		if ( item != null )
    		{
	    		// Pins the share action to the toolbar and swaps in the share icon.
	    		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	    		
	    		if ( item != null )
	    		{
		    		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		    		item.setIcon( R.drawable.ic_share_black_24dp );
	    		}
    		}
		}
		else
		{
    			menu.removeItem( com.mivorio.dev5592.app130677.R.id.share );
		}

		// Uses the base class overload that takes the inflater and a flag rather than the
		// framework one.
		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Update the menu each time it is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Go To Current Track is visible only when the service holds our playlist and its current
		// index is a real track (not -1) other than the one shown.
		if ( this.gotoTrackItem != null )
		{
			// Show the 'Go to current track' menu item only if there is
			// a current track that is different from the track this activity
			// is linked to.
			if ( playlist != null && audioService != null )
			{
				boolean samePlaylists;
				int currentTrack;
				
				samePlaylists = playlist.isSamePlaylist( audioService.getPlaylist( ));
				currentTrack = playlist.getCurrentIndex();
				
				this.gotoTrackItem.setVisible( samePlaylists && currentTrack != -1 && currentTrack != trackIndex );				
			}
			else
			{
				this.gotoTrackItem.setVisible( false );
			}
		}
		
		// All three cache items are hidden unless downloads are allowed, the cache service is
		// bound and there is a playlist.
		if ( downloadAllowed == false || cacheService == null || playlist == null )
		{
			if ( downloadItem != null )
			{
				downloadItem.setVisible( false );
			}
			if ( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( false );
			}
			if ( deleteItem != null )
			{
				deleteItem.setVisible( false );
			}
		}
		else
		{
			AudioItem audioItem;
			String filename;
			boolean downloadable;
			
			filename = getCurrentKey();

			// Determine if the file is downloadable.
			downloadable = false;
			// A track counts as downloadable only if it is remote and not yet in the cache.
			// Download then also needs canDownload, and Cancel needs a queued or running download.
			// Delete depends only on the file being cached.
			audioItem = playlist.getItem( trackIndex );
			if ( audioItem != null )
			{
				if ( audioItem.isRemote()
					&& cacheService.isDownloaded( filename ) == false )
				{
					downloadable = true;
				}
			}

			if ( downloadItem != null )
			{
				downloadItem.setVisible( downloadable && canDownload( filename ));
			}
			if ( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( downloadable && isQueuedOrDownloading( filename ));
			}
			if ( deleteItem != null )
			{
				deleteItem.setVisible( cacheService.isDownloaded( getCurrentKey( )));
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Built on long press of the play button, pause button or buttons view, each registered in
	 * onCreate. Without the cache service or a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		if ( menu == null )
		{
			return;
		}

		menu.setHeaderTitle( com.mivorio.dev5592.app130677.R.string.audio_context_menu_title );
		
		// If the cache service isn't available, no long press actions can be taken.
		if ( cacheService != null && playlist != null )
		{
			AudioItem audioItem;

			audioItem = playlist.getItem( trackIndex );
			// A remote, uncached track gets download, cancel and stream options. A local or
			// already cached track gets play instead.
			if ( audioItem != null && audioItem.isRemote() && cacheService.isDownloaded( getCurrentKey( )) == false )
			{
				if ( downloadAllowed && canDownload( getCurrentKey( )))
				{
					addMenuItem( menu, MENU_DOWNLOAD_AND_PLAY, com.mivorio.dev5592.app130677.R.string.audio_context_menu_download_and_play );
					addMenuItem( menu, MENU_DOWNLOAD, com.mivorio.dev5592.app130677.R.string.audio_context_menu_download );
				}
				if ( isQueuedOrDownloading( getCurrentKey( )))
				{
					addMenuItem( menu, MENU_CANCEL_DOWNLOAD, com.mivorio.dev5592.app130677.R.string.audio_context_menu_cancel_download );
				}
				if ( canStreamFile( getCurrentKey( )))
				{
					addMenuItem( menu, MENU_STREAM, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stream );
				}
				// Pause is offered only while this episode is the one playing; Stop also covers
				// the paused case.
				if ( isPlayingCurrentTrack( ) && audioService.isPlaying() )
				{
					addMenuItem( menu, MENU_PAUSE, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause );
				}
				if ( isPlayingCurrentTrack( ) && (audioService.isPlaying() || audioService.isPaused( )))
				{
					addMenuItem( menu, MENU_STOP, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop );
				}
			}
			else
			{
				if ( audioService == null )
				{
					// With no service, isPlayingCurrentTrack is false, so the first operand is
					// true and the service is never dereferenced; Play is always offered.
					if ( isPlayingCurrentTrack( ) == false || audioService.isPlaying() == false )
					{
						addMenuItem( menu, MENU_PLAY, com.mivorio.dev5592.app130677.R.string.audio_context_menu_play );
					}
				}
				else
				{
					if ( isPlayingCurrentTrack( ) == false || audioService.isPlaying() == false )
					{
						addMenuItem( menu, MENU_PLAY, com.mivorio.dev5592.app130677.R.string.audio_context_menu_play );
					}
					if ( isPlayingCurrentTrack( ) && audioService.isPlaying() )
					{
						addMenuItem( menu, MENU_PAUSE, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause );
					}
					if ( isPlayingCurrentTrack( ) && (audioService.isPlaying() || audioService.isPaused( )))
					{
						addMenuItem( menu, MENU_STOP, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop );
					}
				}
			}
			
			// Rewind is offered only when the bar has moved past zero.
			if ( seekBar != null && seekBar.getProgress( ) > 0 )
			{
				addMenuItem( menu, MENU_REWIND, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind );
			}
			if ( cacheService.isDownloaded( getCurrentKey( )))
			{
				addMenuItem( menu, MENU_DELETE, com.mivorio.dev5592.app130677.R.string.audio_context_menu_delete );
			}
		}
	}
	
	// To avoid having the menu items added again if this menu is brought up
	// with the check to make sure the ID doesn't exist. If the ID exists,
	// do not add a new entry.
	private static void addMenuItem( ContextMenu menu, int id, int captionId )
	{
		if ( menu.findItem( id ) == null )
		{
			// Group 0 and order 0 keep entries in the order they are added.
			menu.add( 0, id, 0, captionId );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean			usedItem = true;
		Intent		intent;
		
		switch ( item.getItemId( ))
		{
			case MENU_DOWNLOAD_AND_PLAY:
			{
				AudioItem audioItem;
				PendingIntent playIntent;
				Intent	downloadIntent;
				int playIntentId;
				
				if ( playlist == null )
				{
					return true;
				}
				
				audioItem = playlist.getItem( trackIndex );
				if ( audioItem == null )
				{
					return true;
				}
				
				// A fresh request code keeps this pending intent distinct from others built for
				// play actions.
				playIntentId = RequestCodes.next();
				playIntent = Podcast17425.createPlayPendingIntent( this, playlist, trackIndex, audioItem.title, playIntentId );
				
				if ( cacheService != null )
				{
					// The pending intent goes along with the download request. The fallback intent
					// below carries it as AUTOPLAY_INTENT with autoplay set to true.
					cacheService.startDownload( getCurrentKey( ), false, true, playIntent );
				}
				else
				{
					downloadIntent = new Intent( "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
		    		downloadIntent.putExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentKey( ));
		    		downloadIntent.putExtra( "com.mivorio.dev5592.app130677.extra.AUTOPLAY", true );
		    		downloadIntent.putExtra( "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent );
		    		startService( downloadIntent );
				}
				
				getActivityTitleForAnalytics( );
				Analytics.trackEvent( "Podcast Episode", "Play", "Podcast17425" );
			}
			break;

			case MENU_DOWNLOAD:
			{
				if ( cacheService != null )
				{
					cacheService.download( getCurrentKey( ), false );
					// Breaking here skips the intent fallback used when the service is not bound.
					break;
				}
				
				intent = new Intent( "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
	    		intent.putExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentKey( ));
	    		intent.putExtra( "com.mivorio.dev5592.app130677.extra.AUTOPLAY", false );
	    		startService( intent );
			}
			break;
			
			case MENU_CANCEL_DOWNLOAD:
			{
				if ( cacheService != null )
				{
					cacheService.cancelDownload( getCurrentKey( ));
				}
			}
			break;
			
			case MENU_STREAM:
			{
				// Stream forces STREAM mode regardless of the default play mode preference.
				playCurrentTrack( PlayerType.STREAM );
				getActivityTitleForAnalytics( );
				Analytics.trackEvent( "Podcast Episode", "Play", "Podcast17425" );
			}
			break;
			
			case MENU_PLAY:
			{
				playCurrentTrack( playbackMode );
				getActivityTitleForAnalytics( );
				Analytics.trackEvent( "Podcast Episode", "Play", "Podcast17425" );
			}
			break;
			
			case MENU_PAUSE:
			{
				// Pause the currently playing track.
				if ( isPlayingCurrentTrack() )
				{
					pausePlayback();
				}
			}
			break;
			
			case MENU_STOP:
			{
				// Stop the playlist.
				if ( isPlaylistActive( ))
				{
					intent = new Intent( "com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext( ), AudioService.class );
					startService( intent );
				}
			}
			break;
			
			case MENU_REWIND:
			{
				// Same behavior as the options-menu rewind.
				if ( isPlaylistActive( ))
				{
					audioService.seekTo( 0 );
					
					if ( cacheService != null && playlist != null )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null )
						{
							cacheService.setProgress( currentItem.uri, 0 );
						}
					}
					
					if ( getSeekBar( ) != null && isPlayingCurrentTrack( ))
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
				}
			}
			break;
			
			case MENU_DELETE:
			{
				if ( cacheService != null )
				{
					cacheService.deleteCachedFile( getCurrentKey( ));
					break;
				}
				
				intent = new Intent( "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext( ), AudioCacheService.class );
	    		intent.putExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentKey( ));
	    		startService( intent );
			}
			break;
			
			default:
				// Unknown ids fall through to the base class so its own context items keep
				// working.
				usedItem = false;
			break;
		}
		
		if ( usedItem )
		{
			return true;
		}

		return super.onContextItemSelected(item);
	}
	
	/**
	 * Returns false when the cache service is unbound. Otherwise any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload( String key )
	{
		if ( cacheService == null )
		{
			return false;
		}
		
		CacheState cacheState;
		
		cacheState = cacheService.getState( key );
		
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
			&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}
	
	/**
	 * Streaming is offered only when the cache state is none of STREAMING, DOWNLOADING,
	 * DOWNLOADED, PLAYING or PAUSED.
	 */
	private boolean canStreamFile( String key )
	{
		if ( cacheService == null )
		{
			return false;
		}
		
		CacheState cacheState;
		
		cacheState = cacheService.getState( key );
		
		return cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
			&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
			&& cacheState != CacheState.PAUSED;
	}
	
	/**
	 * True when the bound service holds our playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive( )
	{
		return audioService != null
			&& playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( ));
	}
	
	/**
	 * Narrows isPlaylistActive to the service's current track being this episode's index.
	 */
	private boolean isPlayingCurrentTrack( )
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist( audioService.getPlaylist( ))
				&& audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isCurrentFile( String key )
	{
		// A null or empty key never matches, so broadcasts without a file name are ignored even
		// when there is no current item.
		return key != null && key.length( ) > 0 && key.equals( getCurrentKey( ));
	}
	
	/**
	 * Counts only an active download; isQueuedOrDownloading also accepts QUEUED.
	 */
	private boolean isDownloading( String key )
	{
		if ( cacheService == null )
		{
			return false;
		}		
		return cacheService.getState( key ) == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading( String key )
	{
		if ( cacheService == null )
		{
			return false;
		}
		
		CacheState cacheState;
		
		cacheState = cacheService.getState( key );
		
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}
	
	private boolean isCurrentTrack( )
	{
		// Compares only against the playlist's own current index and does not consult the service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
		
	/**
	 * Changes visibility and invalidates the menu only when the computed value differs, avoiding a
	 * rebuild on every call.
	 */
	private void updateGotoItem( )
	{
		if ( gotoTrackItem != null )
		{
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null
								&& trackIndex != -1
								&& isPlaylistActive( )
								&& !isCurrentTrack( );
			
			if ( oldVisible != newVisible )
			{
				gotoTrackItem.setVisible( newVisible );
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu from outside the menu callback. It
	 * records whether anything changed so the menu is invalidated at most once.
	 */
	private void updateCacheMenuItems( )
	{
		boolean oldVisible;
		boolean newVisible;
		boolean canDownload = false;
		boolean downloadable;
		boolean needsInvalidate = false;
		String filename;
		AudioItem audioItem;
		
		// Without the cache service or a playlist, all three items are hidden.
		if ( cacheService == null || playlist == null )
		{
			if ( downloadItem != null )
			{
				oldVisible = downloadItem.isVisible();
				newVisible = false;
				if ( oldVisible != newVisible )
				{
					needsInvalidate = true;
					downloadItem.setVisible( newVisible );
				}
			}
			
			if ( cancelDownloadItem != null )
			{
				oldVisible = cancelDownloadItem.isVisible();
				newVisible = false;
				if ( oldVisible != newVisible )
				{
					needsInvalidate = true;
					cancelDownloadItem.setVisible( newVisible );
				}
			}
			
			if ( deleteItem != null )
			{
				oldVisible = deleteItem.isVisible();
				newVisible = false;
				if ( oldVisible != newVisible )
				{
					needsInvalidate = true;
					deleteItem.setVisible( canDownload );
				}
			}
			
			if ( needsInvalidate )
			{
				supportInvalidateOptionsMenu( );
			}
			
			return;
		}
		
		filename = getCurrentKey( );

		// Determine if the file is downloadable.
		downloadable = false;
		audioItem = playlist.getItem( trackIndex );
		if ( audioItem != null )
		{
			if ( audioItem.isRemote() && cacheService.isDownloaded( filename ) == false )
			{
				downloadable = true;
			}
		}
		
		if ( downloadItem != null )
		{
			oldVisible = downloadItem.isVisible();
			newVisible = downloadable && canDownload( filename );
			if ( oldVisible != newVisible )
			{
				needsInvalidate = true;
				downloadItem.setVisible( newVisible );
			}
		}
		
		if ( cancelDownloadItem != null )
		{
			oldVisible = cancelDownloadItem.isVisible();
			// Here Cancel is tied to DOWNLOADING only, so a merely queued download does not show
			// it through this path.
			newVisible = downloadable && isDownloading( filename );
			if ( oldVisible != newVisible )
			{
				needsInvalidate = true;
				cancelDownloadItem.setVisible( newVisible );
			}
		}
		
		if ( deleteItem != null )
		{
			oldVisible = deleteItem.isVisible();
			newVisible = cacheService.isDownloaded( getCurrentKey( ));
			if ( oldVisible != newVisible )
			{
				needsInvalidate = true;
				deleteItem.setVisible( newVisible );
			}
		}
		
		if ( needsInvalidate )
		{
			supportInvalidateOptionsMenu( );
		}
	}

	@Override
	protected boolean isDetailActivity( )
	{
		// Flags read by the base activity to choose its detail-screen behavior.
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled( )
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor( )
	{
		return false;
	}
	
	@Override
	public void onBackPressed( )
	{
		finish( );

		super.onBackPressed( );
	}
	
	@Override
	protected void setContentView( )
	{
		// Supplies the layout that the base activity's onCreate installs.
		setContentView( R.layout.audio_episode_main );
	}
	
	/**
	 * The base class installs the layout first, so every findViewById below depends on
	 * super.onCreate having run. Then the controls stub is inflated and the buttons are wired
	 * before the tint is applied to them.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Podcast17425_activity_title );
		
		ViewStub	stub;
		
		stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			// Set the visible layout
			stub.setLayoutResource( R.layout.episode_controls );
			// NO_ID keeps the id declared in the episode_controls layout on the inflated view
			// instead of overriding it.
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate( ) == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		// Play button listener
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( playClickListener );
			// Registering the buttons routes their long presses to onCreateContextMenu.
			registerForContextMenu( playButton );
		}
		
		// Pause button listener
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}
		
		if ( buttonsView == null )
		{
			buttonsView = findViewById( R.id.buttons );
		}
		if ( buttonsView != null )
		{
			registerForContextMenu( buttonsView );
		}
		
		if ( accentColor == -1 )
		{
			// Resolved only once per instance, because the field starts at -1.
			accentColor = AppUtils.getActivityIndex( this, "com.mivorio.dev5592.app130677.Podcast17425" );
		}
		
		// Check to see if the state is to be restored, and if so, restore the
		// track index.
		if ( savedInstanceState != null )
		{
			// The restored index survives into onStart, which shows that track once the playlist
			// has been fetched. getInt gives 0 when the key is absent.
			trackIndex = savedInstanceState.getInt( "Track" );
			
			if ( playlist != null && trackIndex != -1 )
			{
				showTrack( trackIndex );
			}
		}
		
		if ( playlist != null && trackIndex == -1 )
		{
			Intent intent;
			
			intent = getIntent( );
			if ( intent != null )
			{
				int intentTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast17425_PlaylistManager.getCurrentPlaylist( );
				showTrack( intentTrackIndex );
			}
		}
		
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
		AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// Passing -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor( -1 );
	}
	
	/**
	 * A color of -1 leaves the backgrounds untouched. The text color is always passed on, where -1
	 * again means "take it from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		if ( color != -1 )
		{
			LinearLayout toolbar;
			
			this.toolbarColor = color;
			
			toolbar = (LinearLayout) findViewById( R.id.music_controls );
			if ( toolbar != null )
			{
				toolbar.setBackgroundColor( this.toolbarColor );
			}
			
			toolbar = (LinearLayout) findViewById( R.id.episode_header );
			if ( toolbar != null )
			{
				toolbar.setBackgroundColor( this.toolbarColor );
			}
		}
		
		applyToolbarColor( textColor );
	}

	@Override
	public void onDelayedAdLoad( ) 
	{
		super.onDelayedAdLoad( );
		
		AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
	}

////////////////////////////////////////////////////////////////////////////////////////
// New intent is called
////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onNewIntent( Intent intent )
	{
		if ( intent != null )
		{
			int trackIndex;
			Playlist playlist;
			
			setIntent( intent );
			
			playlist = Podcast17425_PlaylistManager.getCurrentPlaylist( );
			if ( playlist != null )
			{
				this.playlist = playlist;
			}
			
			trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( trackIndex != -1 )
			{
				showTrack( trackIndex );
			}
		}
	}

	/**
	 * Order matters: the playlist and track are settled before the services bind, so the
	 * connection callbacks compare against the right playlist. The receivers are registered before
	 * updateSeekBar syncs the views.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Playlist may be null if the back button is pressed and the
		// activity is recreated.
		if ( playlist == null )
		{
			playlist = Podcast17425_PlaylistManager.getCurrentPlaylist( );
		}
		
		if ( playlist != null )
		{
			int trackIndex;
			
			// If a non-null playlist has been passed in, set the current
			// track index and show the track. A trackIndex of -1 is not
			// allowed since it indicates no track specified.
			if ( this.trackIndex != -1 )
			{
				trackIndex = this.trackIndex;
				showTrack( trackIndex );
			}
			else
			{
				// If the current track indicator was not set as part of the
				// Activity or the Intent, get the TRACK_INDEX extra from the
				// Intent that started this Activity.
				Intent intent = getIntent( );
				
				if ( intent != null )
				{
					trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
					if ( trackIndex != -1 )
					{
						showTrack( trackIndex );
					}
				}
			}			
		}
		
		// Read on each start so a preference change takes effect when the user returns to this
		// screen.
		playbackMode = PodcastPreferences.getDefaultPlayMode( this );
		
		// Bind to the AudioService if it isn't already bound.
		if ( serviceBound == false && serviceBindRequested == false )
		{
			Intent	startIntent;
			
			serviceBindRequested = true;
			
			startIntent = new Intent( "com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext( ), AudioService.class );
			// The bind intent carries the START action and player type 2 so the service knows
			// which kind of player is binding.
			startIntent.putExtra( "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2 );
			
			bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Start and bind the AudioCacheService if it isn't already
		// bound.
		if ( cacheBound == false && cacheBindRequested == false )
		{
			Intent	startIntent;
			
			cacheBindRequested = true;
			
			startIntent = new Intent( "com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext( ), AudioCacheService.class );
			// The cache service is started as well as bound, so it is not destroyed merely because
			// this activity unbinds in onStop.
			startService( startIntent );

			// Start the service and bind. BIND_IMPORTANT is set for the
			// cache service in addition to BIND_AUTO_CREATE.
			bindService( startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE );
		}
		else if ( cacheBound && cacheService != null )
		{
			// Load the cache file.
			cacheService.setCurrentFile( "audio_cache.dat" );
			cacheService.loadCacheFileIfNotMarked( "Podcast17425_cache.dat" );
		}
		
		// Register the AudioService BroadcastReceiver if it isn't already registered.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev5592.app130677.broadcast.ERROR" );
			// The default category is added to each filter alongside the actions.
			filter.addCategory( Intent.CATEGORY_DEFAULT );
	
			audioServiceReceiver = new AudioServiceReceiver( );
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter);
			}
		}
		
		// Register the FileDownloader broadcast receiver.
		if ( fileDownloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
	
			fileDownloaderReceiver = new FileDownloaderReceiver( );
			if ( fileDownloaderReceiver != null )
			{
				localBroadcastManager.registerReceiver( fileDownloaderReceiver, filter);
			}
		}
		
		// Register the AudioCacheService broadcast receiver.
		if ( cacheReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
	
			cacheReceiver = new AudioCacheServiceReceiver( );
			if ( cacheReceiver != null )
			{
				localBroadcastManager.registerReceiver( cacheReceiver, filter);
			}
		}
		
		// Sync up the seek bar and such.
		updateSeekBar( );
	}
	
	@Override
	public void onStop( )
	{
	    super.onStop( );
	    
	    // Request a save of the cache in case the file has changed.
	    AudioCacheService.requestSaveCache( this, cacheService );

	    // Unbind the service.
		if ( serviceBound || serviceBindRequested )
		{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		
		if ( cacheBound || cacheBindRequested )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		// Unregister the AudioService broadcast receiver.
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		
		// Unregister the FileDownloader broadcast receiver.
		if ( fileDownloaderReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		
		// Unregister the AudioCacheService broadcast receiver.
		if ( cacheReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onPause( )
	{
	    super.onPause( );
	}
	
	@Override
	public void onResume( )
	{
	    super.onResume( );
	}
	
	@Override
	public void onDestroy( )
	{
	    // Stops the blink timer so its runnable no longer toggles the time view of a destroyed
	    // activity.
	    stopBlinking( );
	    super.onDestroy( );
	}
	
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );
		
		// Put the current track index on the bundle so it can be restored in
		// onCreate();
		savedInstanceState.putInt( "Track", trackIndex );
	}
	
	/**
	 * Marks the cache entry PAUSED before sending PAUSE, and only when the service is on this
	 * episode.
	 */
	private void pausePlayback()
	{
		// If the playlist is valid, and contains the track for this episode,
		// pause the service.
		if ( audioService != null && playlist != null
			&& playlist.isSamePlaylist( audioService.getPlaylist( ))
			&& audioService.currentTrackIndex == trackIndex )
		{
			Intent pauseIntent;
			
			if ( cacheService != null )
			{
				cacheService.setState( getCurrentKey( ), CacheState.PAUSED );
			}
			
			pauseIntent = new Intent( "com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext( ), AudioService.class );
			startService( pauseIntent );
		}
	}
	
	/**
	 * @return The current progress level of the seek bar, or 0 if there is none.
	 */
	private int getSeekProgress( )
	{
		// Goes through getSeekBar so the bar is found even after onStop nulled the field.
		return (getSeekBar( ) != null ? seekBar.getProgress( ) : 0);
	}
	
	/**
	 * Needs a playlist with a valid trackIndex. Local files and assets play directly, and remote
	 * items play from the cache if downloaded. Otherwise they are streamed in STREAM mode or
	 * downloaded first in any other mode. Live streams start nothing.
	 */
	private void playCurrentTrack( PlayerType playerType )
	{
		// If the playlist is valid, start the service.
		if ( playlist != null && playlist.isValidIndex( trackIndex ))
		{
			if ( audioService != null )
			{
				// Update play mode, and set autostart flag on the service so the
				// audio track will play once buffered.
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				audioService.setActive( true );
			}
			
			AudioItem	audioItem;
			
			audioItem = playlist.getItem( trackIndex );
			if ( audioItem != null )
			{
				// Local items are played directly.
				if ( audioItem.isLocalFile( )
					|| audioItem.isAsset())
				{
					Intent	intent;
					
					intent = new Intent( "com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext( ), AudioService.class );
					intent.putExtra( "com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2 );
					int pos = getSeekProgress();
					// The start position comes from the seek bar in milliseconds. A bar at 90000,
					// for example, starts playback at 1:30, and the same value is saved as the
					// file's progress.
					intent.putExtra( "com.mivorio.dev5592.app130677.extra.SEEK_TO", pos );
					
					// Save the current position for this file.
					if ( cacheService != null )
					{
						cacheService.setProgress( audioItem.uri, pos );
					}
					
					setCacheStatusText( CacheState.PLAYING );
					
					startAudioService( intent );
				}
				else if ( audioItem.isLiveStream())
				{
					// Nothing to play for this item.
				}
				// Items that can be downloaded are played from the cache or
				// streamed.
				else if ( audioItem.isRemote( ))
				{
					Intent	intent;
					CacheState cacheState;
	
					if ( cacheService == null )
					{
						// Remote items cannot be routed without the cache service, so the user
						// gets a toast and nothing plays.
						Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
					}
					else
					// If the file is in the cache list, play it.
					if ( cacheService.isDownloaded( audioItem.uri ))
					{
						intent = new Intent( "com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext( ), AudioService.class );
						intent.putExtra( "com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex );
						intent.putExtra( "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2 );
						int pos = getSeekProgress();
						intent.putExtra( "com.mivorio.dev5592.app130677.extra.SEEK_TO", pos );
						
						// Save the current position for this file.
						cacheService.setProgress( audioItem.uri, pos );
						
						cacheState = CacheState.PLAYING;
						// Even for a cached file, the status reads STREAMING if the service is
						// already streaming this same uri.
						if ( audioService != null && isCurrentFile( audioService.getCurrentItem( ).uri))
						{
							if ( audioService.isStreaming() )
							{
								cacheState = CacheState.STREAMING;
							}
						}
						
						setCacheStatusText( cacheState );
						
						startAudioService( intent );
					}
					// Not cached. Stream or download depending on the play mode.
					else
					{
						switch ( playerType )
						{
							case STREAM:
							{
								intent = new Intent( "com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext( ), AudioService.class );
								intent.putExtra( "com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex );
								intent.putExtra( "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2 );
								int pos = getSeekProgress();
								intent.putExtra( "com.mivorio.dev5592.app130677.extra.SEEK_TO", pos );
								
								cacheService.setProgress( audioItem.uri, pos );
								
								cacheState = CacheState.STREAMING;
								
								// The reverse case: while streaming is requested, the status reads
								// PLAYING if the service is already playing this uri from a local
								// file.
								if ( audioService != null && isCurrentFile( audioService.getCurrentItem( ).uri))
								{
									if ( audioService.isPlayingLocalFile() )
									{
										cacheState = CacheState.PLAYING;
									}
								}
								
								setCacheStatusText( cacheState );
								
								startAudioService( intent );
								break;
							}
							
							default:
							{
								// The download path requires a downloadable cache state, a
								// non-empty uri and available external storage. Each failure shows
								// a toast, except a failed canDownload, which is silent.
								if ( canDownload( audioItem.uri ))
								{
									String fromUri = audioItem.uri;
									if ( fromUri != null && fromUri.length() > 0 )
									{
										if ( StorageUtils.isExternalStorageAvailable())
										{
											cacheService.setProgress( audioItem.uri, getSeekProgress( ));
	
											// The seek position was saved first, so it is in place
											// before the download with true as its second argument
											// starts.
											if ( !cacheService.download( fromUri, true ))
											{
												Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show( );
											}
										}
										else
										{
											Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show( );
										}
									}
								}
								
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing, and keeps the previous trackIndex, when there is no playlist or no item at
	 * that index. Otherwise it fills every episode view, restores progress, refreshes menus, syncs
	 * with the service and logs an analytics event.
	 */
	private	void	showTrack( int trackIndex )
	{
		if ( playlist == null )
		{
			return;
		}
		
		AudioItem	item;
		
		item = playlist.getItem( trackIndex );
		if ( item == null )
		{
			return;
		}
		
		this.trackIndex = trackIndex;
		
		String		titleText;
		String		descriptionText;
		String		dateText;
		
		titleText = item.title;
		
		descriptionText = item.description;
		
		dateText = "";
		
		if ( item.date != null && item.date.length( ) > 0 )
		{
			// Get the date from the date string.
			Date date = DateParser.parse( item.date );
			Date currDate = new Date();
			
			if ( date != null )
			{
				// Shown as relative time with minute resolution and abbreviated units. A date
				// string that cannot be parsed is shown as it is.
				dateText = DateUtils.getRelativeTimeSpanString( date.getTime(), currDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString( );
			}
			else
			{
				dateText = item.date;
			}
		}
		
		TextView	textView;
		
		textView = (TextView) findViewById( R.id.title_text );
		if ( textView != null )
		{
			textView.setText( titleText );
		}
		
		
		textView = (TextView) findViewById( R.id.track_text );
		
		if ( this.trackIndex != -1 && playlist != null )
		{
			String trackText;
			
			// Positions are shown 1-based: index 2 in a 10-item playlist reads as 3 of 10.
			trackText = getString( R.string.x_of_y, this.trackIndex + 1, playlist.size( ));
			if ( textView != null )
			{
				textView.setText( trackText );
				textView.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( textView != null )
			{
				textView.setVisibility( View.GONE );
			}
		}

		
		textView = (TextView) findViewById( R.id.date_text );
		
		if ( dateText != null && dateText.length( ) > 0 )
		{
			if ( textView != null )
			{
				textView.setText( dateText );
				textView.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( textView != null )
			{
				textView.setVisibility( View.GONE );
			}
		}

		
		textView = (TextView) findViewById( R.id.description_text );
		if ( textView != null )
		{
			if ( descriptionText == null )
			{
				// A null description shows the no_description string instead of leaving old text
				// in place.
				textView.setText( getString( R.string.no_description ));
			}
			else
			{
				textView.setText( descriptionText );
			}
		}

		
		TextView	artistLabelView;
		View		artistLineView;
		String		artistText;
		
		artistLabelView = (TextView) findViewById( R.id.artist_heading );
		artistLineView = findViewById( R.id.artist_line );
		artistText = item.artist;
		
		textView = (TextView) findViewById( R.id.artist_text );
		
		// The artist heading, divider line and text are shown or hidden together, and only when
		// the artist is non-empty.
		if ( artistText.length( ) > 0 )
		{
			if ( artistLabelView != null )
			{
				artistLabelView.setVisibility( View.VISIBLE );
			}
			
			if ( artistLineView != null )
			{
				artistLineView.setVisibility( View.VISIBLE );
			}
			
			if ( textView != null )
			{
				textView.setText( artistText );
				textView.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( artistLabelView != null )
			{
				artistLabelView.setVisibility( View.GONE );
			}
			
			if ( artistLineView != null )
			{
				artistLineView.setVisibility( View.GONE);
			}
			
			if ( textView != null )
			{
				textView.setVisibility( View.GONE);
			}
		}

		
		// Update the cache status.
		updateCacheStatus( item.uri );
		
		// Reset the download progress if the item is not downloading.
		if ( getCacheState( item.uri ) != CacheState.DOWNLOADING )
		{
			hideDownloadProgress( );
		}
		
		// If there is a valid duration, show it.
		if ( item.duration > 0 )
		{
			// The duration is in seconds, but the bar works in milliseconds: 1800 s gives a max of
			// 1,800,000. With no duration, the max and total time are left unchanged.
			setTotalTime( TimeFormatter.formatSeconds( item.duration ));
			if ( getSeekBar( ) != null )
			{
				seekBar.setMax( item.duration * 1000 );
			}
		}
		
		// If there is a position recorded for this item, restore the
		// seek position. Otherwise the bar starts at zero.
		resetProgress( );
		restoreSeekProgress( item.uri );
		
		// Update the Go To Current Track menu item.
		updateGotoItem( );

		// Update the cache menu items when this page is shown.
		updateCacheMenuItems( );
		
		// Synchronize service and UI
		syncWithService( );
		
		// Track view in analytics.
		getActivityTitleForAnalytics( );
		Analytics.trackEvent( "Podcast (" + AppUtils.getActivityName( this, accentColor ) + ")", "Show Track", titleText );
	}
	
	
	/**
	 * Applies the service's playback state to the buttons, blink timer and status text, but only
	 * when the service is on this episode. For any other track it just stops blinking and shows
	 * the play button.
	 */
	private void syncWithService( )
	{
		// If the Audio Service is available.
		if ( audioService != null )
		{
			AudioItem	audioItem;
			CacheState	cacheState;
			String		filename;
			PlaybackState	state;

			// If the service is playing or paused, show the
			// corresponding UI. The title has already been set by
			// showTrack().
			final boolean ourTrack = isPlayingCurrentTrack( );
			setPlayPauseVisible( audioService.isPlaying( ) && ourTrack );
			if ( !ourTrack )
			{
				stopBlinking( );
				return;
			}
			
			// The timer is started for Playing, Stopped and Preparing and stopped for Paused.
			state = audioService.getPlaybackState();
			
			// If the service is playing or preparing for playback,
			// start the blinking timer and set the cache info.
			if ( state == PlaybackState.Playing )
			{
				updateSeekBar( );
				startBlinking( );
				filename = getCurrentKey( );
				// PLAYING is only the fallback, so a known cache state such as DOWNLOADED or
				// STREAMING is shown instead.
				cacheState = resolveCacheState( filename, CacheState.PLAYING );
				
				setCacheStatusText( cacheState );
			}
			else if ( state == PlaybackState.Paused )
			{
				stopBlinking( );
				cacheState = CacheState.PAUSED;
				setCacheStatusText( cacheState );
			}
			else if ( state == PlaybackState.Stopped )
			{
				// On Stopped, the bar goes back to zero and then to any position saved in the
				// cache for this file.
				resetProgress( );
				restoreSeekProgress( getCurrentKey( ));
				startBlinking( );
				filename = getCurrentKey( );
				cacheState = resolveCacheState( filename, CacheState.STOPPED );
				
				setCacheStatusText( cacheState );
			}
			else if ( state == PlaybackState.Preparing )
			{
				startBlinking( );
				
				if ( playlist != null )
				{
					audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null
						&& audioItem.isRemote()
						&& (cacheService == null || cacheService.isDownloaded( audioItem.uri ) == false) )
					{
						// The buffering message appears only for a remote item that is not already
						// in the cache.
						setStatusMessage( getString( R.string.buffering ));
					}
				}
			}
		}
	}
	
	
	private void setCacheStatusText( CacheState state )
	{
		if ( statusText == null )
		{
			statusText = (TextView) findViewById( R.id.status_text );
		}
		
		if ( statusText != null )
		{
			// READY and STOPPED clear the status line. Every other state shows its own
			// description.
			if ( state == CacheState.READY || state == CacheState.STOPPED )
			{
				statusText.setText( "" );
			}
			else
			{
				statusText.setText( state.getDescription( this ));
			}
		}
	}
	
	private void setTotalTime( String timeText )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		
		if ( totalTimeView != null )
		{
			totalTimeView.setText( timeText );
		}
	}
	
	/**
	 * Only a positive saved position moves the bar. Zero or no cache service leaves it untouched,
	 * which is why callers reset the bar first.
	 */
	private void restoreSeekProgress( String filename )
	{
		if ( cacheService != null )
		{
			int	restorePosition;
			
			restorePosition = cacheService.getProgress( filename );
			if ( restorePosition > 0 )
			{
				if ( getSeekBar( ) != null )
				{
					seekBar.setProgress( restorePosition );
					setCurrentTime( TimeFormatter.formatMillis( restorePosition ));
				}
			}
		}
	}
	
	private void updateCacheStatus( String filename )
	{
		// Update the status text from the cache state.
		CacheState cacheState;
		
		// Without the cache service the status text is left as it was.
		if ( cacheService != null )
		{
			cacheState = cacheService.getState( filename );
			setCacheStatusText( cacheState );
		}
	}
	
	private void resetProgress( )
	{
		// Reset the time display and the progress bar
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		setCurrentTime( "0:00" );
	}
	
	/**
	 * true shows the pause button and makes a tap on the buttons view pause; false shows play and
	 * makes the tap play.
	 */
	private void setPlayPauseVisible( boolean pause )
	{
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( buttonsView == null )
		{
			buttonsView = findViewById( R.id.buttons );
		}

		if ( buttonsView != null )
		{
			buttonsView.setOnClickListener( pause ? pauseClickListener : playClickListener );
		}
		
		if ( playButton != null )
		{
			playButton.setVisibility( pause ? View.GONE : View.VISIBLE );
		}
		
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( pause ? View.VISIBLE : View.GONE );
		}
	}
	
	/**
	 * The uri of the shown item serves as the cache key. It is empty when there is no playlist or
	 * no item at trackIndex, so key comparisons elsewhere reject it.
	 */
	private String getCurrentKey( )
	{
		String key = "";
		AudioItem audioItem;
		
		if ( playlist != null )
		{
			audioItem = playlist.getItem( trackIndex );
			
			if ( audioItem != null )
			{
				key = audioItem.uri;
			}
		}
		
		return key;
	}
	
	/**
	 * Starting the service delivers the intent. If no connection exists yet, a bind is requested
	 * too, and the seek bar syncs later in onServiceConnected. Otherwise the bar syncs right away.
	 */
	private void startAudioService( Intent audioIntent )
	{
		startService( audioIntent );
		if ( serviceBound == false )
		{
			// Mark that a bind attempt has been made.
			serviceBindRequested = true;
			bindService( audioIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			updateSeekBar( );
		}
	}
	
	private void hideDownloadProgress()
	{
		if ( downloadProgress == null )
		{
			downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
		}
		
		if ( downloadProgress != null )
		{
			downloadProgress.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheState getCacheState( String filename )
	{
		CacheState cacheState;
		
		if ( cacheService != null )
		{
			cacheState = cacheService.getState( filename );
		}
		else
		{
			cacheState = CacheState.NONE;
		}
		
		return cacheState;
	}
	
	private void setCurrentTime( String timeText )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		
		if ( currentTimeView != null )
		{
			currentTimeView.setText( timeText );
		}		
	}
	
	/**
	 * This method will set the seekbar to the appropriate range and update
	 * the track information.  It will also show/hide the pause/play button
	 * appropriately.
	 */
	private void updateSeekBar( )
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		
		if ( seekBar == null || audioService == null )
		{
			return;
		}
		
		// Check the playlists.
		boolean samePlaylists = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( )));
		
		// If the audio service is playing this track, update the SeekBar
		// from the service.
		if ( samePlaylists && audioService.currentTrackIndex == trackIndex
			&& audioService.isPrepared() )
		{
			int	duration;
			int	position;
			
			// Service durations are in milliseconds, unlike the item duration in seconds used by
			// showTrack.
			duration = audioService.getDuration( );
			
			// Set up the seek bar
			seekBar.setMax( duration );

			// Set up the seek bar and the current time
			position = audioService.getPosition( );
			
			if ( position > 0 )
			{
				seekBar.setProgress( position );
				setCurrentTime( TimeFormatter.formatMillis( position ));
			}
			else
			{
				seekBar.setProgress( 0 );
				setCurrentTime( "0:00" );
			}
			
			// Update the total time
			duration = audioService.getDuration( );
			if ( duration > 0 )
			{
				setTotalTime( TimeFormatter.formatMillis( duration ));
			}
			else
			{
				setTotalTime( "0:00" );
			}

			if ( audioService.isPlaying( ))
			{
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
		else
		{
			AudioItem audioItem;
			
			if ( playlist != null )
			{
				audioItem = playlist.getItem( trackIndex );
			}
			else
			{
				audioItem = null;
			}
			
			if ( cacheService != null && audioItem != null )
			{
				int	seekPosition;
				
				seekPosition = cacheService.getProgress( audioItem.uri );
				if ( seekPosition > 0 )
				{
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.formatMillis( seekPosition ));
				}
				else
				{
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
			}
			else
			{
				// Without cache data only the bar is zeroed; the time text keeps whatever it
				// showed.
				seekBar.setProgress( 0 );
			}
		}
		
		// Implement the listener.
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( )
			{
				// User drags seek the service only when it is on this episode, but the position is
				// always saved to the cache. A later play therefore starts from it through
				// SEEK_TO.
				@Override
				public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					if ( fromUser && audioService != null )
					{
						boolean samePlaylists = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( )));
						
						if ( samePlaylists && audioService.currentTrackIndex == trackIndex )
						{
							audioService.seekTo( progress );
						}
						
						setCurrentTime( TimeFormatter.formatMillis( progress ));
						
						if ( cacheService != null )
						{
							cacheService.setProgress( getCurrentKey( ), progress );
						}
					}
				}
				
				@Override
				public final void onStartTrackingTouch( SeekBar seekBar )
				{
				}
				
				@Override
				public final void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			});
		
		// The pause button is shown only when the service is playing this exact track of our
		// playlist.
		setPlayPauseVisible( audioService.isPlaying( ) && samePlaylists && audioService.currentTrackIndex == trackIndex );
 	}
	
	private void startBlinking( )
	{
		// Needs currentTimeView, which setCurrentTime caches. Before that lookup has happened, no
		// blinking starts.
		if ( blinkTimer != null && currentTimeView != null )
		{
			// Start the timer.
			blinkTimer.start( );

			// Make sure the time view is visible.
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	private void stopBlinking( )
	{
		if ( blinkTimer != null )
		{
			blinkTimer.stop( );
		}
	}
	
	/**
	 * Shows free text, unlike setCacheStatusText, which maps a cache state to its description.
	 */
	private void setStatusMessage( String status )
	{
		if ( statusText == null )
		{
			statusText = (TextView) findViewById( R.id.status_text );
		}
		
		if ( statusText != null )
		{
			statusText.setText( status );
		}
	}
	
	
	/**
	 * Handles the service's state, position, track-change and error broadcasts, each filtered down
	 * to this episode or playlist.
	 */
	public class AudioServiceReceiver 
	extends	BroadcastReceiver
	{
	    @Override
		public void onReceive( Context context, Intent intent )
		{
			String	action;
			
			action = intent.getAction( );
			
			// Playback state changed; update the controls if it concerns this track.
			if ( "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals( action ))
			{
				AudioItem audioItem;
				AudioService.PlaybackState		state;
				String		stateString;
				int	playerType;
				
				stateString = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.STATE" );
				
				playerType = intent.getIntExtra( "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0 );
				
				audioItem = intent.getParcelableExtra( "com.mivorio.dev5592.app130677.extra.CURRENT_ITEM" );
				
				// A state change counts as ours only for player type 2, with an item present, the
				// playlist's current index equal to trackIndex and the same item. Anything else
				// resets the bar, shows play and starts blinking.
				if ( playerType == 2
					&& playlist != null && audioItem != null
					&& playlist.getCurrentIndex( ) == trackIndex
					&& audioItem.isSameAs( playlist.getCurrentItem( )))
				{
					// stateString must be the exact name of a PlaybackState constant, or valueOf
					// throws.
					state = PlaybackState.valueOf( stateString );
					
					setPlayPauseVisible( state == PlaybackState.Playing );
					
					CacheState cacheState;
					String filename;
					
					if ( state == PlaybackState.Playing )
					{
						updateSeekBar();
						startBlinking();
						
						filename = getCurrentKey();
						cacheState = resolveCacheState( filename, CacheState.PLAYING );
						
						setCacheStatusText( cacheState );
					}
					else if ( state == PlaybackState.Paused )
					{
						stopBlinking( );
						
						cacheState = CacheState.PAUSED;
						
						setCacheStatusText( cacheState );
					}
					else if ( state == PlaybackState.Stopped )
					{
						resetProgress();
						startBlinking();
						
						filename = getCurrentKey();
						cacheState = resolveCacheState( filename, CacheState.STOPPED );
						
						setCacheStatusText( cacheState );
					}
					else if ( state == PlaybackState.Preparing )
					{
						startBlinking();
						
						if ( playlist != null )
						{
							audioItem = playlist.getItem( trackIndex );
							
							if ( audioItem != null
								&& audioItem.isRemote()
								&& (cacheService == null || !cacheService.isDownloaded( audioItem.uri )))
							{
								setStatusMessage( getString( R.string.buffering ));
							}
						}
					}
					
					if ( PlaybackState.valueOf( stateString ) == PlaybackState.Playing )
					{
						// Playing can change which track is current, so the Go To item is
						// re-evaluated.
						updateGotoItem( );
					}
				}
				else
				{
					resetProgress();
					setPlayPauseVisible( false );
					startBlinking( );
				}
			}
			else if ( "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals( action ))
			{
				int		position;
				String	filename;
				
				filename = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FILE" );
				
				// Positions for other files are ignored. The incoming position, 0 if absent, moves
				// the bar and is saved as this file's progress.
				if ( isCurrentFile( filename ))
				{
					position = intent.getIntExtra( "com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0 );
					
					if ( getSeekBar( ) != null )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.formatMillis( position ));
					}
					
					if ( cacheService != null )
					{
						cacheService.setProgress( filename, position );
					}
				}
			}
			else if ( "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				// Nothing to update.
			}
			else if ( "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals( action ))
			{
				int currentTrackIndex;
				
				currentTrackIndex = intent.getIntExtra( "com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1 );
				// Follows the service to its new track, but only while the service holds our
				// playlist and the index differs from the shown one.
				if ( currentTrackIndex != Podcast17425_Episode.this.trackIndex && isPlaylistActive( ))
				{
					showTrack( currentTrackIndex );
				}
			}
			else if ( "com.mivorio.dev5592.app130677.broadcast.ERROR".equals( action ))
			{
				if ( audioService != null )
				{
					// Errors are shown only while bound; without a service the status is left as
					// it was.
					setCacheStatusText( CacheState.ERROR );
				}
			}
		}
	}
	
	/**
	 * Handles cache broadcasts. Every branch except LOADED acts only when the broadcast's uri
	 * equals the shown episode's key, while LOADED is filtered by cache file name.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
	    @Override
		public void onReceive( Context context, Intent intent )
		{
			String	action;
			
			action = intent.getAction( );
			
			if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals( action ))
			{
				String cacheFileName;
				
				cacheFileName = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FILENAME" );
				if ( cacheFileName != null && (cacheFileName.equals( "audio_cache.dat" )
									|| cacheFileName.equals( "Podcast17425_cache.dat" )))
				{
					// Loading either of the two cache files this screen uses can change which
					// cache items should be visible.
					updateCacheMenuItems( );
				}
			}
			
			else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					updateCacheMenuItems( );
				}
			}
			
			// If the file has been downloaded and can now be played, change
			// the caching status.
			else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals( action )
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					// The cached copy is now playable, so the progress bar goes away and the menu
					// switches from Download to Delete.
					hideDownloadProgress( );
					updateCacheMenuItems( );
					setCacheStatusText( CacheState.DOWNLOADED );
					
					if ( cacheService != null && playlist != null )
					{
						int position;
						
						// -1 marks "this episode is not playing", in which case only the state is
						// stored and the saved progress is kept.
						position = -1;
						
						if ( isPlayingCurrentTrack( ))
						{
							position = audioService.getPosition( );
						}
						
						if ( position != -1 )
						{
							// While this track plays, its live position is stored together with
							// the DOWNLOADED state.
							cacheService.setProgressAndState( fromUri, position, CacheState.DOWNLOADED );
						}
						else
						{
							cacheService.setState( fromUri, CacheState.DOWNLOADED );
						}
					}
				}
			}
			else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					// The deleted message stays for 4500 ms. The status is then rebuilt from the
					// service's play state, or from the cache state when idle or unbound, and the
					// menu is refreshed.
					setStatusMessage( context.getString( R.string.status_deleted ));
					
					if ( uiHandler != null )
					{
						uiHandler.postDelayed( new Runnable( )
							{
								@Override
								public void run( )
								{
									// If the audio service is available, sync the tracks. Otherwise,
									// set to the normal state.
									if ( audioService != null )
									{
										if ( audioService.isPlaying( ))
										{
											setCacheStatusText( CacheState.PLAYING );
										}
										else if ( audioService.isPaused( ))
										{
											setCacheStatusText( CacheState.PAUSED );
										}
										else if ( cacheService != null )
										{
											setCacheStatusText( cacheService.getState( getCurrentKey( )));
										}
									}
									// No audio service is available, set to the corresponding cache state.
									else if ( cacheService != null )
									{
										setCacheStatusText( cacheService.getState( getCurrentKey( )));
									}
									
									updateCacheMenuItems();
								}
							}, 4500 );
					}
					
					Toast.makeText( Podcast17425_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
				}
			}
			else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					// A cancelled download shows CANCELLED and brings the Download item back.
					setCacheStatusText( CacheState.CANCELLED );
					updateCacheMenuItems( );
				}
			}
			// If an error occurs, display error in status bar.
			else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					String errorString;
					
					errorString = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE" );
					// A non-empty error message from the broadcast is shown as it is; otherwise
					// the generic ERROR description is used.
					if ( errorString != null && errorString.length( ) > 0 )
					{
						setStatusMessage( context.getString( R.string.error_message, errorString ));
					}
					else
					{
						setCacheStatusText( CacheState.ERROR );
					}
					updateCacheMenuItems( );
				}
			}
			// A status change.
			else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals( action ))
			{
				String filename;
				
				filename = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FILE" );
				
				if ( filename != null && filename.length( ) > 0
					&& filename.equals( getCurrentKey( )))
				{
					String stateString;
					
					stateString = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.STATUS" );
					if ( stateString != null )
					{
						CacheState state;
						
						// STATUS must be the exact name of a CacheState constant, or valueOf
						// throws; a missing STATUS is ignored.
						state = CacheState.valueOf( stateString );
						
						setCacheStatusText( state );
						
						updateCacheMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to downloader progress, cancellation and errors for the shown episode's uri, updating
	 * the status line, the download bar and the cache menu items.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String	action;
			
			action = intent.getAction( );
			
			// Show the download progress of the current file.
			if ( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					long totalBytes;
					long progressBytes;
					
					progressBytes = intent.getLongExtra( "com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0 );
					totalBytes = intent.getLongExtra( "com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0 );
					
					// With a known total, the status shows "x of y" and the bar is updated. With
					// an unknown total of 0, only the byte count so far is shown.
					if ( totalBytes > 0 )
					{
						setStatusMessage( TimeFormatter.formatProgress( context, progressBytes, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize )));
						
						int progressVal, maxVal;
						
						// Both values go through the same TimeFormatter.toProgressUnits
						// conversion, so max and progress share one scale in the int-based
						// ProgressBar.
						progressVal = TimeFormatter.toProgressUnits( progressBytes );
						maxVal = TimeFormatter.toProgressUnits( totalBytes );
						
						if ( downloadProgress == null )
						{
							downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
						}
						
						if ( downloadProgress != null )
						{
							downloadProgress.setMax( maxVal );
							downloadProgress.setProgress( progressVal );
							// The bar hides itself once progress reaches the maximum.
							downloadProgress.setVisibility( progressVal < maxVal ? View.VISIBLE : View.GONE );
						}
					}
					else
					{
						setStatusMessage( TimeFormatter.formatBytes( context, progressBytes, context.getString( R.string.downloading_x_bytesize )));
					}
					
					updateCacheMenuItems( );
				}
			}
			else if ( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					setCacheStatusText( CacheState.CANCELLED );
					
					// The bar is hidden and the menu refreshed so Download is offered again.
					hideDownloadProgress( );
					
					updateCacheMenuItems( );
				}
			}
			// If an error occurs, display error in status bar.
			else if ( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals( action ))
			{
				String fromUri;
				
				fromUri = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.FROM_URI" );
				if ( fromUri != null
					&& fromUri.length( ) > 0
					&& fromUri.equals( getCurrentKey( )))
				{
					String errorString;
					
					errorString = intent.getStringExtra( "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE" );
					if ( errorString != null && errorString.length( ) > 0 )
					{
						setStatusMessage( context.getString( R.string.error_message, errorString ));
					}
					else
					{
						setCacheStatusText( CacheState.ERROR );
					}
					
					// Hidden on error as on cancel, so a stalled bar does not stay on screen.
					hideDownloadProgress( );

					updateCacheMenuItems( );
				}
			}
		}
	}
}
