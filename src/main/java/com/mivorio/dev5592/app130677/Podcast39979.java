/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and sharing through
 * two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves state, unbinds and unregisters them,
 * so every service or receiver reference is valid only between those two calls. The `playlist`
 * field is either built directly from resource arrays in onCreate or loaded or expanded by
 * Podcast39979_PlaylistManager, whose broadcasts replace it, hand it to the audio service and
 * refresh the adapter. Row taps open the episode screen, and context menu choices start play,
 * pause, stop, rewind, download, delete, share or set-as-sound flows. CacheSyncTask reconciles
 * cached-file states in the background whenever a service connects or the cache file loads.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast39979 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	
	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getAccentColor, and the share actions
	 * pass it to AppUtils.getAppName when no track text is available.
	 */
	int appIndex = -1;

	/**
	 * Static, so it is shared by every instance of this activity; when false,
	 * onCreateItemContextMenu leaves out the download entries for remote tracks.
	 */
	private static boolean cacheMenuEnabled = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to pick a loader, and showTrackInfo or a cancel clears it.
	 * It is saved with the instance state, so a recreated activity that finds it non-null loads
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info loader, whichever of Downloader, AssetInfoTask or RemoteInfoTask was
	 * started. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a track URI by hasNewLastBad and carried through the saved instance state.
	 * Being volatile, each thread that reads it sees the latest write.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
	 * when it is set, and both dialog listeners clear it, so a recreated activity does not refill
	 * a dialog the user already closed.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, by
	 * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service,
	 * and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Action group (one of the REQUEST_CODE_SET_* values) parked while a permission dialog or the
	 * system settings screen is open. -1 means nothing is pending.
	 */
	private int pendingRequestGroup = -1;
	/**
	 * Playlist position paired with pendingRequestGroup; both are always cleared together.
	 */
	private int pendingTrackIndex = -1;
	
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True when the tracks must be expanded by the playlist manager rather than built directly
	 * from resources. It survives recreation and gates the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service and playlist are both available, but
	 * only if the service is idle. It is cleared after one use.
	 */
	private boolean playFirstOnConnect;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Null until the menu is built, and also when the refresh item was removed; the refresh
	 * animation helpers check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to animate the refresh item made before the menu existed, so
	 * onCreateOptionsMenu can start the animation late. It is also saved across recreation.
	 */
	private boolean progressWhenReady;
	private Playlist playlist;
	private CacheStatusSource cacheSnapshot;

	/**
	 * Static, so one checker is shared by all instances; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Wraps the play intent in a service PendingIntent. With flags 0, an existing PendingIntent
	 * with the same request code and an equal intent is returned unchanged, so callers pass a
	 * fresh RequestCodes.next() value to get a distinct one per request.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int pendingIntentId) {		
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, pendingIntentId, playIntent, 0);
	}
	
	/**
	 * Builds the PLAY intent for AudioService. It carries the track index and player type 2, plus
	 * the playlist id when a playlist is given, the manager's action prefix, the title when it is
	 * non-empty, and a PendingIntent that asks the manager to load the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast39979_PlaylistManager.getActionPrefix());

		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast39979_PlaylistManager.createLoadIntent(context, "Podcast39979_playlist.json");
		// Each call draws a new request code, so every play intent gets its own load PendingIntent
		// instead of reusing an earlier one.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				
		return playIntent;
	}
		
	/**
	 * Receives playback broadcasts from the audio service. Every action is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Drops the broadcast when the service is busy with another playlist, so positions and
			// errors from that playback never show up in this list.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
			
				// Redraws all rows so each row's play or pause state follows the new player state;
				// the state name and player type read above are not used here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
								
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates only apply while a seek bar is attached. onStop sets seekBar to
				// null, which silences these updates while stopped.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					String currentTime = TimeFormatter.formatMillis(currentPosition);
					// Looked up lazily because playTrack and onStop drop cached view references.
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(currentTime);
					}
				}
							
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {				
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Receives AudioCacheService broadcasts and keeps the rows' download indicators and cache
	 * state in step with the service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// A status change can affect any row, so the whole list is redrawn.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
								
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					// The toast is shown only when the deleted file belongs to a track in this
					// playlist; indexOfUri returns -1 for a URI that is not in it.
					int index = playlist.indexOfUri(fromUri);
					if (index != -1) {
						Toast.makeText(Podcast39979.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// The LOADED broadcast counts for this screen only when it names either the shared
				// cache file or this activity's own cache file. Either one starts a new reconcile
				// pass and redraws the rows.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39979_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast39979.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives broadcasts from Podcast39979_PlaylistManager and swaps in the playlist it produced
	 * after a load or an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it reflects the old list. The service
				// is handed the new list only if it had no playlist or was playing the old one.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always starts with repeat off. Shuffle is carried over from
				// getShuffleMode, which still reads the old playlist at this point.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Podcast39979_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
										
					// applyPlaylist moves the service's current track into the new list when the
					// service is on the same playlist; the explicit setPlaylist below also covers
					// the case where the service had no playlist.
					applyPlaylist(playlist);
					
					refreshAdapter();
				
					// Writes the loaded list back to the playlist file through the manager's SAVE
					// action.
					savePlaylist();
				
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
									
					// Rebuilds the options menu so goto_current_track visibility is checked again
					// against the new playlist.
					supportInvalidateOptionsMenu();
				}
				
			} else if ("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it falls back to expanding the tracks
				// from the resource arrays.
				expandPlaylist();
				
			} else if ("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As in the loaded case, this is decided against the old playlist before the
				// expanded one replaces it.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Podcast39979_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
										
					applyPlaylist(playlist);
					refreshAdapter();
					
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				// Runs whether or not an expanded playlist was available, so the refresh spinner
				// always stops once expansion reports back.
				stopRefreshAnimation();
				
			} else if ("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not an
				// enum constant. A missing extra yields null, and a null status is ignored.
				final PlaylistStatus status = statusName != null ? PlaylistStatus.valueOf(statusName) : null;
				if (status != null) {
					switch (status) {
					case ERROR_EXPANDING:
						// Only an expansion failure needs handling here, because only expansion
						// starts the refresh animation.
						stopRefreshAnimation();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	
	private int themeColor;
		
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	private int flagMaskA = -536870913;
	private int flagMaskB = -536870913;
	
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Connection to AudioService. It publishes the service, lines the service's playlist up with
	 * this activity's playlist, and then performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service over through its serviceReference, and the result is
			// stored for use by the rest of the activity.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist and
				// is marked active.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
					
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			
				// Cache states depend on which item the service is playing, so they are reconciled
				// again now that the service is known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// The service counts as idle when it is stopped, or paused on a different
				// playlist. Auto-play never interrupts playback that is running, or paused on this
				// same playlist.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// The explicit track from the launching intent wins over playFirstOnConnect. Both
				// flags are cleared even when the service was busy and nothing was played.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
					
				} else if (playFirstOnConnect) {
					if (serviceIdle) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}
			
			// Rebuilds the menu so items that depend on audioService, such as goto_current_track,
			// are checked again.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connection to AudioCacheService. It selects the cache files, attaches the service to the
	 * adapter as the source of cache status, and starts a reconcile pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// The shared cache file is made current first, and then this activity's own cache file
			// is loaded unless the service has already marked it. Its LOADED broadcast triggers
			// another sync in the receiver.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast39979_cache.dat");
			
			// Marks the audio service active only when it is already playing this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			
			// On an unexpected disconnect, the adapter stops querying the service for cache
			// status.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};
		
	// Brings the cache states of the playlist items in line with the stored files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {		
		public CacheSyncTask() {
			super();
		}
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			// Reads the field once into a local, so the loop keeps one service reference even if
			// onStop sets the field to null partway through.
			final AudioCacheService audioCacheService = Podcast39979.this.audioCacheService;
			boolean changed = false;
			
			if (playlist != null && audioCacheService != null) {
				// Holds StorageUtils.isExternalStorageAvailable(). File existence is checked only
				// when it is true, so every file counts as missing when it is false.
				final boolean cacheWifiOnly = StorageUtils.isExternalStorageAvailable();
				// Holds StorageUtils.isDownloadAllowed(), which gates whether QUEUED items are
				// sent for download again.
				final boolean cacheUsesFile = StorageUtils.isDownloadAllowed();
				
 				if (audioService != null) {
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
 					// When the service plays another playlist, AudioItem.empty() stands in for the
 					// service's item, and it is what isSameAs compares each item against.
 					AudioItem serviceItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty(); 
					
					int count = playlist.size();
					// Checks isCancelled on every item, so onStop's cancel(true) ends a long pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
						    String src = item.uri;
			                boolean itemPlaying = item.isSameAs(serviceItem);
			                
			                if (audioCacheService.isTracked(src)) {
								CacheItem cacheItem = audioCacheService.getItem(src);
								// A pinned entry whose file is missing, or whose file could not be
								// checked, is unpinned.
								if (cacheItem.pinned) {
									boolean validFile = false;
								    if (cacheWifiOnly && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    	String filePath = audioCacheService.getFilePath(cacheItem.fileName);
								    	File localFile = new File(filePath);
									   	validFile = localFile.exists();	
								    }
								    	
								    if (!validFile) {
								    	audioCacheService.setPinned(src, false);
										changed = true;
								    }
								    
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = false;
								    if (cacheWifiOnly && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    	String filePath = audioCacheService.getFilePath(cacheItem.fileName);
								    	File localFile = new File(filePath);
									   	validFile = localFile.exists();	
								    }
								    	
								    if (validFile) {
									   	audioCacheService.setPinned(src, true);
								    } else {
								    	audioCacheService.setState(src, CacheItem.CacheState.NONE);
								    }
									changed = true;
								}
				    
								CacheItem.CacheState status = cacheItem.state;
								// A QUEUED remote track that is not a live stream is handed to
								// download again, but only while downloads are allowed.
								if (cacheUsesFile && status == CacheItem.CacheState.QUEUED) {									
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
									
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !itemPlaying)) {
									audioCacheService.setState(src, CacheItem.CacheState.STOPPED);
									changed = true;									
								}									
			                }
							
			                // The item the service is on gets STREAMING or PLAYING while playing,
			                // depending on isStreaming, or PAUSED while paused. The continue
			                // leaves its state untouched when the service is neither playing nor
			                // paused.
			                if (currentPlaylist && itemPlaying) {
				                CacheItem.CacheState tempStatus;
								if (audioService.isPlaying()) {
					                if (audioService.isStreaming()) {
					                	tempStatus = CacheItem.CacheState.STREAMING;
					                } else {
					                	tempStatus = CacheItem.CacheState.PLAYING;
					                }
										
					            } else if (audioService.isPaused()) {
					                tempStatus = CacheItem.CacheState.PAUSED;
					            } else {
					                continue;
					            }
			                
			                    audioCacheService.setState(src, tempStatus);
			                    changed = true;
			                }
						}
					}
 						
				} else {    
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String src = item.uri;
						    if (audioCacheService.isTracked(src)) {
								CacheItem cacheItem = audioCacheService.getItem(src);
								if (cacheItem.pinned) {
									boolean validFile = false;
								    if (cacheWifiOnly && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    	String filePath = audioCacheService.getFilePath(cacheItem.fileName);
								    	File localFile = new File(filePath);
									   	validFile = localFile.exists();	
								    }
								    
								    if (!validFile) {
								    	audioCacheService.setPinned(src, false);
										changed = true;
								    }
								    
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = false;
								    if (cacheWifiOnly && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								    	String filePath = audioCacheService.getFilePath(cacheItem.fileName);
								    	File localFile = new File(filePath);
									   	validFile = localFile.exists();	
								    }
								    
								    if (validFile) {
								    	audioCacheService.setPinned(src, true);
								    } else {
								    	audioCacheService.setState(src, CacheItem.CacheState.NONE);
								    }
									changed = true;
								}																		
							}
						}
					}
				}
				
			} else if (playlist != null) {				
				AudioCacheService service = audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean changed) {			
			// The list is redrawn only when the pass finished without cancellation and changed
			// something.
			if (!isCancelled() && changed.booleanValue()) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * If the menu has not been built yet, the request is remembered in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the action view if there is one, and clears any deferred request either way.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}
	
	private boolean timeVisible = false;
	
	/**
	 * Each tick shows or hides the current-time view and then flips timeVisible, so successive
	 * ticks alternate between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	
	/**
	 * Pulls the position from the service, updates the seek bar and time label, and posts itself
	 * again after 1000 ms while the service is playing. It stops on its own once playback pauses
	 * or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
    				int currentPosition = audioService.getPosition();
    				String currentTime;
    				// The service reports -1 when it has no position. The label then shows "0:00",
    				// and ProgressBar clamps the -1 progress to its minimum.
    				if (currentPosition != -1) {
    					seekBar.setProgress(currentPosition);
    					currentTime = TimeFormatter.formatMillis(currentPosition);
    				} else {
    					seekBar.setProgress(currentPosition);
    					currentTime = "0:00";
    				}
    				if (currentTimeView == null) {
    					currentTimeView = (TextView)findViewById(R.id.time_current);
    				}
    				if (currentTimeView != null) {
    					currentTimeView.setText(currentTime);
    				}
    				
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
    			}
        	}
        }
	};
	
	
	/**
	 * Builds the share text for an item: the title, then artist, album and formatted date in
	 * parentheses where present, then the URI, all wrapped in R.string.listening_to. For example,
	 * title "Ep 1", artist "Ann" and album "Show" with no date give "Ep 1 (Ann, Show) " followed
	 * by the URI. With no title, only the URI is used.
	 */
	private String describeTrack(AudioItem item) {
		String listeningTo = "";
		
		if (item != null) {
			String text = item.title;
			
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Leading ", " separators are added only after an earlier part, so the bracket
				// never starts with a comma.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						} 
						if (hasYear) {
							Date date = DateParser.parse(year);
							// The stored date string is parsed and shown in the device's
							// abbreviated date format.
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					text += ")";
				}
				
				// text is non-empty on this path, so a space always separates it from the URI.
				listeningTo = (text.length() > 0 ? text + " " : text) + item.uri;
				
			} else if (item.uri != null && item.uri.length() > 0) {
				listeningTo = item.uri;
			}
		}
		
		return getString(R.string.listening_to, listeningTo);
	}
	
	/**
	 * Only the RingtoneManager ringtone, notification and alarm types are valid. Any other value
	 * throws IllegalArgumentException before any string is built.
	 */
	private String soundTypeName(int type) {
		final int stringRes;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringRes);
	}
	
	/**
	 * Returns "podcast_event", the lower-cased category name followed by "_event".
	 */
	private static String trackEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
		
	/**
	 * These values are used as actionGroup markers, as permission request codes, and as the cases
	 * in onRequestPermissionsResult. All three must stay in step.
	 */
	static final int REQUEST_CODE_SET_RINGTONE = 1;
	static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult looks for it.
	 */
	static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
	
	/**
	 * Ids for the managed dialogs created through showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	private int displayRotation = -1;
	
	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. When the permission is missing, it
	 * either shows a rationale dialog or asks directly, using actionGroup as the request code, and
	 * onRequestPermissionsResult finishes the job. When the permission is granted, it sets the
	 * sound at once and clears the pending pair. An actionGroup outside the three codes does
	 * nothing but clear the pair.
	 */
	private void setRingtoneWithPermission(final int actionGroup, final int id) {
		pendingRequestGroup = actionGroup;
		pendingTrackIndex = id;
		
		int systemPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (systemPermission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:				
							ActivityCompat.requestPermissions(Podcast39979.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestGroup);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							// Declining the rationale drops the pending request, so a later grant
							// does not act on it.
							pendingRequestGroup = -1;
							pendingTrackIndex = -1;
							break;
						}					
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestGroup = -1;
						pendingTrackIndex = -1;
					}
				};
				
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt, okListener, cancelListener);
				
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionGroup);
			}
			
			return;
		}
		
		switch (actionGroup) {
		case REQUEST_CODE_SET_RINGTONE:
			setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_SET_ALARM:
			setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
			break;
		}
		
		pendingRequestGroup = -1;
		pendingTrackIndex = -1;
	}
					
	/**
	 * May be called from a loader's callback, so the dialog work is posted to the handler, which
	 * was created with the activity on the main thread. It clears the task and pending item at
	 * once, so a cancel after this point finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					
					// With no result, only the item title is shown, and every other section gets
					// an empty string so onPrepareDialog hides it.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoTitle = item.title;
						
					} else {
						String newLine = System.getProperty("line.separator");
						
						// A non-empty stream song title is placed under the item title, separated
						// by one blank line.
						trackInfoTitle = result.getSongTitle().length() > 0
								? item.title + newLine + newLine + result.getSongTitle()
								: item.title;
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						
						// Builds five lines: online or offline depending on whether the status is
						// non-zero, current and unique listeners, peak listeners, max listeners,
						// and bitrate.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + 
						getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + 
						getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + 
						getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					trackInfoDescription = item.description;
					// Resets the scroll, so a new dialog opens at the top of its description.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					hasNewLastBad(item.uri);
				}
			});
		}
	}
	
    /**
     * Both dialog listeners clear showingTrackInfo, so a closed dialog is not refilled after
     * recreation.
     */
    private class TrackInfoDialogOnClickListener implements DialogInterface.OnClickListener {
		TrackInfoDialogOnClickListener() {
		}

		public void onClick(DialogInterface dialog, int which) {
			showingTrackInfo = false;
		}   
    }
    
    private class TrackInfoDialogOnCancelListener implements DialogInterface.OnCancelListener {
		TrackInfoDialogOnCancelListener() {
		}
		
		public void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
		}   
	}
	
	/**
	 * Applies the mode to the service, to the playlist, and to the "REPEAT_MODE" key of a shared
	 * preferences file, then toasts the text when there is any. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
        	playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		  		editor.putString("REPEAT_MODE", mode.name());
		  		editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				// A single Toast is reused, so quick repeated taps replace its text instead of
				// queuing several toasts.
				if (toast == null) {
					toast = Toast.makeText(Podcast39979.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) { 
					toast.setText(toastText);
					toast.show();
				}
			}
		}		
	}
	
	/**
	 * Parks the request and shows a dialog whose OK button opens the system screen that grants
	 * WRITE_SETTINGS to this package. onActivityResult resumes the request when the user returns.
	 */
	private void requestWriteSettings(final int actionGroup, final int id) {
		pendingRequestGroup = actionGroup;
		pendingTrackIndex = id;
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:		
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS); 	 	 	
					intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677")); 	 	 	       
					startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
					break;
					
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestGroup = -1;
					pendingTrackIndex = -1;
					break;
				}					
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestGroup = -1;
				pendingTrackIndex = -1;
			}
		};
		
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt, okListener, cancelListener);
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by `which`. A cancel, by back
	 * press or an outside touch, goes to cancelListener.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Podcast39979.this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it. The title view is
	 * looked up lazily because onStop and playTrack reset the reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Checks, in order, that storage is mounted, that there is a playlist, and that the index is
	 * valid. It then refuses live streams, refuses ringtones when isWifiOnlyDevice is false, and
	 * otherwise hands the item, its folder and the sound type to SetRingtoneService. Each refusal
	 * is shown as a long toast.
	 */
	private void setTrackAsSound(int id, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String unableMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)); 
						Toast.makeText(Podcast39979.this, unableMessage, Toast.LENGTH_LONG).show();
						return;
						
					} else if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String unableMessage = getString(R.string.unable_to_set_ringtone_on_wifi); 
						Toast.makeText(Podcast39979.this, unableMessage, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(Podcast39979.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
										
				} else {
					String errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Podcast39979.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast.makeText(Podcast39979.this, errorMessage, Toast.LENGTH_LONG).show();
			}	
			
		} else {
			String unableMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
			Toast.makeText(Podcast39979.this, unableMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Marks the track current, fetches the item from the adapter, and, when both the item and the
	 * service exist, sends the service a play intent for that index. A saved cache position of 0
	 * or more is passed as SEEK_TO, so a track with 90000 ms stored resumes there. If the service
	 * is not bound yet, it is bound with the same intent.
	 */
	private void playTrack(int id) {
		if (playlist != null) {
			// The current index moves even when nothing can play, so the row highlight follows the
			// tap.
			playlist.setCurrentIndex(id);	
		}
				
		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(id);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast39979.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", id);
			
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(item.uri); 
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
				}
			}
			
			startService(intent);
			// Dropped so the next setStatusText looks the view up again.
			trackTitleView = null;

			if (!audioBound) {
				audioBindRequested = true;
				// Marks the bind as requested before it completes, so onStart does not bind a
				// second time and onStop still unbinds.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	// Hands the new playlist to the audio service, keeping the current track when the service plays the same playlist
	private void applyPlaylist(Playlist newPlaylist) {
		// When the service has a playlist, the current track is moved over only if the service
		// playlist does not match the activity's playlist but is the same playlist as the new one.
		// A different playlist in the service makes this return without handing over anything.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's stored index is -1 or no longer points at the item
					// actually playing, the item is looked up in the new list, first as an item
					// and then by URI. An item missing from the list gives -1, which isValidIndex
					// rejects.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list carries the service's playback state, so rows render paused or
				// playing correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
			
	/**
	 * Seeds the manager with a playlist built by PlaylistExpander and sends the resource array ids
	 * to expand, with SAVE_AFTER_EXPANDING set. The receiver's PLAYLIST_EXPANDED branch picks up
	 * the result, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(),
				Podcast39979_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast39979.this);
		expander.name = "Podcast39979/podcast_playlist_50";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39979_Episode";
		
		Podcast39979_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39979_track_files);
    	intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39979_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39979_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39979_track_types);
			
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39979_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist and cache
	 * source. It then restores the scroll position and runs the same one-time auto-play logic as
	 * onServiceConnected, so auto-play works whether the playlist or the service becomes ready
	 * first.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {	
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39979));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache service is not pushed here. onServiceDisconnected and onStop are
				// the places that clear the adapter's cache source.
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			}
		}
		
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}			
				autoPlayTrack = -1;
				playFirstOnConnect = false;
				
			} else if (playFirstOnConnect) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}			
				playFirstOnConnect = false;
			}
		}
	}
	
	/**
	 * Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the index saved by saveListPosition, or to 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, together with the
	 * playlist's playback state and current track, in this activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
				
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {	
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service exists, a playlist exists, and the service's playlist is the same
	 * playlist. Transport buttons and playback broadcasts rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Settings.System.canWrite exists only from API 23. Older versions grant the permission at
	 * install, so the method returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Podcast39979.this);
		} else {
			return true;
		}
	}
	
	// True unless the device reports that it has no telephony
	private boolean isWifiOnlyDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Set-as-sound is refused unless external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
    
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast"; 
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39979_activity_title); 
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * -1 means no text colour was derived, and the current themeColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int bgColor) {
		if (textColor != -1) {
			themeColor = textColor;
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(Podcast39979.this, "material");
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
	protected void setContentView() {	
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	    
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * For an expandable playlist, it re-syncs after the activity comes back. An EXPANDED status
	 * expands the tracks again, and a SAVED status reloads the file if it is younger than 86400000
	 * ms, which is 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
				
		if (playlistExpandable) {			
			AdLoader.onActivityRestart();
		
			PlaylistStatus status = Podcast39979_PlaylistManager.loadStatus(Podcast39979.this);
		
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file. A maximum age of 0 is passed when a track
	 * info request was interrupted, and one day otherwise.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.action.LOAD", 
				null, 
				Podcast39979.this,
				Podcast39979_PlaylistManager.class);
			  			
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39979_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		
		startService(intent);
	}
	
	/**
	 * Builds the two managed dialogs. The info dialog's view is stored in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoDialogOnClickListener())
			.setOnCancelListener(new TrackInfoDialogOnCancelListener())
			.create();
		case DIALOG_ID_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			
			// Cancelling the progress dialog stops the running loader and forgets the pending
			// item, so showTrackInfo does not open the info dialog later.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
				    	infoTask.cancel(true);
				    	infoTask = null;
				    	pendingTrackItem = null;
				    	removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
			    }
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a managed dialog is shown. The info dialog gets one section per field, each
	 * heading, line and text hidden when the field is empty. The progress dialog starts the loader
	 * that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to R.string.track_has_no_title instead of
						// leaving the field blank.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
							? trackInfoTitle 
							: getString(R.string.track_has_no_title));  
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the scroll is applied after layout has measured the
								// new text; scrolling sooner would have no content height to
								// scroll through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									} 
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Loader choice: a live stream uses Downloader, unless its URI equals lastBadHtml, in
			// which case an empty result is shown. An asset uses AssetInfoTask on an asset file
			// descriptor. Anything else uses RemoteInfoTask on the URI.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (hasNewLastBad(trackItem.uri)) {
						pendingTrackItem = trackItem;
						Downloader.DownloadListener listener = new Podcast39979TrackInfoDownloadListener(this, trackItem);
						Downloader downloader = new Downloader(listener);
						infoTask = downloader;
						downloader.execute(trackItem.uri);		
					} else {
						showTrackInfo(trackItem, DownloadResult.empty()); 
					}					
				} else {
					pendingTrackItem = trackItem;
					TrackInfoTask.Listener listener = new Podcast39979TrackInfoLoadedCallback(this, trackItem);
					
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String listPath = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Assets are opened relative to the playlist folder, so folder
								// "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
								listPath = folder + "/" + listPath;
							}
							assetTask.execute(getAssets().openFd(listPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the task is dropped and an empty info
							// dialog is shown with just the title.
							e.printStackTrace();
	
							infoTask = null;
							pendingTrackItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, DownloadResult.empty());
									}
								});
							}
						}
						
					} else {
						RemoteInfoTask fileTask = new RemoteInfoTask(listener);
						infoTask = fileTask;
						fileTask.execute(trackItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on the next loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Sets up the list, restores saved dialog and menu state, reads the auto-play extra on a fresh
	 * start, and then either starts a playlist load or builds the playlist directly from the
	 * resource arrays. Services and receivers are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
				
		setToolbarTitle(R.string.Podcast39979_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appIndex == -1 ) {
			appIndex = AppUtils.getAccentColor(this);
		}

		boolean canceledTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null saved pending item means a track info fetch was interrupted by
			// recreation.
			canceledTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstOnConnect = false;
			
		// While the manager is busy loading or expanding, no new request is made. The flags are
		// restored, and the spinner is shown if expansion is running.
		if (!Podcast39979_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39979_track_types, R.array.Podcast39979_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Uses a max age of 0 when track info was being fetched or shown, and one day
				// otherwise.
				startPlaylistLoad(canceledTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast39979.this);
				expander.name = "Podcast39979/podcast_playlist_50";
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the list is ready without waiting for any broadcast.
				expander = expander.addTracks(this, R.array.Podcast39979_track_files, R.array.Podcast39979_track_titles, R.array.Podcast39979_track_descriptions, R.array.Podcast39979_track_types);
				
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39979_Episode";
				
				playlist = expander.build();
													
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39979_track_types, R.array.Podcast39979_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast39979_PlaylistManager.isExpanding(Podcast39979.this)) {
				startRefreshAnimation();
			}
		}
			
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ad);
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
	}

	private boolean configRetained;
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saved on every pause so the list returns to the same row after navigation or recreation.
		saveListPosition();
					
		configRetained = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled, so its callback does not try to show a dialog on a finished
		// activity.
		if (infoTask != null) {
	    	infoTask.cancel(true);
	    	infoTask = null;
		}
		
		pendingTrackItem = null;
	
		audioService = null;
	  
	    super.onDestroy();
	}
		
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a non-configuration instance was requested; onPause resets the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// stored value is kept.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
		
	/**
	 * Inflates the options menu, shows or removes the share item, and keeps the refresh item only
	 * when refreshNeeded is set. A refresh animation requested before this point is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuVisible) {		
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    
			    if (shareMenuItem != null) {
			    	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
			
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu on to the base class's own onCreateOptionsMenu overload,
		// with the boolean argument set to true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		Intent intent = null;
		switch (item.getItemId()) {
        case R.id.repeat_mode_off:
        	if (playlist != null) {
	        	setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	handled = true;
	        }
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
	        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	handled = true;
        	}
        	break;
		case R.id.share:
			// Share text comes from, in order: the active service's now-playing text plus the
			// current item's URI; then the playlist's current item through describeTrack; then the
			// app name. For example, now-playing "Ep 1" with URI u gives listening_to("Ep 1") + "
			// " + u.
			String listeningTo = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				// The placeholder R.string.no_track is not shared as a title; only the URI is used
				// in that case.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = describeTrack(playlist.getCurrentItem());
			}
			
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
			}
									
			intent = new Intent(Intent.ACTION_SEND);		    		
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);    		
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// The episode screen opens only when the service plays this playlist and it has a
				// current track. Otherwise the no_current_track toast is shown.
				if (playing && currentTrack != -1) {						
					intent = new Intent(Podcast39979.this, Podcast39979_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					
					// The episode activity reads its playlist from the manager's static current
					// playlist, so it is set before the launch.
					Podcast39979_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
					
					break;
				}
			}
			
			Toast.makeText(Podcast39979.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
         	if (audioService != null) {
         		intent = new Intent(audioService.getStopAction(), null, Podcast39979.this, audioService.getClass());
         		startService(intent);
         	}
         	handled = true;
            break;  
		case R.id.shuffle_mode_on: {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;
		}
		case R.id.preferences:
			intent = new Intent(Podcast39979.this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved first, so refreshAdapter can scroll back to it after the
			// expansion result arrives.
			saveListPosition();
			expandPlaylist();
			trackEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast39979");
			handled = true;
			break;
		}
			
		return handled || super.onOptionsItemSelected(item);
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // The requestCode is the actionGroup passed to requestPermissions. The pending track is
	    // used only when the first result is granted, and the pending pair is cleared afterwards
	    // in every case.
	    switch (requestCode) {
	    case REQUEST_CODE_SET_RINGTONE:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }	  
	    	break;
	    case REQUEST_CODE_SET_NOTIFICATION:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }	  
	    	break;
	    case REQUEST_CODE_SET_ALARM:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }	  
	    	break;
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    
	    pendingRequestGroup = -1;
	    pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // On return from the write-settings screen, a pending request is retried through
	    // setRingtoneWithPermission, which next checks storage permission. If the setting is still
	    // denied, the request is dropped.
	    if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
	    	if (canWriteSettings()) {
	    		if (pendingRequestGroup != -1 && pendingTrackIndex != -1) {
	    			setRingtoneWithPermission(pendingRequestGroup, pendingTrackIndex);
	    		}
	    	} else {
	    		pendingRequestGroup = -1;
	    		pendingTrackIndex = -1;
	    	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		int actionGroup = item.getGroupId();
		if (id == MENU_ITEM_INVALID) {
			return super.onContextItemSelected(item);
		} else if (actionGroup == MENU_GROUP_REQUEST_TRACK_INFO) {
			if (playlist != null) {
				AudioItem itemAtPosition = playlist.getItem(id);
				if (itemAtPosition != null) {
					// The progress dialog reads this item in onPrepareDialog to start the matching
					// loader.
					pendingTrackItem = itemAtPosition;
					showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}
		} else {
			Intent intent;
			int requestCode;
			switch (actionGroup) {
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Writing system settings is needed first; without it the write-settings
					// dialog is shown. With it, the storage permission check follows.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, id);
					} else {
						requestWriteSettings(REQUEST_CODE_SET_RINGTONE, id);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, id);
					} else {
						requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, id);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, id);
					} else {
						requestWriteSettings(REQUEST_CODE_SET_ALARM, id);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String listeningTo = describeTrack(audioItem);	
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);		    		
							intent.setType("text/plain");	
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							String errorMessage = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(Podcast39979.this, errorMessage, Toast.LENGTH_LONG).show();
						}
					} else {
						String errorMessage = getString(R.string.error_no_playlist);
						Toast.makeText(Podcast39979.this, errorMessage, Toast.LENGTH_LONG).show();
					}		
					
					if (intent != null) {
						startActivity(intent);	
					}
				}	
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Only remote, non-live tracks are downloaded. Each request gets a fresh
						// request code, so its play PendingIntent is distinct, and it is passed to
						// the cache service to start playback when the download ends.
						if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							requestCode = RequestCodes.next();
							final PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);									
								} else {
									// Without a bound cache service, the request is sent as a
									// started-service intent carrying the URI, the auto-play flag
									// and the play intent.
									intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);  
									intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
								trackEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast39979");
								
							} else {
								Toast.makeText(Podcast39979.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}				
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);									
							} else {
								intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);  
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}				
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY:
				playTrack(id);
				trackEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast39979");
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the current track of the playlist the service is
				// playing; for any other row nothing happens.
				boolean isCurrent = playlist != null;
				if (isCurrent) {
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				} 
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				isCurrent = playlist != null;
				if (isCurrent) {
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				} 
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;
					// For the current track, the service seeks to 0 and the saved progress is
					// reset. Any other track only has its saved progress reset, which needs the
					// cache service.
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent carrying the URI is sent.
							audioCacheService.deleteCachedFile(audioItem.uri);									
						} else {
							intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);  
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}		
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}	
		
		return handled;		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		Intent intent = new Intent(Podcast39979.this, Podcast39979_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast39979_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(Podcast39979.this, new ActivityLaunchAction(Podcast39979.this, intent));
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent intent;
					
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(audioService.getPlayAction(), null, Podcast39979.this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(intent);

					trackEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast39979");
				}					
				
			} else if (viewId == R.id.pause) {
            	if (audioService != null) {
            		intent = new Intent(audioService.getPauseAction(), null, Podcast39979.this, audioService.getClass());
            		startService(intent);						
            	}
				
			} else if (viewId == R.id.stop) {
	         	if (audioService != null) {
            		intent = new Intent(audioService.getStopAction(), null, Podcast39979.this, audioService.getClass());
            		startService(intent);						
	         	}
				
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to the service.
				// Otherwise only the local current index moves and the rows redraw, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, Podcast39979.this, audioService.getClass());
					startService(intent);						
					
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				
				} else {
					Toast.makeText(Podcast39979.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
					
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, Podcast39979.this, audioService.getClass());
					startService(intent);						
					
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
						
				} else {
					Toast.makeText(Podcast39979.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
					
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				String toastText;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastText =  getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				// Only the activity's playlist changes here; the service's shuffle mode is not
				// touched.
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				}
				if (toast == null) {
					toast = Toast.makeText(Podcast39979.this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(toastText);
				toast.show();

			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null repeat mode
				// treated as OFF.
				Playlist.RepeatMode newMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newMode) {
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
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			boolean isCurrent;
			
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null) {
				// This branch covers remote tracks that are not downloaded. Local files and
				// downloaded tracks go to the else branch, which offers Play and Delete instead of
				// download entries.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (cacheMenuEnabled) {
						CacheItem.CacheState downloadStatus = audioCacheService.getState(item.uri);
						// Download entries are hidden while the track is queued, downloading,
						// downloaded or playing. Download and play is also hidden while it
						// streams.
						if (downloadStatus != CacheItem.CacheState.QUEUED && downloadStatus != CacheItem.CacheState.DOWNLOADING && downloadStatus != CacheItem.CacheState.DOWNLOADED && downloadStatus != CacheItem.CacheState.PLAYING) {
							CacheItem.CacheState status = audioCacheService.getState(item.uri); 
							if (status != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					isCurrent = audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isCurrent) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);						
					}
					CacheItem.CacheState streamStatus = audioCacheService.getState(item.uri);
					isCurrent = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
					if (isCurrent) {
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);						
					}
					
					// Pause needs the track to be current in the service's playlist and playing;
					// stop needs it playing or paused. Rewind needs a position above 0, or saved
					// progress for a track that is not current.
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);						
					}									

				} else {
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the current track and the playlist state
					// is Playing.
					if (!(isCurrent && state == AudioService.PlaybackState.Playing)) {
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Returns true when the name is non-null and differs from lastBadHtml; a null name gives
	 * false.
	 */
	private boolean hasNewLastBad(String fileName) {
		if (fileName != null) {
			return !fileName.equals(lastBadHtml);
		}
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			
    		final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, Podcast39979.this, AudioService.class);
    		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
    		
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
 		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			final Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			
	        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
 		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast39979_cache.dat");
 		}

		if (audioCacheReceiver == null) {
			final IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
	        cacheIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	        	broadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
	        }
		}
				
		if (audioReceiver == null) {
			final IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
	        audioIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
	        }
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
	        }
		}
		
		if (playlistReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.broadcast.ERROR");
	        playlistIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
	        }
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast39979_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even when the connection has not completed yet, since bindService was already
		// called once requested is set.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		
		// Asked to save before audioCacheService is set to null below, so the save request still
		// receives the current service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}		
		
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ad);
	}
	
	/**
	 * Hands the playlist to the manager through its static setter, then starts the SAVE action for
	 * the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.action.SAVE", null, this, Podcast39979_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39979_playlist.json");
		Podcast39979_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	static final String ACTION_DOWNLOAD = "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE = "com.mivorio.dev5592.app130677.AudioCache.action.DELETE";

	/**
	 * Item id treated as no selection; onContextItemSelected passes it straight to the base class.
	 */
	static final int MENU_ITEM_INVALID = -1;

	/**
	 * Context menu group ids that onCreateItemContextMenu sets and onContextItemSelected switches
	 * on. Each value must be unique.
	 */
	static final int MENU_GROUP_SET_RINGTONE = 1;
	static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_REQUEST_TRACK_INFO = 6;
	static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int MENU_GROUP_DOWNLOAD = 12;
	static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static final int MENU_GROUP_STREAM = 14;
	static final int MENU_GROUP_PLAY = 15;
	static final int MENU_GROUP_PAUSE = 16;
	static final int MENU_GROUP_STOP = 17;
	static final int MENU_GROUP_REWIND = 18;
	static final int MENU_GROUP_DELETE = 19;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playing && currentTrack != -1) {
					visible = true;
				}	
			}
			
			menuItem.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
}
