/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves the playlist, cancels the cache sync task, unbinds
 * both services and unregisters the receivers. The playlist is either built straight from resource
 * arrays or, when expandable, loaded or expanded by Podcast30069_PlaylistManager. The manager's
 * broadcasts replace the playlist field, push it into the service through syncServicePlaylist and
 * refresh the adapter. Context-menu group ids act as action codes: onCreateItemContextMenu picks
 * them from cache and playback state, and onContextItemSelected carries them out. CacheSyncTask
 * reconciles cache entries with files on storage and with the player's state on a background
 * thread.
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

/**
 * The activity is itself the list's click and context-menu listener, which is why refreshAdapter
 * passes the same instance three times when it creates the PlaylistAdapter.
 */
public class Podcast30069 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistListener.ItemClickListener,
			PlaylistListener.ContextMenuListener,
			PlaylistAdapter.AdapterClickListener,
			PlaylistAdapter.AdapterContextListener {
	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
	 * STATE_GETTING_TRACK_INFO holds the parcelable AudioItem whose info was being fetched, not a
	 * boolean flag.
	 */
	private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Keys in the activity's private preferences written by saveScrollPosition; within this class
	 * only the list index is read back, by restoreScrollPosition. SHARED_PREF_REPEAT_MODE is
	 * stored instead in the separately named preferences file used by setRepeatMode.
	 */
	private static final String SHARED_PREF_LIST_INDEX = "listIndex";
	private static final String SHARED_PREF_PLAYER_STATE = "playerState";
	private static final String SHARED_PREF_CURRENT_TRACK = "currentTrack";
	private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The first three are request codes for the WRITE_EXTERNAL_STORAGE request, and
	 * onRequestPermissionsResult maps each one to a ringtone type.
	 * PERMISSION_REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system
	 * write-settings screen and is handled in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ringtone types sent to SetRingtoneService and named by ringtoneTypeName, which throws for
	 * any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
	 * for remote items.
	 */
	private static boolean cacheMenuEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set once in onCreate from AppUtils.getAccentColor and later passed to AppUtils.getAppName
	 * for the fallback share text.
	 */
	int appId = -1;
	/**
	 * The ringtone request and row index waiting on a permission. A value of -1 in both means
	 * nothing is pending. They are set before any dialog or request is shown, and every cancel,
	 * denial or completion resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	private int sentinelValueA = -536870913;
	private int sentinelValueB = -536870913;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * serviceBindRequested is set when bindService is called, and serviceBound is set once
	 * onServiceConnected runs. onStart binds only when both are false. onStop unbinds when either
	 * is set, so a bind that has not connected yet is released too.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference, and its get() result is
			// cast to AudioService.
			final ServiceBinder serviceBinder = (ServiceBinder)service;
			Podcast30069.this.audioService = (AudioService)serviceBinder.serviceReference.get();
			Podcast30069.this.serviceBound = true;

            // Reconciles the activity's playlist with the service's. A missing or empty service
            // playlist is replaced by this one. If both are the same playlist, the activity adopts
            // the service's instance so the current index and playback state are shared, and the
            // adapter is pointed at it. A different, non-empty service playlist is left alone.
            if (Podcast30069.this.playlist != null &&
                    Podcast30069.this.audioService != null) {
                Playlist playlist = Podcast30069.this.audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    Podcast30069.this.audioService.setPlaylist(Podcast30069.this.playlist);
                    Podcast30069.this.audioService.playerType = 2;
                    Podcast30069.this.audioService.setActive(true);
                } else if (Podcast30069.this.playlist.isSamePlaylist(playlist)) {
                    Podcast30069.this.playlist = playlist;
                    Podcast30069.this.audioService.playerType = 2;
                    Podcast30069.this.audioService.setActive(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                            Podcast30069.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }

                // A new CacheSyncTask captures audioService at construction, so only a task
                // created after binding can mirror the player's state onto the current track.
                Podcast30069.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast30069.this.cacheSyncTask != null) {
                    Podcast30069.this.cacheSyncTask.execute();
                }

                // The service counts as idle when it is stopped, or when it is paused on some
                // other playlist. Only an idle service starts the pending track, so a track
                // already playing or paused from this list is not interrupted. Example: paused on
                // this same playlist gives false for isStopped and false for the second term, so
                // nothing is played.
                boolean serviceIdle = Podcast30069.this.audioService.isStopped()
                        || (Podcast30069.this.audioService.isPaused()
                        && !Podcast30069.this.playlist.isSamePlaylist(Podcast30069.this.audioService.getPlaylist()));
                // autoPlayTrack from the launching intent takes priority over
                // startPlaybackPending. Both are cleared whether or not playback started, so each
                // fires at most once.
                if (Podcast30069.this.autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        Podcast30069.this.playTrack(Podcast30069.this.autoPlayTrack);
                    }
                    Podcast30069.this.autoPlayTrack = -1;
                    Podcast30069.this.startPlaybackPending = false;
                } else if (Podcast30069.this.startPlaybackPending) {
                    if (serviceIdle) {
                        Podcast30069.this.playTrack(0);
                    }
                    Podcast30069.this.startPlaybackPending = false;
                }
            }
            // Rebuilds the options menu so that goto_current_track's visibility in
            // onPrepareOptionsMenu reflects the newly bound service.
            Podcast30069.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			Podcast30069.this.serviceBound = false;
		}
	};
	/**
	 * Same bind bookkeeping as serviceBound and serviceBindRequested, but for the cache service.
	 * onStop also clears audioCacheService.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder
					= (ServiceBinder)service;
			Podcast30069.this.audioCacheService
					= (AudioCacheService)serviceBinder.serviceReference.get();
			Podcast30069.this.cacheBound = true;
			// Selects the shared cache file and loads the per-podcast one. A LOADED broadcast for
			// either name makes AudioCacheServiceReceiver resync and redraw the list.
			Podcast30069.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Podcast30069.this.audioCacheService.loadCacheFileIfNotMarked("Podcast30069_cache.dat");

			// Marks the player active only when it already holds this playlist.
			if (Podcast30069.this.audioService != null
					&& Podcast30069.this.playlist != null
					&& Podcast30069.this.playlist.isSamePlaylist(Podcast30069.this.audioService.getPlaylist())) {
				Podcast30069.this.audioService.setActive(true);
			}
			// Gives the adapter the cache service as its status source so rows can show each
			// item's download state.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)
					Podcast30069.this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheStatusSource(Podcast30069.this.audioCacheService);
			}

            // Resyncs now that the cache service exists. Each new task captures both services as
            // they are at this moment.
            Podcast30069.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast30069.this.cacheSyncTask != null) {
                Podcast30069.this.cacheSyncTask.execute();
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Detaches the adapter's status source so rows stop querying a disconnected service.
			Podcast30069.this.cacheBound = false;
			Podcast30069.this.adapterSource = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)
					Podcast30069.this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheStatusSource(null);
			}
		}
	};

    /**
     * onContextItemSelected acts on groups 1, 2 and 3 only while the matching flag is true.
     */
    private boolean ringtonePermissionRequested = false;
    private boolean notificationPermissionRequested = false;
    private boolean alarmPermissionRequested = false;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog uses it to reach the text
	 * fields and onSaveInstanceState to read the description's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * showShareAction adds share (group 4) to each row's context menu and lets group 4 act.
	 * showShareOption keeps the toolbar share item; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;
	private boolean showShareOption = true;

	private boolean blinkState = false;
	/**
	 * Each run toggles the current-time label's visibility, so repeated runs make it blink.
	 * blinkState holds the visibility to apply next: false hides the label, then flips to true.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast30069.this.currentTimeView != null) {
				Podcast30069.this.currentTimeView.setVisibility(
						blinkState
								? View.VISIBLE
								: View.INVISIBLE);
				Podcast30069.this.blinkState = !Podcast30069.this.blinkState;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the time label. It re-posts itself every
	 * 1000 ms only while the service reports playing, so it stops on its own once playback pauses
	 * or stops. A position of -1 is written to the bar as is, and the label is reset to 0:00.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (Podcast30069.this.seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					Podcast30069.this.seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					Podcast30069.this.seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					Podcast30069.this.seekBar.postDelayed(progressTask, 1000L);
				}
			}
		}
	};
	/**
	 * Created when the activity is constructed on the main thread, so the dialog work that
	 * fetchTrackInfo and onPrepareDialog post to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
	 * consumed by whichever of onServiceConnected and refreshAdapter first has both a playlist and
	 * a service. startPlaybackPending asks for track 0 under the same idle test.
	 */
	private int autoPlayTrack = -1;
	private boolean startPlaybackPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is non-null only while the menu contains the refresh action.
	 * progressWhenReady remembers a refresh animation requested before the menu existed, and
	 * onCreateOptionsMenu starts it then. Both flags are saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private int toolbarColor;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Text shown by DIALOG_TRACK_INFO. fillTrackInfo sets it, and it is saved and restored with
	 * the instance state so the dialog can be refilled after recreation. trackInfoScrollY is the
	 * description's scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * trackInfoItem is the item whose info is being fetched and stays non-null while
	 * DIALOG_GETTING_TRACK_INFO is pending. A live stream whose uri equals lastBadHtml skips the
	 * download and gets an empty result.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that has to be loaded or expanded through
	 * Podcast30069_PlaylistManager. It turns on saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusSource adapterSource;

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0. A second call with the same
	 * request code and an equal intent would get back the existing PendingIntent with its old
	 * extras, so onContextItemSelected draws a fresh code from RequestCodes.next for each call.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String metaTitle, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, track, metaTitle);
		PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return playPendingIntent;
	}

	// Creates an intent that will cause the service to start playing the given track.
	private static Intent createPlayIntent(Context context, Playlist playlist, int track, String metaTitle) {
		// The intent targets AudioService with the PLAY action. It carries the track index and
		// player type, the playlist id only when a playlist is given, and a title only when it is
		// non-empty.
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX"
				, Podcast30069_PlaylistManager.getActionPrefix());
		if ((metaTitle != null) && !metaTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", metaTitle);
		}
		// Embeds a PendingIntent that starts Podcast30069_PlaylistManager loading
		// Podcast30069_playlist.json. Each call takes a new request code so these PendingIntents
		// do not collapse into one.
		Intent loadIntent = Podcast30069_PlaylistManager
				.createLoadIntent(context, "Podcast30069_playlist.json");
		PendingIntent pendingLoadIntent = PendingIntent.getService(context
				, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT"
				, pendingLoadIntent);

		return intent;
	}

	/**
	 * Builds share text of the form title (album, artist, date) uri, drops the empty parts and
	 * wraps the result in R.string.listening_to. Example: title T, no album, artist A, no date
	 * gives "T (A) " followed by the uri. Without a title only the uri is used, and a null item
	 * leaves the inner text empty.
	 */
	private String buildListeningText(AudioItem item) {
		String itemString = "";
		if (item != null) {
			int length;
			String title = item.title;
			boolean hasTitle = false;
			if (title != null) {
				length = title.length();
				if (length > 0) {
					hasTitle = true;
				}
			}
			if (hasTitle) {
				itemString = title;
				String album = item.album;
				boolean hasAlbum = false;
				if (album != null) {
					length = album.length();
					if (length > 0) {
						hasAlbum = true;
					}
				}
				String artist = item.artist;
				boolean hasArtist = false;
				if (artist != null) {
					length = artist.length();
					if (length > 0) {
						hasArtist = true;
					}
				}
				String year = item.date;
				boolean hasYear = false;
				if (year != null) {
					length = year.length();
					if (length > 0) {
						hasYear = true;
					}
				}
				// The parentheses appear only if at least one extra part exists. The first present
				// part follows "(" directly, and each later part is prefixed with ", ".
				if (hasAlbum || hasArtist || hasYear) {
					itemString += " (";
					Date parsedDate;
					if (hasAlbum) {
						itemString += album;
						if (hasArtist) {
							itemString += ", " + artist;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and then formatted as an
							// abbreviated, locale-aware date rather than shown raw.
							parsedDate = DateParser.parse(year);
							itemString += ", " + DateUtils.formatDateTime(this
									, parsedDate.getTime()
									, DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							itemString += artist;
							if (hasYear) {
								parsedDate = DateParser.parse(year);
								itemString += ", " + DateUtils.formatDateTime(this
										, parsedDate.getTime()
										, DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								parsedDate =
										DateParser.parse(year);
								itemString += DateUtils.formatDateTime(this
										, parsedDate.getTime()
										, DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					itemString += ")";
				}
				if (itemString.length() > 0) {
					itemString += " ";
				}
				itemString += item.uri;
			} else {
				String location = item.uri;
				boolean hasLocation = false;
				if (location != null) {
					length = location.length();
					if (length > 0) {
						hasLocation = true;
					}
				}
				if (hasLocation) {
					itemString = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemString);
	}

	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast30069_Episode.class);
		// CLEAR_TOP reuses an Podcast30069_Episode already in the task by finishing the activities
		// above it instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast30069_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this,
				new ActivityLaunchAction(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Cache and playback entries need the bound cache service. Without it only the share
			// entry can appear.
			if (audioCacheService != null) {
				boolean isPlaying = false;
				// Remote items that are not local files and not yet downloaded get cache actions
				// (download, cancel, stream) plus pause, stop and rewind. Any other item gets
				// play, pause, stop, rewind and, when downloaded, delete.
				if ((item != null)
						&& item.isRemote()
						&& !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					if (cacheMenuEnabled) {
						CacheItem.CacheState cacheState =
								audioCacheService.getState(item.uri);
						// Download (12) is offered only when the item is not queued, downloading,
						// downloaded or playing, and download-and-play (11) is also hidden while
						// streaming. Example: STREAMING offers 12 but not 11.
						boolean itemShownAsDownloadable
								= (cacheState != CacheItem.CacheState.QUEUED)
										&& (cacheState != CacheItem.CacheState.DOWNLOADING)
										&& (cacheState != CacheItem.CacheState.DOWNLOADED)
										&& (cacheState != CacheItem.CacheState.PLAYING);
						if (itemShownAsDownloadable) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, itemIndex, 0
										, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, itemIndex, 0
									, R.string.audio_context_menu_download);
						}
					}
					// Cancel (13) appears only while the cache reports DOWNLOADING.
					boolean showCancel = (audioCacheService.getState(item.uri)
							== CacheItem.CacheState.DOWNLOADING);
					if (showCancel) {
						menu.add(13, itemIndex, 0
								, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState cacheState = audioCacheService
							.getState(item.uri);
					// Stream (14) is offered unless the item is already streaming, downloading,
					// downloaded or playing, so a QUEUED item can still be streamed.
					boolean itemShownAsStreamable
							= (cacheState != CacheItem.CacheState.STREAMING)
									&& (cacheState != CacheItem.CacheState.DOWNLOADING)
									&& (cacheState != CacheItem.CacheState.DOWNLOADED)
									&& (cacheState != CacheItem.CacheState.PLAYING);
					if (itemShownAsStreamable) {
						menu.add(14, itemIndex, 0
								, R.string.audio_context_menu_stream);
					}

					// isPlaying here means the service holds this playlist and this row is its
					// current index, not that audio is sounding.
					if ((audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						isPlaying = true;
					}
					if (isPlaying && audioService.isPlaying()) {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}
					// Stop requires the current row to be playing or paused, and rewind then needs
					// a position above 0. A row that is not current offers rewind when the cache
					// holds saved progress for it.
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if ((audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						isPlaying = true;
					}
					// This branch reads the playlist's stored playbackState instead of asking the
					// service. Play (15) is hidden only for the current row while Playing. Pause
					// shows while Playing or Preparing, and stop shows unless Stopped.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			// Share is added even when the cache service is unbound, as long as the index is
			// valid.
			if (showShareAction) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30069_activity_title);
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
		return getResources()
				.getStringArray(R.array.activity_000_classes);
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

	private void loadPlaylist(long maxAgeMillis) {
		// Asks Podcast30069_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis
		// as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver
		// expand instead.
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.action.LOAD", null, this
				, Podcast30069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30069_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Records the pending request and explains in a dialog why access is needed. OK opens the
		// system write-settings screen for this package, and its return arrives in
		// onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS. Cancel, back or any other
		// button clears the pending request.
		pendingRequestCode = requestCode;
		pendingPermissionItem = itemIndex;
		showPermissionDialog(getString(
				R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent
										= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse(
										"package:com.mivorio.dev5592.app130677"));
								startActivityForResult(
										writeSettingsIntent
										, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private void showPermissionDialog(String message
			, DialogInterface.OnClickListener clickListener
			, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and the grant is re-checked with canWriteSettings. On success
		// the stored request goes on to the storage-permission step; otherwise it is dropped.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingPermissionItem != -1)) {
						setRingtoneWithPermission(pendingRequestCode, pendingPermissionItem);
					}
				} else {
					pendingRequestCode = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		// super is called for every request code so the base class still handles its own results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles the transport and mode buttons. Play, pause and stop are sent to the service as
		// intents, and nothing happens while it is unbound.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Gives the service this playlist first so the PLAY intent's track index refers to
				// it. The index is the playlist's current one, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this
						, audioService.getClass());
				int track;
				if (playlist != null) {
					track = playlist.getCurrentIndex();
				} else {
					track = 0;
				}
				audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX"
						, track);
				audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE"
						, 2);
				startService(audioIntent);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast30069");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getPauseAction()
						, null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction()
						, null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, the service changes track. Otherwise only the
			// list's own current index moves and the rows are redrawn; playback is not started.
			if (isPlayingThisPlaylist()) {
				Intent audioIntent = new Intent(audioService.getPreviousAction()
						, null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent audioIntent = new Intent(audioService.getNextAction()
						, null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
			// SEQUENTIAL. The single toast is reused so rapid taps replace its text instead of
			// queueing toasts.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			String message;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the cycle
			// starts from OFF, and setRepeatMode still sends the new mode to the service and to
			// preferences.
			Playlist.RepeatMode repeatMode = (playlist != null)
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode(repeatMode
				, getString(R.string.repeating_current_song));
			break;
			case ONE_TRACK:
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setRepeatMode(repeatMode
				, getString(R.string.repeating_all_songs));
			break;
			case ALL_TRACKS:
			repeatMode = Playlist.RepeatMode.OFF;
			setRepeatMode(repeatMode
				, getString(R.string.repeat_is_off));
			break;
			default:
			break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int menuItemId = item.getGroupId();
		Intent intent;
		switch (menuItemId) {
			case 1:
				// Each ringtone group first needs write-settings access, which canWriteSettings
				// reports granted before API 23, and then storage permission through
				// setRingtoneWithPermission.
				if (ringtonePermissionRequested) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationPermissionRequested) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmPermissionRequested) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
					}
				}
				break;
			case 4:
				if (showShareAction) {
					intent = null;
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemIndex);
						if (clickedItem != null) {
							String textToShare = buildListeningText(clickedItem);
							// Falls back to the listening_to text built from the app name when the
							// item text comes out empty.
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				{
					if (playlist == null) {
						break;
					}
					AudioItem clickedItem = playlist.getItem(itemIndex);
					if ((clickedItem == null)
							|| !clickedItem.isRemote()
							|| clickedItem.type.isLiveStream()) {
						break;
					}
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent
						= Podcast30069.createPlayPendingIntent(this
								, playlist, itemIndex, clickedItem.title
								, requestCode);
					if (autoPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.startDownload(clickedItem.uri
								, false, true, autoPlayIntent);
					} else {
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null
								, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast30069");
				}
				break;
			case 12:
				{
					intent = null;
					if (playlist == null) {
						break;
					}
					AudioItem clickedItem = playlist.getItem(itemIndex);
					if (clickedItem == null) {
						break;
					}
					if (!clickedItem.isRemote() || clickedItem.type.isLiveStream()) {
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.download(clickedItem.uri, false);
					} else {
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null
								, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					}
					if (intent != null) {
						startService(intent);
					}
				}
				break;
			case 13:
				{
					if ((playlist == null) || (audioCacheService == null)) {
						break;
					}
					AudioItem itemToCancel = playlist.getItem(itemIndex);
					if (itemToCancel != null) {
						audioCacheService.cancelDownload(itemToCancel.uri);
					}
				}
				break;
			// Stream and play both go through playTrack, which resumes from any progress the cache
			// saved.
			case 14:
			case 15:
				playTrack(itemIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast30069");
				break;
			case 16:
				{
					intent = null;
					boolean isPlaying = false;
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						isPlaying = true;
					}
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction()
								, null, this, audioService.getClass());
					}
					if (intent != null) {
						startService(intent);
					}
				}
				break;
			case 17:
				{
					boolean isPlaying = false;
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						isPlaying = true;
					}
					Intent audioIntent = null;
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioIntent = new Intent(audioService.getStopAction()
								, null, this, audioService.getClass());
					}
					if (audioIntent != null) {
						startService(audioIntent);
					}
				}
				break;
			case 18:
				{
					if ((audioService == null) || (playlist == null)) {
						break;
					}
					boolean listNeedsUpdate = false;
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex);
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						listNeedsUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						listNeedsUpdate = true;
					}
					if (listNeedsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				{
					intent = null;
					if (playlist == null) {
						break;
					}
					AudioItem itemToDelete = playlist.getItem(itemIndex);
					if (itemToDelete == null) {
						break;
					}
					if (audioCacheService == null) {
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE"
								, null, getApplicationContext()
								, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI"
								, itemToDelete.uri);
					} else {
						audioCacheService.deleteCachedFile(itemToDelete.uri);
					}
					if (intent != null) {
						startService(intent);
					}
				}
				break;
			case 6:
				// Track info: remembers the item and shows the progress dialog. onPrepareDialog
				// then starts the actual fetch for trackInfoItem.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager delivers the service and manager broadcasts that the
		// receivers registered in onStart listen for.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30069_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;
		// A saved trackInfoItem means an info fetch was in flight, so it also counts as restoring.
		// That makes the expandable playlist reload with a max age of 0 below.
		if (savedInstanceState != null) {
			restoringTrackInfo =
					savedInstanceState.getBoolean(STATE_TRACK_INFO);
			Podcast30069.this.showingTrackInfo = restoringTrackInfo;
			Podcast30069.this.lastBadHtml =
					savedInstanceState.getString(STATE_LAST_BAD_HTML);
			Podcast30069.this.trackInfoItem =
					(AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (Podcast30069.this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Puts the last status or error text back on the title label after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so recreating after a rotation does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// If the playlist manager is idle, choose how to get the playlist. Expandable ones are
		// loaded from the saved JSON, and the rest are built at once from the resource arrays and
		// shown. If the manager is busy, its later broadcast delivers the playlist and only the
		// refresh animation is restarted.
		if (!Podcast30069_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this
					, R.array.Podcast30069_track_types
					, R.array.Podcast30069_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A reload during track-info restore
				// uses 0 instead.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Builds the playlist synchronously from the track files, titles, descriptions and
				// types arrays, with repeat OFF. currentShuffleMode has neither a playlist nor a
				// bound service yet at this point, so it yields SEQUENTIAL.
				Playlist.PlaylistExpander loader
						= new Playlist.PlaylistExpander(this);
				loader.name = "Podcast30069/podcast_playlist_19";
				Playlist.PlaylistExpander tracksLoader = loader.addTracks(this
						, R.array.Podcast30069_track_files
						, R.array.Podcast30069_track_titles
						, R.array.Podcast30069_track_descriptions
						, R.array.Podcast30069_track_types);
				tracksLoader.source = Playlist.PlaylistSource.MANUAL;
				tracksLoader.shuffleMode = currentShuffleMode();
				tracksLoader.repeatMode = Playlist.RepeatMode.OFF;
				tracksLoader.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30069_Episode";
				playlist = tracksLoader.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; on recreation the flags restored above
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this
						, R.array.Podcast30069_track_types
						, R.array.Podcast30069_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast30069_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet, so this only sets progressWhenReady, and
				// onCreateOptionsMenu starts the animation.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this
				, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display
				= ((WindowManager)getSystemService(WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Podcast30069.this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(
						Podcast30069.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Podcast30069.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Podcast30069.this.showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Podcast30069.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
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
		AdLoader.loadBanner(this
				, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels an info fetch still in flight and drops the item and service references.
		// Unbinding itself already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Same test that onPrepareOptionsMenu uses for visibility. It is repeated here in
				// case the state changed since the menu was prepared.
				if ((playlist == null)
						|| (audioService == null)
						|| !playlist.isSamePlaylist(audioService.getPlaylist())
						|| (playlist.getCurrentIndex() == -1)) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				}
				intent = new Intent(this, Podcast30069_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
				Podcast30069_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				// The scroll row is saved first so that refreshAdapter scrolls back to it when the
				// expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast30069");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// A null message sets the mode without a toast.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				{
					// Prefers the service's now-playing text plus its current item's uri. The
					// R.string.no_track placeholder counts as no title. Without an active service
					// the list's current item is described, and with neither the app name is used.
					String textToShare = "";
					if ((audioService != null)
							&& audioService.isActive()) {
						String title = audioService.getNowPlayingText();
						if ((title != null)
								&& (title.length() > 0)
								&& !title.equals(getString(R.string.no_track))) {
							textToShare = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (textToShare.length() > 0) {
								textToShare += " ";
							}
							textToShare += currentItem.uri;
						}
					} else if ((playlist != null)
							&& (playlist.getCurrentIndex() != -1)) {
						textToShare = buildListeningText(playlist.getCurrentItem());
					}
					if (textToShare.length() == 0) {
						textToShare = getString(R.string.listening_to
								, AppUtils.getAppName(
								this, appId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, textToShare);
					startActivity(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
					// handled stays false, so after the mode is set the item also reaches the
					// superclass.
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction()
							, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the top visible row and player state so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingConfig = false;
	}

	// Fill the dialog fields each time the dialog is shown.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For DIALOG_TRACK_INFO, each optional field (artist, album, year, stream stats,
		// description) shows its heading, divider and text only when non-empty and hides all three
		// otherwise. The title falls back to track_has_no_title.
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(
								(trackInfoTitle != null) && (trackInfoTitle.length() > 0)
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View artistHeading
							= trackInfoView.findViewById(R.id.artist_heading);
					View artistLine
							= trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView
							.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0)) {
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

					View albumHeading
							= trackInfoView.findViewById(R.id.album_heading);
					View albumLine
							= trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView
							.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0)) {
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

					View yearHeading
							= trackInfoView.findViewById(R.id.year_heading);
					View yearLine
							= trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView
							.findViewById(R.id.year_text);
					if ((trackInfoYear != null)
							&& (trackInfoYear.length() > 0)) {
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

					View shoutcastHeading
							= trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine
							= trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0)) {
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

					View descHeading
							= trackInfoView.findViewById(R.id.description_heading);
					View descLine
							= trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView)trackInfoView
							.findViewById(R.id.description_text);
					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0)) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.VISIBLE);
						}
						if (descText != null) {
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, once the
								// description has its height; scrolling right away could be
								// clamped short.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0
												, Podcast30069.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.GONE);
						}
						if (descText != null) {
							descText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					final AudioItem item = trackInfoItem;
					if (item != null) {
						// A live stream is downloaded with Downloader unless its uri equals
						// lastBadHtml, in which case fetchTrackInfo runs at once with an empty
						// result.
						if (item.type.isLiveStream()) {
							if (isNewBadHtml(item.uri)) {
								trackInfoItem = item;
								Downloader.DownloadListener callback = new Podcast30069TrackInfoDownloadListener(this, item);
								Downloader downloader = new Downloader(callback);
								trackInfoTask = downloader;
								downloader.execute(item.uri);
							} else {
								fetchTrackInfo(item
										, DownloadResult.empty());
							}
							break;
						}
						trackInfoItem = item;
						TrackInfoTask.Listener callback = new Podcast30069TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								// Asset paths are relative to the playlist folder when one is set.
								// Example: folder audio and uri a.mp3 open audio/a.mp3.
								String audioFolder = (playlist != null) ? playlist.folder : null;
								String path = (audioFolder != null) && !"".equals(audioFolder)
										? audioFolder + "/" + uri
										: uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the progress dialog is swapped
								// for the info dialog filled from the item alone, since
								// fillTrackInfo treats a null result as no metadata.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
							break;
						}
						// Any other item goes to RemoteInfoTask with the same loaded-callback as
						// assets.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					} else {
						// With no item there is nothing to fetch, so the progress dialog is
						// removed. Posting lets the current show finish before removal.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is shown only when the service holds this playlist and it has a
		// current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean visible = false;
			if ((playlist != null)
					&& (audioService != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& (playlist.getCurrentIndex() != -1)) {
				visible = true;
			}
			gotoCurrentItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * One permission is requested at a time, so only the first grant result is checked, and
	 * pendingPermissionItem supplies the row. The pending fields are cleared afterwards for every
	 * request code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions
			, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem
							, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem
							, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem
							, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable playlist is refreshed according to the manager's
		// stored status. EXPANDED re-expands, and SAVED reloads with a one-day max age (24 × 60 ×
		// 60 × 1000 = 86400000 ms). Any other status does nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast30069_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy
		// state
		super.onSaveInstanceState(outState);

		// The description's current scroll offset is captured only while the info dialog is
		// showing, so the restored dialog reopens at the same place.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY
				, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is re-read from preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed, and the connection arrives
		// in audioConnection's onServiceConnected.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE"
					, 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null
					, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection
					, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast30069_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop nulls the fields after
		// unregistering, so one registration exists per start and stop cycle.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(
						audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast30069_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling makes the loop in doInBackground stop early and makes onPostExecute skip the
		// redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even a bind that never connected, because serviceBindRequested alone is enough.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheStatusSource(null);
			}
		}
		// The save is requested before unbinding, while audioCacheService still refers to the
		// bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// trackTitleView is looked up again by the next setTrackTitle call.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A background color of -1 is ignored and the previous color is kept.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	void fetchTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clears the fetch state, then on the main thread swaps the progress dialog for the filled
		// info dialog with the scroll reset to 0. onPrepareDialog calls it with
		// DownloadResult.empty() for a uri that matches lastBadHtml.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		// A null result, or the very instance DownloadResult.empty() returns, gives just the item
		// title and blank stream text. Otherwise the song title is added after a blank line, and
		// the stream text lists status, current and unique listeners, peak, max and bitrate one
		// per line. Status 0 reads as offline and any other value as online.
		if ((result == null) || (result == DownloadResult.empty())) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title
						+ lineSeparator
						+ lineSeparator
						+ result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			String text = getString(
					result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners
							, result.currentListeners
							, result.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners
							, result.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners
							, result.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate
							, result.bitrate);
			trackInfoShoutcast = text;
		}

		// Artist, album and year are always blank here, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String uri) {
		// True for a non-null uri other than lastBadHtml; a null uri counts as not new.
		return (uri != null) && (!uri.equals(lastBadHtml));
	}

	private boolean cacheFileExists(String fileName) {
		// The file name is resolved to a path by the cache service. False whenever the service is
		// unbound or the name is null or empty.
		return (audioCacheService != null)
				&& (fileName != null)
				&& (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this playlist. A state change redraws
		 * the rows, a position change moves the seek bar and time label, and an error message
		 * replaces the track title label.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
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
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds this playlist, whether or not audio is playing.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, index valid, not a live
		// stream, and, for the ringtone type only, a telephony radio. The first failure shows its
		// toast. Otherwise SetRingtoneService receives the item, folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem
						= playlist.isValidIndex(itemIndex)
								? playlist.getItem(itemIndex)
								: null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this
								, getString(R.string.unable_to_set_live_stream
										, ringtoneTypeName(ringtoneType))
								, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
								, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this
								, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM"
								, selectedItem);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER"
								, playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE"
								, ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this
							, R.string.error_could_not_get_selected_item
							, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
					, ringtoneTypeName(ringtoneType))
					, Toast.LENGTH_LONG).show();
		}
	}

	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		// Second step of the ringtone flow. It records the request and asks for
		// WRITE_EXTERNAL_STORAGE, first showing an explanation when the system says a rationale is
		// due. The answer arrives in onRequestPermissionsResult under the same request code. If
		// the permission is already granted, the code is mapped to a ringtone type and the request
		// finishes at once.
		pendingRequestCode = requestCode;
		pendingPermissionItem = itemIndex;
		if (ContextCompat.checkSelfPermission(this
				, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast30069.this
												, new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												}
												, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPermissionItem = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this
						, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
						, requestCode);
			}
		} else {
			// A request code not listed here does nothing, but the pending fields are still
			// cleared.
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsRingtone(itemIndex, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionItem = -1;
		}
	}

	private void refreshAdapter() {
		// Creates the adapter on first use, otherwise swaps in the current playlist and cache
		// source, then restores the saved scroll row. Pending autoplay is also consumed here, so
		// whichever of this and onServiceConnected first sees both a playlist and a service starts
		// it.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this
					, this, this, playlist, audioCacheService
					, R.layout.podcast_list_row_podcast30069));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					playlistAdapter.setCacheStatusSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on another playlist,
				// the same test as serviceIdle in onServiceConnected.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so return before startPlaybackPending is reset.
				return;
			}
			startPlaybackPending = false;
		}
	}

	private void playTrack(int itemIndex) {
		// Moves the playlist to the index and looks the item up through the adapter. PLAY is sent
		// only when there is an item and a bound service. Saved cache progress of 0 or more goes
		// out as SEEK_TO; for example progress 90000 puts SEEK_TO 90000 on the intent, and a
		// rewind resets it to 0.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(itemIndex);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction()
					, null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", itemIndex);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// Binds again if serviceBound is false while audioService is still set, as happens
			// after onServiceDisconnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist carrying this list's name and modes but no tracks,
		// then sends the resource array ids so the manager expands the tracks and saves the
		// result. PLAYLIST_EXPANDED later delivers the result. The refresh animation runs until
		// that broadcast or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), Podcast30069_PlaylistManager.class);
        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.name = "Podcast30069/podcast_playlist_19";
        loader.source = Playlist.PlaylistSource.MANUAL;
        loader.shuffleMode = currentShuffleMode();
        loader.repeatMode = Playlist.RepeatMode.OFF;
        loader.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30069_Episode";
        Podcast30069_PlaylistManager.setCurrentPlaylist(loader.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30069_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30069_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30069_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30069_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30069_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Podcast30069.this.startService(intent);
		startRefreshAnimation();
	}

    private Playlist.ShuffleMode currentShuffleMode() {
		// Takes the mode from the playlist, then from the service, then falls back to SEQUENTIAL.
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist and stores its enum name in a named
		// preferences file. commit writes synchronously. A null or empty message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the service's current track in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist matches the current one, only the playback state is copied. If
		// it is a different playlist, nothing changes at all. If it is the same playlist, the
		// current track carries over. Example: the service index is -1 but its current item X sits
		// at 5 in the new list by equality or uri, so the new index becomes 5. An index that is
		// invalid in the new list is not applied.
		if ((audioService != null)
				&& (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1)
							|| !AudioItem.areSame(servicePlaylist
									.getItem(currentIndex)
									, audioService.getCurrentItem())) {
						AudioItem currentItem
								= audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Fall back to matching by URI
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The new playlist is installed even when the service had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void restoreScrollPosition() {
		// Defaults to row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt(SHARED_PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void saveScrollPosition() {
		// Stores the first fully visible row, or 0 when none is (for example an empty list), plus
		// the playlist's state name and current index.
		if (layoutManager == null) {
			return;
		}
		int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topIndex == RecyclerView.NO_POSITION) {
			topIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(SHARED_PREF_LIST_INDEX, topIndex);
				if (playlist != null) {
					editor.putString(SHARED_PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(SHARED_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void setTrackTitle(String newTitle) {
		// statusText is saved with the instance state, so an error shown here survives recreation.
		// The label is looked up lazily, and a missing view is tolerated.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		// True only when the external storage state is MEDIA_MOUNTED, which means readable and
		// writable.
		return (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
	}

	private boolean hasPhoneService() {
		// Assumes a phone when TelephonyManager is unavailable. Only PHONE_TYPE_NONE, a device
		// without a telephony radio, counts as none.
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Any type other than the three constants throws IllegalArgumentException.
		int resId;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private void startRefreshAnimation() {
		// With the menu present the refresh item's action view is expanded; otherwise
		// progressWhenReady makes onCreateOptionsMenu start it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// progressWhenReady is cleared in both cases so a later menu rebuild does not restart the
		// animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

    private void savePlaylist() {
        // Hands the playlist to the manager through its static current-playlist slot and asks it
        // to write Podcast30069_playlist.json.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.action.SAVE", null, this
                , Podcast30069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30069_playlist.json");
        Podcast30069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * A status change redraws the rows, and a deleted file from this playlist gets a toast.
		 * LOADED for either cache file this screen uses triggers a resync and a redraw. Errors
		 * with text are shown as toasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && Podcast30069.this.playlist != null) {
					Podcast30069.this.playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (playlist != null)
						&& (playlist.indexOfUri(fromUri) != -1)) {
					Toast.makeText(Podcast30069.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast30069_cache.dat")) {
                        // A freshly loaded cache file may disagree with the files on storage, so
                        // the pins and states are reconciled again.
                        Podcast30069.this.cacheSyncTask = new CacheSyncTask();
                        if (Podcast30069.this.cacheSyncTask != null) {
                            Podcast30069.this.cacheSyncTask.execute();
                        }

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast30069.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both replace the playlist with the manager's current one, reset
		 * repeat to OFF, keep the shuffle mode, sync it into the service and refresh the list.
		 * Only LOADED saves it again, and only EXPANDED stops the refresh animation. NOT_LOADED
		 * falls back to expanding from the resources.
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			boolean activateNewPlaylist = false;
			if ("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service adopts the new playlist when
				// it had none or held the old one.
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					activateNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast30069_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					// Save the newly loaded playlist.
					savePlaylist();

					if (activateNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					activateNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Podcast30069_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (activateNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.Podcast30069.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString
						= intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
					// define. Of the statuses, only ERROR_EXPANDING stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with storage and the player off the main thread.
	 * It returns whether anything changed, so onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		// The task works on the references held when it was created, since onStop clears the
		// activity's fields on the main thread.
		private final Playlist playlist = Podcast30069.this.playlist;
		private final AudioService audioService = Podcast30069.this.audioService;
		private final AudioCacheService audioCacheService = Podcast30069.this.audioCacheService;

		public CacheSyncTask() {
		}

		private boolean cacheFileExists(String fileName) {
			// Same check as the activity's cacheFileExists, but against the captured cache
			// service.
			return (audioCacheService != null)
					&& (fileName != null)
					&& (fileName.length() > 0)
					&& new File(audioCacheService.getFilePath(fileName)).exists();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean modified = false;
			if ((playlist != null) && (audioCacheService != null)) {
				// Storage availability and the download permission are read once per run and
				// applied to every item.
				boolean extStoreState = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist the comparison item is
					// AudioItem.empty(), and isPlaying is always paired with isPlaylist before it
					// is acted on.
					AudioItem audioItem = isPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					// The loop checks isCancelled on each item, so onStop's cancel stops it part
					// way.
					for (int i = 0, size = playlist.size(); !isCancelled() && (i < size); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isPlaying = item.isSameAs(audioItem);
						if (audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// A pinned entry loses its pin when storage is unavailable or the file
							// is gone. An unpinned DOWNLOADED entry is pinned when its file exists
							// and reset to NONE otherwise. Example: DOWNLOADED with external
							// storage unmounted becomes NONE.
							if (cacheItem.pinned) {
								if (!(extStoreState && cacheFileExists(cacheItem.fileName))) {
									audioCacheService.setPinned(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (extStoreState && cacheFileExists(cacheItem.fileName)) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState itemCacheState = cacheItem.state;

							// QUEUED items start downloading when downloads are allowed, except
							// live streams and non-remote items.
							if (autoDownload && (itemCacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if ((itemCacheState == CacheItem.CacheState.PLAYING)
									|| (itemCacheState == CacheItem.CacheState.STREAMING)) {
								// An entry marked PLAYING or STREAMING that is not the service's
								// current track on this playlist is set to STOPPED.
								if (!isPlaylist || !isPlaying) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// Mirror the player's state onto the current track.
						if (isPlaylist && isPlaying) {
							// Playing maps to STREAMING or PLAYING depending on whether the
							// service is streaming, and paused maps to PAUSED. Any other player
							// state leaves the entry alone.
							CacheItem.CacheState cacheState = null;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}
							if (cacheState != null) {
								audioCacheService.setState(uri, cacheState);
								modified = true;
							}
						}
					}
				} else {
					// Without a player only the pin and file reconciliation runs.
					for (int i = 0, size = playlist.size(); !isCancelled() && (i < size); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (!(extStoreState && cacheFileExists(cacheItem.fileName))) {
									audioCacheService.setPinned(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (extStoreState && cacheFileExists(cacheItem.fileName)) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService local = audioCacheService;
			}
			return modified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			if (!isCancelled() && modified
					&& Podcast30069.this.recyclerView != null) {
				RecyclerView.Adapter adapter
						= Podcast30069.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
