/*
 * Drives a podcast episode list screen. It shows a Playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads and saved positions, and keeps
 * each row's cache state in line with both. onStart binds the two services and registers four
 * local broadcast receivers; onStop saves, cancels the cache refresh, unbinds and unregisters
 * them, so every service reference is usable only between those calls. The playlist is either
 * built at once from resource arrays or loaded and expanded by
 * Podcast_1625866274_06fb857991_PlaylistManager, whose broadcasts replace the playlist field and
 * hand it to the service. Row context menus carry the action in the menu group and the row in the
 * item id, onContextItemSelected dispatches on them, and track info is shown through managed
 * dialogs whose wait dialog starts a background fetch that ends in showTrackInfo.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click and context listener for both PlaylistListener and
 * PlaylistAdapter, which is why refreshAdapter passes this three times when it creates the
 * adapter.
 */
public class Podcast_1625866274_06fb857991 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar, when false
	 * it is removed from the menu.
	 */
	private boolean showShareOption = true;
	private TextView trackTitleView;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int initialRotation = -1;
	
	/**
	 * Static, so it is shared by every instance of this screen; when false onCreateItemContextMenu
	 * leaves out the download and download-and-play entries.
	 */
	private static boolean downloadOptionsEnabled = true;
	/**
	 * One static checker serves all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/** Brings the cache states of the playlist items in line with the files and the player. */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Runs off the UI thread and returns a Boolean saying whether any cache state was changed;
		 * onPostExecute uses it to decide whether to redraw. The loops check isCancelled between
		 * items, so a cancel from onStop ends the pass early.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			// Copied to a local because onStop sets the field to null after unbinding; the whole
			// pass then works on one reference.
			final AudioCacheService cacheService = Podcast_1625866274_06fb857991.this.cacheService;
			boolean updateNeeded = false;
			
			// With no playlist or no cache service there is nothing to reconcile, and the false
			// result means no redraw.
			if(playlist == null || cacheService == null) {
				return updateNeeded;
			}
			
			// Both checks are read once per pass: pins are kept only while external storage is
			// available, and queued downloads start only when StorageUtils allows downloads.
			boolean allowPinning = StorageUtils.isExternalStorageAvailable();
			boolean allowStartingDownloads = StorageUtils.isDownloadAllowed();

			// With the audio service bound the pass also fixes playing and paused states; the else
			// branch only reconciles pins and DOWNLOADED items.
			if(audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() is used so no row in this
				// list can match as the playing item.
				AudioItem playingItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int len = playlist.size();
				for(int i = 0; i < len && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if(item != null) {
						String fromUri = item.uri;
						boolean itemIsPlayingItem = item.isSameAs(playingItem);
						if(cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = cacheService.getItem(fromUri);
							if(cacheItem.pinned) {
								// A pinned item is kept only as long as its file exists
								if(!(allowPinning && isFileCached(cacheItem.fileName))) {
									// Stop pinning this file
									cacheService.setPinned(fromUri, false);
									updateNeeded = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED item that is not pinned becomes pinned when its
								// file exists and pinning is allowed, and falls back to NONE
								// otherwise; both change the row, so updateNeeded is set. Example:
								// storage available and the file present gives setPinned(true).
								if(allowPinning && isFileCached(cacheItem.fileName)) {
									// The file is there, so it counts as cached
									cacheService.setPinned(fromUri, true);
								}
								else {
									cacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								updateNeeded = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// First handle queued downloads
							if(allowStartingDownloads && state == CacheItem.CacheState.QUEUED) {
								if(item.isRemote() && !item.type.isLiveStream()) {
									cacheService.download(item.uri, false);
								}
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& !(isPlayingPlaylist && itemIsPlayingItem)) {
								cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
								updateNeeded = true;
							}
						}
						
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused, whether or not the cache already tracked it; any
						// other service state leaves it unchanged.
						if(isPlayingPlaylist && itemIsPlayingItem) {
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else {
									cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
								updateNeeded = true;
							} 
							else if(audioService.isPaused()) {
								cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								updateNeeded = true;
							}
						}
					}
				}
			}
			else {
				// Without the service only the pin rules run: a pinned item whose file still
				// exists is skipped, a DOWNLOADED one becomes pinned or NONE, and any other state
				// is skipped, so updateNeeded is set only when one of these changed.
				int len = playlist.size();
				for(int i = 0; i < len && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if(item != null) {
						String fromUri = item.uri;
						if(cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = cacheService.getItem(fromUri);
							if(cacheItem.pinned) {
								if(allowPinning && isFileCached(cacheItem.fileName)) {
									continue;
								}
								cacheService.setPinned(fromUri, false);
							}
							else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(allowPinning && isFileCached(cacheItem.fileName)) {
									cacheService.setPinned(fromUri, true);
								}
								else {
									cacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							updateNeeded = true;
						}
					}
				}
			}
			
			return updateNeeded;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The raw AsyncTask hands back an Object, so anything other than a Boolean true counts
			// as no change and the rows are left as they are.
			boolean updateNeeded = result instanceof Boolean && ((Boolean)result).booleanValue();
			if(!isCancelled()) {
		        if(updateNeeded && recyclerView != null) {
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
		        }
			}
		}

		/**
		 * A cancelled pass leaves the list untouched; nothing is redrawn.
		 */
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Set as detailActivityClassName on every PlaylistExpander built here, so both the directly
	 * built and the expanded playlists carry the episode screen's class name.
	 */
	private static final String EpisodeClassName = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991_Episode";

	/**
	 * The caller passes a fresh request code from RequestCodes.next(); with flags 0 a
	 * PendingIntent that shares the code and an equal intent would be returned as it was, keeping
	 * its old extras.
	 */
	static PendingIntent buildPlayPendingIntent(
			Context context, Playlist p, int index, String filename, int requestId) {
		Intent intent = buildPlayIntent(context, p, index, filename);
		
		return PendingIntent.getService(context, requestId, intent, 0);
	}
	
	/**
	 * Builds the PLAY command for AudioService with the track index, player type 2, the playlist
	 * id when a playlist is given, the manager's action prefix, the title when it is non-empty,
	 * and a PendingIntent that asks the playlist manager to load the saved playlist JSON file.
	 */
	private static Intent buildPlayIntent(
			Context context, Playlist p, int index, String filename) {
		
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if(p != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", p.id);
		}
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1625866274_06fb857991_PlaylistManager.getActionPrefix());
		if(filename != null && !filename.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", filename);
		}
		Intent loadIntent = Podcast_1625866274_06fb857991_PlaylistManager.buildLoadIntent(context,
				"Podcast_1625866274_06fb857991_playlist.json");
		// The load PendingIntent also takes a new request code on each call, for the same reason
		// as in buildPlayPendingIntent.
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", 
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

    /**
     * Managed dialog ids: DIALOG_TRACK_INFO shows the filled-in info, and DIALOG_TRACK_INFO_WAIT
     * is the progress dialog whose preparation starts the fetch.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Root of the inflated info layout, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, restored after layout and reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog and carried
     * through the instance state bundle; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is set before the wait dialog is shown, cleared by
     * showTrackInfo, by cancelling or by a failed asset open, and saved as a parcelable across
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled from the wait dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a live stream's uri: when they are equal the wait dialog skips
     * the download and shows the item with an empty result. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    
    /** These are needed to track the listeners so they can be unregistered when the app is exited. */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so one start registers exactly one of each.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles AudioCacheService broadcasts; LocalBroadcastManager delivers them on the main
     * thread, so the receiver works on views and toasts directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	public AudioCacheServiceReceiver() {
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A cancelled download needs no action on this screen.
			if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				// Only a non-empty error message is toasted.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
			        Toast.makeText(Podcast_1625866274_06fb857991.this, message, Toast.LENGTH_LONG).show();					
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Something happened to an item in the cache. Update the playlist
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
		        	adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						int index = playlist.indexOfUri(fromUri);
						// indexOfUri gives -1 for a uri that is not in this playlist, so the toast
						// appears only for this screen's own episodes.
						if(index != -1) {
					        Toast.makeText(Podcast_1625866274_06fb857991.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();					
						}
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if(filename != null) {
					// Only a reload of one of the two cache files this screen selects in onStart
					// and cacheConnection triggers work: a reconcile pass through
					// startCacheRefresh and an immediate redraw with the states already known.
					if(filename.equals("audio_cache.dat") ||
					   filename.equals("Podcast_1625866274_06fb857991_cache.dat")) {
						startCacheRefresh();
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
				        	adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
    }
    
    /**
     * Handles AudioService broadcasts on the main thread, updating the rows, the seek bar or the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	public AudioServiceReceiver() {
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This receiver is only relevant if we are playing the current playlist
			if(!isPlayingPlaylist()) {
				return;
			}
			if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in milliseconds and go straight to the seek bar. The time view
				// is looked up on first use and kept in the field; for example, 65000 sets
				// progress 65000 and the text from TimeFormatter.formatMillis(65000).
				if(seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
					}
				}
			}
			else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// The error replaces the title line through setStatusText, which also keeps the
				// text so that it survives recreation.
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if(message != null) {
					setStatusText(message);
				}
			}
		}
    }

    /**
     * Listens for both outcomes of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {				
			}
		}
    }
    
    /**
     * Receives the playlist manager's results for load, expand, save and error requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	public PlaylistManagerReceiver() {
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because isSamePlaylist must
				// compare against the list the service may be playing now; a service without a
				// playlist counts as playing this one and so is handed the new list.
				boolean wasPlayingPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						 audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Keep the current modes for the loaded playlist
				Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// getShuffleMode reads the old playlist's mode, so it must also run before the
				// swap.
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1625866274_06fb857991_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					// The new list takes over the old modes, then syncServicePlaylist moves its
					// current index to the service's track before the rows redraw.
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded list is saved back at once; the expanded branch below does not
					// save, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if(wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						// Player type 2 is set alongside every setPlaylist this screen makes on
						// the service.
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays; the result comes
				// back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						 audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Keep the current modes for the expanded playlist
				Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1625866274_06fb857991_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if(wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				
				// Hide the indeterminate progress bar
				stopRefreshAnimation();

			}
			else if("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignoring this for now				
			}
			else if("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.ERROR".equals(action)) {				
				String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// The status extra must be the exact name of a PlaylistStatus constant, or
					// Enum.valueOf throws IllegalArgumentException. Only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
					case ERROR_EXPANDING:
						// The current list should still be available, so just hide the 
				        // indeterminate progress bar
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
    }

	/**
	 * The last text shown in the title line, saved under StatusText and put back in onCreate.
	 */
	private String statusText;
    /**
     * The binding flag is set when bindService is called and the bound flag once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * clears both, so each start binds at most once.
     */
    private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
    /**
     * Taken from the in-process binder in audioConnection; null until connected and set to null
     * again in onDestroy, so every use here checks for null.
     */
    private AudioService audioService;
    
    private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
    /**
     * Set when cacheConnection connects and set to null in onStop after unbinding.
     */
    private AudioCacheService cacheService;

    /**
     * Replaced by the manager's broadcasts, and by the service's own instance when the service
     * already holds a non-empty copy of the same list.
     */
    private Playlist playlist;
    /**
     * Holds the task from the latest startCacheRefresh call; onStop cancels that one.
     */
    private CacheRefreshTask cacheTask;
    private CacheStatusSource cacheLoadTask;
    /**
     * Result of Playlist.isExpandable on the track arrays. When true the list comes from the
     * manager through load or expand, is saved in onStop and is refreshed in onRestart; when false
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;
    
    /**
     * Set from PodcastPreferences.getDefaultPlayMode on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, track 0 is started once the service is known to be idle; cleared after the first
     * attempt in audioConnection or refreshAdapter.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    /**
     * True while the info dialog is open. It decides whether onSaveInstanceState stores the scroll
     * offset and whether onCreate asks loadPlaylist for a maximum age of 0.
     */
    boolean showingTrackInfo;
    
    /** The color of the color swatch found by actually working with the toolbar.*/
    private int toolbarSwatch;
    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getAccentColor only while it is
     * still -1.
     */
    int accentColor = -1;

    // Permission-related stuff
    private int pendingPermissionRequest = -1;
    private int pendingItemPosition = -1;
    
    /**
     * One Toast is shared by setRepeatMode and the shuffle toggle, and its text is replaced for
     * each message.
     */
    private Toast toast = null;
    
    private int pendingFlagA = ~Intent.FLAG_ACTIVITY_SINGLE_TOP;
    private int pendingFlagB = ~Intent.FLAG_ACTIVITY_SINGLE_TOP;

	/**
	 * These flags gate context groups 1, 2 and 3 in onContextItemSelected; while a flag is false
	 * its group does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;

	/**
	 * Gates the share entry (group 4) in the row context menu and its handling.
	 */
	private boolean shareEnabled = true;  
	
	/**
	 * The visibility the next blink tick applies; each tick flips it.
	 */
	private boolean titleBlinkVisible = false;
	
    // Handler used to post tasks to the UI thread
    private final Handler handler = new Handler();
    
	/**
	 * Receives the audio service once bindService in onStart or playTrack connects.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service runs in our own process, so its binder can be cast
			// to get at the service object directly.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			// If the service already holds a non-empty copy of the same list, this screen adopts
			// the service's instance so both share index and state. If the service has no list or
			// an empty one, it is given this one; a different non-empty list in the service is
			// left alone.
			if(playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					if(playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
		        // Reconciling now lets the cache rows pick up the service's playing or paused
		        // state.
		        startCacheRefresh();
				
				// Idle means stopped, or paused on another list. Example: paused on a different
				// playlist counts as idle and auto-play starts here; a playing service never does.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// autoPlayTrack takes precedence over autoPlayFirst. Both are cleared even when
				// the service is busy, so auto-play is tried at most once per launch.
				if(autoPlayTrack >= 0) {
					if(serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst) {
					if(serviceIdle) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This should only occur if the service is crashing
			audioServiceBound = false;
		}
	};

	/**
	 * Receives the cache service, points it at this screen's cache files and gives the adapter its
	 * cache source.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			
			// The current file is set before this screen's file is loaded; a LOADED broadcast for
			// either name makes AudioCacheServiceReceiver reconcile and redraw.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast_1625866274_06fb857991_cache.dat");

			// The service is marked active only when it plays this list.
			if(audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) {
				audioService.setActive(true);
			}
			
			// Make sure the adapter has the new cache to build the list from.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusSource(cacheService);
			}
			
	        startCacheRefresh();
		}

		// Runs when the service process connection drops; rows lose their cache source so they
		// stop reading a service that is gone.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This should only occur if the service is crashing
			cacheServiceBound = false;
			cacheLoadTask = null;			
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};
	
	/**
	 * Set in onCreate with a LinearLayoutManager; the layout manager is also used to save and
	 * restore the scroll position.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null before the menu exists and when needRefreshAction removed
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable lists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	
	private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX";
	/**
	 * Row to play once the service is known to be idle; -1 means none. Read only from the launch
	 * intent.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Keeps the text so onSaveInstanceState can save it; the view is looked up again after
	 * playTrack or onStop drop the cached reference.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	/** Toggles the visibility of the current time view to make it blink. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies titleBlinkVisible and then flips it. Starting from false, the
			// first tick hides the time view, the second shows it, and so on.
			TextView currentTimeView = Podcast_1625866274_06fb857991.this.currentTimeView;
			if(currentTimeView != null) {
				if(titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
    	
    });
	/** This is used to periodically update the seek bar */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service nothing is posted again, so the update chain ends until something
			// runs it afresh.
			if(audioService == null) {
				return;
			}
			
			if(seekBar != null) {
				int progress = audioService.getPosition();
				// -1 from the service means there is no position; every other value, 0 included,
				// is shown as the current time.
				if(progress != -1) {
					seekBar.setProgress(progress);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
		                currentTimeView.setText(TimeFormatter.formatMillis(progress));
					}
				}
				else {
					// If we don't call this, it may continue to show the old value
					seekBar.setProgress(progress);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// enqueue next update
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };
    private TextView currentTimeView;
	private SeekBar seekBar;
	
	/**
	 * Builds share text for one item: the title, then in parentheses whichever of artist, album
	 * and date are non-empty, then the uri, all wrapped in R.string.listening_to. Example: title
	 * "Ep 1", artist "Ann", no album and a date gives "Ep 1 (Ann, <date>) <uri>"; with the date
	 * alone it gives "Ep 1 (<date>) <uri>"; no title gives just the uri; a null item gives an
	 * empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if(item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album; 
				String year = item.date;
				boolean hasArtist = (artist != null) ? artist.length() > 0 : false;
				boolean hasAlbum = (album != null) ? album.length() > 0 : false;
				boolean hasYear = (year != null) ? year.length() > 0 : false;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if(hasArtist) {
						itemTitle += artist;
						if(hasAlbum) {
							itemTitle += ", " + album;
						}
						if(hasYear) {
							Date date = DateParser.parse(year);
							// The date string is parsed by DateParser and formatted by DateUtils
							// as an abbreviated date in the device's locale.
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
			                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasAlbum) {
						itemTitle += album;
						if(hasYear) {
							Date date = DateParser.parse(year);
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
			                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						Date date = DateParser.parse(year);
						itemTitle += DateUtils.formatDateTime(this, date.getTime(),
		                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					itemTitle += ")";
				}
				trackTitle += itemTitle;
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
			} 
			else {
				if(item.uri != null && item.uri.length() > 0) {
					trackTitle += item.uri;
				}
			}
		}
        return getString(R.string.listening_to, trackTitle);		
	}
	
	/**
	 * SetRingtoneService needs WRITE_EXTERNAL_STORAGE. The type (1 ringtone, 2 notification, 3
	 * alarm) is reused as the permission request code so onRequestPermissionsResult can map it
	 * back, and both pending fields are stored first because the answer arrives later.
	 */
	private void setRingtoneWithPermission(final int type, final int item) {
		this.pendingPermissionRequest = type;
		this.pendingItemPosition = item;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, 
		        Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Show an explanation to the user *asynchronously*. After the user sees the
		        // explanation, the permission is requested.
		    	showPermissionDialog(
		    			getString(R.string.file_save_permission_request), 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
			    	    		// Only the positive button requests the permission; the negative
			    	    		// button, any other button and a cancel clear the pending request.
			    	    		switch(which) {
			    	    		case DialogInterface.BUTTON_POSITIVE:
			    	    			ActivityCompat.requestPermissions(Podcast_1625866274_06fb857991.this, 
			    	    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
			    	    					pendingPermissionRequest); 
			    	    			break;
			    	    		case DialogInterface.BUTTON_NEGATIVE:
			    	    			pendingPermissionRequest = -1;
			    	    			pendingItemPosition = -1;
			    	    			break;
			    	    		default:
			    	    			pendingPermissionRequest = -1;
			    	    			pendingItemPosition = -1;
			    	    			break;
			    	    		}
							}
		    	    	}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
    	    					pendingPermissionRequest = -1;
    	    					pendingItemPosition = -1;
							}
		    	    	});
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        		type);
		    }
		}
		else {
			// The permission is already held, so the mapped RingtoneManager type is applied now
			// and the pending fields are cleared; an unknown type does nothing.
			switch(type) {
			case 1:
				setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);				
				break;
			case 3:
				setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);				
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingItemPosition = -1;
		}
	}
	

	@Override
	public void onItemClick(int index) {
		if(index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1625866274_06fb857991_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast_1625866274_06fb857991_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if(playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if(item != null) {
			contextMenu.setHeaderTitle(item.title);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// First the file management stuff
		if(cacheService != null) {
			if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
				// A remote item that has not been downloaded
				if(downloadOptionsEnabled) {
					CacheItem.CacheState state = cacheService.getState(item.uri);
					// Queueable means not already queued, downloading, downloaded or playing. A
					// STREAMING item can still be downloaded (group 12) but is not offered
					// download-and-play (group 11).
					boolean queueable = state != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
                    if(queueable) {
                        if(cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                           	contextMenu.add(11, position, 0, 
                        			R.string.audio_context_menu_download_and_play);
                       	}
                       	contextMenu.add(12, position, 0, 
                       			R.string.audio_context_menu_download);
                    }
				}
				
		        if(cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
		           	contextMenu.add(13, position, 0, 
		        			R.string.audio_context_menu_cancel_download);
				}			

		        CacheItem.CacheState streamState = cacheService.getState(item.uri);
		        // Streaming is offered unless the item is already streaming, downloading,
		        // downloaded or playing.
		        boolean streamable = streamState != CacheItem.CacheState.STREAMING
		        		&& streamState != CacheItem.CacheState.DOWNLOADING
		        		&& streamState != CacheItem.CacheState.DOWNLOADED
		        		&& streamState != CacheItem.CacheState.PLAYING;
		        if(streamable) {
		           	contextMenu.add(14, position, 0, 
		           			R.string.audio_context_menu_stream);
		        }

				// See if we are playing this track already
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
				if(isCurrentTrack && audioService.isPlaying()) {
					contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if(isCurrentTrack && 
						(audioService.isPlaying() || audioService.isPaused())) {
					contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					if(audioService != null && audioService.getPosition() > 0) {
			            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0) {
		            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// See if we are playing this track already
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
				// For local or downloaded items the playlist's own playbackState is used;
				// syncServicePlaylist copies it from the service.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if(!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
		           	contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if(isCurrentTrack) {
					if(playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing) {
						contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop is offered in any state but Stopped. Rewind is offered for the current
					// row once the service position is past 0, or for another row once the cache
					// holds progress for it.
					if(playbackState != AudioService.PlaybackState.Stopped) {
						contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if(audioService != null && audioService.getPosition() > 0) {
			            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0) {
		            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if(item != null && cacheService.isDownloaded(item.uri)) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if(shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1625866274_06fb857991_activity_title);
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
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position == -1) {
			// An unrecognized item was selected
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Setting a sound needs system settings write access first, through the settings screen
		// when it is missing, and then storage permission in setRingtoneWithPermission.
		if(groupId == 1) {
			if(canSetRingtone) {
	    		if(canWriteSettings()) {
	    			setRingtoneWithPermission(1, position);
	    		}
	    		else {
	    			requestWriteSettingsPermission(1, position);
	    		}
	    		
			}
		}
		else if(groupId == 2) {
			if(canSetNotificationSound) {
	    		if(canWriteSettings()) {
	    			setRingtoneWithPermission(2, position);
	    		}
	    		else {
	    			requestWriteSettingsPermission(2, position);
	    		}
			}
		}
		else if(groupId == 3) {
			if(canSetAlarmSound) {
	    		if(canWriteSettings()) {
	    			setRingtoneWithPermission(3, position);
	    		}
	    		else {
	    			requestWriteSettingsPermission(3, position);
	    		}
			}
		}
		else if(groupId == 6) {
			// The item is stored before showDialog because onPrepareDialog for the wait dialog
			// reads pendingTrackInfoItem to start the fetch.
			if(playlist != null) {
				AudioItem pendingItem = playlist.getItem(position);
				if(pendingItem != null) {
					pendingTrackInfoItem = pendingItem;
					showDialog(DIALOG_TRACK_INFO_WAIT);
				}
			}
		}
		else if(groupId == 4) {
			// Shares the row's description as plain text through ACTION_SEND, falling back to the
			// app name when the text is empty.
			if(shareEnabled) {
		        String text;
	            if(playlist != null) {
		    		AudioItem selectedItem = playlist.getItem(position);
			        if (selectedItem != null) {
						text = describeTrack(selectedItem);
		              if(text.length() == 0) {
		                   text = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1625866274_06fb857991.this, 
		                		   accentColor));
		               }
					
					   Intent is=new Intent(android.content.Intent.ACTION_SEND);
					   is.setType("text/plain");
					   is.putExtra(android.content.Intent.EXTRA_TEXT, text);
					   startActivity(is);
		            }
		            else {
			            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();			            	
		            }
	            }
	            else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			}
		}
		else if(groupId == 15 ||
				groupId == 14) {
			playTrack(position);

        	getEventName();
            getActivityTitleForAnalytics();
        	Analytics.trackEvent("Podcast", "Play", "Podcast_1625866274_06fb857991");

		}
		else if(groupId == 12) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
					if(cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						cacheService.download(selectedItem.uri, false);
					}
				}				
			}
		}
		else if(groupId == 11) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
					int startUid = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, selectedItem.title, startUid);
					if(pendingIntent != null) 
					{
						if(cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						else {
							cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
						}

			        	getEventName();
			            getActivityTitleForAnalytics();
			        	Analytics.trackEvent("Podcast", "Play", "Podcast_1625866274_06fb857991");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					
				}				
			}
		}
		else if(groupId == 19) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if(selectedItem != null) {
					if(cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteCachedFile(selectedItem.uri);
					}
				}				
			}
		}
	    else if(groupId == 13) {
			if(playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if(selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);					
				}				
			}
	    }
	    else if(groupId == 17) {
			if(audioService != null && playlist != null && 
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	    else if(groupId == 18) {
			// Seeks the service to 0 when this row is current, and zeros the saved progress in the
			// cache so the next playTrack, which passes that progress as SEEK_TO, starts from the
			// beginning. Rows redraw when either was done.
			if(audioService != null && playlist != null) {
				boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if(isCurrentService) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
				}
				boolean needRefresh = false;
				if(cacheService != null) {
		        	cacheService.setProgress(playlist.getUri(position), 0);
		        	needRefresh = true;
				}
				else if(isCurrentService) {
		        	needRefresh = true;						
				}
					
				if(needRefresh) {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
			        	adapter.notifyDataSetChanged();
					}
				}
			}
		}
	    else if(groupId == 16) {
			// Pause is sent only when this row is the service's current track in this list.
			if(audioService != null && playlist != null && 
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
	    }
	    else {
	    	return super.onContextItemSelected(item);
	    }
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1625866274_06fb857991_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // improves performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Keeps a colour already set and asks AppUtils only while the field still holds -1.
		if(accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		startProgressWhenReady = savedInstanceState != null ? 
				savedInstanceState.getBoolean("StartProgressWhenActionReady") : false;
		needRefreshAction = savedInstanceState != null ? 
				savedInstanceState.getBoolean("NeedRefreshAction") : false;
	
		// This local is also true while a fetch was pending at save time, so onCreate treats a
		// pending fetch like an open info dialog when choosing the load age.
		boolean showingTrackInfo = false;
        
        if(savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = showingTrackInfo;
        	// The key LastBad7Html must match the one written in onSaveInstanceState.
        	String lastBad7Html = savedInstanceState.getString("LastBad7Html");
        	this.lastBadHtml = lastBad7Html;
        	AudioItem pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	this.pendingTrackInfoItem = pendingTrackInfoItem;
        	showingTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;

        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	this.statusText = savedInstanceState.getString("StatusText");
        	if(this.statusText != null) {
          	   setStatusText(statusText);
        	}
        	
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreating the screen does not
        // start the track again.
        if(intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayFirst = false;
		// When the manager is idle, an expandable list is requested from the saved JSON with a
		// maximum age of 86400000 ms (24 hours), or 0 while track info is showing or pending, and
		// the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A non-expandable list
		// is built here from the resource arrays.
		if(!Podcast_1625866274_06fb857991_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, 
		    		R.array.Podcast_1625866274_06fb857991_track_types, 
		    		R.array.Podcast_1625866274_06fb857991_track_files);
	    	if(playlistExpandable) {
	    		needRefreshAction = true;
	    		loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 
	    					 86400000L : 0L);
	    	}
		    else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast_1625866274_06fb857991/podcast_playlist_78";
				expander = expander.addTracks(this, 
						R.array.Podcast_1625866274_06fb857991_track_files, 
						R.array.Podcast_1625866274_06fb857991_track_titles, 
						R.array.Podcast_1625866274_06fb857991_track_descriptions, 
						R.array.Podcast_1625866274_06fb857991_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = EpisodeClassName;
				this.playlist = expander.build();
	    		refreshAdapter();
	        }				
		}
		else {
			// While the manager is busy its broadcast delivers the list later. Expandability is
			// recomputed only on first creation, since saved state restored it otherwise.
			if(savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, 
			    		R.array.Podcast_1625866274_06fb857991_track_types, 
			    		R.array.Podcast_1625866274_06fb857991_track_files);
				needRefreshAction = playlistExpandable;
			}
			// startRefreshAnimation defers to onCreateOptionsMenu when the menu item does not
			// exist yet.
			if(Podcast_1625866274_06fb857991_PlaylistManager.isExpanding(this)) {
				// The expansion task is in progress
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		{
			// To get the initial rotation, we have to use the default display
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if(display != null) {
				initialRotation = display.getRotation(); 
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(showShareOption) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null) {
	        	 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	 if(shareItem != null) {
	        		 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		             shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	 }
	        }
        }
        else {
	        menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
	        if(startProgressWhenReady) {
				startRefreshAnimation();
	        }
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {
		
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		
		// These should be null, to allow them to be freed...
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
	    switch(item.getItemId())
	    {
	        case R.id.preferences:
	            Intent intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
	            break;
	        case R.id.share:
	        	// Grab the title info and compose the string to share
	            String text = "";
	            if (audioService != null && audioService.isActive()) {
	                String itemTitle = audioService.getNowPlayingText();
	                if (itemTitle != null && itemTitle.length() > 0 && 
	                		!itemTitle.equals(getString(R.string.no_track))) {
	                	text += getString(R.string.listening_to, itemTitle);
	                }
	                AudioItem currentItem = audioService.getCurrentItem();
                	if(currentItem != null) {
	                	if (text.length() > 0) {
	                		text += ' ';
	                	}
	                	text += currentItem.uri;
                	}
	            } else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						text += describeTrack(playlist.getCurrentItem());
					}
	            }
	            if(text.length() == 0) {
                   text = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1625866274_06fb857991.this, accentColor));
	            }
	            Intent is=new Intent(android.content.Intent.ACTION_SEND);
	            is.setType("text/plain");
	            is.putExtra(android.content.Intent.EXTRA_TEXT, text);
	            startActivity(is);
	            break;
	        case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                	handled = false;
                }
	        	break;
	        case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                	handled = false;
                }
	        	break;
	        case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                	handled = false;
                }
	        	break;
	        case R.id.shuffle_mode_off:
	        	if(playlist != null) {
	        		// Shuffle changes only this screen's playlist, not the service; handled is
	        		// then set false, so the superclass also gets the item.
	        		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        	}
	        	handled = false;
	        	break;
	        case R.id.shuffle_mode_on:
	        	if(playlist != null) {
	        		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        	}
	        	handled = false;
	        	break;
			case R.id.refresh:
				// Save the list position, expand the list
                saveListPosition();
				expandPlaylist();
		        getEventName();
		        getActivityTitleForAnalytics();
		        Analytics.trackEvent("Podcast", "Refresh", "Podcast_1625866274_06fb857991");
	        	break;
	        case R.id.stop:
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			 		startService(serviceIntent);
				}
	        	break;
	        case R.id.goto_current_track:
	        	// Opens the episode screen for the service's current track in this list, or toasts
	        	// when there is none.
	        	boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	        	int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
	        	if(!isCurrentTrack || currentIndex == -1) {
	        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	}
	        	else {
		            Intent detailIntent = new Intent(this, Podcast_1625866274_06fb857991_Episode.class);
		            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            detailIntent.putExtra("TRACK_INDEX", currentIndex);
		            Podcast_1625866274_06fb857991_PlaylistManager.setCurrentPlaylist(playlist);
		            this.startActivity(detailIntent);
	        	}
	        	break;
        	default:
        		handled = false;
        		break;
	    }
	    
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_TRACK_INFO) {
			// Nothing is filled once the OK button or a cancel has cleared showingTrackInfo.
			if(!showingTrackInfo) {
				return;
			}
			
			if(trackInfoView != null) {
				TextView textView; 

				textView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Each section's heading, divider line and text are shown together when the value
				// is non-empty, and set to GONE together otherwise so they take no space.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading); 
				View artistLine = trackInfoView.findViewById(R.id.artist_line); 
				textView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading); 
				View albumLine = trackInfoView.findViewById(R.id.album_line); 
				textView = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading); 
				View yearLine = trackInfoView.findViewById(R.id.year_line); 
				textView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); 
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); 
				textView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); 
				View descriptionLine = trackInfoView.findViewById(R.id.description_line); 
				textView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; ScrollView clamps an earlier scrollTo to the old content
							// height.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
						            scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			} 
		} else if(id == DIALOG_TRACK_INFO_WAIT) {
			// Picks the fetcher: Downloader for live streams, AssetInfoTask for assets,
			// RemoteInfoTask for other items. The task is stored so cancel and onDestroy can stop
			// it.
			AudioItem pendingItem = pendingTrackInfoItem;
			if(pendingItem != null) {
				if(pendingItem.type.isLiveStream()) {
					// The status is only pulled for live streams
					if(isNewBadHtml(pendingItem.uri)) {
						// A live stream whose uri equals lastBadHtml skips the Downloader and goes
						// straight to showTrackInfo with DownloadResult.empty(), which
						// setTrackInfo turns into the title and description only.
						pendingTrackInfoItem = pendingItem;
						TrackItemListener callback = new TrackItemListener(this, pendingItem);
						trackInfoTask = new Downloader(callback);
						Downloader downloader = (Downloader)trackInfoTask; 
						downloader.execute(new String[] { pendingItem.uri });
					}
					else {
						showTrackInfo(pendingItem, DownloadResult.empty());
					}
				}	
	            else {
					pendingTrackInfoItem = pendingItem;
					
					TrackInfoTask.Listener callback = new Podcast_1625866274_06fb857991TrackInfoResultCallback(this, pendingItem);
	            	
	            	if(pendingItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(callback);
	            		AssetInfoTask assetTask = (AssetInfoTask)trackInfoTask;
	                    try {
		            		String uri = pendingItem.uri;
		            		// Asset paths are prefixed with the playlist's folder when it is
		            		// non-empty. Example: folder "pods" and uri "ep1.mp3" open
		            		// "pods/ep1.mp3". If openFd fails, the pending state is cleared and
		            		// ShowTrackDialogTask is posted instead.
		            		String assetLocation = playlist != null ? playlist.folder : null;
		            		if(assetLocation != null && !"".equals(assetLocation)) {
		            			uri = assetLocation + "/" + uri;
		            		}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								ShowTrackDialogTask task = new ShowTrackDialogTask(this, pendingItem);
								handler.post(task);
							}
						}
	            	}
	            	else {
						trackInfoTask = new RemoteInfoTask(callback);
	            		RemoteInfoTask remoteTask = (RemoteInfoTask)trackInfoTask;
	            		remoteTask.execute(new String[] { pendingItem.uri });
	            	}
	            }
			}
			else {
				// With no pending item, for example after a restore that saved none, an error task
				// is posted in place of a fetch.
				if(handler != null) {
					Podcast_1625866274_06fb857991TrackInfoErrorTask task = new Podcast_1625866274_06fb857991TrackInfoErrorTask(this);
					handler.post(task);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	        case DIALOG_TRACK_INFO: {
	    		LayoutInflater li = LayoutInflater.from(this);
	            trackInfoView = li.inflate(R.layout.audio_track_info, null);
	            return new AlertDialog.Builder(this)
		                .setTitle(R.string.track_info_dialog_title)
		                .setView(trackInfoView)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// The scroll position is no longer saved
		                    	showingTrackInfo = false;
		                    }
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// The scroll position is no longer saved
								showingTrackInfo = false;
							}		            	
		                })
		            .create();
	            	}

	        case DIALOG_TRACK_INFO_WAIT:
	    		ProgressDialog dialog = new ProgressDialog(this);
	    		dialog.setMessage(getString(R.string.getting_track_info));
	    		dialog.setIndeterminate(true);
	    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel stops only a running fetch; removeDialog then makes the next
						// showing build a fresh progress dialog.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
	    			
	    		});
				return dialog;
	    }
	    return super.onCreateDialog(id);
	}

	@Override
	public void onPause() {
		super.onPause();
        saveListPosition();
		this.configChanging = false;
	}
	
	/**
	 * Returns "podcast_event"; the analytics calls in this class pass fixed strings themselves.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Seeds the manager's current slot with an empty named playlist carrying this screen's modes,
	 * then asks the manager service to expand it from the resource arrays and save the result to
	 * the playlist JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// Expand
		Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.EXPAND",
										 null, getApplicationContext(), 
										 Podcast_1625866274_06fb857991_PlaylistManager.class);
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast_1625866274_06fb857991/podcast_playlist_78";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = EpisodeClassName;
		Podcast_1625866274_06fb857991_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 
				              R.array.Podcast_1625866274_06fb857991_track_files);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 
				              R.array.Podcast_1625866274_06fb857991_track_titles);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				              R.array.Podcast_1625866274_06fb857991_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							  R.array.Podcast_1625866274_06fb857991_track_types);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", 
	              "Podcast_1625866274_06fb857991_playlist.json");
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void refreshAdapter() {
        // The first call creates the adapter with the playlist and the cache source, which may
        // still be null. Later calls swap the playlist and set the cache source only when it
        // exists, so a null cache never replaces a set one.
        if(recyclerView == null) {
        	return;
        }
        if(recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(
	        		this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1625866274_06fb857991));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null) {
					adapter.setCacheStatusSource(cacheService);
				}
			}
        }
		// The saved scroll position is restored on every refresh, not only the first.
		restoreListPosition();

		// Auto-play follows the rule in audioConnection. autoPlayFirst is cleared only when both
		// playlist and service are present, so a later connection can still act on it.
		if(playlist != null && audioService != null) {
	      if(autoPlayTrack >= 0) {
			  boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
			  if(audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
				  playTrack(autoPlayTrack);
			  }
			  autoPlayTrack = -1;
		  }
		  else if(autoPlayFirst) {
			  boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
			  if(audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
				  playTrack(0);
			  }
		  }
		
		  autoPlayFirst = false;
		}
	}

    private void restoreListPosition() {
    	// Scrolls to the saved first row, or to row 0 when nothing was saved.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if(prefs != null) {
    		int openToIndex = prefs.getInt("listIndex", 0);
        	if(layoutManager != null) {
        		layoutManager.scrollToPosition(openToIndex);
        	}
    	}
    }

    private void saveListPosition() {
    	// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that
    	// is stored as 0. The player state and current track are saved alongside, and commit
    	// writes them synchronously.
    	if(layoutManager != null) {
    		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if(firstVisible == -1) {
    			firstVisible = 0;
    		}
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if(prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if(editor != null) {
    				editor.putInt("listIndex", firstVisible);
    				if(playlist != null) {
    					editor.putString("playerState", playlist.playbackState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
    	}
    }

	private boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service holds the same
        // list.
        return audioService != null && playlist != null && 
        		playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(int position) {
		// The current index is set first so the playlist and the adapter agree on the row. Nothing
		// is sent when the adapter has no item there or the service is unbound.
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
			if(cacheService != null) {
				// Resume from the last saved position, if there is one
				int seekTo = cacheService.getProgress(item.uri);
				// Only a non-negative saved progress is sent as SEEK_TO; a negative value sends no
				// seek extra.
				if(seekTo >= 0) {
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
				}
			}
			// The service is started before binding, so it keeps running after onStop unbinds;
			// binding here, when not yet bound, lets audioConnection adopt the list once
			// connected.
			startService(serviceIntent);
			// Dropping the cached title view makes setStatusText look it up again.
			trackTitleView = null;
			if(!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	private void setRingtone(int position, int type) {
		// Checked in order: storage mounted, a playlist, a valid row, not a live stream, and for
		// the ringtone type a phone radio. Each failure shows its own toast; on success
		// SetRingtoneService gets the item, the playlist folder and the type.
		if(isExternalStorageMounted()) {
			if(playlist != null) {
		        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		        if(item != null)
		        {
		        	if(item.type.isLiveStream()) {
		        		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), 
		        				Toast.LENGTH_LONG).show();
		        		return;
		        	}
		        	if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
		        				Toast.LENGTH_LONG).show();
		        		return;
		        	}
		        	Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		        	ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
		        	ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        	ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
		        	startService(ringtoneIntent);
		        	return;
		        }
	        	Toast.makeText(this, R.string.error_could_not_get_selected_item, 
	        			Toast.LENGTH_LONG).show();
	        	return;
			}
        	Toast.makeText(this, R.string.error_no_playlist, 
        			Toast.LENGTH_LONG).show();
        	return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), 
				Toast.LENGTH_LONG).show();
	}

    private void requestWriteSettingsPermission(final int type, final int position) {
   	 	// The pending fields are kept while the user visits the system write-settings screen. The
   	 	// positive button opens it for this package with request code 50, and onActivityResult
   	 	// continues from there.
   	 	this.pendingPermissionRequest = type;
		this.pendingItemPosition = position;

    	// Give the user a chance to set permission to modify system settings.
		showPermissionDialog(
    			getString(R.string.write_settings_permission_request), 
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	    	    		switch(which) {
	    	    		case DialogInterface.BUTTON_POSITIVE:
			    	        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    	        goToSettings.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
			    	        startActivityForResult(goToSettings, 50);
	    	    			break;
	    	    		case DialogInterface.BUTTON_NEGATIVE:
    	    				pendingPermissionRequest = -1;
        	    			pendingItemPosition = -1;
	    	    			break;
	    	    		default:
    	    				pendingPermissionRequest = -1;
        	    			pendingItemPosition = -1;
	    	    			break;
	    	    		}
					}
    	    	}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
   	    					pendingPermissionRequest = -1;
	    	    			pendingItemPosition = -1;
					}
    	    	});    	
    }

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist, and saves its name under REPEAT_MODE
		// in the SoundBoardActivity preferences file. A null or empty message shows no toast.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
	/**
	 * Gives the shuffle mode copied into every playlist this screen builds or reloads: the
	 * playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
	        if(playlist != null) {
	            shuffleMode = playlist.shuffleMode;
	        }
	        else if(audioService != null) {
	           	shuffleMode = audioService.getShuffleMode();
	        }
	        else {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;	// This is the default
	        }
		}
		return shuffleMode;
	}
	
	private boolean canWriteSettings() {
		// Before Android M there is no runtime check for writing system settings, so this returns
		// true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	private boolean hasTelephony() 
	{
	    // A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE means no
	    // phone radio, and setRingtone then refuses the ringtone type.
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm == null) {
	      return true;
	    }

	    return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only and every other state return false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private String getRingtoneLabel(int type) {
		// Throws IllegalArgumentException for any type other than the three RingtoneManager
		// constants; setRingtone receives only those three from this class.
		int labelId;
    	switch(type) 
    	{
    	case RingtoneManager.TYPE_NOTIFICATION:
    		labelId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		labelId = R.string.alarm_sound;
    		break;
    	case RingtoneManager.TYPE_RINGTONE:
    		labelId = R.string.ringtone;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    	}
    	return getString(labelId);
	}
	
	void showTrackInfo(final AudioItem pendingItem, final DownloadResult result) {
		
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_WAIT);
				setTrackInfo(pendingItem, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(pendingItem.uri);
			}
		});
	}

	private void setTrackInfo(AudioItem item, DownloadResult result) {
		// With a non-empty result the title gains two line breaks and the song title when one
		// exists, and a stream block lists online or offline (status other than 0 means online),
		// listeners, peak, maximum and bitrate. Example: status 0 selects metadata_status_offline.
		// Artist, album and year are blanked, which hides those sections.
		String shoutcastText;
		if(result != null && result != DownloadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ?
					item.title + separator + separator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message)
	    	.setPositiveButton(android.R.string.ok, listener)
	    	.setNegativeButton(android.R.string.cancel, listener)
	    	.setOnCancelListener(cancelListener)
	    	.create()
	    	.show();
	}
            
	private boolean isNewBadHtml(String html) {
		// Example: with lastBadHtml null, any non-null uri counts as new; a null uri never does.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isFileCached(String fileName) {
		// A null or empty name returns false without touching the file system, as does an unbound
		// cache service.
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/** Moves the current position of the given playlist to the track the service is on. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// The receivers call this after assigning the playlist field, so matches compares
				// the service's list with the new list; when they match, the current index is left
				// alone.
				Playlist.ensureInitialized();
				
				// If they are the same list, then we shouldn't copy anything over
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is kept when it points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by uri. Example: if the service's index no longer holds its current
					// item X and X sits at 5 in the new list, 5 becomes the new list's current
					// index.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 ||
				       !AudioItem.areSame(servicePlaylist.getItem(trackIndex), 
								  audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The playback state is copied whenever the service has a list. A service list
				// that is not the same playlist returned earlier, so the service keeps its own
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void startCacheRefresh() {
		// Each call starts a new task and replaces cacheTask; onStop cancels the one held there.
		cacheTask = new CacheRefreshTask();
        if(cacheTask != null) {
        	cacheTask.execute(new Void[0]);
        }
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view is its running state; stopRefreshAnimation
		// collapses it.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Started once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// The deferred flag is cleared too, so onCreateOptionsMenu will not start the animation
		// again.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylist() {
		// The playlist is put in the manager's static slot before the SAVE request is sent; the
		// answer, PLAYLIST_SAVED, is ignored by the receiver.
		Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.SAVE",
				null, this, Podcast_1625866274_06fb857991_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1625866274_06fb857991_playlist.json");
		Podcast_1625866274_06fb857991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. With access now granted and
		// both pending fields set, the ringtone flow continues; without access the pending request
		// is dropped.
		switch(requestCode) {
		
		case 50:
    		if(canWriteSettings()) {
    			if(pendingPermissionRequest != -1 && pendingItemPosition != -1) {
    				setRingtoneWithPermission(pendingPermissionRequest, pendingItemPosition);
    			}
    		}
    		else {
    			pendingPermissionRequest = -1;
    			pendingItemPosition = -1;
    		}

    		break;
		default:
			break;
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
			        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts from the playlist's current index, or 0 when there is no playlist.
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
			        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			 		startService(serviceIntent);

			 		getEventName();
			 		getActivityTitleForAnalytics();
			 		Analytics.trackEvent("Podcast", "Play", "Podcast_1625866274_06fb857991");
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			 		startService(serviceIntent);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			 		startService(serviceIntent);
				}
			}
			else if(id == R.id.prev) {
				if(isPlayingPlaylist()) {
			        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			 		startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.previous();
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			            	
				}
			}
			else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
			        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			 		startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			            	
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Toggles this screen's playlist between SEQUENTIAL and SHUFFLE and toasts the new
				// mode through the shared toast.
				Playlist.ShuffleMode current = getShuffleMode();
				String message;
				if(current == Playlist.ShuffleMode.SEQUENTIAL) {
					if(playlist != null) {
						playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					}
	                message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					if(playlist != null) {
						playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					}
	                message = getString(R.string.audio_shuffle_is_off);
				}
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			}
			else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(current) 
				{
				case OFF:
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
	                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the service plays this list and it has
		// a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			boolean visible = false;
			if(playlist != null && audioService != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()); 
				int currentIndex = playlist.getCurrentIndex();
				if(isCurrentTrack && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
	    // Codes 1 to 3 are the types sent by setRingtoneWithPermission. A cancelled request
	    // returns empty results and sets nothing. The pending fields are cleared after the switch,
	    // because setRingtone reads pendingItemPosition first.
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
	    }

		pendingPermissionRequest = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists an EXPANDED status triggers a new expansion and a SAVED status a
		// load with a maximum age of 86400000 ms; any other status does nothing.
		if(playlistExpandable) {
	    	AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1625866274_06fb857991_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
		    	// Re-expand the playlist
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		AudioItem item = this.pendingTrackInfoItem;
		if(item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live and written only while the info dialog is showing;
        // otherwise no value is written and onCreate falls back to 0.
        if(showingTrackInfo && this.trackInfoView != null) {
	        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	    	if(scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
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

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        	
		// The binding flag is set before bindService, so another start before the connection
		// arrives does not bind a second time.
		if(!audioServiceBound &&
		   !audioServiceBinding) {
			// Mark binding as started
			this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound &&
		   !cacheServiceBinding) {
			// Mark binding as started
			this.cacheServiceBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, 
            		getApplicationContext(), AudioCacheService.class);
     		startService(intent);
            bindService(intent, cacheConnection, 
            			BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if(cacheServiceBound && cacheService != null) {
			// We need to extract all the relevant cache info from the service now
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast_1625866274_06fb857991_cache.dat");
		}
		
		// Each filter lists every action its receiver's onReceive handles.
		if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
			cacheReceiver = new AudioCacheServiceReceiver();
            
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
		}
		if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
			audioServiceReceiver = new AudioServiceReceiver();
            
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
			ringtoneReceiver = new SetRingtoneReceiver();
            
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}
		if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_LOADED");
           	filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
			playlistReceiver = new PlaylistManagerReceiver();
            
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}
	}

	@Override
	public void onStop() {
		super.onStop();
        
        if(playlistExpandable) {
        	if(!Podcast_1625866274_06fb857991_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }
        
    	// Kill the task
        if(cacheTask != null) {
        	cacheTask.cancel(true /* mayInterruptIfRunning*/);
        	cacheTask = null;
        }		

		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;

		}
		
        // The adapter loses its cache source before unbinding, and requestSaveCache runs while the
        // service reference is still held.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if(cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
        
        if(cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }

        if(audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Just to make sure we don't have bad pointers...
        trackTitleView = null;
        seekBar = null;
        
        // Also clears any deferred animation request.
        stopRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved playlist JSON file, passing the maximum age in
		// milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.LOAD", 
								 null, this, Podcast_1625866274_06fb857991_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", 
				"Podcast_1625866274_06fb857991_playlist.json");
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(expandIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int brightness) {
		// A swatch of -1 is ignored and the last good colour is kept.
		if(swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
