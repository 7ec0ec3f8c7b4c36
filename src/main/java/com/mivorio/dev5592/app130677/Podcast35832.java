/*
 * Drives a podcast episode list: it obtains a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, pause, stop, seek, download, delete and share requests to a
 * bound AudioService and AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers; onStop saves an expandable playlist, cancels the cache sync task, unbinds
 * both services and unregisters every receiver, so the two must stay paired. The playlist is
 * either built at once from resource arrays in onCreate or arrives asynchronously from
 * Podcast35832_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts install it,
 * reconcile it with the service and rebuild the adapter. CacheSyncTask reconciles each item's
 * cache record with files on storage and with service playback, while two managed dialogs fetch
 * and show track metadata whose fields survive recreation through the instance-state Bundle.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The main Podcast activity
 */
public class Podcast35832 extends MivorioActivity 
	implements View.OnClickListener, PlaylistListener.ItemClickListener,
	PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, 
	PlaylistAdapter.AdapterContextListener {
	
	/**
	 * Name of the SharedPreferences file in which setRepeatMode stores the chosen repeat mode
	 * under the REPEAT_MODE key.
	 */
	private static final String SOUNDBOARD_PREFERENCES = "com.mivorio.dev5592.app130677.SoundBoardActivity";
	
	/**
	 * Request codes handed to ActivityCompat.requestPermissions and matched again in
	 * onRequestPermissionsResult; the same values are kept in pendingPermissionType and mapped to
	 * RingtoneManager types.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult checks it to resume the waiting ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	
	/**
	 * When false, onCreateItemContextMenu leaves out the download and download-and-play entries;
	 * cancel, stream and the playback entries are added either way.
	 */
	private static boolean showDownloadActions = true; 
	
	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
	 * info dialog shows gathered details, while preparing the progress dialog is what starts the
	 * background fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	// SharedPreferences or Bundle keys
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	/**
	 * Bundle key for the AudioItem whose info was being fetched; finding it on restore makes
	 * onCreate treat track info as being restored.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * Bundle key for the description scroll offset, written in onSaveInstanceState only while the
	 * info dialog shows and reapplied in onPrepareDialog.
	 */
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	/**
	 * Bundle key for refreshInProgress, remembering that the refresh spinner should appear once
	 * the menu item exists.
	 */
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_BUTTON_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	
	/**
	 * Intent extra naming a track index to start once the audio service and playlist are both
	 * ready; read only on a fresh launch.
	 */
	private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
	
	/**
	 * File the playlist manager loads from and saves to; it is also embedded in the load intent
	 * that play intents carry.
	 */
	static final String PLAYLIST_FILENAME = "Podcast35832_playlist.json";
	
	/**
	 * Keys in the activity's own preferences written by saveListState: first fully visible row,
	 * playback state name and current track index.
	 */
	protected static final String LIST_INDEX_KEY = "listIndex";
	protected static final String PLAYER_STATE_KEY = "playerState";
	protected static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Accent colour, -1 until onCreate fills it; it is also passed to AppUtils.getAppName when
	 * building fallback share text.
	 */
	int listIconColor = -1;
	
	/**
	 * Static, so one checker is shared by all instances; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = 
			new MivorioActivity.ParentChecker();
	/**
	 * List shown by the adapter; it is replaced by the service's own instance when both hold the
	 * same playlist, and by the manager's playlist on load or expand broadcasts.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder on connection and cleared in onDestroy; binding is asynchronous, so
	 * handlers check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Set on cache-service connection and cleared in onStop; the adapter also uses it as its cache
	 * status source.
	 */
	private AudioCacheService audioCacheService;
	private CacheStatusSource cacheIndex;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Permission type and track index waiting on a permission dialog or the write-settings screen;
	 * -1 in both means nothing waits, and they are reset once a request completes or is declined.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Default play mode, read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int unsetMarkerA = -536870913;
	private int unsetMarkerB = -536870913;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * True when the track resources call for expansion by the playlist manager; the playlist is
	 * then loaded or expanded asynchronously and saved in onStop, otherwise onCreate builds it in
	 * place.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarSwatch;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBindRequested is set before bindService so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pairing of bound and requested flags for the cache service connection.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	/**
	 * Latest cache sync task; a new one replaces it on each service connection or cache LOADED
	 * broadcast, and onStop cancels whichever is current.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Gate the ringtone, notification and alarm context actions in onContextItemSelected; groups 1
	 * to 3 act only while their matching flag is true.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * shareEnabled controls the share entry in the row context menu and its handler;
	 * shareMenuEnabled keeps or removes the share action in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * then shows it. Saved in the Bundle too.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
    /**
     * Vertical scroll of the description text, so a recreated info dialog returns to the same
     * spot.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog, filled by setTrackInfo or restored from the Bundle; an empty or
     * null field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog shows and cleared by
     * showTrackInfo, a cancel, a failed asset open or onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching track info; cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with an item's uri by isDifferentFromLastBad; a live stream whose uri equals it
     * skips the download and shows empty info. Volatile, so writes are visible across threads.
     */
    volatile String lastBadHtml;
    
    /**
     * Refresh action captured in onCreateOptionsMenu, null when the menu lacks it; the spinner
     * methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate, -1 when the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * Last text put in the track title view, saved and restored so the title survives recreation.
     */
    private String statusText;
    /**
     * Track index from AUTOPLAY_TRACK_EXTRA, -1 when none; reset to -1 the first time playback
     * start is checked, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
	/**
	 * Requests track 0 when nothing else plays; onCreate starts it as false.
	 */
	private boolean pendingAutoPlay;
    
	
	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference; the playlist work below is
			// skipped if that yields null.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist srvcList = audioService.getPlaylist();
				// Service without a playlist, or with an empty one: hand it this one. The local
				// reference stays the same object.
				if (srvcList == null || srvcList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(srvcList)) {
					playlist = srvcList;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(srvcList);
					}
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				} 
				// Example: paused on another playlist gives true, paused on this one gives false,
				// so a paused episode here is not restarted by auto-play.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					if (serviceIdle) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item reflects the service now
			// being available.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	
	};
	
	private ServiceConnection audioCacheConnection =
		new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;
			// Selects the shared cache file and asks the service to load this screen's own cache
			// file; a LOADED broadcast naming either file starts another sync in
			// AudioCacheServiceReceiver.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast35832_cache.dat");
			if (audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Gives the adapter the service as its status source so rows can show download state.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			} 
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag, cacheIndex and the adapter's status source are cleared here;
			// audioCacheService keeps its value until onStop.
			audioCacheBound = false;
			cacheIndex = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	
	};

	// Blinks the current time label
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the label between visible and invisible; blinkVisible holds the state
			// to apply on the next run.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// -1 means no position: the bar is still set to it and the label reads 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reposts itself every 1000 ms only while playing, so the loop ends on pause
					// or stop and must be posted again to restart.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    
    /**
     * Completion callback for the metadata tasks: clears the in-flight task and item, then on the
     * UI thread swaps the progress dialog for the info dialog with scroll reset to the top. The
     * post makes the dialog work run on the UI thread whichever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
    	currentTask = null;
    	trackInfoItem = null;
    	final Handler handler = this.handler;
    	if (handler != null) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, result);
		            trackInfoScrollY = 0;
		            showingTrackInfo = true;
		            showDialog(TRACK_INFO_DIALOG);
		            isDifferentFromLastBad(item.uri);
				}
    			
    		});
    	}
    }

    /**
     * Fills the dialog fields from the item and a DownloadResult. A real result puts its song
     * title under the item title after two line breaks and adds stream status lines; otherwise
     * only the item title and description. Artist, album and year are always set empty, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
    	String shoutcast;
    	// DownloadResult.empty() is compared by identity, so only that exact instance counts as no
    	// result.
    	if (result != null && result != DownloadResult.empty()) {
    		String separator = System.getProperty("line.separator");
    		trackInfoTitle = result.getSongTitle().length() > 0 ?
    				item.title + separator + separator + result.getSongTitle() : item.title;
    		// status 0 reads as offline and any other value as online; listener counts, peak,
    		// maximum and bitrate follow, one per line.
    		shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
    				: R.string.metadata_status_offline) + separator
    				+ getString(R.string.metadata_current_listeners,
    						result.currentListeners, result.uniqueListeners) + separator
    				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
    				+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
    				+ getString(R.string.metadata_bitrate, result.bitrate);
    	} else {
    		trackInfoTitle = item.title;
    		shoutcast = "";
    	}
    	trackInfoShoutcast = shoutcast;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type,
	 * playlist id, manager preferences name and an optional title. It also embeds a PendingIntent
	 * that loads PLAYLIST_FILENAME through the playlist manager, using a fresh request code from
	 * RequestCodes.next() so each call gets its own PendingIntent rather than matching an earlier
	 * one.
	 */
	private static Intent createPlayIntent(Context context, 
			Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast35832_PlaylistManager.getPreferencesName());
		// Empty titles are left out instead of being sent blank.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}
		Intent listIntent = Podcast35832_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", 
					PendingIntent.getService(context, 
							RequestCodes.next(), listIntent, 0));		
		return intent;
	}
	
	/**
	 * Wraps createPlayIntent for later delivery; callers pass a distinct requestCode, as the
	 * download-and-play handler does with RequestCodes.next(), so two pending plays do not
	 * collapse into one.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
			Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, 
					intent, 0);
	}
	
	/**
	 * Builds share text as title, then artist, album and date in parentheses, then the uri, all
	 * inside the listening_to string, leaving out empty parts. Example: title Ep1, no artist,
	 * album A and a year give Ep1 (A, <date>) <uri>. With no title only the uri is used, and a
	 * null item formats an empty title.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				title = audioTitle;
		        if (hasArtist || hasAlbum || hasYear) {
		        	title += " (";
		        	if (hasArtist) {
		        		title += artist;
			        	if (hasAlbum) {
			        		title += ", " + album;
			        	}
			        	if (hasYear) {
                            // The date field is parsed by DateParser and shown as an abbreviated
                            // date for the current locale.
                            Date date = DateParser.parse(year);
			        		title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
			        				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        	}
		        	} else if (hasAlbum) {
		        		title += album;
			        	if (hasYear) {
                            Date date = DateParser.parse(year);
			        		title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        	}
		        	} else if (hasYear) {
                        Date date = DateParser.parse(year);
		        		title += DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        	}
		        	title += ")";
		        }
		        // title is never empty at this point because audioTitle was not, so the uri always
		        // follows a space.
		        title = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else
			{
				String itemId = audioItem.uri;
				if (itemId != null && itemId.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Remembers the request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, using type as
	 * the request code so onRequestPermissionsResult can tell which sound to set. When the
	 * permission is already held, the sound is set at once and the pending state cleared.
	 */
	private void requestRingtonePermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED)
        {
			// When the platform asks for an explanation first, a confirm dialog shows it; OK
			// issues the request with the stored type, while Cancel, the back key or any other
			// button drops the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions
									(Podcast35832.this, 
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionType);
								break;
							
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}, 
					
					new DialogInterface.OnCancelListener() {
					
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
				
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			
        } else {
			// Maps the request code to a RingtoneManager type; an unknown code sets nothing but
			// still clears the pending state.
			switch (type) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
        }
	}
	
	/**
	 * Asks Podcast35832_PlaylistManager to load PLAYLIST_FILENAME, passing maxMillis as the
	 * allowed age; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.LOAD", null,
				this, Podcast35832_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
		startService(loadIntent);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
	 * with a synchronous commit, and shows the message in the shared toast unless it is null or
	 * empty, as the options-menu callers pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is reused, so repeated taps replace its text instead of queueing more
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers dismissal by the back key or an outside touch.
	 */
	private void showConfirmDialog(String message,
			android.content.DialogInterface.OnClickListener listener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(Podcast35832.this);
		builder.setMessage(message)
		  .setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			  .setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file the service
	 * maps it to exists.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Takes the service as an argument so CacheSyncTask can pass the copy it captured, unaffected
	 * by onStop clearing the field.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String path) {
		return cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for null or for a value equal to lastBadHtml; while lastBadHtml is null any non-null
	 * value passes.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request and, on OK, opens the system screen for changing system settings for this
	 * package; onActivityResult then rechecks canWriteSettings and continues with
	 * requestRingtonePermission. Cancel or dismissal drops the pending state.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
					    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}, 
			
			new DialogInterface.OnCancelListener() {
			
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});

	}

	/**
	 * Hands a loaded playlist to the service while keeping its place. If the service's list
	 * neither matches the local one nor is the same playlist as the loaded one, it returns without
	 * touching the service. Otherwise it locates the service's current item in the loaded list,
	 * first by item then by uri, applies that index when valid, copies the playback state and
	 * installs the list.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item equals the one actually
					// playing. Example: index 3 holds a different item, so the playing item is
					// searched for and found, say, at 5 in the loaded list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that isValidIndex rejects, such as -1 from a failed search, leaves
					// the loaded list's own current index in place.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Records the text in statusText before the view lookup, so it is saved even when the view is
	 * absent; the view is found lazily and looked up again after onStop or playTrack clears it.
	 */
	private void setTrackTitleIfNeeded(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks the time label up lazily, so callers may run before or after the view exists.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist to index, then, if the adapter has an item there and the service is
	 * bound, installs the playlist in the service and starts its play action with the index and a
	 * SEEK_TO of the cache service's saved progress when that is 0 or more. Without a bound
	 * service nothing plays, though the current index has already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem =  null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
				if (audioCacheService != null) {
					int seekTo = audioCacheService.getProgress(audioItem.uri);
					if (seekTo >= 0) {
						intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
					}
				}
				startService(intent);
				// Cleared so setTrackTitleIfNeeded fetches the view again on next use.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
		
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for TYPE_RINGTONE that the device has telephony; each failure
	 * shows a long toast. On success SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					} else {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneDescription = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneDescription);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException,
	 * so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	stringId = R.string.notification_sound;
        	break;
        case RingtoneManager.TYPE_ALARM:
        	stringId = R.string.alarm_sound;
        	break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String description = getString(stringId);
		return description;
	}
	
	/**
	 * Yields podcast_event.
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist is
	 * made the manager's current playlist before the launch is handed to AdLoader.showInterstitial
	 * as an ActivityLaunchAction.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Intent trackIntent = new Intent(this, Podcast35832_Episode.class);
		// CLEAR_TOP reuses an episode screen already in the task instead of stacking another.
		trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIntent.putExtra("TRACK_INDEX", index);
		
		Podcast35832_PlaylistManager.setCurrentPlaylist(playlist);
		
		AdLoader.showInterstitial(this, 
				new ActivityLaunchAction(this, trackIntent));
	}

	
	/**
	 * Before API 23 no runtime grant exists for system settings, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    } else {
	    	return true;
	    }
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service, so only a reported
	 * PHONE_TYPE_NONE blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return 
				telephonyManager == null || 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Expands the refresh item's action view if the item exists; otherwise sets refreshInProgress
	 * so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Collapses the action view when present and always clears the deferred flag, so a later menu
	 * rebuild shows no spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		} 
		refreshInProgress = false;
	}
	
	/**
	 * The playlist travels through the manager's static current playlist rather than the intent,
	 * so setCurrentPlaylist must come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.SAVE", null, this,
				Podcast35832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast35832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with a playlist built from an expander carrying name, source, shuffle
	 * mode, repeat OFF and detail activity but no tracks, then asks it to fill tracks from the
	 * four resource arrays and save to PLAYLIST_FILENAME. The result comes back as
	 * PLAYLIST_EXPANDED, which installs the playlist and hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast35832_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = 
				new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Podcast35832/podcast_playlist_3";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35832_Episode";
		Playlist expanderPlaylist = playlistExpander.build();
    	Podcast35832_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
    	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Podcast35832_track_files);
    	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Podcast35832_track_titles);
    	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Podcast35832_track_descriptions);
    	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			R.array.Podcast35832_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist and cache
	 * source. It then restores the saved row and, with playlist and service both present, resolves
	 * auto-play: the requested track, or track 0 when pendingAutoPlay is set, plays only if the
	 * service is stopped or paused on another playlist.
	 */
	private void setUpAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					audioCacheService, R.layout.podcast_list_row_podcast35832));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				// Reset after the check whether or not it played, so a later call does not start
				// the track again.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Shuffle mode comes from the local playlist, else the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = null;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}
	
	/**
	 * Row 0 is used when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	
	/**
	 * Falls back to row 0 when no row is fully visible (-1), for example with an empty list.
	 * Playback state and index are stored only when a playlist exists, and commit writes
	 * synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, firstItem);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the bound service holds the same playlist as this screen; it gates prev and next
	 * and every AudioServiceReceiver update.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds the row's actions; group ids name the action and item ids carry the row index, which
	 * onContextItemSelected switches on. Remote items not yet downloaded get download, cancel,
	 * stream, pause, stop and rewind by cache state; other items get play, pause, stop, rewind and
	 * delete by playback state. With the cache service unbound only the header and share appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selected) {
		if (playlist != null && playlist.isValidIndex(selected)) {
			AudioItem audioItem = playlist.getItem(selected);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (audioItem != null && audioItem.isRemote() && 
						!audioItem.isLocalFile() && 
						!audioCacheService.isDownloaded(audioItem.uri)) {
					if (showDownloadActions) {
						boolean canDownload = false;
						String fromUri = audioItem.uri;
						CacheState cs;
						if (audioCacheService != null) {
							cs = audioCacheService.getState(fromUri);
						} else {
							cs = CacheState.NONE;
						}
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also withheld while it streams.
						// Example: NONE yields both entries, STREAMING only download.
						canDownload = cs != CacheState.QUEUED && 
								cs != CacheState.DOWNLOADING &&
								cs != CacheState.DOWNLOADED &&
								cs != CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getState(audioItem.uri)
									!= CacheState.STREAMING) {
								menu.add(11, selected, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, selected, 0, R.string.audio_context_menu_download);
						}
					} 
					boolean canCancel = false;
					String fromUri = audioItem.uri;
					CacheState cs;
					if (audioCacheService != null) {
						cs = audioCacheService.getState(fromUri);
					} else {
						cs = CacheState.NONE;
					}
					// Cancel appears only while a download runs.
					canCancel = cs == CacheState.DOWNLOADING;
					if (canCancel) {
						menu.add(13, selected, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					fromUri = audioItem.uri;
					if (audioCacheService != null) {
						cs = audioCacheService.getState(fromUri);
					} else {
						cs = CacheState.NONE;
					}
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					canStream = cs != CacheState.STREAMING &&
								cs != CacheState.DOWNLOADING &&
								cs != CacheState.DOWNLOADED &&
								cs != CacheState.PLAYING;
					if (canStream) {
						menu.add(14, selected, 0, R.string.audio_context_menu_stream);
					}
					boolean active = audioService != null && 
							playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, stop and rewind here follow live service state; rewind also appears
					// for a row that is not current when saved progress is above 0.
					boolean selectedIsPlaying = active && playlist.isCurrentIndex(selected);
					if (selectedIsPlaying && audioService.isPlaying()) {
						menu.add(16, selected, 0, R.string.audio_context_menu_pause);
					}
					if (selectedIsPlaying && 
							(audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, selected, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, selected, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, selected, 0, R.string.audio_context_menu_rewind);
					}
			} else {
					boolean active = audioService != null && 
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean selectedIsPlaying = active && playlist.isCurrentIndex(selected);
					// For local or downloaded items the playlist's stored playback state decides:
					// play unless this row is current and Playing, pause while Playing or
					// Preparing, stop unless Stopped.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!selectedIsPlaying || state != AudioService.PlaybackState.Playing) {
							menu.add(15, selected, 0, R.string.audio_context_menu_play);
					}
					if (selectedIsPlaying)
					{
						if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, selected, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, selected, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, selected, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, selected, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when a downloaded copy exists.
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(19, selected, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, selected, 0, R.string.audio_context_menu_share);
			}
		}
		
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: with the grant now held and a request waiting,
	 * continue with the storage check; without it, drop the request. Every result still reaches
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always installs this playlist in the service first, so it takes over from
			// whatever was playing, and starts at the playlist's current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast35832");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this playlist; otherwise only
				// the local current index moves and the list redraws, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
		                	adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
			    // Toggles between SEQUENTIAL and SHUFFLE; only the local playlist changes, not the
			    // service or stored preferences.
			    Playlist.ShuffleMode mode = getPlaybackOrder();
			    CharSequence text;
			    if (mode ==
				    Playlist.ShuffleMode.SEQUENTIAL) {
				mode =
					Playlist.ShuffleMode.SHUFFLE;
				text = 
					getString(R.string.audio_shuffle_is_on);
			    } else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				text = 
					getString(R.string.audio_shuffle_is_off);
			    }
			    if (playlist != null) {
				playlist.shuffleMode = mode;
			    }
			    if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			    }
			    toast.setText(text);
			    toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode saves and
				// toasts each step.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}

			}
		}
	}

	/**
	 * Dispatches on group id with the item id as the playlist index; NO_POSITION and unknown
	 * groups go to the superclass. Group 6 stores the item and opens the progress dialog, whose
	 * preparation in onPrepareDialog starts the info fetch.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			} else {
				Intent intent = null;
				// Groups 1 to 3 set the ringtone, notification or alarm sound, routing through the
				// write-settings screen first when that grant is missing.
				switch (groupId) {
				case 1:
					if (ringtonePermissionPending) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_PERMISSION_SET_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
						}
					}
					break;
				case 2:
					if (notificationPermissionPending) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
						}
					}
					break;
				case 3:
					if (alarmPermissionPending) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
						}
					}
					break;
				case 4:
					// Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
											AppUtils.getAppName(this, listIconColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
				                        Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 
			                        Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Download and play: the bound cache service receives a PendingIntent that plays
				// this track through AudioService; when unbound the same request goes as a
				// DOWNLOAD intent with AUTOPLAY true. Live streams and non-remote items are
				// skipped.
				case 11:
					// Download and play
	                if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(id);
                		if (audioItem != null && audioItem.isRemote() && 
                				!audioItem.type.isLiveStream()) {
                			// Fresh request code, so this play PendingIntent stays distinct from
                			// others still pending.
                			int cookie = RequestCodes.next();
		                	PendingIntent playIntent = 
		                			createPlayPendingIntent(this, 
		                					playlist, id, 
		                					audioItem.title, cookie);
		                	if (playIntent != null) {
	                			if (audioCacheService != null) {
	                				audioCacheService.startDownload(audioItem.uri, 
	                						false, true, playIntent);
	                			} else {
	                				intent = new Intent(
	                						"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
	                						null,
	                						getApplicationContext(),
	                						AudioCacheService.class
	                						);
			                		intent.putExtra(
			                				"com.mivorio.dev5592.app130677.extra.FROM_URI", 
			                				audioItem.uri);
			                		intent.putExtra(
			                				"com.mivorio.dev5592.app130677.extra.AUTOPLAY", 
			                				true);
			                		intent.putExtra(
			                				"com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", 
			                				playIntent);
			                		startService(intent);
	                			}
	                			getAnalyticsEvent();
	                			getActivityTitleForAnalytics();
	                			Analytics.trackEvent("Podcast", "Play", "Podcast35832");
		                	} else {
		                		Toast.makeText(this, 
		                				R.string.error_unable_to_start_audio_service, 
		                				Toast.LENGTH_LONG).show();
		                	}
                		}
	                }
					break;

				// Download only: the same two routes, with AUTOPLAY false on the intent path.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isRemote() && 
								!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, 
										false);
							} else {
		                		intent = new Intent(
		                				"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
		                				null,
		                				getApplicationContext(),
		                				AudioCacheService.class
		                				);
		                		intent.putExtra(
		                				"com.mivorio.dev5592.app130677.extra.FROM_URI", 
		                				audioItem.uri);
		                		intent.putExtra(
		                				"com.mivorio.dev5592.app130677.extra.AUTOPLAY", 
		                				false);
		                		startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Stream and play both run playTrack; the menu differs only in when it offers
				// them.
				case 14:
					// Stream
				case 15:
					// Play
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast35832");
		    		break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service plays; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selectedIsPlaying = 
								active && playlist.isCurrentIndex(id);
						if (selectedIsPlaying) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selectedIsPlaying = 
								active && playlist.isCurrentIndex(id);
						if (selectedIsPlaying) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Rewind: for the current track, seeks the service to 0 and clears saved progress;
				// for another row only the saved progress becomes 0. The list then redraws so rows
				// reflect the reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selectedIsPlaying = active && 
									playlist.isCurrentIndex(id);
						if (selectedIsPlaying) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String fromUri = playlist.getUri(id);
								audioCacheService.setProgress(fromUri, 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							String fromUri = playlist.getUri(id);
							audioCacheService.setProgress(fromUri, 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete goes straight to the bound cache service, or as a DELETE intent when
				// unbound; a DELETED broadcast for a track in this playlist then shows a toast.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService == null) {
			            		intent = new Intent(
			            				"com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
			            				null,
			            				getApplicationContext(),
			            				AudioCacheService.class
			            				);
			            		intent.putExtra(
			            				"com.mivorio.dev5592.app130677.extra.FROM_URI", 
			            				audioItem.uri);
			            		startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores track-info and refresh state from the Bundle, then obtains the
	 * playlist. With the manager idle, an expandable playlist is loaded from file, while a fixed
	 * one is built at once from resource arrays and shown. With the manager busy, only the flags
	 * are set and the spinner shown if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast35832_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (listIconColor == -1) {
			listIconColor = AppUtils.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
	        showingTrackInfo = restoringTrackInfo;
	        lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
	        trackInfoItem = (AudioItem)savedInstanceState.
	        		getParcelable(GETTING_TRACK_INFO_KEY);
	        // A saved in-flight item counts as restoring track info even if the info dialog was
	        // not yet showing.
	        if (trackInfoItem != null) {
	        	restoringTrackInfo = true;
			}
	        trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
	        trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
	        trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
	        trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
	        trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
	        trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
	        trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
	        statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
	        if (statusText != null) {
		        setTrackTitleIfNeeded(statusText);
	        }
	        refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
	        needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_BUTTON_KEY);
		    playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} 
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreation does not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Podcast35832_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Podcast35832_track_types,
					R.array.Podcast35832_track_files
					);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 3,600,000 ms times 24 is 86,400,000 ms, one day; it is replaced by 0 while track
				// info is being restored.
				long maxAgeMillis = 3600000 * 24;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				final Playlist.PlaylistExpander playlistExpander = 
						new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Podcast35832/podcast_playlist_3";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
						R.array.Podcast35832_track_files,
						R.array.Podcast35832_track_titles,
						R.array.Podcast35832_track_descriptions,
						R.array.Podcast35832_track_types);
				tracksExpander.source = Playlist.PlaylistSource.MANUAL;
				tracksExpander.shuffleMode = getPlaybackOrder();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35832_Episode";
				playlist = tracksExpander.build();
				setUpAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Podcast35832_track_types,
						R.array.Podcast35832_track_files
						);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast35832_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The info dialog inflates a fresh view each time it is created and keeps it in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState. The progress dialog is indeterminate, and its
	 * cancel stops a running task and removes the dialog so the next request is built anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
		    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
		    .setTitle(R.string.track_info_dialog_title)
		    .setView(trackInfoView)
		    
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface d, int id) {
		        	showingTrackInfo = false;
		        }
		        })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(final DialogInterface d) {
		        	showingTrackInfo = false;
		        }
		        })
		    .create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			dialog = new ProgressDialog(Podcast35832.this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share is shown as an always-visible action with its icon, or removed. Refresh stays only
	 * when needRefreshAction is set, and refreshMenuItem is captured so a spinner requested
	 * earlier can be shown now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info task and drops the service reference; unbinding itself happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
        case R.id.goto_current_track:
        	// Opens the episode screen only when the service plays this playlist and it has a
        	// current index; otherwise a toast says there is no current track.
        	boolean active = playlist != null && audioService != null &&
        				playlist.isSamePlaylist(audioService.getPlaylist());
        	int index = playlist != null ? playlist.getCurrentIndex() :
        				RecyclerView.NO_POSITION;
			if (playlist != null && audioService != null && 
					active &&
					index != RecyclerView.NO_POSITION) {
				intent = new Intent(this, Podcast35832_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", index);
				Podcast35832_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
        // The repeat items save the mode without a toast, since they pass a null message.
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        // The shuffle items set only the local playlist and leave handled false, so the superclass
        // also receives them.
        case R.id.shuffle_mode_on:
        	Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
        	if (playlist != null) {
        		playlist.shuffleMode = order;
        	}
        	break;
        case R.id.shuffle_mode_off:
        	order = Playlist.ShuffleMode.SEQUENTIAL;
        	if (playlist != null) {
        		playlist.shuffleMode = order;
        	}
        	break;
        	
        // Saves the visible row first, then re-expands the playlist from resources.
        case R.id.refresh:
        	saveListState();
        	expandPlaylist();
        	getAnalyticsEvent();
        	getActivityTitleForAnalytics();
        	Analytics.trackEvent("Podcast", "Refresh", "Podcast35832");
        	handled = true;
        	break;

        case R.id.stop:
        	if (audioService != null) {
         		intent = new Intent(audioService.getStopAction(),
                			null, this, audioService.getClass());
        		startService(intent);
        	}
        	handled = true;
        	break;

        // Share text prefers the service's now-playing caption, unless it equals no_track,
        // followed by the current item's uri; without an active service it uses the local current
        // item, and when both give nothing it names the app.
        case R.id.share:
        	String textMessage = "";
        	if (audioService != null && audioService.isActive()) {
				String trackCaption = audioService.getNowPlayingText();
				if (trackCaption != null && 
						trackCaption.length() > 0 &&
						!trackCaption.equals(
								getString(R.string.no_track))) {
					textMessage = getString(R.string.listening_to,
							trackCaption);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (textMessage.length() > 0) {
						textMessage += " ";
					}
					textMessage += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        	textMessage = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (textMessage.length() == 0)
			{
				textMessage = getString(R.string.listening_to,
						AppUtils.getAppName(this, listIconColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textMessage);
			startActivity(intent);
        	handled = true;
        	break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the row and playback index on each pause so restoreScrollPosition finds them later.
	 */
	@Override
	public void onPause() {
		super.onPause();
        saveListState();
		retainingConfig = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills five sections, hiding
	 * any empty one with its heading and rule. For the progress dialog it starts the fetch: live
	 * streams use Downloader unless the uri matches lastBadHtml, assets use AssetInfoTask on a
	 * descriptor from the playlist folder, and other items RemoteInfoTask.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.
						findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title text, so the title line
					// is never blank.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && 
						trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null && 
						trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = 
                        		(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        	// Posted so the scroll is applied after the new text is laid out.
                        	scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                        	});
                        }
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			} 
			break;
			
		case GETTING_TRACK_INFO_DIALOG:
			// With no item, for example after a cancel, the dialog is removed on the next pass of
			// the message loop.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
	            if (audioItem.type.isLiveStream()) {
                    	// A live stream whose uri equals lastBadHtml skips the network and shows
                    	// the dialog with empty info.
                    	if (isDifferentFromLastBad(audioItem.uri)) {
	                	trackInfoItem = audioItem;
	                	Downloader.DownloadListener streamListener = new Podcast35832TrackInfoDownloadListener(this, audioItem);
		                Downloader downloader = new Downloader(streamListener);
		                currentTask = downloader;
		                downloader.execute(new String[] { audioItem.uri });
                    	} else {
                    		showTrackInfo(audioItem, 
                    				DownloadResult.empty());
                    	}
	            } else {
	            	trackInfoItem = audioItem;
	            	TrackInfoTask.Listener fileListener = new Podcast35832TrackInfoLoadedCallback(this, audioItem);
	            	if (audioItem.isAsset()) {
	            		AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
		                currentTask = assetInfoTask;
		                try {
		                	String assetName = audioItem.uri;
		                	String assetFolder = playlist != null ? playlist.folder : null;
		                	// Example: folder podcasts and uri a.mp3 open podcasts/a.mp3; a null
		                	// or empty folder opens a.mp3 directly.
		                	if (assetFolder != null && !"".equals(assetFolder))
		                	{
		                		assetName = assetFolder + "/" + assetName;
		                	}
			                AssetFileDescriptor assetFileDescriptor = getAssets().
			                		openFd(assetName);
			                assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
		                } catch (IOException e) {
							e.printStackTrace();
			                currentTask = null;
	                        trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
			                            removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
						}
	            	} else {
	            		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
	            		currentTask = remoteInfoTask;
	            		remoteInfoTask.execute(new String[] { audioItem.uri });
	            	}
	            }
			} else { 
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Shows go-to-current-track under the same condition its handler checks, so the item is
	 * visible only when it can act.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.
        		findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
	    	boolean active = playlist != null && audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
        	int index = playlist != null ? playlist.getCurrentIndex() :
    				RecyclerView.NO_POSITION;
			gotoCurrentTrack.setVisible(playlist != null && 
					audioService != null && 
					active &&
					index != RecyclerView.NO_POSITION);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Empty grant arrays mean the request was cancelled; only a granted first entry sets the sound
	 * for the remembered track. The pending state is cleared afterwards whatever the outcome,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_SET_ALARM_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
    
	/**
	 * For an expandable playlist, returning to the screen re-expands it if the manager last
	 * expanded, or reloads the saved file with a one-day age limit (86,400,000 ms) if it last
	 * saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			final PlaylistStatus playlistState = Podcast35832_PlaylistManager.getStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				final long oneDay = 3600000 * 24;
				loadPlaylist(oneDay);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores the in-flight item, info text, dialog flags, scroll and status so onCreate can
	 * rebuild the dialogs. Scroll is read from the live view only while the info dialog shows;
	 * otherwise the key is left out and restore uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
    	outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    	outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
    		}
    	}
    	outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    	outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshInProgress);
    	outState.putBoolean(NEED_REFRESH_BUTTON_KEY, needRefreshAction);
    	outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    	outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the audio service, and starts and binds the cache service, each guarded by its
	 * requested flag so repeated starts do not bind twice. It registers the four receivers on
	 * LocalBroadcastManager only when they are not already registered; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent;
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", 
					null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service can keep running after onStop
			// unbinds; BIND_IMPORTANT raises its priority relative to this client.
			startService(intent);
			bindService(intent, audioCacheConnection, 
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
    		// Already bound: select the cache files again, as on first connection.
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.loadCacheFileIfNotMarked("Podcast35832_cache.dat");
        }
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels syncing, unbinds both
	 * services, asks AudioCacheService to save its cache, unregisters every receiver and hides the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast35832_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		// Runs before the reference is cleared below, so it still receives the bound service, or
		// null if it never connected.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// trackTitleView is looked up again by setTrackTitleIfNeeded on next use.
		trackTitleView = null;
		progressBar = null;
		hideRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
		// A light colour of -1 keeps the previous swatch.
		if (lightColor != -1) {
			toolbarSwatch = lightColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the list, deleting a track in this
	 * playlist shows a toast, a LOADED broadcast for either of this screen's cache files starts a
	 * new sync and redraws, and non-empty error messages are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
                }
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                	if (playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast35832.this, R.string.downloaded_file_deleted, 
	                        Toast.LENGTH_LONG).show();
                	}
                }
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast35832_cache.dat"))) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					} 
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
					Toast.makeText(Podcast35832.this, message, 
                        Toast.LENGTH_LONG).show();
                }
			}
		}
		
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes redraw the
	 * list, position changes move the seek bar and time label when the bar exists, and errors
	 * replace the track title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
	                progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null) {
               		setTrackTitleIfNeeded(message);
                }
			}
		}

	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}

	}

	/**
	 * Installs playlists from the manager. LOADED and EXPANDED both take the manager's current
	 * playlist, reset repeat to OFF, keep the current shuffle mode, reconcile with the service,
	 * rebuild the adapter and refresh the menu; LOADED also saves the list back and EXPANDED hides
	 * the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR with
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old local list; a service with no playlist counts as playing this one.
				boolean wasPlayingThis = audioService != null && 
					(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(
							playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the new list inherits the old list's shuffle mode.
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				final Playlist podcastPlaylist = Podcast35832_PlaylistManager.getCurrentPlaylist();
				if (podcastPlaylist != null) {
					playlist = podcastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					applyLoadedPlaylist(playlist);
					setUpAdapter();
					savePlaylist();

					// Makes sure the service, when it was on the old list or had none, now holds
					// the new instance.
					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThis = audioService != null && 
					(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(
							playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				final Playlist podcastPlaylist = Podcast35832_PlaylistManager.getCurrentPlaylist();
				if (podcastPlaylist != null) {
					playlist = podcastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					applyLoadedPlaylist(playlist);
					setUpAdapter();

					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev5592.app130677.Podcast35832.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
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
	 * Reconciles each playlist item's cache record off the UI thread. Pinned items lose the pin
	 * when their file is gone; DOWNLOADED items are pinned if the file exists, else reset to NONE.
	 * With the service bound it also starts queued downloads when allowed, stops PLAYING or
	 * STREAMING records that are not the current item, and marks the current item from the
	 * service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Captured once so the loop keeps working with the same service object even if onStop
			// clears the field.
			final AudioCacheService audioCacheService = Podcast35832.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
		        boolean storageOK = StorageUtils.isExternalStorageAvailable();
		        boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					// The current item is taken from the service only when it plays this playlist,
					// and later checks also require active, so another playlist's track never
					// marks a row here.
					AudioItem currentAudioItem = active ? audioService.getCurrentItem() :
							AudioItem.empty();
					int trackCount = playlist.size();
					// Checks isCancelled on each pass so a cancel from onStop ends the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String cacheItemKey = audioItem.uri;
						boolean current = audioItem.isSameAs(currentAudioItem);
						if (audioCacheService.isTracked(cacheItemKey)) {
							CacheItem cacheItem = audioCacheService.getItem(cacheItemKey);
							if (cacheItem.pinned) {
								boolean fileFound = storageOK && isCachedFilePresent(audioCacheService, cacheItem.fileName);
								if (!fileFound) {
									audioCacheService.setPinned(cacheItemKey, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileFound = storageOK && isCachedFilePresent(audioCacheService, cacheItem.fileName);
								if (!fileFound) {
									audioCacheService.setState(cacheItemKey, CacheState.NONE);
								} else {
									audioCacheService.setPinned(cacheItemKey, true);
								}
								changed = true;
							} 
							CacheState cs = cacheItem.state;
							if (autoDownload && cs == CacheState.QUEUED) {
								if (audioItem.isRemote() && 
										!audioItem.type.isLiveStream())
								{
									audioCacheService.download(audioItem.uri, false);
								}
							} else if ((cs == CacheState.PLAYING || 
										cs == CacheState.STREAMING)
										&&
										(!active || !current)) {
								// Example: a record still PLAYING for a track that is no longer
								// current becomes STOPPED.
								audioCacheService.setState(cacheItemKey, CacheState.STOPPED);
								changed = true;
							}
						}
						if (active && current) {
							CacheState cs;
							if (audioService.isPlaying()) {
								cs = audioService.isStreaming() ? CacheState.STREAMING : 
										CacheState.PLAYING;
							} else if (audioService.isPaused()) {
								cs = CacheState.PAUSED;
							} else {
								// Current but neither playing nor paused: the record is left as it
								// is.
								continue;
							}
							audioCacheService.setState(cacheItemKey, cs);
							changed = true;
						}
					}
				} else {
					// Without the service only the file checks run; playback states stay
					// untouched.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String cacheItemKey = audioItem.uri;
						if (!audioCacheService.isTracked(cacheItemKey)) {
							continue;
						}
						CacheItem cacheItem = audioCacheService.getItem(cacheItemKey);
						if (cacheItem.pinned) {
							boolean fileFound = storageOK && isCachedFilePresent(audioCacheService, cacheItem.fileName);
							if (!fileFound) {
								audioCacheService.setPinned(cacheItemKey, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							boolean fileFound = storageOK && isCachedFilePresent(audioCacheService, cacheItem.fileName);
							if (!fileFound) {
								audioCacheService.setState(cacheItemKey, CacheState.NONE);
							} else {
								audioCacheService.setPinned(cacheItemKey, true);
							}
							changed = true;
						} 
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task, such as one stopped by onStop, does not redraw, and neither does a
			// run that changed nothing.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}

}
