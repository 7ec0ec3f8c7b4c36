/*
 * Lists podcast episodes in a RecyclerView and controls their playback, caching, sharing and
 * track-info display through a bound audio service, a bound cache service and a playlist manager
 * service reached by intents and local broadcasts. The playlist is either built at once from
 * resource arrays or loaded or expanded by the manager, whose broadcasts hand it back through a
 * static holder; each new playlist is synced with the audio service and pushed into the adapter.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Service connections and cache broadcasts start a CacheSyncTask that reconciles
 * cache entries with files and playback state.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.Playlist.PlaylistSource;
import com.mivorio.dev5592.app130677.Playlist.RepeatMode;
import com.mivorio.dev5592.app130677.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, item-click and context-menu listener, so the adapter created in
 * refreshAdapter receives this instance for every callback role.
 */
public class Podcast39127 extends MivorioActivity
    implements View.OnClickListener, PlaylistListener.ItemClickListener,
                PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
                PlaylistAdapter.AdapterContextListener {
	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
	 * the download and download-and-play entries (groups 12 and 11).
	 */
	private static boolean downloadOptionsEnabled = true;
	
	/**
	 * Shared checker that isParentReachable asks with the "material" key; being static, one
	 * instance serves every activity of this class.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor, and it is later
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * Together with pendingItemIndex, remembers which set-as action (1 ringtone, 2 notification, 3
     * alarm, as mapped in setAudioAsPermitted) and which playlist row wait across a dialog, the
     * settings screen or a permission request; -1 means nothing is pending, and every outcome
     * resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Text shown by the track info dialog (id 2): showTrackInfo writes these, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation under matching
     * bundle keys.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Root of the inflated track info layout, created in onCreateDialog(2) and searched both when
     * the dialog is prepared and when its scroll offset is saved.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description scroll view; captured on save only while the
     * dialog shows, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by
     * showTrackInfo for each new item.
     */
    int trackInfoScrollY;
    
    /**
     * Last text passed to setTrackTitle, saved under "StatusText" so the title view can show it
     * again after recreation.
     */
    private String statusText;
    /**
     * The activity's playlist; null until built or loaded, and replaced wholesale by the audio
     * service's copy on connect or by the manager's copy on a load or expand broadcast.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    /**
     * Created lazily once and then reused, so a new status message replaces the text of the same
     * toast object instead of creating another one.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Most recent CacheSyncTask; a new one is assigned whenever a sync is started, and onStop
     * cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured at the end of onCreate; stays -1 when no default display is
     * returned.
     */
    private int initialRotation = -1;
	/**
	 * Refresh action item; null before the options menu exists or when the refresh entry was
	 * removed, in which case spinner requests are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu shows
	 * the spinner once it finds the item, and the flag survives recreation through the saved
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
	 * when the playlist is set up.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
    
	// Indicates that the activity is restarting after configuration change
	private boolean configChanging;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; chooses between asking
	 * the manager for the saved file and building the list directly, and gates the save in onStop
	 * and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	
	// used to indicate that the audio service should be bound
    private boolean audioBindRequested = false;    
    // used to indicate that the audio service is bound
    private boolean audioServiceBound = false;
    /**
     * Cache counterparts of the audio bind flags: onStart starts and binds only when neither is
     * set, and onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean cacheStartRequested;
    private boolean cacheServiceBound;
    /**
     * Restored from and saved under the bundle key "LastBad7Html"; isNewBadHtml compares a URL
     * against it before a live-stream info download is started.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel both clear
     * it, and onPrepareDialog(2) fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); parcelled into the saved
     * state so that a recreated activity treats the fetch as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * When set and an audio service is present, index 0 is played, subject to the same idle check
     * as autoPlayTrack; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * whichever of refreshAdapter and the audio connection first sees both a playlist and the
     * service, even when the service is busy and nothing is played.
     */
    private int autoPlayTrack = -1;
    /**
     * These three start false; onContextItemSelected acts on groups 1, 2 and 3 only when the
     * matching flag is true.
     */
    private boolean setRingtoneAllowed = false;
    private boolean setNotificationAllowed = false;
    private boolean setAlarmAllowed = false;
    /**
     * Gates the share entry (group 4) in the item context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is kept and shown as an action if room allows, or
     * removed from the options menu.
     */
    private boolean showShareAction = true;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusSource pendingLoad;
    
	/**
	 * The fetch currently producing track info: a Downloader for live streams, an AssetInfoTask
	 * for assets or a RemoteInfoTask otherwise; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	
	private int initialMarkerA = 0xdfffffff;
	private int initialMarkerB = 0xdfffffff;
	
	/**
	 * Service references taken from the binders; audioService is cleared in onDestroy and
	 * cacheService in onStop, so both may be null whenever the services are not bound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Decides what the next blinker tick does to the current-time view; each tick applies it and
	 * then flips it.
	 */
	private boolean blinkVisible = false;
	
    /**
     * Created in onCreate; many methods read its adapter without a null check, so it must exist
     * before any service callback or broadcast arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * A Handler built without arguments uses the looper of the constructing thread, here the main
     * thread, so runnables posted to it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
	
    /**
     * Connection for the audio service, bound in onStart and when playTrackAt finds no binding; on
     * connect it reconciles the two playlists, starts a cache sync and serves any pending
     * auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance;
            // the checks below still guard against a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            
            audioServiceBound = true;
            
            // Playlist reconciliation and auto-play need both sides; without a playlist only the
            // bound flag and the menu are updated here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // A service with no or an empty playlist simply adopts the activity's one, so the
                // list screen and the player share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // initialize the audio service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);    
                } else  if (playlist.isSamePlaylist(servicePlaylist)) {
					// Audio service is 'reclaiming' at attach time
                    // Activity must be returning after having been destroyed/restarted
                    // while the audio service has been running. Use the service's version 
                    // of the playlist to retain progress. 
                    playlist = servicePlaylist;
                    // The adopted service playlist also replaces the one the adapter shows, so row
                    // states reflect the service's progress.
                    audioService.playerType = 2;
                    audioService.setActive(true);
					
					// refresh the playlist adapter
	                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                
	                // The adapter may not exist yet when the service connects before the playlist
	                // arrived; refreshAdapter will create it later with the current playlist.
	                if (adapter != null) {
	                    adapter.setPlaylist(servicePlaylist);
	                }
                }
                
                // Now that the audio service state is known, a sync can mark the playing,
                // streaming or paused row in the cache and stop stale PLAYING or STREAMING states.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                	cacheTask.execute();
                }
                
                // Idle means stopped, or paused on another playlist; for example, paused on this
                // same playlist gives false, so the paused episode is not replaced.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The auto-play request is cleared in every case so it cannot fire on a later
                // connection; autoPlayFirst is cleared too because a specific track wins.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }            
            
            // Redraws the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays, which lets playTrackAt
            // still use it and request a new bind.
            audioServiceBound = false;
        }
    };
    
    /**
     * Connection for the cache service bound in onStart; it points the service at its cache files,
     * gives the adapter its status source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            
            cacheServiceBound = true;
            
            // The same two calls are repeated in onStart when the service is already bound, so the
            // file selection is renewed each time the activity becomes visible.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast39127" + "_cache.dat");
            
            // Update the audio service to reflect the current cache status
            if (audioService != null && playlist != null) {
                // When the audio service is still playing this playlist, it is re-activated so it
                // reflects the newly available cache status.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            
            // The adapter reads per-row download state from the cache service; the source is
            // removed again on disconnect and in onStop.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null){
                adapter.setCacheStatusSource(cacheService);
            }
            
            // A sync is started from here too because this connection can arrive after the audio
            // one, whose sync then ran without a cache service and changed nothing.
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
            	cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its status source so rows stop querying a service that is gone.
            cacheServiceBound = false;
            pendingLoad = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    /**
     * Each tick alternates the current-time view between visible and invisible; for example, with
     * blinkVisible false the view is hidden and the flag flips to true, so the next tick shows it
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
				
		}
	});
    /**
     * Polls the audio service position into the seek bar and current-time text, then reposts
     * itself on the seek bar every 1000 ms for as long as the service is playing; it ends on its
     * own once playback stops or seekBar is null.
     */
    private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
		    if (audioService != null) {
			    if (seekBar != null) {
			        int pos = audioService.getPosition();
			
			        // A position of -1 means the service has none, so the time text shows 0:00
			        // instead of a formatted value.
			        if (pos != -1) {
			        	seekBar.setProgress(pos);
			
				        // update the current time view
				        if (currentTimeView == null) {
							// The time view is looked up once and cached; later runs reuse the
							// field.
							currentTimeView = (TextView)findViewById(R.id.time_current);
						
						}
				
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(pos));
						}
			    	}
			    	else {
			      		seekBar.setProgress(pos);
				
				        if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
			        
			        	}
			
			        	if (currentTimeView != null) {
							currentTimeView.setText("0:00");
			        	}
		    	    }
			
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(this, 1000);
			        }
				}
		    }
		}};

	/**
	 * requestCode keeps pending intents apart: with flags 0 a matching existing PendingIntent
	 * would be returned with its old extras, so callers pass RequestCodes.next() to get a distinct
	 * one per track.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		PendingIntent result = PendingIntent.getService(context, requestCode, intent, 0);
		
    	return result;
    }
	
	/**
	 * Builds the explicit PLAY intent for AudioService carrying the track index, player type,
	 * playlist id, manager action prefix and an optional title.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
	    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
	        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast39127_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
		    intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        
		// A nested pending intent to the playlist manager that loads the saved playlist file
		// travels with the play intent, with its own fresh request code.
		Intent loaderIntent = Podcast39127_PlaylistManager.createLoadIntent(context, "Podcast39127_playlist.json");
        PendingIntent loaderPending = PendingIntent.getService(context, RequestCodes.next(), loaderIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loaderPending);
		
    	return intent;
    }
    
    
    /**
     * Builds share text of the form title (album, artist, date) uri and wraps it in the
     * listening_to string; for example title "Ep1" with only artist "Ann" gives "Ep1 (Ann) "
     * followed by the uri.
     */
    private String formatTrackLabel(AudioItem item) {
    	Date date;
    	String songInfo;
    	String fixedLabel;
    	String yearString;
        String artistString;
        String albumString;
		String labelString = "";
		
    	// A null item leaves labelString empty, so the result is the listening_to template with an
    	// empty argument.
    	if (item != null) {
            String title = item.title;
    		if (title != null && title.length() > 0) {
    			albumString = item.album;
		        artistString = item.artist;  
		        yearString = item.date;
    	    	boolean hasYear = yearString != null &&  yearString.length() > 0;
    		    boolean hasArtist = artistString != null &&  artistString.length() > 0;
    		    boolean hasAlbum = albumString != null &&  albumString.length() > 0;
    	    	
    	    	// Only the first part present inside the parentheses lacks the ", " prefix; the
    	    	// branches below exist to place that separator correctly.
    	    	labelString = title;
    		    if (hasAlbum || hasArtist || hasYear) {
    	    		songInfo = "";
    	    		if (hasAlbum) {
						songInfo += albumString;
    	            
						if (hasArtist) {
    	            	    songInfo += ", " + artistString;
    	            	}
    	        
    	        		if (hasYear) {
								// The raw date string is parsed and then formatted with an
								// abbreviated month and a date, so its look depends on the device
								// locale.
								date = DateParser.parse(yearString);
    	            
								songInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    	        		}
					}
    	        	else {
    	        		if (hasArtist) {
    	        			songInfo += artistString;
    	            
    	        			if (hasYear) {
								date = DateParser.parse(yearString);
    	            
								songInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    	        			}
    	        		}
					
    	        		else {
    	        			if (hasYear) {
									date = DateParser.parse(yearString);
    	            
									songInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    	        			}
    	        		}
    	        	}
					
    	        	labelString += " (" + songInfo + ")"; 
		    	}
				
    	    	// The title is non-empty in this branch, so the space before the uri is always
    	    	// added here.
    	    	if (labelString.length() > 0) {
					labelString += " ";
    	    	}
				
    	    	labelString = labelString + item.uri;
    		}
    		else {
    			// Without a title the label is just the uri, and stays empty when the uri is null
    			// or empty.
    			fixedLabel = item.uri;
				
    			if (fixedLabel != null && fixedLabel.length() > 0) {
					labelString = item.uri;
    			}
    		}
    	}
		    
		// The result always comes from the listening_to string resource, with labelString
		// substituted into it.
		fixedLabel = getString(R.string.listening_to, labelString);
		
    	return fixedLabel;
    }
	
    /**
     * Runs a set-as action once WRITE_EXTERNAL_STORAGE is held; type doubles as the permission
     * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
     * notification and alarm.
     */
    private void setAudioAsPermitted(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;

        // When the permission is missing, the pending fields stay set so the permission result can
        // finish the action with the same row.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why write access to the external storage is needed
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog installs this listener on both buttons, so which
                        // separates OK, which requests the permission, from Cancel, which drops
                        // the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39127.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                                
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                                
                        }
                    }
                };
                // Dismissing the dialog by back or outside touch also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }};
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } 
            else {
                // request the permission. The result will be called in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Types outside 1 to 3 do nothing here, but the pending fields are still cleared
            // below.
            switch(type) {
                case 1:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
                
                case 2:
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
                case 3:
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    // Requests that the playlist be loaded from its saved file
    private void loadPlaylistFile(long intervalMS) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver; onCreate passes 86400000 ms (24 hours) or 0 when a track-info
        // dialog is pending.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.LOAD", null, this, Podcast39127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39127_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", intervalMS);
        startService(intent);            
    }
    
    /**
     * Turns a track-info fetch result into dialog text and shows the info dialog; the work is
     * posted to the main-thread handler because results can be delivered from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result ) {
    	
        // The fetch is over, so task and item are cleared; this also stops onSaveInstanceState
        // from saving the item as still being fetched.
        trackInfoTask = null;
        trackInfoItem = null;  
		
        if (handler != null) {
			// The progress dialog is removed rather than dismissed, so a later showDialog(3)
			// builds a new one and runs onPrepareDialog again.
			handler.post(new Runnable() {
				
				public void run() {
					removeDialog(3);

					// Without metadata only the item title is shown and the shoutcast section is
					// empty, which onPrepareDialog hides.
					if (result == null || result == DownloadResult.empty()) {
						String shoutcast = "";
						String title = "";
						
						title = item.title;
						
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcast;
					}	
					else {
						String cr = System.getProperty("line.separator");
						String shoutcast = "";
						// With a song title the dialog title becomes the item title, two line
						// separators and the song title; for example "Radio", blank line, "Song".
						boolean noTitle = result.getSongTitle().length() == 0;
						String title = noTitle ? item.title : item.title + cr + cr + result.getSongTitle();
						
						// A non-zero status is shown as online; the lines below add listener
						// counts, peak, maximum and bitrate, one per line.
						boolean isOnline = result.status != 0;
						
						shoutcast += (isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + cr
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + cr
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + cr
								+ getString(R.string.metadata_bitrate, result.bitrate);
							
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcast;
					}
					// Artist, album and year are blanked for every item, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
	
					// Each new item starts at the top of the description rather than at the
					// previous item's scroll position.
					trackInfoScrollY = 0;
	
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
		}

    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * a private preferences file and shows the given text; menu items pass null, so only the
     * repeat indicator shows a toast.
     */
    private void applyRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        // save to shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677" + ".SoundBoardActivity", MODE_PRIVATE);
        
        // commit writes synchronously on the calling thread, so the stored mode is in place when
        // the method returns.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
            	editor.putString("REPEAT_MODE", mode.name());
            	editor.commit();
            }
        }
        
        // Null or empty text skips the toast entirely.
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Shows an OK/Cancel dialog that routes both buttons to one listener; the cancel listener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, which in
     * onPrepareDialog(3) shows empty info instead of downloading.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Records the text for the saved state and shows it in the track title view, looking the view
     * up only when the cached reference is null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        
        // playTrackAt and onStop clear the cached view, so it is looked up again after the layout
        // may have changed.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the user to allow system-settings writes; OK opens the system screen for this package
     * with request code 50, and onActivityResult(50) resumes the action with the stored type and
     * index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        // The result only says the screen closed; onActivityResult rechecks
                        // canWriteSettings itself instead of trusting resultCode.
                        startActivityForResult(intent, 50);
                        break;
                        
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                        
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
        
    }
    
    
    /**
     * Makes index current in the playlist, hands the playlist to the audio service and starts the
     * service's play action for that track, resuming at the progress the cache service stored.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        // The item is taken from the adapter rather than the playlist, so nothing plays when no
        // adapter exists yet or the index has no item.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The play action string comes from the service, so the intent goes to the exact
            // service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            
            if (cacheService != null) {
                // A stored progress of 0 or more is passed as SEEK_TO; a negative value means
                // none, and playback starts at the beginning.
                int startMS = cacheService.getProgress(item.uri);
                if (startMS >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", startMS);
                }
            }
	        startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up afresh.
            trackTitleView = null;
            
            // audioService can still be set after onServiceDisconnected, which only clears the
            // flag, so a new bind is requested here with the same intent.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection , Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Hands a playlist item to SetRingtoneService as ringtone, notification or alarm sound, after
     * checking mounted external storage, a valid index, a non-live item and, for ringtones, a
     * phone radio; each refusal shows a toast naming the sound type.
     */
    private void setAudioAs(int index, int type) {
        // Checked first, so no other condition is examined when storage is not mounted.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Only ringtones need a phone; notification and alarm sounds pass this check on
                // devices without one.
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                // The service gets the item, the playlist's folder and the RingtoneManager type;
                // its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: 
            return getString(R.string.ringtone);
            
            case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
            
            case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Builds "podcast_event" from the lowercased "Podcast" and "_event".
     */
    private static String getAnalyticsEventName() {
        String result = "Podcast".toLowerCase() + "_" + "event";

        return result;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file, and shows the refresh spinner until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39127_PlaylistManager.class);
        // The expander only carries name, source, shuffle, repeat and detail class; the tracks
        // come from the array ids added to the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast39127/podcast_playlist_20";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39127" + "_Episode";
        
        // The manager receives this template playlist through its static holder rather than
        // through the intent.
        Podcast39127_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39127_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39127_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39127_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39127_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39127_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        // SAVE_AFTER_EXPANDING is set, so the result is written to the same file that
        // loadPlaylistFile reads.
        startService(intent);

        showRefreshSpinner();
    }

    // Refresh the adapter and start any pending auto-play track
    private void refreshAdapter() {
        // Creates the adapter on first use, otherwise feeds it the current playlist and cache
        // source, restores the list position and then serves a pending auto-play request.
        if (recyclerView == null) {
            return;
        }
        
        // The first adapter gets cacheService as it is now, possibly null; the cache connection
        // sets the source later.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new  PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39127);
            recyclerView.setAdapter(adapter);
        }
        
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
            if (adapter != null) { 
                adapter.setPlaylist(playlist);
                
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        // The position comes from preferences written in onPause, so a rebuilt list returns to
        // where the user left it.
        restoreScrollPosition();
        // Auto-play waits for both the playlist and the audio service; if the service is not bound
        // yet, the audio connection performs this step instead.
        if (playlist != null && audioService != null) { // Already started audio service
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
            
                // Don't go abruptly changing the episode that is currently playing
                if (isStopped || audioService.isPaused() && !isCurrent) {
                    // && binds tighter than ||, so the test reads stopped or (paused and not
                    // current); playing, or paused on this playlist, blocks auto-play.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }    
            else if (autoPlayFirst) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
            
                // Don't go abruptly changing the episode that is currently playing
                if (isStopped || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }
	
    /**
     * Prefers the playlist's shuffle mode, then the audio service's, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls the list to the index saved under "listIndex" in this activity's own preferences
     * file, 0 if none was saved.
     */
    private void restoreScrollPosition() {
        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int index = prefs.getInt("listIndex", 0);
     
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }   
    }
    /**
     * Saves the first fully visible row under "listIndex" plus the playlist's playback state name
     * and current track index; nothing is written when the layout manager is missing.
     */
    private void saveScrollPosition() {
        // save the current list position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        
            
            // When no row is fully visible the index falls back to 0, so restoring then shows the
            // top of the list.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
        
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    
                    // also save the player state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        
                        int track = playlist.getCurrentIndex();
                        
                        editor.putInt("currentTrack", track);
                    }
                    
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    // Whether this activity's playlist is the one loaded in the audio service
    private boolean isPlaylistPlaying() {
        // Being loaded does not mean playing: a stopped or paused service holding this playlist
        // still counts as true here.
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Below API 23 no runtime grant exists for writing system settings, so true is returned; from
     * API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }
    
    /**
     * Defaults to true when no TelephonyManager is returned; PHONE_TYPE_NONE marks a device
     * without a voice radio, which setAudioAs uses to refuse ringtones.
     */
    private boolean hasPhone() {
        boolean result = true; 
        TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tele != null) {
            result = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }
    
    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view to show progress, or, when the menu is not built yet,
     * sets a flag that onCreateOptionsMenu acts on.
     */
    private void showRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }

    /**
     * The flag is cleared even without a menu item, so a deferred spinner is not shown after the
     * work has ended.
     */
    private void hideRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	
    	startProgressWhenReady = false;
    }
    /**
     * Writes the playlist to the JSON file through the manager; the playlist itself travels via
     * setCurrentPlaylist, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.SAVE", null, this, Podcast39127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39127_playlist.json");
        // Must precede startService so the manager finds this playlist when it handles SAVE.
        Podcast39127_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
    }

    // Carries the audio service's playback position over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; with a service that holds no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.ensureInitialized();
                // Callers assign the field playlist to newPlaylist before calling, so this
                // compares the service's playlist with the new one; when they match, the index is
                // left alone.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist is left untouched: no index, state
                    // or playlist change.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept only when its item there is the one the
                    // service is actually on; otherwise the service's current item is searched in
                    // the new list, by item first and then by uri.
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistTrack = audioService.getCurrentItem();
                        if (servicePlaylistTrack != null) {
                            pos = newPlaylist.indexOf(servicePlaylistTrack);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(servicePlaylistTrack.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    // For example, a current item sitting at row 5 of the reloaded list makes 5
                    // current; when it is not found, pos stays -1 and the index is not changed.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new playlist takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service is switched to the new object so later progress is recorded in the list
            // this activity shows.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
	
    /**
     * Background pass over the playlist that repairs cache entries against files on disk and the
     * audio service's state, returning whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// Becomes the Boolean result that onPostExecute casts back.
			boolean hasChange = false;
			// A local copy of the service field, because onStop can null the field while this task
			// runs.
			final AudioCacheService cacheService = Podcast39127.this.cacheService;
			
			// Work needs both a playlist and a cache service; otherwise false is returned and
			// nothing is redrawn.
			if ((playlist != null) && (cacheService != null)) {
				// Both flags come from the same external-storage check: file existence tests need
				// it, and queued downloads are only resumed when it holds.
				boolean usingCache = StorageUtils.isExternalStorageAvailable();
				boolean hasExternal = StorageUtils.isExternalStorageAvailable();
					
				// With an audio service present, playback-related states are also fixed; the
				// branch without one further down only checks files.
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// isCurrentItem is used below only together with isCurrentPlaylist, so the
					// empty item just keeps the comparison well defined.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					
					// isCancelled is checked on each row, so onStop's cancel stops the walk at the
					// next item.
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i); 
						
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							// Only URIs the cache service tracks are examined; others have no
							// entry to repair.
							if (cacheService.isTracked(url)) {
								CacheItem cacheitem = cacheService.getItem(url);
								boolean hasFile = true;
								
								// A pinned entry whose file name is empty or whose file is gone
								// gets unpinned; for example, a pinned download deleted outside
								// the app ends unpinned.
								if (cacheitem.pinned) {
									hasFile = cacheitem.fileName != null && cacheitem.fileName.length() > 0
											&& usingCache && cacheService != null && (new File(cacheService.getFilePath(cacheitem.fileName))).exists();
							    	
									if (!hasFile) {
										cacheService.setPinned(url, false);
										hasChange = true;
									}
									
								}
								else if (cacheitem.state == CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED entry is pinned when its file exists
									// and reset to NONE otherwise; either way hasChange is set.
									hasFile = cacheitem.fileName != null && cacheitem.fileName.length() > 0
											&& usingCache && cacheService != null && (new File(cacheService.getFilePath(cacheitem.fileName))).exists();
	
									if (hasFile) {
										cacheService.setPinned(url, true);
									}
									else {
										cacheService.setState(url, CacheState.NONE);
									}
									
									hasChange = true;
								}
								
								// The state is read from the entry fetched before the updates
								// above.
								CacheState state = cacheitem.state;
								
								// A QUEUED remote, non-live item restarts its download when
								// external storage is available.
								if (hasExternal && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING){
									// PLAYING or STREAMING is kept only on the row that is
									// actually current in the service; any other such row becomes
									// STOPPED.
									if (!(isCurrentPlaylist && isCurrentItem)) {
										cacheService.setState(url, CacheState.STOPPED);
										hasChange = true;
									}
								}
							}
						
							// For the service's current row the state is set from the live player:
							// playing and streaming gives STREAMING, playing otherwise PLAYING,
							// paused PAUSED; a stopped player leaves the entry as it is.
							if (isCurrentPlaylist) {
								if (isCurrentItem) {
									AudioCacheService service = null;
									CacheState state = CacheState.NONE;
									
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											state = CacheState.STREAMING;
											service = cacheService;
										}
										else {									
											state = CacheState.PLAYING;
											service = cacheService;
										}
									}
									else if (audioService.isPaused()) {
										state = CacheState.PAUSED;
										service = cacheService;
									}
										
									if (service != null) {
										service.setState(url, state);
										hasChange = true;
									}
								}
							}
						}
					}
				}							
				else {
					// Without an audio service only the pinned and downloaded file checks run;
					// queued and playing states are left alone.
					int count = playlist.size();
					
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i); 
							
						if (item != null) {
							String url = item.uri;
							
								if (cacheService.isTracked(url)) {
									CacheItem cacheitem = cacheService.getItem(url);
									boolean hasFile = true;
									
									if (cacheitem.pinned) {
										hasFile = cacheitem.fileName != null && cacheitem.fileName.length() > 0
												&& usingCache && cacheService != null && (new File(cacheService.getFilePath(cacheitem.fileName))).exists();
							    	
										if (!hasFile) {
											cacheService.setPinned(url, false);
											hasChange = true;
										}
										
									}
									else if (cacheitem.state == CacheState.DOWNLOADED) {
										hasFile = cacheitem.fileName != null && cacheitem.fileName.length() > 0
												&& usingCache && cacheService != null && (new File(cacheService.getFilePath(cacheitem.fileName))).exists();
		
										if (hasFile) {
											cacheService.setPinned(url, true);
										}
										else {
											cacheService.setState(url, CacheState.NONE);
										}
										
										hasChange = true;
									}
								}
							}
						}
				}
								
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// Autoboxed to a Boolean for onPostExecute.
			return hasChange;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread, so notifying the adapter here is allowed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result; 
			
			// Redraws only when the task changed something, was not cancelled and the list still
			// exists.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    	
    }
    /**
     * Handles playlist manager broadcasts: installs loaded or expanded playlists, falls back to
     * expansion when no saved file loads, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// Loaded from the saved file: the playlist is installed, synced, shown and saved
        	// again.
        	if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the field is replaced, so it asks whether the service has no
            	// playlist or the previous one.
            	boolean currentPlaylistIsPlaying = audioService != null && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
            	RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the field changes, so the previous playlist's shuffle mode carries
                // over; repeat is reset to OFF.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast39127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                	playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	// Called after the field is set, which syncWithServicePlaylist relies on when
                	// comparing.
                	syncWithServicePlaylist(playlist);
                	refreshAdapter();
                	// Saving right after loading rewrites the file from the playlist as installed
                	// here.
                	savePlaylist();
                	// When the service held no playlist or the old one, it gets the new object so
                	// both sides stay on one playlist.
                	if (currentPlaylistIsPlaying) {
                    	audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
                	}
                	
                	supportInvalidateOptionsMenu();
                } 
                
            }
            else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays; the
                // spinner shown there stays until the expanded or error broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same installation as the loaded case, except no save is requested here, since
            	// expandPlaylist already asked the manager to save after expanding.
            	boolean currentPlaylistIsPlaying = audioService != null && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
            	RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast39127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                	playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	syncWithServicePlaylist(playlist);
                	
                	refreshAdapter();
                	if (currentPlaylistIsPlaying) {
                    	audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
                	}
                	supportInvalidateOptionsMenu();                           
                }
                
                // Hidden whether or not a playlist came back, so the spinner does not stay on
                // after an empty result.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING has an effect, ending
                // the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    
                    switch(status) {
                        
                        case ERROR_EXPANDING:
                           	hideRefreshSpinner();
                        	break;

                        default:
                        	break;
                    }
                   
                }
            }
        }
    }
	
    /**
     * Registered in onStart for the two SetRingtoneService broadcasts and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }
	
    /**
     * Reacts to audio service broadcasts only while this activity's playlist is loaded in the
     * service; broadcasts about another playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaylistPlaying compares playlists only, so this also passes while the service is
			// stopped or paused on this playlist.
			if (!isPlaylistPlaying()) { 
			    return;
			}
			
			// A playback state change redraws every row so play and pause indicators follow the
			// service.
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
		        // update the play/pause buttons
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();

	        	if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
		        
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				
		        // Position updates apply only while seekBar is set.
		        if (seekBar != null) {
		        	int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(pos);
	            
		            if (currentTimeView == null) {
		                currentTimeView = (TextView)findViewById(R.id.time_current);
		            }
	    	        if (currentTimeView != null) {
	        	        currentTimeView.setText(TimeFormatter.formatMillis(pos));
	            	}
		        }
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
		        // An error text replaces the track title and is kept in statusText, so it survives
		        // recreation.
		        String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
		        if (message != null) {
		            setTrackTitle(message);
		        }
			}
		}
    }
    
    /**
     * Reacts to cache service broadcasts: redraws on status changes, reports deletions of rows in
     * this playlist, resyncs when a cache file finishes loading and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Any status change may alter several rows, so the whole list is redrawn.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	        	if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
	        	// The toast is shown only when the deleted uri belongs to a row of this playlist.
	        	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

	        	if (fromUri != null && fromUri.length() > 0 && playlist != null) {
	        		int index = playlist.indexOfUri(fromUri);
	        		
	        		// indexOfUri returns -1 for a uri not in the playlist.
	        		if (index != -1) {
						Toast.makeText(Podcast39127.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	        		}
	        	}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
	            // Only the two files this screen selects in the cache service, the shared file and
	            // the per-activity file, trigger a resync.
	            String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
	            if (filename != null) {
	                if (filename.equals("audio_cache.dat") ||
	                        filename.equals("Podcast39127" + "_cache.dat")) {
	                    cacheTask = new CacheSyncTask();
	                    if (cacheTask != null) {
	                    	cacheTask.execute();
	                    }

	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
	                }
	            }
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) { 
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
	            // Empty messages are skipped, so no blank toast appears.
	            String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
	            if (message != null && message.length() > 0) {
	            	Toast.makeText(Podcast39127.this, message, Toast.LENGTH_LONG).show();
	            }
			}
    	}
    }
    
	/**
	 * Analytics title comes from the same string resource used for the toolbar title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		final int resId = R.string.Podcast39127_activity_title;
		return getString(resId);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type reported for this screen.
		return "Podcast";
	}
	
	// Should the activity apply the custom window color?
	@Override
	protected boolean getHandleCustomWindowColor() {
		// The base class gets false, so no custom window color is applied here.
		boolean result = false;
		
		return result;
	}
	
	/**
	 * Parent classes come from a string array resource rather than being fixed in code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        final String[] result = res.getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		boolean result = false;
		return result;
	}
	
	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Podcast39127.navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		boolean result = true;
		
		return result;
	}
	
	/**
	 * Handles the return from the system write-settings screen (request code 50) and passes every
	 * result on to the base class afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
			// setAudioAsPermitted is re-entered, so the storage permission is still checked before
			// the sound is set.
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
		            	setAudioAsPermitted(pendingRequestType, pendingItemIndex);
		            }
	            }
				else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			}
			break;
	    }
	    
		// Reached for code 50 as well, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons: play, pause and stop go to the audio service;
	 * previous and next go to the service only when it holds this playlist and otherwise move the
	 * local index; the indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View v) {
	    if (v != null) {
	        int id = v.getId();
	        
	        // Play hands over this playlist first so the service plays from this screen's list, at
	        // its current index or 0 when there is no playlist.
	        if (id == R.id.play) {
	            if (audioService != null) {
	                audioService.setPlaylist(playlist);
		            audioService.playerType = 2;

	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

	                startService(intent);
		            // Report the play action to analytics
		            String analyticsEventName = getAnalyticsEventName();
		            String analyticsActivityName = getActivityTitleForAnalytics();

		            Analytics.trackEvent("Podcast", "Play", "Podcast39127");
	            }
	        }
	        else if (id == R.id.pause) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	        }
	        else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
	            }
	        }
	        else if (id == R.id.prev) {
	            // When the service holds this playlist it moves the track itself; otherwise only
	            // the list's current index changes and the rows are redrawn.
	            if (isPlaylistPlaying()) {
	                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                
	                startService(intent);
	            }
	            else if (playlist != null) {
	                playlist.previous();
	                // refresh the adapter to reflect the changed position
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.next) {
	            if (isPlaylistPlaying()) {
	                // advance the index
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                
	                startService(intent);
	            }
	            else if (playlist != null) {
	                playlist.next(Playlist.AdvanceReason.MANUAL);
	                // refresh the adapter to reflect the changed position
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        
	        else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // shuffled and switches to SEQUENTIAL.
                ShuffleMode currentMode = getShuffleMode();
                String fixedStatus;
                ShuffleMode shuffle;
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                	shuffle = ShuffleMode.SHUFFLE;
                	fixedStatus = getString(R.string.audio_shuffle_is_on);
                }
                else {
                	shuffle = ShuffleMode.SEQUENTIAL;
                	fixedStatus = getString(R.string.audio_shuffle_is_off);
                }
                // Only the activity's playlist gets the new mode; the toast confirms the result.
                if (playlist != null) {
                	playlist.shuffleMode = shuffle;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(fixedStatus);
                toast.show();
	        }
	        
	        else if (id == R.id.indicator_repeat) {
	            // A missing playlist or repeat mode is treated as OFF.
	            RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
	            // announced by applyRepeatMode.
	            switch (mode) {
	                case OFF:
	                // turn repeat song on
	                applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;
	                
	                case ONE_TRACK:
	                // turn repeat all on
	                applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
	                
	                case ALL_TRACKS:
	                // turn repeat off
	                applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;

	                default:
	                break;
	            }
	        }
	        
	    }
    }

	/**
	 * Opens the episode detail screen for the tapped row after an interstitial ad step.
	 */
	@Override
	public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
		
		Intent intent = new Intent(this, Podcast39127_Episode.class);
		// CLEAR_TOP brings an existing episode screen in this task to the front instead of
		// stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Add the track index as an integer extra
		intent.putExtra("TRACK_INDEX", position);

		// The detail screen gets the playlist through the manager's static holder; only the index
		// travels in the intent.
		Podcast39127_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch is wrapped in an ActivityLaunchAction handed to AdLoader.showInterstitial,
		// which starts the episode screen.
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * menuInfo is the row index; each entry is added with a group id naming the action and the row
	 * index as item id, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
		// Rows outside the playlist get no menu entries at all.
		if (playlist != null) {
			if (playlist.isValidIndex(menuInfo)) {
				AudioItem item = playlist.getItem(menuInfo);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Every playback and download entry needs the cache service; without it only the
				// share entry can appear.
				if (cacheService != null) {
					// isCurrentTrack requires the service to hold this playlist with this row
					// current, which also guarantees audioService is non-null wherever
					// isCurrentTrack is true.
					boolean isSelectedPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isSelectedPlaylist && playlist.isCurrentIndex(menuInfo);
					
					// Remote items not yet downloaded get download, cancel and stream choices;
					// local or downloaded items take the other branch with play and delete.
					if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
				    	if (downloadOptionsEnabled) {
					        CacheState state = CacheState.NONE;
					        String url = item.uri;
					        AudioCacheService service = null;

					        if (cacheService != null) {
				                // service is non-null only for QUEUED, DOWNLOADING, DOWNLOADED or
				                // PLAYING, so showDownload is true exactly when the state is none
				                // of these.
				                state = cacheService.getState(url);
				                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING
				                        || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
				                    service = cacheService;
				                }
					        }
					        
					        boolean showDownload = (service != cacheService);

							// Offer downloading only when the item isn't already queued, downloading or cached
							if (showDownload)
							{
								// Download-and-play is left out while the item streams; the plain
								// download entry is added whenever showDownload holds.
								if (cacheService.getState(item.uri) != CacheState.STREAMING) {
									int titleResId;
									titleResId =  R.string.audio_context_menu_download_and_play;
									
									menu.add(11, menuInfo, 0, titleResId);
								}
						        int titleResId;
							    titleResId =  R.string.audio_context_menu_download;
							    
						        menu.add(12, menuInfo, 0, titleResId);
							}
				    	}
						
				        // For example, state DOWNLOADING hides both download entries above and
				        // adds the cancel entry here.
				        CacheState state = CacheState.NONE;
				        String url = item.uri;
				        AudioCacheService service = null;

				        if (cacheService != null) {
			                state = cacheService.getState(url);
			                if (state == CacheState.DOWNLOADING) {
			                    service = cacheService;
			                }
				        }
				        
				        boolean canCancel = (service == cacheService);
						if (canCancel)
						{
							int titleResId;
						    titleResId =  R.string.audio_context_menu_cancel_download;
						    
					        menu.add(13, menuInfo, 0, titleResId);
							
						}
				        // Stream is offered unless the item already streams, downloads, is
				        // downloaded or plays.
				        state = CacheState.NONE;
				        url = item.uri;
				        service = null;

				        if (cacheService != null) {
			                state = cacheService.getState(url);
			                if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING
			                        || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
			                    service = cacheService;
			                }
				        }
				        
				        boolean showStream = (service != cacheService);

						// Offer streaming only when the item isn't already streaming, downloading or cached
						if (showStream)
						{
							int titleResId;
							titleResId =  R.string.audio_context_menu_stream;
						        menu.add(14, menuInfo, 0, titleResId);
							
						}
						
						// Pause appears only for the current, playing row; stop appears when it is
						// playing or paused.
						if (isCurrentTrack && audioService.isPlaying()) {
						    menu.add(16, menuInfo, 0, R.string.audio_context_menu_pause);
						}
						
						if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						    menu.add(17, menuInfo, 0, R.string.audio_context_menu_stop);
							if (audioService != null &&  audioService.getPosition() > 0) {
					            menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
								
							}
						}
						else {
							// For other rows, rewind is offered when the cache service stored
							// progress for the item.
							if (cacheService.getProgress(item.uri) > 0) {
							    menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
								
							}
						}
				
				    } else {
				    	
					    // This branch reads playback state from the activity's playlist, not from
					    // the service.
					    AudioService.PlaybackState playbackState = playlist.playbackState;
					    // Play is hidden only for the current row while it plays.
					    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						    menu.add(15, menuInfo, 0, R.string.audio_context_menu_play);
					    }
						
						// Only show pause when applicable
						if (isCurrentTrack) {
							// Pause also covers Preparing, so a track still loading can be paused.
							if (playbackState == AudioService.PlaybackState.Playing ||
							    playbackState == AudioService.PlaybackState.Preparing) {
							    menu.add(16, menuInfo, 0, R.string.audio_context_menu_pause);
							}
	
	                        // Show stop for all states except stopped ...
	                        if (playbackState != AudioService.PlaybackState.Stopped) {
	                            menu.add(17, menuInfo, 0, R.string.audio_context_menu_stop);
	                        }	
	                        // Offer rewind once playback has progressed
							if (audioService != null &&  audioService.getPosition() > 0) {
					            menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							if (cacheService.getProgress(item.uri) > 0) {
					            menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
							}
						}
						
						// Delete is offered only for items the cache service reports as
						// downloaded.
						if (item != null && cacheService.isDownloaded(item.uri)) {
						    menu.add(19, menuInfo, 0, R.string.audio_context_menu_delete);
						}
				    }
				}
	            
	            // Share is offered for every valid row while shareEnabled is true.
	            if (shareEnabled) {
	                menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
	            }
				
			}
		}
	}
	
	/**
	 * Dispatches item context menu choices using the group id as the action and the item id as the
	 * row index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int menuItemIndex = item.getItemId();
	    // An item id of -1 carries no row, so the base class handles it.
	    if (menuItemIndex != -1) {
	        int id = item.getGroupId();
	        
	        switch (id) {
	            // Play and stream share one path: playTrackAt lets the service decide how to read
	            // the item.
	            case 15:
	            case 14: {
	                playTrackAt(menuItemIndex);
	                
	                String analyticsEventName = getAnalyticsEventName();
	                String analyticsActivityName = getActivityTitleForAnalytics();

	                Analytics.trackEvent("Podcast", "Play", "Podcast39127");
	            }
	            break;
	            
	            // Groups 1 to 3 first need the write-settings permission; when it is missing, the
	            // request is remembered and the settings screen is offered.
	            case 1: {
	                if (setRingtoneAllowed) {
	                    if (canWriteSettings()) {
	                        setAudioAsPermitted(1, menuItemIndex);
	                    }
	                    else {
	                        requestWriteSettingsPermission(1, menuItemIndex);
	                    }
	                }
	            }
	            
	            break;
	            
	            case 2: {
	                if (setNotificationAllowed) {
	                    if (canWriteSettings()) {
	                        setAudioAsPermitted(2, menuItemIndex);
	                    }
	                    else {
	                        requestWriteSettingsPermission(2, menuItemIndex);
	                    }
	                }
	            }
	            
	            break;
	            
	            case 3: {
	                if (setAlarmAllowed) {
	                    if (canWriteSettings()) {
	                        setAudioAsPermitted(3, menuItemIndex);
	                    }
	                    else {
	                        requestWriteSettingsPermission(3, menuItemIndex);
	                    }
	                }
	                
	            }
	            
	            break;
	            
	            // Shares the row's formatted label as plain text through an ACTION_SEND chooser.
	            case 4: {
	                if (shareEnabled) {   
	                    Intent intent = null;
	                          
	                    if (playlist != null) {
		                    AudioItem entry = playlist.getItem(menuItemIndex);
		                    if (entry != null) {
			                    String label = formatTrackLabel(entry);
			                    
			                    if (label.length() == 0) {
			                        label = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			                    }
			                    
			                    intent = new Intent("android.intent.action.SEND");
		                        intent.setType("text/plain");
		                        intent.putExtra("android.intent.extra.TEXT", label);
		                    }
		                    else {
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    
		                    }
	                    }
	                    else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }
	                    
	                    if (intent != null) {
	                        startActivity(intent);
	                    }
	                }
	            }
	            
	            break;
	
	            // Pause and stop act only when the chosen row is the service's current track of
	            // this playlist.
	            case 16: {
	                if (audioService != null && playlist != null) {
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
		                    audioService.playerType = 2;
		                    audioService.setActive(true);
		                    
		                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                    
		                    startService(intent);
	                	}
	                }
	            }
	            
	            break;
	
	            case 17: {
	                if (audioService != null && playlist != null) {
	                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
		                    audioService.playerType = 2;
		                    audioService.setActive(true);
		                    
		                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		                    
		                    startService(intent);
	                	}
	                }
	            }

	            break;
	
	            // Rewinding the current track seeks the service to 0 and clears its stored
	            // progress; other rows only have their stored progress cleared.
	            case 18: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
		                    audioService.playerType = 2;
		                    audioService.setActive(true);
		                    
		                    audioService.seekTo(0);
		                    
		                    if (cacheService != null) {
		                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
		                    }
		                    rewound = true;
	                	}
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            rewound = true;
                        }
                        
                        // The list is redrawn only when one of the two rewind paths ran.
                        if (rewound) {
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
		                    	adapter.notifyDataSetChanged();
		                    }
                        }

	                }
	            }
	            
	            break;
	            
	            // Download without autoplay: a direct call while the cache service is bound,
	            // otherwise a DOWNLOAD intent that starts it.
	            case 12: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(menuItemIndex);
                        if (entry != null && entry.isRemote() && !entry.type.isLiveStream()) {
                            Intent intent = null;
                            if (cacheService != null) {
                                cacheService.download(entry.uri, false);
                            }
                            else {
	                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", entry.uri);
		                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
	                        }
	
	                        if (intent != null) {
	                            startService(intent);
	                        }
	                    }
	                }
	            }
	            
	            break;
	            
	            // Download and then play: a fresh request code keeps this row's play intent from
	            // being merged with another row's.
	            case 11: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(menuItemIndex);
                        if (entry != null && entry.isRemote() && !entry.type.isLiveStream()) {
                            Intent intent = null;
                            int reqId = RequestCodes.next();
                            PendingIntent action = createPlayPendingIntent(this, playlist, menuItemIndex, entry.title, reqId);
                                
                            if (action != null) {
                                if (cacheService != null) {
                                    // The cache service receives the play intent to fire after the
                                    // download, with autoplay requested.
                                    cacheService.startDownload(entry.uri, false, true, action);
                                }
                                else {
	                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", entry.uri);
		                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
		                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", action);
                                }
                    
                                if (intent != null) {
                                    startService(intent);
                                }
                    
                                // Report download action to Analytics
		                        String analyticsEventName = getAnalyticsEventName();
                                String analyticsActivityName = getActivityTitleForAnalytics();
        
                                Analytics.trackEvent("Podcast", "Play", "Podcast39127");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
	                    }
	                }
	            }
	            
	            break;
	            
	            // Cancel needs a bound cache service; without one the choice does nothing.
	            case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem entry = playlist.getItem(menuItemIndex);
                        if (entry != null) {
		                    cacheService.cancelDownload(entry.uri);
	                    }
	                }
	            }
	            
	            break;
	            
	            // Delete goes directly to a bound cache service, otherwise through a DELETE intent
	            // that starts it.
	            case 19: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(menuItemIndex);
                        if (entry != null) {
                            Intent intent = null;
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(entry.uri);
                            }
                            else {
	                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", entry.uri);
	                        }
	
	                        if (intent != null) {
	                            startService(intent);
	                        }
	                    }
	                }
	            }
	            
	            break;
	            
	            // Track info: setting trackInfoItem before showDialog(3) is what makes
	            // onPrepareDialog(3) start a fetch.
	            case 6:
                if (playlist != null) {
    	            AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
                
	            // Unknown groups go to the base class, which decides the return value.
	            default:
	            return super.onContextItemSelected(item);
	                
	        }
	        
	        return true;
	    }
	    else {
	        return super.onContextItemSelected(item);
	    }
	}

    /**
     * Sets up the list, restores dialog and spinner state from a saved bundle, reads a one-time
     * auto-play request, starts or skips playlist loading and loads the banner ad.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receivers are registered with this manager in onStart, so they only see broadcasts sent
		// inside this app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39127_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		boolean isShowingInfo = false;
		// The accent color is resolved once; the value is later used by AppUtils.getAppName.
		if (themeId == -1) {
			themeId = AppUtils.getAccentColor(this);
		}

		// The keys here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			
			isShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A restored pending fetch also counts as pending UI for the load decision below.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				isShowingInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restored so a spinner requested before the menu existed still appears once
			// onCreateOptionsMenu runs.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Read only on a fresh start, so recreation does not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		// Automatic play of the first track stays off on every start.
		autoPlayFirst = false;

		// When the manager is already loading or expanding, its result arrives by broadcast;
		// otherwise this screen decides here how to get a playlist.
		if (!Podcast39127_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are read from the saved file; the manager's PLAYLIST_NOT_LOADED
			// answer triggers expansion.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39127_track_types, R.array.Podcast39127_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// A restored dialog or pending fetch sets the maximum file age to 0 instead of 24
				// hours.
				boolean hasPendingUI = showingTrackInfo || isShowingInfo;
				
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long limit = 86400000L;
				if (hasPendingUI) {
					limit = 0;
				}
				
				loadPlaylistFile(limit);
			}
			else {
				// Expand the playlist from the hard-coded arrays in resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				expander.name = "Podcast39127/podcast_playlist_20";
				
				Playlist.PlaylistExpander initialized = expander.addTracks(this, R.array.Podcast39127_track_files
						, R.array.Podcast39127_track_titles
						, R.array.Podcast39127_track_descriptions
						, R.array.Podcast39127_track_types);
							
				initialized.source = PlaylistSource.MANUAL;
				initialized.shuffleMode = getShuffleMode();
				initialized.repeatMode = Playlist.RepeatMode.OFF;
				initialized.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39127" + "_Episode";
				// build produces the playlist the adapter receives in refreshAdapter.
				playlist = initialized.build();
				refreshAdapter();
			}
			
		}
		else {
			// On a fresh start with the manager busy, only the flags are set; the playlist comes
			// from the manager's broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39127_track_types, R.array.Podcast39127_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion already running shows the spinner now; the expanded or error broadcast
			// hides it.
			if (Podcast39127_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adPlaceHolder);

		// Records the starting rotation of the default display.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}
	
    /**
     * Builds the managed dialogs: 2 is the track info dialog around an inflated layout, 3 the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                mBuilder.setTitle(R.string.track_info_dialog_title);

                mBuilder.setView(trackInfoView);
                mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                    
                });
                dialog = mBuilder.create();
            }
            
            break;
            
            // Cancelling the progress dialog stops the running fetch and removes the dialog, which
            // only happens while a task exists.
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                // removeDialog discards the managed instance, so the next
                                // showDialog(3) builds a new one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                            
                        });
            }
            
            break;
            
            default:
            // Other ids go to the base class.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
	 * shows a deferred spinner once the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When kept, the share item is shown as an action if room allows and gets the share icon.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set only while the refresh entry is kept, which is what
		// showRefreshSpinner checks.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater, the menu and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * The delayed ad load fills the same banner placeholder that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    
        LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adPlaceHolder);
	}
	
	/**
	 * Cancels any running info fetch and drops references before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles options menu choices; handled stays true for most, and false routes the item to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
        boolean handled = true;
		switch (item.getItemId()) {
        // Stop goes to the service only while it is known.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
			
		    // The list position is saved before the rebuild so refreshAdapter can restore it
		    // afterwards.
		    case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                String analyticsEventName = getAnalyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();

                Analytics.trackEvent("Podcast", "Refresh", "Podcast39127");
            }

			break;
			
            // Opens the episode screen at the service's current track of this playlist; otherwise
            // a toast reports there is none.
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (isPlaylistPlaying && index != -1) {
						Intent intent = new Intent(this, Podcast39127_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// Add the track index as an integer extra
						intent.putExtra("TRACK_INDEX", index);

						Podcast39127_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            
            break;
            
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
    
                startActivity(intent);
            }
            break;

            // Without a playlist the repeat items are left to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
            break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                
                }
                else {
                    handled = false;
                }
            break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
            
                }
                else {
                    handled = false;
                }
            break;
            
            // The shuffle items set the mode but still report unhandled, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
            		if (playlist != null) {
            			playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
            		}
            		handled = false;
            		break;
            
            case R.id.shuffle_mode_on:
            		if (playlist != null) {
            			playlist.shuffleMode = ShuffleMode.SHUFFLE;
            		}
            		handled = false;
            		break;
            
            // Builds share text from what the audio service is doing, or from the playlist's
            // current item, and falls back to the app name.
            case R.id.share: {
                String label = "";
                // An active service supplies the now-playing text and current item's uri; text
                // equal to the no_track string is left out.
                boolean isPlaying = audioService != null && audioService.isActive();
                
                if (isPlaying) {
            		String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0) {
                        if (!status.equals(getString(R.string.no_track))) {
                        	label = getString(R.string.listening_to, status);
                		}
        			}
        		
        			AudioItem entry = audioService.getCurrentItem();
        			if (entry != null) {
        				if (label.length() > 0) {
        					label += " ";
        				}
        				
        				label += entry.uri;
        			}
            	}
                else {
                    // Without an active service, the current playlist item is formatted instead.
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem entry = playlist.getCurrentItem();
                            
                            label = formatTrackLabel(entry);
                        }
                    }
                }
                // An empty label falls back to listening to the app name.
                if (label.length() == 0) {
		            label = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
		        }
                
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", label);
    
                startActivity(intent);
                break;
            }
            
    		default:
            handled = false;
		}

		// handled short-circuits, so the base class sees only items not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list position and player state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Saving here keeps the position for restoreScrollPosition even when the activity is later
		// destroyed.
		saveScrollPosition();
		
        configChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3; the
	 * framework calls this on every showDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    if (id == 2) {
	        // No text is filled while the dialog is not meant to show or its view does not exist.
	        if (!showingTrackInfo || trackInfoView == null) {
	            return;
	        }
	    
	        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	        String title;
	        // An empty title shows the track_has_no_title string instead.
	        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	            title = trackInfoTitle;
	        }
	        else {
	            title = this.getString(R.string.track_has_no_title);
	        }
	        if (titleText != null) {
	            titleText.setText(title);
	        }
	        
	        // Each section's heading, divider and text are shown together when its value is
	        // non-empty and hidden with GONE otherwise, so no space is left for them.
	        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
	        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
	        TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        
	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            if (artistHeader != null) {
	                artistHeader.setVisibility(View.VISIBLE);
	            }
	            if (artistDivider != null) {
	                artistDivider.setVisibility(View.VISIBLE);
	            }
	            if (artist != null) {
	                artist.setText(trackInfoArtist);
	                artist.setVisibility(View.VISIBLE);
	            }
	        }
	        else {
	            if (artistHeader != null) {
	                artistHeader.setVisibility(View.GONE);
	            }
	            if (artistDivider != null) {
	                artistDivider.setVisibility(View.GONE);
	            }
	            if (artist != null) {
	                artist.setVisibility(View.GONE);
	            }
	        }
	
	        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
	        View albumDivider = trackInfoView.findViewById(R.id.album_line);
	        TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
	        
	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            if (albumHeader != null) {
	                albumHeader.setVisibility(View.VISIBLE);
	            }
	            if (albumDivider != null) {
	                albumDivider.setVisibility(View.VISIBLE);
	            }
	            if (album != null) {
	                album.setText(trackInfoAlbum);
	                album.setVisibility(View.VISIBLE);
	            }
	        }
	        else {
	            if (albumHeader != null) {
	                albumHeader.setVisibility(View.GONE);
	            }
	            if (albumDivider != null) {
	                albumDivider.setVisibility(View.GONE);
	            }
	            if (album != null) {
	                album.setVisibility(View.GONE);
	            }
	        }
	
	        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
	        View yearDivider = trackInfoView.findViewById(R.id.year_line);
	        TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
	        
	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            if (yearHeader != null) {
	                yearHeader.setVisibility(View.VISIBLE);
	            }
	            if (yearDivider != null) {
	                yearDivider.setVisibility(View.VISIBLE);
	            }
	            if (year != null) {
	                year.setText(trackInfoYear);
	                year.setVisibility(View.VISIBLE);
	            }
	        }
	        else {
	            if (yearHeader != null) {
	                yearHeader.setVisibility(View.GONE);
	            }
	            if (yearDivider != null) {
	                yearDivider.setVisibility(View.GONE);
	            }
	            if (year != null) {
	                year.setVisibility(View.GONE);
	            }
	        }
	
	        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
	        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
	        TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        
	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            if (shoutcastHeader != null) {
	                shoutcastHeader.setVisibility(View.VISIBLE);
	            }
	            if (shoutcastDivider != null) {
	                shoutcastDivider.setVisibility(View.VISIBLE);
	            }
	            if (shoutcast != null) {
	                shoutcast.setText(trackInfoShoutcast);
	                shoutcast.setVisibility(View.VISIBLE);
	            }
	        }
	        else {
	            if (shoutcastHeader != null) {
	                shoutcastHeader.setVisibility(View.GONE);
	            }
	            if (shoutcastDivider != null) {
	                shoutcastDivider.setVisibility(View.GONE);
	            }
	            if (shoutcast != null) {
	                shoutcast.setVisibility(View.GONE);
	            }
	        }
	
	        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
	        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
	        TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
	        
	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            if (descriptionHeader != null) {
	                descriptionHeader.setVisibility(View.VISIBLE);
	            }
	            if (descriptionDivider != null) {
	                descriptionDivider.setVisibility(View.VISIBLE);
	            }
	            if (description != null) {
	                description.setText(trackInfoDescription);
	                description.setVisibility(View.VISIBLE);
	                
	                // The scroll offset is applied in a posted runnable so it runs after the new
	                // text has been laid out.
	                final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
	                if (scrollview != null) {
	                    scrollview.post(new Runnable() { 
	                        public void run() { 
	                            scrollview.scrollTo(0, trackInfoScrollY); 
	                        } 
	                    });
	                }
	            }
	        }
	        else {
	            if (descriptionHeader != null) {
	                descriptionHeader.setVisibility(View.GONE);
	            }
	            if (descriptionDivider != null) {
	                descriptionDivider.setVisibility(View.GONE);
	            }
	            if (description != null) {
	                description.setVisibility(View.GONE);
	            }
	        }
	    }
	    else if (id == 3) {
	        // Nothing to fetch, so the progress dialog is removed in a posted runnable on the next
	        // main-loop pass.
	        if (trackInfoItem == null) {
	            if (handler != null) {
	                handler.post(new Runnable() {

	                    @Override
	                    public void run() {
	                        removeDialog(3);
	                    }
	                });
	            }
	            return;
	        }
	        
	        final AudioItem item = trackInfoItem;
			
	        // Live streams are downloaded through a Downloader only when isNewBadHtml passes;
	        // otherwise the dialog shows the title with empty metadata.
	        if (item.type.isLiveStream()) {
	            if (isNewBadHtml(item.uri)) {
	                trackInfoItem = item;
	                final Handler outerHandler = handler;
	                final AudioItem outerItem = item;
	                Downloader.DownloadListener downloadDone = new Podcast39127TrackInfoDownloadListener(this, item);
	                Downloader downloader = new Downloader(downloadDone);
	                trackInfoTask = downloader;
	                
	                downloader.execute(item.uri);
	            }
	            else {
	                // DownloadResult.empty() sends showTrackInfo down its title-only path.
	                showTrackInfo(item, DownloadResult.empty());
	            }
	        }
	        else {
	            trackInfoItem = item;
	            final Handler outerHandler = handler;
	            final AudioItem outerItem = item;
                TrackInfoTask.Listener downloadDone = new Podcast39127TrackInfoLoadedCallback(this, item);

            	// Assets are read through an asset file descriptor; other items are fetched by uri
            	// through a RemoteInfoTask.
            	if (item.isAsset()) {
    				AssetInfoTask assetTask  = new AssetInfoTask(downloadDone);
    				trackInfoTask = assetTask;
    				
    				try {
    				    String assetFile = item.uri;
    				    String assetFolder = playlist != null ? playlist.folder : null;
    				    
    				    // A non-empty playlist folder prefixes the asset name; for example folder
    				    // "pods" and uri "ep1.mp3" open "pods/ep1.mp3".
    				    if (assetFolder != null && !"".equals(assetFolder)) {
    				        assetFile = assetFolder + "/" + assetFile;
                        }
    			        AssetFileDescriptor fd = getAssets().openFd(assetFile);
    					assetTask.execute(fd);
    				} catch (IOException e) {
    					// When the asset cannot be opened, the fetch is dropped and the info
    					// dialog still appears with just the title.
    					e.printStackTrace();
    			        trackInfoTask  = null;
    			        trackInfoItem = null;
    			        if (handler != null) {
							handler.post(new Runnable() {
			
			                    @Override
			                    public void run() {
			                        removeDialog(3);
			                        showTrackInfo(item, DownloadResult.empty());
								}
							});
    			        }
    				}
            	}
            	else {
    				RemoteInfoTask remoteTask = new RemoteInfoTask(downloadDone);
    				trackInfoTask = remoteTask;
    				
    				remoteTask.execute(item.uri);
            	}
	        }
	    }
    }

	/**
	 * Shows the go-to-current-track item only when its handler would act: the service holds this
	 * playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
			
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);

		if (menuItem != null) {
            boolean enable = false;
		    
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
    
                if (isPlaylistPlaying && index != -1) {
                    enable = true;
                }
            }
            
            menuItem.setVisible(enable);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the set-as types passed by setAudioAsPermitted; a grant sets the sound for
	 * the remembered row.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array, as delivered when the request is interrupted, is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
            
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed on to the base class.
        pendingRequestType = -1;
        pendingItemIndex = -1;    
    }
    
	/**
	 * Only expandable playlists are refreshed on return; the manager's last status decides between
	 * expanding again and reloading the saved file.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
        
            // Other statuses leave the playlist as it is.
            PlaylistStatus status = Podcast39127_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // The reload uses the same 24-hour maximum age as a normal start.
                loadPlaylistFile(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks that the activity is being kept across a configuration change; onPause sets it
        // back to false.
        configChanging = true;
		
        return super.onRetainCustomNonConfigurationInstance();
	}
    
    
	/**
	 * Saves the dialog, fetch and spinner state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a fetch still in progress is saved; showTrackInfo clears the item when it
		// completes.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise
		// nothing is written, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio and cache services and registers the four receivers, each step guarded so a
	 * repeated onStart does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

        // The default play mode is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!audioServiceBound && !audioBindRequested) {
            // Set before binding so a second onStart during a pending bind does not bind again;
            // onStop unbinds when this flag is set.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection , Context.BIND_AUTO_CREATE);
        }
    
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        if (!cacheServiceBound && !cacheStartRequested) {
            cacheStartRequested = true;
    
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection , Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        
        else if (cacheServiceBound && cacheService != null) {
            // Already bound: only the cache file selection is renewed, as the connection does on
            // first connect.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast39127" + "_cache.dat");
        }
        
        // Each receiver is created once and then nulled in onStop, so the null check doubles as a
        // registered flag.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            
            if (cacheReceiver != null) {
        	    localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // The audio filter lists every action AudioServiceReceiver compares against.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
        	    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
            
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
        	    localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // The playlist filter covers the loaded, not loaded, saved, expanded and error broadcasts
        // from the manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
        	    localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
	}

	/**
	 * Saves an expandable playlist, cancels the sync, releases both services and all receivers,
	 * and drops view references while the screen is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// No save is requested while the manager is itself saving or expanding.
		if (playlistExpandable && !Podcast39127_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
		}
		
        // Cancelling with true also interrupts the background thread; the task's per-row checks
        // end the walk.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinds when a bind was only requested too, so a connection still pending is released.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        
        // Detached before the cache service reference is cleared below, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Runs before cacheService is cleared, so the live instance, when bound, is passed on.
        AudioCacheService.requestSaveCache(this, cacheService);
        
        // Clearing the reference makes later code paths fall back to intents until the next bind.
        if (cacheServiceBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
            
        // Unregistering here pairs each registration made in onStart.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
            
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
            
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The cached title view and seek bar are dropped; onStop's nulling of seekBar also ends
        // the position updater's reposting.
        trackTitleView = null;
        seekBar = null;  
		
		// Hides any spinner so it does not stay expanded when the screen returns.
		hideRefreshSpinner();
	}

	/**
	 * Keeps the light color of the toolbar palette; -1 means none was produced, and the previous
	 * value stays.
	 */
	@Override
	protected void onToolbarSwatchReady(final int lightColor, final int darkColor) {
		if (lightColor != -1) {
			toolbarColor = lightColor;
			
		}
	}

	@Override
	protected void onUserLeaveHint() {
		
	}

	/**
	 * Supplies the audio_main layout for this screen.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}	
}
