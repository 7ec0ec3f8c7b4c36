/*
 * Runs a list screen for a fixed set of radio tracks whose files, titles, descriptions and types
 * come from resource arrays, and drives playback through a bound AudioService. The playlist is
 * either built directly from the resources in onCreate or loaded and expanded by
 * Radio1043_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them. The audioConnection callback reconciles this
 * screen's playlist with the service's and consumes any pending autoplay. Per-track context
 * actions cover sounds (ringtone, notification, alarm), sharing, cache downloads and a track info
 * dialog filled by background tasks whose results are posted back through handler.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the list's item-click and context-menu callbacks so PlaylistAdapter and
 * PlaylistListener can report taps and long presses here, and View.OnClickListener for the
 * transport buttons and the shuffle and repeat indicators.
 */
public class Radio1043 extends MivorioActivity implements View.OnClickListener,
		PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Each context menu item uses one of these values as its group id and the playlist index as
	 * its item id, and onContextItemSelected switches on the group. The values only need to differ
	 * from each other.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ENQUEUE_NOW = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_QUEUE = 12;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_START_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 19;

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog, and handled in both
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each of the three sound request codes is used both for the runtime storage permission
	 * request and as pendingRequestCode. onRequestPermissionsResult and handleStoragePermission
	 * map each one back to a RingtoneManager type. ACTION_WRITE_SETTINGS is the
	 * startActivityForResult code for the system write-settings screen and must stay distinct from
	 * them.
	 */
	private static final int RINGTONE_SOUND_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int ACTION_WRITE_SETTINGS = 50;

	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra every time this screen
	 * hands its playlist to the service.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	private static boolean isFirstLaunch = true;
	/**
	 * A value of -1 means not resolved yet. onCreate resolves it once from AppUtils, and the share
	 * fallback passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect, this takes the service object from the binder's reference and marks the cache as
	 * bound. It then calls setCurrentFile before loadCacheFileIfNotMarked. Disconnect clears the
	 * flag and the status source.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Radio1043_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheDialogTask = null;
		}
	};

	private CacheSyncTask cacheTask;
	private CacheStatusSource cacheDialogTask;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The service is reached through the binder's serviceReference. Connection completes either
	 * the bind started in onStart or the one started in playTrack, and it is where this screen's
	 * playlist and the service's playlist are brought together.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so it reflects whatever playlist the
			// service held at bind time.
			updatePlaybackUi();

			// After a rebind to a service that is paused on this playlist, the time display
			// resumes blinking. Otherwise the paused state would not show until the next
			// STATE_CHANGED broadcast.
			if ((audioService != null) && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// Three outcomes are possible. If the service holds a non-empty playlist for the
				// same collection, this screen adopts the service's instance so its current index
				// and state match playback. If the service's playlist is null or empty, this
				// screen's playlist is handed to the service. If the service holds a different,
				// non-empty collection, it is left untouched.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// The adapter is repointed at the adopted instance so the rows draw from the
					// same object the service updates.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setActive(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// Registers this playlist with the service without starting playback; playback
					// starts only through the autoplay below or a later user action.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setActive(false);
				}

				// The pending autoplay is consumed here once the service is bound. An explicit
				// track from the launch intent wins over autoPlayPending, which starts track 0.
				// As in refreshPlaylistView, it plays only when the service is stopped, or paused
				// on a different collection.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// For example, a launch intent carrying AutoPlayTrack 2 with a stopped service
				// plays index 2. It also clears autoPlayPending, so refreshPlaylistView cannot
				// start track 0 afterwards.
				if (pendingAutoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for five audio service actions. The early return means broadcasts are
	 * ignored while the service's playlist is another collection, so playback started elsewhere
	 * does not drive these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int serviceType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button, stops any blink and forces the time
					// visible, because a blink tick may have left it hidden. It also resets the
					// seek bar and the time text to the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it is not already the no-track
						// placeholder, so that placeholder stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused is the only state that starts the blink timer; every other handled
					// state stops it and restores visibility.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws all rows, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatMillis(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");

				// An empty text is shown as the no-track placeholder. A non-empty text that
				// arrives while the service is stopped is blanked, unless the title already shows
				// the placeholder. This matches the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
									audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
									statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	// Toggles the visibility of the time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				// blinkVisible starts false, so the first tick hides the time, the second shows
				// it, and so on. Preparing, Stopped and Playing stop the timer and force the view
				// back to VISIBLE, so the time cannot stay hidden.
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity. Track info callbacks post their dialog
	 * work through it instead of touching the dialogs from the calling thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
	 * Radio1043_PlaylistManager. The playlist itself is fetched from the manager's static
	 * getCurrentPlaylist and is not read from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying becomes true when the service has no playlist or holds the same
				// collection as this screen. Only then is the new playlist pushed to the service,
				// so a service playing another collection is not disturbed.
				boolean isPlaying = false;
				// Each load resets repeat to OFF, while the shuffle mode is kept from the current
				// playlist, the service or the SEQUENTIAL default, in that order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = null;

				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}

				// A null result means the manager has nothing to hand over, and the broadcast then
				// has no effect.
				newPlaylist = Radio1043_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// selectPlaylist runs before the list refresh, so the current index taken from
					// the service is already set when the rows draw. savePlaylist then writes the
					// adopted playlist back to the JSON file.
					selectPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist is loaded, the playlist is rebuilt from the resource
				// arrays instead; that request answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Adopts the playlist in the same way as PLAYLIST_LOADED but does not save, since
				// the expand request already asked for SAVE_AFTER_EXPANDING. It also ends the
				// refresh spinner that expandPlaylist started.
				boolean isPlaying = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = null;

				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}

				newPlaylist = Radio1043_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);
					refreshPlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist has been saved.
			} else if ("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect here, which is to stop the spinner.
				// PlaylistStatus.valueOf throws on a name that is not one of its constants.
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * bindPending is set as soon as bindService is called, so onStart does not bind a second time
	 * before the connection arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * pendingAutoPlayTrack holds the track index requested by the launch intent, with -1 meaning
	 * none. autoPlayPending asks for track 0 on a fresh, non-notification launch. Both are
	 * consumed by onServiceConnected or refreshPlaylistView, whichever first sees both a playlist
	 * and a service.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean autoPlayPending;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Hold a sound request while the permission dialogs and the write-settings round trip are in
	 * progress; -1 means nothing is pending. Every path that finishes or abandons the request
	 * resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved in instance state and compared
	 * with the no-track placeholder by the audio receiver.
	 */
	private String statusText;
	private PlayerType streamMode = PlayerType.STREAM;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * playlistExpandable records whether the tracks are built by the manager. refreshNeeded keeps
	 * the refresh menu item. refreshProgressPending remembers a spinner requested before the menu
	 * existed. All three survive recreation through the instance state.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean refreshProgressPending;
	private MenuItem refreshMenuItem;
	private int swatchColor;
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;
	/**
	 * With these initial values the ringtone, notification and alarm items are not added to the
	 * context menu, and the matching cases in onContextItemSelected re-check the same flags.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Polls the service position once per second. It reschedules itself only while the service
	 * reports isPlaying, so the loop ends by itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newSeekPosition = audioService.getPosition();

					// getPosition returns -1 when there is no position, and the text then shows
					// 0:00.
					if (newSeekPosition != -1) {
						seekBar.setProgress(newSeekPosition);
						setTimeText(TimeFormatter.formatMillis(newSeekPosition));
					} else {
						seekBar.setProgress(newSeekPosition);
						setTimeText("0:00");
					}

					// The callback is reposted on whichever view is available, the seek bar when
					// present and otherwise the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int newSeekPosition = audioService.getPosition();

					if (newSeekPosition != -1) {
						setTimeText(TimeFormatter.formatMillis(newSeekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * The trackInfo strings are filled by setShoutcastTrackInfo or InfoCallback and read by
	 * onPrepareDialog for DIALOG_TRACK_INFO. They are saved and restored across recreation
	 * together with the scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A non-null pendingTrack means a track info fetch has been requested or is running.
	 * onPrepareDialog for the progress dialog starts the fetch from it, and onCreate treats a
	 * restored value as info in progress.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewTrackUrl. A live stream URL equal to this value skips the download and
	 * shows empty stream info at once. It is restored from and saved to instance state.
	 */
	volatile String lastFailedHtml;
	boolean showingTrackInfo;

	/**
	 * A named preference file shared by that name, separate from getPreferences, which is private
	 * to the activity and holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The shuffle mode is taken from this screen's playlist, then from the service, then defaults
	 * to SEQUENTIAL. A playlist whose shuffleMode is null yields null, and the shuffle indicator
	 * then treats it as not SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retVal = null;

		if (retVal == null) {
			if (this.playlist != null) {
				retVal = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					retVal = this.audioService.getShuffleMode();
				} else {
					retVal = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return retVal;
	}

	/**
	 * Restores the row saved by saveListPosition. Row 0 is used when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int nFirstVisibleItem = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(nFirstVisibleItem);
			}
		}
	}

	/**
	 * Stores the first fully visible row, together with the playlist's playback state name and
	 * current index, in one synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int nFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely, for
			// example when the list is empty, and that is stored as row 0.
			if (nFirstVisibleItem == -1) {
				nFirstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();

				if (ed != null) {
					ed.putInt("listIndex", nFirstVisibleItem);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Despite its name, this checks only that the service holds the same collection as this
	 * screen, not that audio is actually playing. It returns false while either side is missing.
	 */
	private boolean isPlaylistPlaying() {
		boolean retVal = false;

		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			retVal = playlist.isSamePlaylist(currentPlaylist);
		}

		return retVal;
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so it is treated
	 * as available. From M on, Settings.System.canWrite gives the answer.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}

		return retVal;
	}

	/**
	 * A device that reports PHONE_TYPE_NONE has no telephony and cannot take a ringtone. A missing
	 * TelephonyManager counts as having a phone radio.
	 */
	private boolean hasPhoneRadio() {
		boolean retVal = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				retVal = false;
			}
		}

		return retVal;
	}

	private static boolean isExternalStorageMounted() {
		boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		return sdCardAvailable;
	}

	/**
	 * Expands the refresh action view as the spinner. Before onCreateOptionsMenu has stored
	 * refreshMenuItem, the request is only remembered, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is dropped
	 * too.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Updates the title, time and buttons only when the service is bound to this collection.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				// playTrack and onStop set titleView to null, so the first update after either of
				// them rewrites the title from the service's now-playing text.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int newSeekPosition = audioService.getPosition();

				if (newSeekPosition != -1) {
					setTimeText(TimeFormatter.formatMillis(newSeekPosition));
				} else {
					setTimeText("0:00");
				}

				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playback is on and the service
	 * holds this collection, so playback of another collection leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThis = false;

		if (isPlaying) {
			isPlayingThis = isPlaylistPlaying();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the view lazily because onStop and playTrack drop cached views.
	 */
	private void setTimeText(String trackTimeText) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(trackTimeText);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title survives into instance
	 * state.
	 */
	private void setTrackTitle(String nowPlayingText) {
		statusText = nowPlayingText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(nowPlayingText);
		}
	}

	/**
	 * The index is stored on the playlist before anything is checked, so it sticks even if the
	 * method returns early for a missing adapter item or service. The PLAY intent goes through
	 * startService, which leaves the service started independently of the binding.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter thisAdapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) thisAdapter;

		if (playlistAdapter == null) {
			return;
		}
		AudioItem selectedItem = playlistAdapter.getItem(trackIndex);

		if (selectedItem == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		// The service must hold this playlist before the PLAY intent arrives, because the intent
		// carries only the index.
		audioService.setPlaylist(this.playlist);
		audioService.playerType = PLAYER_TYPE_RADIO;
		audioService.setActive(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		this.startService(playIntent);

		// Clearing titleView makes the updatePlaybackUi below, or the one in onServiceConnected,
		// rewrite the title.
		titleView = null;
		if (!this.serviceBound) {
			this.bindPending = true;
			this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Publishes a placeholder playlist with name and modes but no tracks through the manager's
	 * static slot. It then sends the resource array ids and file name with the EXPAND action and
	 * starts the spinner. The receiver's PLAYLIST_EXPANDED branch and its ERROR_EXPANDING case
	 * both hide that spinner.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.action.EXPAND", null,
						this.getApplicationContext(), Radio1043_PlaylistManager.class);

		// Unlike the non-expandable branch in onCreate, no addTracks call is made here, so the
		// playlist published below has no tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Radio1043/radio_playlist_76";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = getClass().getName();
		Radio1043_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Radio1043_track_files);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio1043_track_titles);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio1043_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio1043_track_types);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1043_playlist.json");
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * maxAgeMilliseconds is passed as-is to the manager. onCreate and onRestart pass 24*60*60*1000
	 * = 86,400,000 ms, which is one day, and onCreate passes 0 while track info is shown or
	 * pending. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.action.LOAD", null, this,
						Radio1043_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1043_playlist.json");
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(loadIntent);
	}

	/**
	 * The playlist travels through Radio1043_PlaylistManager.setCurrentPlaylist rather than in the
	 * intent, so it is set before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.action.SAVE", null, this,
						Radio1043_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1043_playlist.json");
		Radio1043_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
	 * the scroll position. The autoplay part mirrors onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
							this, this.playlist, R.layout.audio_list_row_radio1043);
			recyclerView.setAdapter(adapter);
		} else {
			RecyclerView.Adapter thisAdapter = recyclerView.getAdapter();
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) thisAdapter;

			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without a playlist or a service, the autoplay flags stay set, so onServiceConnected can
		// consume them later.
		if (playlist == null || audioService == null) {
			return;
		}

		boolean bCanAutoPlay = false;

		// Autoplay starts when the service is stopped, or paused on a different collection. For
		// example, a service paused on this same collection keeps its pause, and the request is
		// dropped anyway.
		if (pendingAutoPlayTrack >= 0) {
			boolean bAreSameCollection = playlist.isSamePlaylist(audioService.getPlaylist());
			bCanAutoPlay = audioService.isStopped();
			if (!bCanAutoPlay) {
				if (audioService.isPaused()) {
					if (!bAreSameCollection) {
						bCanAutoPlay = true;
					}
				}
			}

			if (bCanAutoPlay) {
				playTrack(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean bAreSameCollection = playlist.isSamePlaylist(audioService.getPlaylist());
			bCanAutoPlay = audioService.isStopped();
			if (!bCanAutoPlay) {
				if (audioService.isPaused()) {
					if (!bAreSameCollection) {
						bCanAutoPlay = true;
					}
				}
			}

			if (bCanAutoPlay) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Reached by both autoplay branches, so an explicit track request also cancels the track 0
		// request.
		autoPlayPending = false;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void selectPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist does not match the current one, the index is
				// re-derived. A service holding a different collection from newPlaylist keeps its
				// own playlist, and the method returns.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused only if it points at the item the service
					// reports as current. Otherwise the item is searched in newPlaylist by
					// identity and then by URI. For example, a stale index 3 with the current item
					// now at position 5 gives indexOf 5, which becomes the current index.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state into the new playlist before handing it
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
	 * checks for the file at the path the cache service resolves.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
						&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URL except the one stored in lastFailedHtml.
	 */
	private boolean isNewTrackUrl(String trackUrl) {
		boolean retVal = false;

		if (trackUrl != null && !trackUrl.equals(this.lastFailedHtml)) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Clears the task state at once, then does the dialog work on the handler's thread. That work
	 * replaces the progress dialog with the info dialog, with the scroll offset reset to the top.
	 */
	void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. Artist, album and year are always cleared so their
	 * sections hide in onPrepareDialog.
	 */
	private void setShoutcastTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastText;

		// The != test compares references, so only the object DownloadResult.empty() returns here
		// is treated as empty.
		if (result != null && result != DownloadResult.empty()) {
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status selects the online text. The listener, peak, maximum and bitrate
			// lines follow, each on its own line.
			shoutcastText = getString(result.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, result.currentListeners,
											result.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// These three are cleared so that onPrepareDialog hides their sections for stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share text from title, album, artist and year. For example, title T with no
	 * album, artist A and year Y gives "T (A, Y)". A remote item also gets a space and its URI
	 * appended. An item without a title falls back to its URI alone, and the result is wrapped in
	 * the listening_to string.
	 */
	private String buildListeningText(AudioItem selectedItem) {
		String listeningTo = "";

		if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
			String album = selectedItem.album;
			String artist = selectedItem.artist;
			String year = selectedItem.date;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			listeningTo = selectedItem.title;

			// The parentheses are added only when at least one of album, artist or year is
			// present, and only the present parts are joined with commas.
			if (hasAlbum || hasArtist || hasYear) {
				listeningTo += " (";

				if (hasAlbum) {
					listeningTo += album;
					if (hasArtist) {
						listeningTo += ", " + artist;
					}
					if (hasYear) {
						listeningTo += ", " + year;
					}
				} else {
					if (hasArtist) {
						listeningTo += artist;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else {
						if (hasYear) {
							listeningTo += year;
						}
					}
				}
				listeningTo += ")";
			}

			if (selectedItem.isRemote()) {
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += selectedItem.uri;
			}
		} else if (selectedItem != null && selectedItem.uri != null && selectedItem.uri.length() > 0) {
			listeningTo = selectedItem.uri;
		}

		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Applies the mode to the service and to this playlist, persists it under REPEAT_MODE with a
	 * synchronous commit, and toasts only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Also changes the shuffle mode of whatever playlist the service holds, which may belong to
	 * another collection.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = null;
		if (this.audioService != null) {
			currentPlaylist = this.audioService.getPlaylist();
		}
		// currentPlaylist stays null when the service is not bound or holds no playlist.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = this.getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types; the
	 * callers pass only those.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String retVal = "";
		int nStringId;

		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			nStringId = R.string.ringtone;
		} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			nStringId = R.string.notification_sound;
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			nStringId = R.string.alarm_sound;
		} else {
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		retVal = getString(nStringId);

		return retVal;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and a phone radio for ringtones. Each failure shows its own toast. Only when
	 * all pass is the item handed to SetRingtoneService with the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int selectedIndex, int ringtoneType) {
		int strId = 0;
		boolean bMounted = isExternalStorageMounted();

		if (bMounted) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(selectedIndex)) {
					selectedItem = playlist.getItem(selectedIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else {
						// A device without telephony can still set notification and alarm sounds,
						// and only ringtones are refused.
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						} else {
							// The result comes back as a RINGTONE_SET or ERROR broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					strId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
				}
			} else {
				strId = R.string.error_no_playlist;
				Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
											getSoundTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the request first so that later callbacks can resume it. Without the storage
	 * permission it either explains and asks, or asks directly, and onRequestPermissionsResult
	 * finishes the job. With the permission it acts at once and clears the pending fields.
	 */
	private void handleStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the OK button. Cancel, any other
			// button and dismissing the dialog all drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												// This callback runs later, so it reads the
												// pendingRequestCode field instead of the method
												// argument.
												ActivityCompat.requestPermissions(Radio1043.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingRequestCode);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingItemIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingRequestCode = -1;
										pendingItemIndex = -1;
									}
								});
			} else {
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// requestCode values other than the three sound requests do nothing but still clear
			// the pending fields.
			switch (requestCode) {
				case RINGTONE_SOUND_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the request and, on OK, opens the system write-settings screen for this package.
	 * onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// ACTION_MANAGE_WRITE_SETTINGS opens the per-app screen
										// for the package named in the data URI.
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
										startActivityForResult(intent, ACTION_WRITE_SETTINGS);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
	}

	/**
	 * Produces "radio_event", the lower-cased "Radio" joined with "_event".
	 */
	private static String getAnalyticsEventName() {
		String retVal = "Radio".toLowerCase() + "_event";
		return retVal;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog by back or touch outside calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
																 DialogInterface.OnClickListener onClickListener,
																 DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener)
						.create()
						.show();
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
	 * behind it. Null and empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created with empty text and filled below.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio1043");
	}

	/**
	 * Adds nothing for an invalid index or a null playlist. Track info is offered only when the
	 * item exists, and the ringtone entry also requires a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int selectedItemIndex) {
		if (playlist != null && playlist.isValidIndex(selectedItemIndex)) {

			AudioItem selectedItem = playlist.getItem(selectedItemIndex);

			if (selectedItem != null) {
				contextMenu.setHeaderTitle(selectedItem.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, selectedItemIndex, 0,
								R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry depends on both the flag and the device having telephony,
			// matching the refusal in setAsSound.
			if (ringtoneEnabled && hasPhoneRadio()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE, selectedItemIndex, 0,
								R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, selectedItemIndex, 0,
								R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND, selectedItemIndex, 0,
								R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE, selectedItemIndex, 0,
								R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles only the return from the write-settings screen. If writing is now allowed and a
	 * request is pending, it continues to the storage permission step; otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id for the transport buttons and the two mode indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			// Play resumes this playlist's current index, or index 0 when there is no playlist.
			// Without a bound service the click does nothing, not even the analytics event.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = PLAYER_TYPE_RADIO;
				Intent playIntent =
								new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
								(this.playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				this.startService(playIntent);
			} else {
				return;
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio1043");
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
				this.startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next are sent to the service only when it holds this collection.
			// Otherwise the index moves in this playlist alone and the rows are redrawn, without
			// starting playback.
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
				this.startService(prevIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter thisAdapter = recyclerView.getAdapter();
					if (thisAdapter != null) {
						thisAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
								this.audioService.getClass());
				this.startService(nextIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter thisAdapter = recyclerView.getAdapter();
					if (thisAdapter != null) {
						thisAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes. Any mode that is not SEQUENTIAL, including null,
			// switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
			// a null mode counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id selects the action, so an item id of
	 * -1 belongs to some other menu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int nItemIndex = menuItem.getItemId();

		// Any group not listed below also falls through to the superclass through the default
		// case.
		if (nItemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int nMenuType = menuItem.getGroupId();

		switch (nMenuType) {
			// Each sound action re-checks its feature flag. It then goes through the
			// write-settings step first when needed, and the storage permission step after it.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE_SOUND_REQUEST, nItemIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_SOUND_REQUEST, nItemIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_SOUND_REQUEST, nItemIndex);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, nItemIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_SOUND_REQUEST, nItemIndex);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_REQUEST, nItemIndex);
					}
				}
				break;
			// Shares the built text through ACTION_SEND as plain text. No intent is started when
			// the playlist or the item is missing.
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					String listeningTo = "";

					if (this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem selectedItem = this.playlist.getItem(nItemIndex);
						if (selectedItem != null) {
							listeningTo = buildListeningText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
												AppUtils.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");

							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only remote items that are not live streams qualify. A PLAY intent for AudioService
			// and a playlist LOAD intent are both wrapped in PendingIntents, and the cache
			// download is started with the PLAY one so the download can trigger playback.
			case CONTEXT_MENU_ENQUEUE_NOW: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(nItemIndex);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// PendingIntents with equal request codes and equal intents (extras aside)
						// are treated as the same one, so fresh codes from RequestCodes keep these
						// from overwriting each other.
						int queueResultIntentId = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						String caption = item.title;
						Intent playEnqueuedIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
										null, this, AudioService.class);
						playEnqueuedIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", nItemIndex);
						playEnqueuedIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
						if (currentPlaylist != null) {
							playEnqueuedIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID",
											currentPlaylist.id);
						}
						playEnqueuedIntent.putExtra(
										"com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
										Radio1043_PlaylistManager.getActionPrefix());
						if (caption != null && !caption.isEmpty()) {
							playEnqueuedIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", caption);
						}
						// The nested load intent gets its own request code, separate from the
						// queue result intent.
						Intent playlistLoadIntent = Radio1043_PlaylistManager.createLoadIntent(this,
										"Radio1043_playlist.json");
						int loadIntentId = RequestCodes.next();
						PendingIntent loadPendingIntent =
										PendingIntent.getService(this, loadIntentId, playlistLoadIntent, 0);
						playEnqueuedIntent.putExtra(
										"com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
										loadPendingIntent);

						PendingIntent queueResultIntent = PendingIntent.getService(this,
										queueResultIntentId, playEnqueuedIntent, 0);
						if (queueResultIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						} else {
							// A bound cache service is called directly. Otherwise the same URI and
							// autoplay intent are sent through a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, true, queueResultIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
												queueResultIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio1043");
						}
					}
				}
			}
				break;
			// Queues a plain download without autoplay, either directly or through a DOWNLOAD
			// intent when the cache service is not bound.
			case CONTEXT_MENU_DOWNLOAD_QUEUE: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(nItemIndex);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							cacheService.download(item.uri, false);
						} else {
							Intent cacheIntent =
											new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
															this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
				break;
			// Unlike the other cache actions, this one has no intent path and does nothing unless
			// the cache service is bound.
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(nItemIndex);

					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Deletes the cached file, either directly or through a DELETE intent when the cache
			// service is not bound.
			case CONTEXT_MENU_REMOVE_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(nItemIndex);

					if (item != null) {
						if (this.cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent =
											new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
															this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
			}
				break;
			// Both ids start the same playback path as a list tap.
			case CONTEXT_MENU_START_TRACK:
			case CONTEXT_MENU_PLAY_TRACK:
				playTrack(nItemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio1043");
				break;
			// Pause and stop act only when the service holds this collection and the chosen row is
			// its current index; otherwise the item is ignored.
			case CONTEXT_MENU_PAUSE_TRACK: {
				boolean isCurrentTrack = false;

				if (audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (this.playlist.isCurrentIndex(nItemIndex)) {
							isCurrentTrack = true;
						}
					}

					if (isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setActive(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(pauseIntent);
					}
				}
			}
				break;
			case CONTEXT_MENU_STOP_TRACK: {
				boolean isCurrentTrack = false;

				if (audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (this.playlist.isCurrentIndex(nItemIndex)) {
							isCurrentTrack = true;
						}
					}

					if (isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setActive(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(stopIntent);
					}
				}
			}
				break;
			// For the service's current track, this seeks to 0 and also clears the cached progress
			// when the cache is bound. For any other track, only the cached progress is cleared,
			// which needs the cache service. Rows are redrawn only if something changed.
			case CONTEXT_MENU_RESET_POSITION: {
				boolean updateUi = false;

				if (audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())
									&& this.playlist.isCurrentIndex(nItemIndex)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(this.playlist.getUri(nItemIndex), 0);
						}
						updateUi = true;
					} else if (cacheService != null) {
						cacheService.setProgress(this.playlist.getUri(nItemIndex), 0);
						updateUi = true;
					}

					if (updateUi) {
						RecyclerView.Adapter thisAdapter = recyclerView.getAdapter();
						if (thisAdapter != null) {
							thisAdapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// Only records the item and shows the progress dialog. The fetch itself starts in
			// onPrepareDialog.
			case CONTEXT_MENU_TRACK_INFO: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(nItemIndex);

					if (item != null) {
						pendingTrack = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * The order matters here. Views are wired first, the saved fields are restored, the autoplay
	 * intent is decided, and then the playlist is loaded or built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio1043_activity_title);

		// Replaces the stub with the radio controls layout. The stub is hidden if inflation yields
		// nothing.
		ViewStub stubAudio = (ViewStub) findViewById(R.id.music_controls);
		if (stubAudio != null) {
			stubAudio.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stubAudio.setInflatedId(-1);
			View inflated = stubAudio.inflate();
			if (inflated == null) {
				stubAudio.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The RecyclerView must exist in the layout, since it is used without a null check here
		// and in later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean isShowingTrackInfo = false;

		// A restored pendingTrack means a track info fetch was under way, and that shortens the
		// playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The fields are restored under the same keys that onSaveInstanceState writes.
			isShowingTrackInfo = pendingTrack != null;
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();

		// Launch extras are read only on a fresh start, so recreating the activity does not start
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch that is not from a notification asks for track 0. A recreated activity or
		// a notification launch does not.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is requested from the stored file,
		// while a fixed one is built from the resource arrays and shown at once. When the manager
		// is busy, the playlist arrives through its broadcast, and only the flags and the spinner
		// are set here.
		if (!Radio1043_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio1043_track_types,
							R.array.Radio1043_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The age is 86,400,000 ms, one day, normally, and 0 while track info is showing
				// or being fetched.
				long maxAge = !(showingTrackInfo || isShowingTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylist(maxAge);
			} else {
				// Unlike expandPlaylist, this builder adds the tracks itself, so the playlist is
				// complete without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Radio1043/radio_playlist_76";
				expander = expander.addTracks(this, R.array.Radio1043_track_files,
								R.array.Radio1043_track_titles,
								R.array.Radio1043_track_descriptions,
								R.array.Radio1043_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are only
			// recomputed on a fresh start.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio1043_track_types,
								R.array.Radio1043_track_files);
			}
			if (Radio1043_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Opaque white acts as "take the colour from the theme" in applyThemeColor.
		applyThemeColor(0xFFFFFFFF);
	}

	/**
	 * Tints the play, pause and stop icons and the title and time texts with toolbarColor.
	 * toolbarAccentColor is derived from the toolbar theme's secondary colour.
	 */
	private void applyThemeColor(int rgb) {
		// For opaque white the colour comes from the toolbar theme attribute. If that attribute is
		// missing, toolbarColor keeps its previous value.
		if (rgb == 0xFFFFFFFF) {
			int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (textTheme != 0) {
				android.content.res.Resources.Theme overlaidThemeContext = ThemeUtils.resolveTheme(this, textTheme);
				rgb = ThemeUtils.extractColor(overlaidThemeContext);
				toolbarColor = rgb;
			}
		} else {
			toolbarColor = rgb;
		}
		// The accent starts equal to the toolbar colour and is replaced below only when the
		// toolbar theme resolves.
		toolbarAccentColor = toolbarColor;
		int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (textTheme != 0) {
			android.content.res.Resources.Theme overlaidThemeContext = ThemeUtils.resolveTheme(this, textTheme);
			toolbarAccentColor = ThemeUtils.getSecondaryColor(overlaidThemeContext, toolbarColor);
		}

		int nResId = 0;
		ImageView imageView;

		nResId = R.id.play;
		imageView = (ImageView) findViewById(nResId);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		nResId = R.id.pause;
		imageView = (ImageView) findViewById(nResId);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		nResId = R.id.track_title;
		TextView textView = (TextView) findViewById(nResId);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		nResId = R.id.time_current;
		textView = (TextView) findViewById(nResId);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
					LayoutInflater factory = LayoutInflater.from(this);
					// OK and cancel both clear showingTrackInfo, so onPrepareDialog stops filling
					// the view and the state is not saved as open.
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
									.setTitle(R.string.track_info_dialog_title)
									.setView(trackInfoView)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											showingTrackInfo = false;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									})
									.create();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
					// The indeterminate dialog waits for the fetch that onPrepareDialog starts.
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the running task and removes the dialog, so the
							// next showDialog builds a fresh one. With no task running, cancelling
							// only dismisses it.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds the options menu. The share item is forced onto the toolbar, and the refresh item is
	 * kept only when refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is not shown, its menu item is removed.
		if (showShareAction) {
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
		// The refresh item is cached for the spinner methods, and a spinner requested earlier is
		// replayed now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the banner into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * Cancels any running info task and drops the pending item and the service reference before
	 * the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Items handled locally return true. Shuffle items, repeat items without a playlist and
	 * unknown ids return false and are then passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// when the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio1043");
				break;
			// Shuffle and repeat changes from the menu show no toast, since the message argument
			// is null.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Prefers the service's now-playing text plus the stream URI for a remote item.
			// Otherwise it uses this playlist's current item, and it falls back to the app name.
			case R.id.share:
				String listeningTo = "";
				// The placeholder no-track text is not shared.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
									!nowPlaying.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem streamInfo = audioService.getCurrentItem();
					if (streamInfo != null && streamInfo.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += streamInfo.uri;
					}
				} else if (playlist != null) {
					// Index -1 means this playlist has no current item, and the app name fallback
					// below is used.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem selectedItem = this.playlist.getCurrentItem();
						listeningTo = buildListeningText(selectedItem);
					}
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent =
									new Intent(this.audioService.getStopAction(), null, this,
													this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			default:
				retVal = false;
				break;
		}
		if (!retVal) {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Saves the scroll position and current track on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch that the progress
	 * dialog stands for.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Skips filling when the dialog is not meant to be showing or its view has not
				// been inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				int resourceId;
				TextView textView;
				resourceId = R.id.title_text;
				textView = (TextView) trackInfoView.findViewById(resourceId);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				boolean isTextEmpty;
				View heading;
				View line;
				resourceId = R.id.artist_heading;
				heading = trackInfoView.findViewById(resourceId);
				resourceId = R.id.artist_line;
				line = trackInfoView.findViewById(resourceId);
				resourceId = R.id.artist_text;
				textView = (TextView) trackInfoView.findViewById(resourceId);
				// Each of the five sections hides its heading, divider line and text when its
				// value is null or empty, and shows all three otherwise.
				isTextEmpty = trackInfoArtist == null || trackInfoArtist.length() == 0;
				if (!isTextEmpty) {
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
				resourceId = R.id.album_heading;
				heading = trackInfoView.findViewById(resourceId);
				resourceId = R.id.album_line;
				line = trackInfoView.findViewById(resourceId);
				resourceId = R.id.album_text;
				textView = (TextView) trackInfoView.findViewById(resourceId);
				isTextEmpty = trackInfoAlbum == null || trackInfoAlbum.length() == 0;
				if (!isTextEmpty) {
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
				resourceId = R.id.year_heading;
				heading = trackInfoView.findViewById(resourceId);
				resourceId = R.id.year_line;
				line = trackInfoView.findViewById(resourceId);
				resourceId = R.id.year_text;
				textView = (TextView) trackInfoView.findViewById(resourceId);
				isTextEmpty = trackInfoYear == null || trackInfoYear.length() == 0;
				if (!isTextEmpty) {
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
				resourceId = R.id.shoutcast_heading;
				heading = trackInfoView.findViewById(resourceId);
				resourceId = R.id.shoutcast_line;
				line = trackInfoView.findViewById(resourceId);
				resourceId = R.id.shoutcast_text;
				textView = (TextView) trackInfoView.findViewById(resourceId);
				isTextEmpty = trackInfoShoutcast == null || trackInfoShoutcast.length() == 0;
				if (!isTextEmpty) {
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
				resourceId = R.id.description_heading;
				heading = trackInfoView.findViewById(resourceId);
				resourceId = R.id.description_line;
				line = trackInfoView.findViewById(resourceId);
				resourceId = R.id.description_text;
				textView = (TextView) trackInfoView.findViewById(resourceId);
				isTextEmpty = trackInfoDescription == null || trackInfoDescription.length() == 0;
				if (!isTextEmpty) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout. This lets the restored
						// trackInfoScrollY take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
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
				break;
			// Three fetch paths exist: live streams use Downloader on the URL, assets use
			// AssetInfoTask on a file descriptor, and any other item uses RemoteInfoTask. When no
			// item is pending, both dialogs are cleared instead.
			case DIALOG_GETTING_TRACK_INFO:
				if (this.pendingTrack != null) {
					final AudioItem selectedItem = this.pendingTrack;

					// A live stream URL equal to lastFailedHtml is not downloaded, and empty
					// stream info is shown at once.
					if (selectedItem.type.isLiveStream()) {
						if (isNewTrackUrl(selectedItem.uri)) {
							this.pendingTrack = selectedItem;
							Radio1043TrackDownloadListener callback = new Radio1043TrackDownloadListener(this, selectedItem);
							Downloader task = new Downloader(callback);
							this.trackInfoTask = task;
							task.execute(new String[]{selectedItem.uri});
						} else {
							onTrackInfoLoaded(selectedItem, DownloadResult.empty());
						}
					} else {
						this.pendingTrack = selectedItem;
						TrackInfoLoadListener callback = new TrackInfoLoadListener(this, selectedItem);
						// The task is stored before execute so that cancelling the progress dialog
						// can stop it.
						if (selectedItem.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(callback);
							this.trackInfoTask = task;

							try {
								String assetPath = selectedItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;

								// The playlist folder prefixes the asset path. For example, folder
								// "f" and URI "x" open "f/x", while a null or empty folder leaves
								// the URI unchanged.
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor. The catch clears the task state and posts
								// Radio1043ShowTrackInfoRunnable instead.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrack = null;

								if (handler != null) {
									handler.post(new Radio1043ShowTrackInfoRunnable(this, selectedItem));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							this.trackInfoTask = task;
							task.execute(new String[]{selectedItem.uri});
						}
					}
				} else {
					// The handler's thread clears every info field and removes both dialogs.
					if (handler != null) {
						handler.post(new ClearInfoRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Uses the index stored before the request, since the permission callback does not carry
		// it.
		switch (requestCode) {
			case RINGTONE_SOUND_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Every result, granted or not, ends the pending request.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what happens. EXPANDED
	 * triggers a new expansion, SAVED triggers a load with a one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Radio1043_PlaylistManager.readStatus(this);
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

	/**
	 * Marks that the instance is being kept across a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing. Otherwise the
		// offset is left out of the bundle, and onCreate then uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds the audio service with a START intent, and registers the
	 * three local receivers. Each receiver is registered only when its field is null, so repeated
	 * starts do not register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// bindPending is set before binding, so a second onStart before the connection arrives
		// does not bind again.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent bindIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
							AudioService.class);
			bindIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The filter lists the five audio actions that AudioServiceReceiver checks.
		if (audioReceiver == null) {
			IntentFilter filters = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");

			filters.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filters.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filters.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filters);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filters = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");

			filters.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filters);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filters = new IntentFilter("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filters.addAction("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filters.addAction("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filters.addAction("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filters.addAction("com.mivorio.dev5592.app130677.Radio1043.PlaylistManager.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filters);
			}
		}
		// Refreshes at once if the service is already bound; otherwise onServiceConnected does it.
		updatePlaybackUi();
	}

	/**
	 * Reverses onStart: it saves, cancels background work, unbinds, unregisters and drops the
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding, since that work writes the
		// file itself.
		if (playlistExpandable && !Radio1043_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		// Fields are set back to null so that the next onStart registers fresh receivers.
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
		// Dropping these views forces the lazy lookups to run again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A swatch of -1 means none, and the controls background then stays unchanged. The text colour
	 * always goes to applyThemeColor, where opaque white means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (audioLayout != null) {
				audioLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String retVal;

		retVal = getString(R.string.Radio1043_activity_title);

		return retVal;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		boolean retVal = parentChecker.isReachable(this, "material");

		return retVal;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Fills the info fields from track metadata on the handler's thread. A null title means
	 * nothing was found, and the item's own title is shown with every other field empty. Otherwise
	 * the metadata is shown with the item's description.
	 */
	private class InfoCallback implements TrackInfoTask.Listener {
		public InfoCallback(Radio1043 context, AudioItem item) {
			this.activity = context;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final String title, final String album, final String artist, final String year) {
			activity.trackInfoTask = null;
			activity.pendingTrack = null;

			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The task references are cleared before posting, so a late cancel from the
					// progress dialog finds no task.
					if (title == null) {
						activity.trackInfoTitle = item.title;
						activity.trackInfoAlbum = "";
						activity.trackInfoArtist = "";
						activity.trackInfoYear = "";
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = "";
					} else {
						activity.trackInfoTitle = title;
						activity.trackInfoAlbum = album;
						activity.trackInfoArtist = artist;
						activity.trackInfoYear = year;
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
					}
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
		Radio1043 activity;
		AudioItem item;
	}

	/**
	 * Resets every info field, clears showingTrackInfo and removes both dialogs. It is posted when
	 * the progress dialog is prepared with no pending item.
	 */
	private class ClearInfoRunnable implements Runnable {
		public ClearInfoRunnable(Radio1043 context) {
			this.activity = context;
		}
		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.trackInfoTitle = null;
			activity.trackInfoAlbum = null;
			activity.trackInfoArtist = null;
			activity.trackInfoYear = null;
			activity.trackInfoShoutcast = null;
			activity.trackInfoDescription = null;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
		Radio1043 activity;
	}

	/**
	 * Only removes the progress dialog and leaves the info fields unchanged.
	 */
	private class ErrorReporter implements Runnable {
		public ErrorReporter(Radio1043 context, AudioItem item) {
			this.activity = context;
			this.item = item;
		}
		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}

		Radio1043 activity;
		AudioItem item;
	}

	// Brings the cache state of every playlist item in line with the files on storage and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a check.
		 */
		Radio1043 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsBroadcast = false;

			// Needs both a playlist and a bound cache service; otherwise nothing changes and false
			// is returned.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean mountedOrRemovable = StorageUtils.isExternalStorageAvailable();
				boolean cellularAllowed = StorageUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another collection, the empty placeholder stands in
					// for the current item. isCurrentItem is only used together with
					// isCurrentTrack.
					AudioItem selectedItem = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioFilename = item.uri;
							boolean isCurrentItem = item.isSameAs(selectedItem);

							// A pinned item whose file is missing, or whose storage is
							// unavailable, is unpinned. An unpinned DOWNLOADED item is pinned if
							// its file exists and reset to NONE if not.
							if (activity.cacheService.isTracked(audioFilename)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioFilename);
								if (cacheItem.pinned) {
									if (!(mountedOrRemovable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setPinned(audioFilename, false);
										needsBroadcast = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (mountedOrRemovable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(audioFilename, true);
									} else {
										activity.cacheService.setState(audioFilename, CacheItem.CacheState.NONE);
									}
									needsBroadcast = true;
								}
								// QUEUED remote, non-live items are downloaded when downloads are
								// allowed. Items marked PLAYING or STREAMING that are not the
								// service's current item are set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (cellularAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
												&& (!isCurrentTrack || !isCurrentItem)) {
									activity.cacheService.setState(audioFilename, CacheItem.CacheState.STOPPED);
									needsBroadcast = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service. A stopped service leaves it as it is, and the continue
							// also skips the broadcast flag.
							if (isCurrentTrack && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service is not written into the cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(audioFilename, newState);
								needsBroadcast = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin and file checks run. An item whose
					// pin already matches its file is skipped without setting the flag.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioFilename = item.uri;
							if (activity.cacheService.isTracked(audioFilename)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioFilename);
								if (cacheItem.pinned) {
									if (mountedOrRemovable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(audioFilename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (mountedOrRemovable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(audioFilename, true);
									} else {
										activity.cacheService.setState(audioFilename, CacheItem.CacheState.NONE);
									}
								}
								needsBroadcast = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// Reports whether any cache state was changed.
			return Boolean.valueOf(needsBroadcast);
		}

		/**
		 * Redraws the list only for a completed run that changed something while the list still
		 * exists.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean bSaveChanges = (Boolean) result;

			if (!this.isCancelled() && bSaveChanges && activity.recyclerView != null) {
				RecyclerView.Adapter thisAdapter = activity.recyclerView.getAdapter();
				if (thisAdapter != null) {
					thisAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Forwards the Downloader result for a live stream straight to onTrackInfoLoaded.
	 */
	private class DownloadInfoCallback
					implements Downloader.DownloadListener {
		public DownloadInfoCallback(Radio1043 context, AudioItem selectedItem) {
			this.activity = context;
			this.item = selectedItem;
		}
		@Override
		public void onDownloadComplete(final DownloadResult result) {
			activity.onTrackInfoLoaded(item, result);
		}
		Radio1043 activity;
		AudioItem item;
	}

	/**
	 * Registered in onStart for the set-ringtone result and error actions, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action is taken once the ringtone has been set.
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
				// Errors from the ringtone service are ignored.
			}
		}
	}
}
